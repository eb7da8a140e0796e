/* Stand-in for the PDF viewer library (a renderer that is not rebuilt here; names kept as the
 * project calls them):
 * the page view. B(File) gives the configurator b_2; its g() opens the file through the
 * project's document source (l.b_2) and a stand-in PdfiumCore, so a missing file fails as it
 * would (logged). Pages are not rendered. */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.github.barteksc.pdfviewer.l.a_2;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.File;

public class PDFView extends View {
    private final PdfiumCore pdfiumCore;
    private PdfDocument document;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pdfiumCore = new PdfiumCore(context);
    }

    public b_2 B(File file) {
        return new b_2(new com.github.barteksc.pdfviewer.l.b_2(file));
    }

    private void load(a_2 source) {
        close();
        try {
            document = source.a(getContext(), pdfiumCore, null);
        } catch (Exception e) {
            Log.e("PDFView", "load pdf error", e);
        }
    }

    private void close() {
        if (document != null)
            pdfiumCore.closeDocument(document);
        document = null;
    }

    @Override
    protected void onDetachedFromWindow() {
        close();
        super.onDetachedFromWindow();
    }

    /** Configurator of one load: f(swipe), h(scroll handle), i(spacing), g() loads. */
    public class b_2 {
        private final a_2 source;

        b_2(a_2 source) {
            this.source = source;
        }

        public b_2 f(boolean enabled) {
            return this;
        }

        public b_2 h(com.github.barteksc.pdfviewer.k.a_2 scrollHandle) {
            return this;
        }

        public b_2 i(int spacing) {
            return this;
        }

        public void g() {
            load(source);
        }
    }
}

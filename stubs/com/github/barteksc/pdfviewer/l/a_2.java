/* Stand-in for the PDF viewer library (a renderer that is not rebuilt here; names kept as the
 * project calls them):
 * a document source, opened through the given PdfiumCore. */
package com.github.barteksc.pdfviewer.l;

import android.content.Context;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.IOException;

public interface a_2 {
    PdfDocument a(Context context, PdfiumCore pdfiumCore, String password) throws IOException;
}

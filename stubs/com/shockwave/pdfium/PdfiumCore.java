/* Stand-in for pdfium (a native PDF renderer that is not rebuilt here):
 * opening a document keeps its descriptor; nothing is parsed or rendered. */
package com.shockwave.pdfium;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

public class PdfiumCore {
    public PdfiumCore(Context context) {
    }

    public PdfDocument newDocument(ParcelFileDescriptor fd, String password) {
        return new PdfDocument(fd);
    }

    public void closeDocument(PdfDocument document) {
        try {
            document.descriptor.close();
        } catch (IOException ignored) {
        }
    }
}

/* Stand-in for pdfium (a native PDF renderer that is not rebuilt here):
 * an opened document; it keeps only the file descriptor. */
package com.shockwave.pdfium;

import android.os.ParcelFileDescriptor;

public class PdfDocument {
    final ParcelFileDescriptor descriptor;

    PdfDocument(ParcelFileDescriptor descriptor) {
        this.descriptor = descriptor;
    }
}

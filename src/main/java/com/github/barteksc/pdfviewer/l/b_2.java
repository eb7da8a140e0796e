/*
 * Opens the stored File read-only as a ParcelFileDescriptor and passes it with the given password
 * to PdfiumCore.newDocument, returning the opened document; a missing file surfaces as
 * FileNotFoundException.
 */
package com.github.barteksc.pdfviewer.l;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.File;
import java.io.FileNotFoundException;

public class b_2 implements a_2 {
    private File a;

    public b_2(File file) {
        this.a = file;
    }

    @Override
    public PdfDocument a(Context context, PdfiumCore pdfiumCore, String password) throws FileNotFoundException {
        return pdfiumCore.newDocument(ParcelFileDescriptor.open(a, ParcelFileDescriptor.MODE_READ_ONLY), password);
    }
}

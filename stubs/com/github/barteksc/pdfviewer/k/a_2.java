/* Stand-in for the PDF viewer library (a renderer that is not rebuilt here; names kept as the
 * project calls them):
 * the scroll handle shown beside the pages; it draws nothing here. */
package com.github.barteksc.pdfviewer.k;

import android.content.Context;

public class a_2 {
    public a_2(Context context) {
    }
}

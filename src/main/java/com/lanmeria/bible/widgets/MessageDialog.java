/*
 * Dialog that shows one message, converted from HTML markup into styled text, in the
 * message_dialog layout.
 */
package com.lanmeria.bible.widgets;

import android.content.Context;
import android.widget.TextView;

import com.lanmeria.bible.R;
import com.lanmeria.bible.model.AppSingleton;

public class MessageDialog extends LanmeriaDialog {

    public MessageDialog(Context ctx, String msg) {

        super(ctx);

        this.setContentView(R.layout.message_dialog);

        TextView tv = (TextView) findViewById(R.id.msgText);
        tv.setText(AppSingleton.getHtmlSpannedStringFromString(msg));
    }

    /**
     * Builds and displays the dialog in one call.
     */
    public static void show(Context ctx, String msg) {
        MessageDialog md = new MessageDialog(ctx, msg);
        md.show();
    }

}

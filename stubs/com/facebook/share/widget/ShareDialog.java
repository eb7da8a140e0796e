/* Stand-in for the Facebook SDK (sign-in and sharing go through Facebook's app and servers,
 * which are not reached from here):
 * the share dialog. Nothing is posted; showing content logs its link and quote (tag "ShareDialog")
 * and reports success to the callback on the main thread. */
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    public enum Mode {
        WEB
    }

    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
    }

    public static boolean canShow(Class<?> contentType) {
        return contentType == ShareLinkContent.class;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
    }

    public void show(ShareLinkContent content) {
        Log.i("ShareDialog", content.getContentUrl() + " " + content.getQuote());
        final FacebookCallback<Sharer.Result> answer = callback;
        if (answer != null)
            new Handler(Looper.getMainLooper()).post(() -> answer.onSuccess(new Sharer.Result()));
    }

    public void show(ShareLinkContent content, Mode mode) {
        show(content);
    }
}

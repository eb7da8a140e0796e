/* Stand-in for the Facebook SDK (sign-in and sharing go through Facebook's app and servers,
 * which are not reached from here):
 * the result callback of sign-in and share. */
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}

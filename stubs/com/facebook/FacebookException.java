/* Stand-in for the Facebook SDK (sign-in and sharing go through Facebook's app and servers,
 * which are not reached from here):
 * an SDK error. */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}

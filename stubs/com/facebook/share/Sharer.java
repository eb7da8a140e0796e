/* Stand-in for the Facebook SDK (sign-in and sharing go through Facebook's app and servers,
 * which are not reached from here):
 * the share result type. */
package com.facebook.share;

public interface Sharer {
    class Result {
    }
}

/* Stand-in for the Facebook SDK (sign-in and sharing go through Facebook's app and servers,
 * which are not reached from here):
 * an access token. The stand-in sign-in hands out only the token of its one plain account. */
package com.facebook;

public final class AccessToken {
    /** The token of the one stand-in account, answered by GraphRequest. */
    public static final AccessToken STAND_IN_ACCOUNT = new AccessToken();

    private AccessToken() {
    }
}

/* Stand-in for the Facebook SDK (sign-in and sharing go through Facebook's app and servers,
 * which are not reached from here):
 * the HTTP method of a Graph request. */
package com.facebook;

public enum HttpMethod {
    GET
}

/* Stand-in for the Facebook SDK (sign-in and sharing go through Facebook's app and servers,
 * which are not reached from here):
 * forwards activity results. The stand-ins answer without starting an activity, so no result
 * is ever theirs. */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}

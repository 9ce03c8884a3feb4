// Stand-in for the Facebook SDK's CallbackManager (com.facebook): the stand-in sign-in opens no
// Facebook screen, so no activity result is ever for it; LoginManager answers the callback itself.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    /** Returns whether the result was a Facebook one: never, with the stand-in. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    final class Factory {
        private Factory() {}

        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}

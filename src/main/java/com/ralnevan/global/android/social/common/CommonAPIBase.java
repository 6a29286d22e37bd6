package com.ralnevan.global.android.social.common;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.Ralnevan;

/**
 * Base of the social API classes.
 */
@PublicAPI
public class CommonAPIBase {

    /**
     * (use for private use only)
     *
     * The checks the API classes make before a call.
     */
    @PrivateAPI
    public static class __private {

        /**
         * @return true when the SDK is initialized and a user is signed in with a valid session
         */
        public static boolean hasValidSession() {
            return Ralnevan.__private.isLoggedIn();
        }

        /**
         * @return true once the SDK is initialized
         */
        public static boolean isInitialized() {
            return Ralnevan.isInitialized();
        }
    }
}

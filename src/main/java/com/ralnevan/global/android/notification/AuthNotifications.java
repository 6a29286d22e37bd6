/*
 * Defines three session notifications, each a Notification subclass whose private constructor
 * fixes the name that observers subscribe to. Code outside a type can build one only through its
 * nested __private.create().
 */
package com.ralnevan.global.android.notification;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.annotations.proguard.PublicAPI;

/**
 * Notifications about the user's session.
 */
@PublicAPI
public final class AuthNotifications {

    /**
     * Never instantiated; the class only groups the notification types.
     */
    private AuthNotifications() {
    }

    /** Posted after every successful login. */
    @PublicAPI
    public static class UserLogin extends Notification {

        /**
         * The name is fixed here, so every UserLogin carries the same name and nothing else.
         */
        private UserLogin() {
            super("UserLogin");
        }

        @PrivateAPI
        public static class __private {
            /**
             * Returns a new instance on every call; these notifications hold no state beyond their
             * name, so instances are interchangeable.
             */
            public static Notification create() {
                return new UserLogin();
            }
        }
    }

    /** Posted after a logout. */
    @PublicAPI
    public static class UserLogout extends Notification {

        private UserLogout() {
            super("UserLogout");
        }

        @PrivateAPI
        public static class __private {
            public static Notification create() {
                return new UserLogout();
            }
        }
    }

    /** Posted when a stored session is restored. */
    @PublicAPI
    public static class UserSessionReestablished extends Notification {

        private UserSessionReestablished() {
            super("UserSessionReestablished");
        }

        @PrivateAPI
        public static class __private {
            public static Notification create() {
                return new UserSessionReestablished();
            }
        }
    }
}

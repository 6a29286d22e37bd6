// Stand-in for Facebook sign-in (the Facebook SDK and its login screen are not part of this project).
// It only holds the Facebook user and the access token that a test or the example sets, as the
// Facebook SDK would after its login screen; FacebookSession reads them and does the SDK's own part.
package com.ralnevan.stubs.facebook;

public final class FacebookStandIn {

    /** The signed-in Facebook user. */
    public static final class User {
        public final String id;
        public final String email;
        public final String firstName;
        public final String lastName;
        /** as Facebook gives it, MM/DD/YYYY */
        public final String birthday;

        public User(String id, String email, String firstName, String lastName, String birthday) {
            this.id = id;
            this.email = email;
            this.firstName = firstName;
            this.lastName = lastName;
            this.birthday = birthday;
        }
    }

    private static User user;

    private static String accessToken;

    private FacebookStandIn() {
    }

    /** Signs a Facebook user in, as Facebook's login screen would. */
    public static synchronized void signIn(User facebookUser, String facebookAccessToken) {
        user = facebookUser;
        accessToken = facebookAccessToken;
    }

    /** Forgets the user and the token (no one is signed in to Facebook). */
    public static synchronized void signOut() {
        user = null;
        accessToken = null;
    }

    /** @return the signed-in Facebook user, or null */
    public static synchronized User getUser() {
        return user;
    }

    /** @return the access token of the signed-in Facebook user, or null */
    public static synchronized String getAccessToken() {
        return accessToken;
    }
}

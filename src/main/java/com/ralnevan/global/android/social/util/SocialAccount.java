package com.ralnevan.global.android.social.util;

import com.ralnevan.annotations.proguard.PublicAPI;

/**
 * An account on a social network that signs in to the platform. The access token travels
 * separately.
 */
@PublicAPI
public class SocialAccount {

    private final String socialNetworkType;
    private final String userId;
    private final String accessSecret;

    public SocialAccount(String socialNetworkType, String userId, String accessSecret) {
        this.socialNetworkType = socialNetworkType;
        this.userId = userId;
        this.accessSecret = accessSecret;
    }

    public String getSocialNetworkType() {
        return socialNetworkType;
    }

    public String getUserId() {
        return userId;
    }

    public String getAccessSecret() {
        return accessSecret;
    }
}

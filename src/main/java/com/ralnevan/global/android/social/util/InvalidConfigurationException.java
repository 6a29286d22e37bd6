package com.ralnevan.global.android.social.util;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.RalnevanResource;

/**
 * Thrown when the SDK's configuration (consumer key and secret, server URL) cannot serve a call.
 */
@PublicAPI
public class InvalidConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidConfigurationException() {
        super();
    }

    /**
     * @param stringResId id of the string resource that holds the message
     */
    public InvalidConfigurationException(int stringResId) {
        super(RalnevanResource.getString(stringResId));
    }
}

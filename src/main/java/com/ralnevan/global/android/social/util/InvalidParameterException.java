package com.ralnevan.global.android.social.util;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.RalnevanResource;

/**
 * Thrown when an argument of an SDK call is missing or not valid.
 */
@PublicAPI
public class InvalidParameterException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidParameterException() {
        super();
    }

    /**
     * @param stringResId id of the string resource that holds the message
     */
    public InvalidParameterException(int stringResId) {
        super(RalnevanResource.getString(stringResId));
    }
}

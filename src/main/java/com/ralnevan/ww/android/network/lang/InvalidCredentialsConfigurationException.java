package com.ralnevan.ww.android.network.lang;

/**
 * Thrown while a connection is built when the request carries no credentials or no consumer key.
 */
public class InvalidCredentialsConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidCredentialsConfigurationException(String message) {
        super(message);
    }
}

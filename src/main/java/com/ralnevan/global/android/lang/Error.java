package com.ralnevan.global.android.lang;

import com.ralnevan.annotations.proguard.PublicAPI;

/**
 * An SDK error: a code (an {@link ErrorMap} constant or a server code), a description and an
 * optional cause.
 */
@PublicAPI
public class Error extends Exception {

    private static final long serialVersionUID = 1L;

    private final int code;

    public Error(int code) {
        this(code, (Throwable) null);
    }

    public Error(int code, Throwable cause) {
        this(code, text(code, cause), cause);
    }

    Error(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    private static String text(int code, Throwable cause) {
        String description = ErrorMap.getDescription(code);
        String text = description != null ? description : "Error " + code;
        return cause != null ? text + " (" + cause + ")" : text;
    }

    public int getCode() {
        return code;
    }

    /**
     * @return ErrorMap's description of the code, else the message
     */
    public String getDescription() {
        String description = ErrorMap.getDescription(code);
        return description != null ? description : getMessage();
    }
}

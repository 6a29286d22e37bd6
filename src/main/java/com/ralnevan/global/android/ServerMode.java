package com.ralnevan.global.android;

import com.ralnevan.annotations.proguard.PublicAPI;

import java.util.Locale;

/**
 * The set of platform servers the SDK talks to.
 * <p>
 * The order of the constants is persisted through {@link #ordinal()}, so keep it stable.
 * Each mode's URLs come from the system property {@code ralnevan.<mode>.social} /
 * {@code ralnevan.<mode>.bank} when set, else from the string resource
 * {@code ralnevan_<mode>_social_server_url} / {@code ralnevan_<mode>_bank_server_url}.
 */
@PublicAPI
public enum ServerMode {
    SANDBOX,
    DEVELOPMENT,
    STAGING,
    PRODUCTION;

    public String getSocialServerUrl() {
        return setting("social", "_social_server_url");
    }

    public String getBankServerUrl() {
        return setting("bank", "_bank_server_url");
    }

    private String setting(String property, String resourceSuffix) {
        String mode = name().toLowerCase(Locale.US);
        String value = System.getProperty("ralnevan." + mode + "." + property);
        if (value != null && value.length() > 0) {
            return value;
        }
        return RalnevanResource.getString(RalnevanResource.getStringId("ralnevan_" + mode + resourceSuffix));
    }
}

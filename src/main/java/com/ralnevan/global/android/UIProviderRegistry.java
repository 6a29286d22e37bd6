package com.ralnevan.global.android;

import com.ralnevan.global.android.ui.DefaultUIProvider;

/**
 * Holds the provider that builds the views of the SDK's native screens. Until a provider is set,
 * a DefaultUIProvider is used.
 */
public final class UIProviderRegistry {

    private static volatile DefaultUIProvider provider;

    private UIProviderRegistry() {
    }

    public static void setProvider(DefaultUIProvider newProvider) {
        provider = newProvider;
    }

    public static DefaultUIProvider getProvider() {
        DefaultUIProvider current = provider;
        if (current == null) {
            current = new DefaultUIProvider();
            provider = current;
        }
        return current;
    }
}

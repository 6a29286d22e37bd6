package com.talvirio.unitywebview;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

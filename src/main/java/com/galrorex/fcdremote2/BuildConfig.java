package com.galrorex.fcdremote2;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

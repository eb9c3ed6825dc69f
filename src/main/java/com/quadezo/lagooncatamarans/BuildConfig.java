package com.quadezo.lagooncatamarans;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

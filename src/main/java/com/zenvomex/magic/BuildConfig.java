package com.zenvomex.magic;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

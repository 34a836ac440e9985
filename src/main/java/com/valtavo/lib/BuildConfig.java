package com.valtavo.lib;

/** Values fixed when the app is built. */
public final class BuildConfig {
    /** The reserve API urls built in, as ReserveUrls JSON; none are built in. */
    public static final String RESERVE_URLS = "";
}

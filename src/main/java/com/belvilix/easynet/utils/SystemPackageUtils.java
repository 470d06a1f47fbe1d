/*
 * Holds one fixed, read-only set of process and package names: core system processes, telephony,
 * settings, content providers, connectivity services, platform service processes and several
 * home-screen launchers. getMustIgnoreSysPkg hands out that same set to callers, who match names
 * against it.
 */
package com.belvilix.easynet.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * System processes and packages the running-app list must always leave out, whatever their
 * flags say: stopping them would break the phone, the connection or the home screen.
 */
public final class SystemPackageUtils {
    /**
     * Matching is by exact string, so a process with a suffix matches only if that full name is
     * listed, as the separate ".persistent" entry shows. The unmodifiable wrapper makes any add or
     * remove throw UnsupportedOperationException.
     */
    private static final Set<String> MUST_IGNORE = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            "system",
            "system_server",
            "android.process.acore",
            "android.process.media",
            "com.android.systemui",
            "com.android.phone",
            "com.android.server.telecom",
            "com.android.settings",
            "com.android.keychain",
            "com.android.defcontainer",
            "com.android.externalstorage",
            "com.android.providers.media",
            "com.android.providers.downloads",
            "com.android.providers.calendar",
            "com.android.location.fused",
            "com.android.smspush",
            "com.android.nfc",
            "com.android.bluetooth",
            "com.google.process.gapps",
            "com.google.android.gms",
            "com.google.android.gms.persistent",
            "com.google.process.location",
            "com.android.launcher",
            "com.android.launcher3",
            "com.sec.android.app.launcher",
            "com.miui.home",
            "com.huawei.android.launcher"
    )));

    /**
     * Private so the class is used only through its static method.
     */
    private SystemPackageUtils() {
    }

    /**
     * Returns the same shared instance on every call, not a copy.
     */
    public static Set<String> getMustIgnoreSysPkg() {
        return MUST_IGNORE;
    }
}

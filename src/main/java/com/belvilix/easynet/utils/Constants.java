package com.belvilix.easynet.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Package lists the boost works with.
 */
public final class Constants {
    /**
     * Packages the boost never lists nor stops: this app, the system's core apps and services
     * the device needs to stay connected and usable.
     */
    public static final Set<String> WHITE_LIST = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            "com.belvilix.easynet",
            "android",
            "system",
            "com.android.systemui",
            "com.android.phone",
            "com.android.settings",
            "com.android.launcher",
            "com.android.launcher3",
            "com.google.android.apps.nexuslauncher",
            "com.google.android.gms",
            "com.google.android.gsf",
            "com.android.vending",
            "com.android.providers.telephony",
            "com.android.providers.contacts",
            "com.android.inputmethod.latin",
            "com.google.android.inputmethod.latin",
            "com.android.bluetooth",
            "com.android.nfc"
    )));

    /**
     * Apps whose cache folder (Android/data/&lt;package&gt;/cache) holds the user's media or
     * messages: the system cache clean moves these folders aside and back, so it spares them.
     */
    public static final List<String> CACHE_PROTECTED_PACKAGES = Collections.unmodifiableList(Arrays.asList(
            "com.whatsapp",
            "com.tencent.mm",
            "jp.naver.line.android",
            "com.facebook.orca",
            "org.telegram.messenger",
            "com.viber.voip",
            "com.skype.raider",
            "com.kakao.talk"
    ));

    private Constants() {
    }
}

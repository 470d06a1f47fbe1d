/*
 * Stops background processes for every package reported by the running-process list except this
 * app's own, then reports how many were handled in a toast. The work runs entirely inside onCreate
 * and the activity finishes at once, so it never shows a screen of its own.
 */
package com.belvilix.easynet.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.belvilix.easynet.R;
import com.belvilix.easynet.utils.RunningAppManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Opened by the home-screen boost shortcut: stops the other running apps' background processes,
 * tells how many apps were stopped, and closes.
 */
public class BoostShortcutsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FlurryAgent.logEvent("ShortCut-Boost");
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // A set is used because several processes can share one package; each package is then
        // stopped once and counted once.
        Set<String> packages = new HashSet<String>();
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pkgList == null) {
                    continue;
                }
                for (String pkg : info.pkgList) {
                    // The app's own package is skipped so it is not stopped by its own shortcut.
                    if (!getPackageName().equals(pkg)) {
                        packages.add(pkg);
                    }
                }
            }
        }
        for (String pkg : packages) {
            RunningAppManager.getInstance().killapp(this, pkg);
        }
        // The number shown is the count of distinct packages passed to killapp.
        Toast.makeText(this, getString(R.string.boost_shortcut_done, packages.size()),
                Toast.LENGTH_SHORT).show();
        finish();
    }
}

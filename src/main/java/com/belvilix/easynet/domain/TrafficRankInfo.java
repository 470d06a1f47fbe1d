package com.belvilix.easynet.domain;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * One app's mobile data (bytes) in a ranking, by uid and package.
 */
public class TrafficRankInfo implements Serializable {
    /**
     * Largest traffic first.
     */
    public static final Comparator<TrafficRankInfo> COMPARATOR = new Comparator<TrafficRankInfo>() {
        @Override
        public int compare(TrafficRankInfo a, TrafficRankInfo b) {
            return a.traffic > b.traffic ? -1 : (a.traffic == b.traffic ? 0 : 1);
        }
    };

    public int uid;
    public String pkgName;
    public String appName;
    public long traffic;

    public TrafficRankInfo(int uid, String pkgName, long traffic) {
        this.uid = uid;
        this.pkgName = pkgName;
        this.traffic = traffic;
    }

    /**
     * The packages a ranking leaves out: the system's own (uid below 10000, which are not apps)
     * and this app.
     */
    public static List<String> createOsAAndRemoveList(Context context) {
        List<String> removeList = new ArrayList<String>();
        removeList.add(context.getPackageName());
        for (ApplicationInfo info : context.getPackageManager().getInstalledApplications(0)) {
            if (info.uid < 10000) {
                removeList.add(info.packageName);
            }
        }
        return removeList;
    }

    /**
     * Drops the entries whose package is in removeList or no longer installed, and fills in the
     * app names of the others.
     */
    public static void fillAppInfo(List<TrafficRankInfo> list, List<String> removeList, Context context) {
        if (list == null) {
            return;
        }
        PackageManager pm = context.getPackageManager();
        Iterator<TrafficRankInfo> iterator = list.iterator();
        while (iterator.hasNext()) {
            TrafficRankInfo info = iterator.next();
            if (info.pkgName == null || removeList.contains(info.pkgName)) {
                iterator.remove();
                continue;
            }
            try {
                info.appName = pm.getApplicationInfo(info.pkgName, 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                iterator.remove();
            }
        }
    }
}

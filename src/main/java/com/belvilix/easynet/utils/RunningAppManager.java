/*
 * Collects running apps for a boost list and trims that list for display. getRunningAppData scans
 * running processes first and then running services. It skips white-listed, recently saved,
 * system, input-method and must-ignore packages, and names containing "belvilix". It builds one
 * AppBoostItem per package, with traffic taken from the caller's map or summed from stored hourly
 * records. formatList sorts the items, picks which to show by traffic and TCP activity, and marks
 * each one selected unless it is ignored or not a user app. killapp tries several ways in turn to
 * stop a package.
 */
package com.belvilix.easynet.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.sqlite.SQLiteDatabase;
import android.os.Process;
import android.support.v4.util.LongSparseArray;

import com.belvilix.easynet.ApplicationEx;
import com.belvilix.easynet.beans.AppBoostItem;
import com.belvilix.easynet.dao.DaoMaster;
import com.belvilix.easynet.database.IgnoreDao;
import com.belvilix.easynet.database.IgnoreRecord;
import com.belvilix.easynet.domain.TrafficInfo;
import com.belvilix.easynet.manager.TcpConnectionManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class RunningAppManager {
    private static RunningAppManager instance;

    /**
     * Lazily creates the single shared instance. The method is synchronized on the class, so
     * concurrent first calls get the same object.
     */
    public static synchronized RunningAppManager getInstance() {
        if (instance == null) {
            instance = new RunningAppManager();
        }
        return instance;
    }

    private RunningAppManager() {
    }

    /**
     * Returns one AppBoostItem for each distinct package that passes every filter. When map is not
     * null it supplies trafficSize by package name; otherwise trafficSize is the sum of the stored
     * hourly values. As a side effect, expired entries are removed from the application's
     * saved-package map. The method is synchronized on the instance, which also guards the cached
     * platformSignature.
     */
    public synchronized List<AppBoostItem> getRunningAppData(Context context, ApplicationEx app, HashMap<String, Long> map) {
        // now is in seconds since the epoch.
        long now = System.currentTimeMillis() / 1000;
        List<String> savePkgNameList = null;
        LongSparseArray<List<String>> savePkgNameMap = app.getSavePkgNameList();

        List<Long> pkgTimeList = new ArrayList<>();
        // Keys of the saved map are times. Packages under a key where now minus key is below
        // 300000 (1000 * 60 * 5) go into savePkgNameList and are skipped below. Older keys are
        // queued for removal.
        for (int i = 0; i < savePkgNameMap.size(); i++) {
            Long time = savePkgNameMap.keyAt(i);
            if (now - time < 1000 * 60 * 5) {
                if (savePkgNameList == null) {
                    savePkgNameList = new ArrayList<String>();
                }
                savePkgNameList.addAll(savePkgNameMap.get(time));
            } else {
                pkgTimeList.add(time);
            }
        }

        // Keys are removed only after the index loop, because removing during it would shift later
        // indexes and skip entries.
        for (Long time : pkgTimeList) {
            savePkgNameMap.remove(time);
        }

        //get application manager
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        PackageManager pm = context.getPackageManager();
        List<AppBoostItem> listAllData = new ArrayList<AppBoostItem>();
        final List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfo = am.getRunningAppProcesses();
        Set<String> map_temp = new HashSet<String>();
        Map<String, TrafficInfo> trafficInfoMap = new HashMap<>();
        SQLiteDatabase db = null;
        try {
            // Loads every stored TrafficInfo row from traffic.db into a map that is looked up by
            // package name. A failure only prints the trace and leaves the map empty or partial.
            // finally closes the database in every case.
            DaoMaster.OpenHelper helper = new DaoMaster.OpenHelper(context.getApplicationContext(), "traffic.db", null);
            db = helper.getReadableDatabase();
            DaoMaster daoMaster = new DaoMaster(db);
            List<TrafficInfo> infos = daoMaster.newSession().getTrafficInfoDao().loadAll();
            trafficInfoMap.putAll(TrafficInfo.listAsMap(infos));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.close();
        }

        Iterator<String> i = trafficInfoMap.keySet().iterator();
        while (i.hasNext()) {
            TrafficInfo info = trafficInfoMap.get(i.next());
            if (info.getDotNum() >= 60)
                break;
        }

        // Each process is represented by pkgList[0], the first package listed for it.
        for (int i1 = 0; i1 < runningAppProcessInfo.size(); i1++) {

            final int pid = runningAppProcessInfo.get(i1).pid;
            String pkgName = runningAppProcessInfo.get(i1).pkgList[0];
            //从应用白名单里面 查找对应的应用packagename
            if (Constants.WHITE_LIST.contains(pkgName))
                continue;
            // getPackageInfo and getApplicationInfo throw NameNotFoundException for unknown
            // packages, and the empty catch turns that into a skip. An OutOfMemoryError from
            // loading a label or icon likewise drops only that app.
            try {
                //获取对应的APP 包信息异常 有异常跳出本次循环
                if (savePkgNameList != null && savePkgNameList.contains(pkgName))
                    continue;
                // map_temp holds every package already added, so a package with several processes,
                // or with both a process and a service, yields one item.
                if (map_temp.contains(pkgName))
                    continue; // 如果已经存在该key 跳出本次循环
                if (QuickChargeUtils.isSystemApp(pm.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES)))
                    continue;
                ApplicationInfo applicationInfo = pm.getApplicationInfo(pkgName, 0);

                if (pkgName.toLowerCase().contains("belvilix")) // 过滤掉自己的APP
                    continue;
                // This loop checks input methods and the must-ignore list by process name. The
                // service loop checks them by package name.
                if (QuickChargeUtils.isInputMethodApp(context, runningAppProcessInfo.get(i1).processName))
                    continue;
                boolean needFilter = SystemPackageUtils.getMustIgnoreSysPkg().contains(runningAppProcessInfo.get(i1).processName);
                if (needFilter)
                    continue;
                AppBoostItem ai = new AppBoostItem();
                ai.packageName = pkgName;
                ai.appName = applicationInfo.loadLabel(pm).toString();
                ai.pid = pid;
                ai.uid = runningAppProcessInfo.get(i1).uid;
                ai.icon = applicationInfo.loadIcon(pm);
                // Items added here never get TCP counts set. Only the service loop sets them.
                if (map != null) {
                    ai.trafficSize = map.get(ai.packageName);
                    map_temp.add(ai.packageName);
                    listAllData.add(ai);
                } else {
                    TrafficInfo info = trafficInfoMap.get(pkgName);
                    final int uid = runningAppProcessInfo.get(i1).uid;
                    accumulateTraffic(ai, info);
                    map_temp.add(ai.packageName);
                    listAllData.add(ai);
                }
            } catch (Exception e) {

            } catch (OutOfMemoryError e) {

            }
        }
        try {
            // The platform signature is read from the "android" package and kept in a field across
            // calls. If the lookup fails, any earlier value, or null on the first call, stays in
            // place.
            platformSignature = pm.getPackageInfo("android", PackageManager.GET_SIGNATURES).signatures[0];
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        // Integer.MAX_VALUE asks for all running services. TCP connections are reloaded once
        // before the loop, so every per-package count below reads from that one reload.
        List<ActivityManager.RunningServiceInfo> listServiceinfo = am.getRunningServices(Integer.MAX_VALUE);
        TcpConnectionManager.getInstance(context.getApplicationContext()).reloadActiveTcpConnections();

        for (ActivityManager.RunningServiceInfo runningServiceInfo : listServiceinfo) {
            final int pid = runningServiceInfo.pid;

            String pkgName = runningServiceInfo.service.getPackageName();// 获取包名

            final TrafficInfo info = trafficInfoMap.get(pkgName);
            if (Constants.WHITE_LIST.contains(pkgName))
                continue;
            if (savePkgNameList != null && savePkgNameList.contains(pkgName))
                continue;
            try {
                if (QuickChargeUtils.isSystemApp(pm.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES)))
                    continue;
                if (pkgName.toLowerCase().contains("belvilix"))
                    continue;
                if (QuickChargeUtils.isInputMethodApp(context, pkgName))
                    continue;
                boolean needFilter = SystemPackageUtils.getMustIgnoreSysPkg()
                        .contains(pkgName);
                if (needFilter)
                    continue;
                // Packages already collected from the process loop are skipped. Service items
                // therefore come only from packages with no listed process.
                if (map_temp.contains(pkgName))
                    continue; // 如果已经存在该key 跳出本次循环

                ApplicationInfo applicationInfo = pm.getApplicationInfo(pkgName, 0);
                // Skip apps signed with the platform key, or flagged as system apps when that key is unknown
                if (platformSignature != null) {
                    if (platformSignature.equals(pm.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES).signatures[0]))
                        continue;
                } else {
                    if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM)
                        continue;
                }
                AppBoostItem ai = new AppBoostItem();
                ai.appName = applicationInfo.loadLabel(pm).toString();
                ai.packageName = pkgName;
                ai.pid = pid;
                ai.uid = applicationInfo.uid;
                // Listen and established counts feed formatList, where any connection can make an
                // item shown even with little traffic.
                ai.setTcpListenCount(
                        TcpConnectionManager.getInstance(context.getApplicationContext())
                                .getTcpConnections(pkgName, TcpConnectionManager.TCP_LISTEN)
                );
                ai.setTcpEstablishedCount(

                        TcpConnectionManager.getInstance(context.getApplicationContext()).
                                getTcpConnections(pkgName, TcpConnectionManager.TCP_ESTABLISHED)
                );
                ai.icon = applicationInfo.loadIcon(pm);

                if (map != null) {
                    ai.trafficSize = map.get(ai.packageName);
                    map_temp.add(ai.packageName);
                    listAllData.add(ai);
                } else {
                    final int uid = applicationInfo.uid;

                    accumulateTraffic(ai, info);
                    map_temp.add(ai.packageName);
                    listAllData.add(ai);
                }

            } catch (Exception e) {
            } catch (OutOfMemoryError e) {
            }
        }

        return listAllData;
    }

    /**
     * Picks up to 15 items to show and sets the static AppBoostItem.kind and maxTraffic. The
     * threshold 5242880 is 5 * 1024 * 1024. The first sorted item's traffic decides the branch:
     * state 1 keeps items over the threshold or with any TCP connection.
     */
    public List<AppBoostItem> formatList(Context context, List<AppBoostItem> listAllData) {

        List<AppBoostItem> listSele = new ArrayList<>();

        if (listAllData != null && listAllData.size() > 0) {
            // The map serves as a set of ignored package names.
            HashMap<String, String> map = findSavedPackages();
            Collections.sort(listAllData);
            if (listAllData.get(0).trafficSize > 5242880L) {
                AppBoostItem.kind = 1;
                for (int i = 0; i < listAllData.size(); i++) {
                    AppBoostItem appInfo = listAllData.get(i);
                    if (appInfo.trafficSize > 5242880L || appInfo.getTcpListenCount() + appInfo.getTcpEstablishedCount() > 0) {
                        appInfo.selected = !map.containsKey(appInfo.packageName) && QuickChargeUtils.isUserApp(appInfo.packageName, context);
                        listSele.add(appInfo);
                    }
                }
            } else {
                // Any item over the threshold or with any TCP connection is gathered. Kind 2 is
                // chosen only if at least one over-threshold item is selected, meaning not ignored
                // and a user app. Otherwise the list is rebuilt as kind 3 from every item with any
                // traffic or connection. For example, when every item is under 5 MB and one has a
                // TCP connection, allSystem stays true, so kind 3 results.
                boolean allSystem = true;
                for (int i = 0; i < listAllData.size(); i++) {
                    AppBoostItem appInfo = listAllData.get(i);
                    if (appInfo.trafficSize > 5242880L) {
                        appInfo.selected = !map.containsKey(appInfo.packageName) && QuickChargeUtils.isUserApp(appInfo.packageName, context);
                        if (appInfo.selected) allSystem = false;
                        listSele.add(appInfo);
                    }
                    if (appInfo.getTcpListenCount() + appInfo.getTcpEstablishedCount() > 0) {
                        listSele.add(appInfo);
                    }
                }

                if (listSele.size() > 0 && !allSystem) {
                    AppBoostItem.kind = 2;
                } else {
                    listSele.clear();
                    AppBoostItem.kind = 3;
                    for (AppBoostItem appInfo : listAllData) {
                        if (appInfo.trafficSize > 0 || appInfo.getTcpListenCount() + appInfo.getTcpEstablishedCount() > 0) {
                            listSele.add(appInfo);
                        }
                    }
                }
            }

            // subList returns a view over the first 15 items of the gathered list.
            if (listSele.size() > 15) {
                listSele = listSele.subList(0, 15);
            }

            if (listSele.size() > 0) {
                // maxTraffic is reset and recomputed over the shown items only. selected is
                // recomputed for each shown item, replacing any value set above.
                AppBoostItem.maxTraffic = 0;
                for (AppBoostItem appInfo : listSele) {
                    appInfo.selected = !map.containsKey(appInfo.packageName)
                            && QuickChargeUtils.isUserApp(appInfo.packageName, context);

                    if (appInfo.trafficSize > AppBoostItem.maxTraffic) {
                        AppBoostItem.maxTraffic = appInfo.trafficSize;
                    }
                }

            }
            // The shown list is sorted again, because the kind 2 and kind 3 passes add items in
            // gathering order.
            Collections.sort(listSele);
        }
        return listSele;
    }

    /**
     * Builds a map from each package name in the ignore table to itself. A package recorded more
     * than once keeps one entry.
     */
    private static HashMap<String, String> findSavedPackages() {
        List<IgnoreRecord> listRecords = new IgnoreDao().findAllItems();
        HashMap<String, String> map = new HashMap<String, String>();
        for (IgnoreRecord record : listRecords) {
            String pkgName = record.getPackageinfo().getPackagsname();
            map.put(pkgName, pkgName);
        }
        return map;
    }

    /**
     * Adds the 24 hourly values from info to ai.trafficSize. info must not be null.
     */
    private static void accumulateTraffic(AppBoostItem ai, TrafficInfo info) {
        List<Long> iirs = TrafficInfo.dataAsList(info.getHours(), 24);

        for (long l : iirs) {
            ai.trafficSize = ai.trafficSize + l;
        }
    }
    /**
     * Set by getRunningAppData from the "android" package. While it is null, the service loop
     * falls back to the FLAG_SYSTEM check.
     */
    private Signature platformSignature;


    /**
     * Tries restartPackage, then forceStopPackage through reflection, then SIGKILL to matching
     * processes, then killBackgroundProcesses. The first exception, such as a missing method or
     * permission, stops the remaining steps and is only printed.
     */
    public void killapp(Context context, String packageName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        try {
            am.restartPackage(packageName);
            Method forceStopPackage = am.getClass()
                    .getDeclaredMethod("forceStopPackage", String.class);
            forceStopPackage.setAccessible(true);
            forceStopPackage.invoke(am, packageName);
            List<ActivityManager.RunningAppProcessInfo> procList = ((ActivityManager) context
                    .getSystemService("activity")).getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo procInfo : procList) {
                // Only processes whose name equals the package exactly are signalled. Processes
                // with a suffixed name are not.
                if (procInfo.processName.equals(packageName)) {
                    Process.sendSignal(procInfo.pid, Process.SIGNAL_KILL);
                }
            }
            am.killBackgroundProcesses(packageName);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}

package com.belvilix.easynet.manager;

import android.content.Context;
import android.content.pm.PackageManager;

import com.belvilix.easynet.utils.Logger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Counts TCP connections per app from the kernel tables (/proc/net/tcp and /proc/net/tcp6). Each
 * line of a table is one socket; its state (column 4, hex) and owner uid (column 8) are kept from
 * the last reload.
 */
public class TcpConnectionManager {
    /** Kernel socket states as written in the "st" column. */
    public static final int TCP_ESTABLISHED = 0x01;
    public static final int TCP_LISTEN = 0x0A;

    private static final String TAG = "TcpConnectionManager";
    private static TcpConnectionManager instance;

    /** The tables read by reloadActiveTcpConnections; tests point these at their own files. */
    static String[] procFiles = {"/proc/net/tcp", "/proc/net/tcp6"};

    private Context context;
    /** One {uid, state} pair per socket line of the last reload. */
    private List<int[]> connections = new ArrayList<int[]>();

    private TcpConnectionManager(Context context) {
        this.context = context;
    }

    public static synchronized TcpConnectionManager getInstance(Context context) {
        if (instance == null) {
            instance = new TcpConnectionManager(context);
        } else {
            instance.context = context;
        }
        return instance;
    }

    public synchronized void reloadActiveTcpConnections() {
        List<int[]> list = new ArrayList<int[]>();
        for (String path : procFiles) {
            readTable(path, list);
        }
        connections = list;
    }

    private static void readTable(String path, List<int[]> out) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(path));
            // the first line is the column header
            String line = reader.readLine();
            while ((line = reader.readLine()) != null) {
                int[] entry = parseLine(line);
                if (entry != null) {
                    out.add(entry);
                }
            }
        } catch (IOException e) {
            Logger.e(TAG, "cannot read " + path + ": " + e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * "sl local rem st tx:rx tr:when retrnsmt uid ..." gives {uid, state}; a malformed line gives
     * null.
     */
    static int[] parseLine(String line) {
        String[] cols = line.trim().split("\\s+");
        if (cols.length < 8) {
            return null;
        }
        try {
            int state = Integer.parseInt(cols[3], 16);
            int uid = Integer.parseInt(cols[7]);
            return new int[]{uid, state};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Sockets in the given state owned by the package's uid, from the last reload; 0 for an
     * unknown package.
     */
    public synchronized int getTcpConnections(String pkgName, int state) {
        int uid;
        try {
            uid = context.getPackageManager().getApplicationInfo(pkgName, 0).uid;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
        int count = 0;
        for (int[] c : connections) {
            if (c[0] == uid && c[1] == state) {
                count++;
            }
        }
        return count;
    }
}

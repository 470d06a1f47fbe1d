package com.belvilix.easynet.domain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One app's data use by hour (table of traffic.db): hours holds the bytes of each hour of the day
 * as comma-separated numbers, hour 0 first; dotNum is the number of samples taken.
 */
public class TrafficInfo {
    private Long id;
    private String pkgName;
    private String hours;
    private int dotNum;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public String getHours() {
        return hours;
    }

    public void setHours(String hours) {
        this.hours = hours;
    }

    public int getDotNum() {
        return dotNum;
    }

    public void setDotNum(int dotNum) {
        this.dotNum = dotNum;
    }

    /**
     * The rows keyed by package name.
     */
    public static Map<String, TrafficInfo> listAsMap(List<TrafficInfo> infos) {
        Map<String, TrafficInfo> map = new HashMap<String, TrafficInfo>();
        if (infos != null) {
            for (TrafficInfo info : infos) {
                map.put(info.getPkgName(), info);
            }
        }
        return map;
    }

    /**
     * The first size numbers of data; missing or unreadable ones count as 0.
     */
    public static List<Long> dataAsList(String data, int size) {
        List<Long> list = new ArrayList<Long>(size);
        String[] parts = data == null ? new String[0] : data.split(",");
        for (int i = 0; i < size; i++) {
            long value = 0L;
            if (i < parts.length) {
                try {
                    value = Long.parseLong(parts[i].trim());
                } catch (NumberFormatException e) {
                    value = 0L;
                }
            }
            list.add(value);
        }
        return list;
    }

    /**
     * The reverse of dataAsList.
     */
    public static String listAsData(List<Long> list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(list.get(i));
        }
        return sb.toString();
    }
}

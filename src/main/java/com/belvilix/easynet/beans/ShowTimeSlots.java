package com.belvilix.easynet.beans;

import java.util.ArrayList;
import java.util.List;

/**
 * The hours of the day in which the screen-lock page may show, as the server's "time_show" text:
 * ranges of hours "start-end" separated by commas, e.g. "7-9,18-23" (start included, end not).
 * A single hour "12" is one hour. No text (or nothing readable) allows every hour.
 */
public class ShowTimeSlots {
    private final List<int[]> slots = new ArrayList<int[]>();

    public ShowTimeSlots(String text) {
        if (text == null) {
            return;
        }
        for (String part : text.split(",")) {
            String[] ends = part.trim().split("-");
            try {
                int start = Integer.parseInt(ends[0].trim());
                int end = ends.length > 1 ? Integer.parseInt(ends[1].trim()) : start + 1;
                slots.add(new int[]{start, end});
            } catch (NumberFormatException e) {
                // an unreadable part adds no slot
            }
        }
    }

    public boolean isBetween(int hourOfDay) {
        if (slots.isEmpty()) {
            return true;
        }
        for (int[] slot : slots) {
            // a range like 22-6 runs over midnight
            boolean inside = slot[0] <= slot[1]
                    ? hourOfDay >= slot[0] && hourOfDay < slot[1]
                    : hourOfDay >= slot[0] || hourOfDay < slot[1];
            if (inside) {
                return true;
            }
        }
        return false;
    }
}

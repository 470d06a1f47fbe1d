package com.belvilix.easynet.eventbus.message;

/**
 * Mobile data used today, this week and this month, in bytes.
 */
public class EventTodayWeekMonthFolw {
    public long flowToday;
    public long flowWeek;
    public long flowMonth;

    public EventTodayWeekMonthFolw(long flowToday, long flowWeek, long flowMonth) {
        this.flowToday = flowToday;
        this.flowWeek = flowWeek;
        this.flowMonth = flowMonth;
    }
}

// Stand-in for the host platform: a calendar day (year, month 1-12, day).
package kd.epm.epbs.common.util;

import java.io.Serializable;

public class DateBean implements Serializable {
    private static final long serialVersionUID = 1L;
    private final int year;
    private final int month;
    private final int day;

    public DateBean(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }
}

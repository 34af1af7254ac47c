// Stand-in for the host platform: base data of a period member (start and end month/day within the year).
package kd.epm.epbs.common.model.bean;

import java.util.Calendar;
import java.util.Date;

import kd.epm.epbs.common.util.Pair;

public class PeriodBaseMemberBean extends BaseMemberBean {
    private static final long serialVersionUID = 1L;
    private int startMonth;
    private int startDay;
    private int endMonth;
    private int endDay;

    public int getStartMonth() {
        return startMonth;
    }

    public void setStartMonth(int startMonth) {
        this.startMonth = startMonth;
    }

    public int getStartDay() {
        return startDay;
    }

    public void setStartDay(int startDay) {
        this.startDay = startDay;
    }

    public int getEndMonth() {
        return endMonth;
    }

    public void setEndMonth(int endMonth) {
        this.endMonth = endMonth;
    }

    public int getEndDay() {
        return endDay;
    }

    public void setEndDay(int endDay) {
        this.endDay = endDay;
    }

    /** The period's dates in the given year (FY2024 -> 2024); nulls when either is unknown. */
    public Pair<Date, Date> getStartAndEndDate(YearMemberBean year) {
        String digits = year == null || year.getNumber() == null ? "" : year.getNumber().replaceAll("\\D", "");
        if (digits.isEmpty() || startMonth == 0 || endMonth == 0) {
            return Pair.onePair(null, null);
        }
        int y = Integer.parseInt(digits);
        return Pair.onePair(date(y, startMonth, startDay == 0 ? 1 : startDay, false),
                date(y, endMonth, endDay, true));
    }

    private static Date date(int y, int month, int day, boolean end) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(y, month - 1, 1);
        int max = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        c.set(Calendar.DAY_OF_MONTH, day <= 0 || day > max ? max : day);
        if (end) {
            c.set(Calendar.HOUR_OF_DAY, 23);
            c.set(Calendar.MINUTE, 59);
            c.set(Calendar.SECOND, 59);
        }
        return c.getTime();
    }
}

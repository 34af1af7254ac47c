// Stand-in for the host platform: the preset period members (half years, quarters, months) and their dates in a fiscal year that
// starts on a given month and day.
package kd.epm.epbs.common.enums.model;

import java.util.Calendar;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.util.DateBean;

public enum MonthPeriodMemberEnum {
    HY1("HY1", "上半年", 1, 6), HY2("HY2", "下半年", 7, 12),
    Q1("Q1", "第一季度", 1, 3), Q2("Q2", "第二季度", 4, 6), Q3("Q3", "第三季度", 7, 9), Q4("Q4", "第四季度", 10, 12),
    M01("M_M01", "1期", 1, 1), M02("M_M02", "2期", 2, 2), M03("M_M03", "3期", 3, 3), M04("M_M04", "4期", 4, 4),
    M05("M_M05", "5期", 5, 5), M06("M_M06", "6期", 6, 6), M07("M_M07", "7期", 7, 7), M08("M_M08", "8期", 8, 8),
    M09("M_M09", "9期", 9, 9), M10("M_M10", "10期", 10, 10), M11("M_M11", "11期", 11, 11), M12("M_M12", "12期", 12, 12);

    private final String number;
    private final String name;
    private final int firstMonth;
    private final int lastMonth;

    MonthPeriodMemberEnum(String number, String name, int firstMonth, int lastMonth) {
        this.number = number;
        this.name = name;
        this.firstMonth = firstMonth;
        this.lastMonth = lastMonth;
    }

    public String getNumber() {
        return number;
    }

    public MultiLangEnumBridge getBridge() {
        return new MultiLangEnumBridge(name, "MonthPeriodMemberEnum_" + ordinal(), "epm-epbs-common");
    }

    /** First day of the period: the fiscal year starts on startMonth/startDay of startYear. */
    public DateBean getStartDay(int startYear, int startMonth, int startDay) {
        Calendar c = start(startYear, startMonth, startDay);
        c.add(Calendar.MONTH, firstMonth - 1);
        return new DateBean(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    /** Last day of the period: the day before the next period starts. */
    public DateBean getEndDay(int startYear, int startMonth, int startDay) {
        Calendar c = start(startYear, startMonth, startDay);
        c.add(Calendar.MONTH, lastMonth);
        c.add(Calendar.DAY_OF_MONTH, -1);
        return new DateBean(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    private static Calendar start(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year <= 0 ? 2000 : year, month <= 0 ? 0 : month - 1, day <= 0 ? 1 : day);
        return c;
    }
}

// Stand-in for the host platform: value of a virtual inter-period filter field: the (year, period) pairs it stands for
// (prior period, same period last year, year to date), with the year and period dimension numbers.
package kd.epm.epbs.business.rules.support.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.orm.query.QFilter;

public class VirtualInterPeriod implements Serializable {
    private static final long serialVersionUID = 1L;
    /** The field numbers that stand for an inter-period filter. */
    public static final List<String> INTER_PERIOD_NUMBERS = Collections.unmodifiableList(Arrays.asList("$interperiod"));

    private String yearNum;
    private String periodNum;
    private final List<String> years = new ArrayList<>();
    private final List<String> periods = new ArrayList<>();

    public String getYearNum() {
        return yearNum;
    }

    public void setYearNum(String yearNum) {
        this.yearNum = yearNum;
    }

    public String getPeriodNum() {
        return periodNum;
    }

    public void setPeriodNum(String periodNum) {
        this.periodNum = periodNum;
    }

    public void addPriorYear(String year) {
        years.add(year);
    }

    public void addPriorPeriod(String period) {
        periods.add(period);
    }

    public void addLastYear(String year) {
        years.add(year);
    }

    public void addLastPeriod(String period) {
        periods.add(period);
    }

    public void addYtdYear(String year) {
        years.add(year);
        periods.add(null);
    }

    /** The periods of a year-to-date pair (added after addYtdYear). */
    public void addAllYtdPeriod(Collection<?> ytdPeriods) {
        List<String> list = new ArrayList<>();
        for (Object p : ytdPeriods) {
            list.add(String.valueOf(p));
        }
        Collections.sort(list);
        periods.set(periods.size() - 1, String.join(",", list));
    }

    /** (year = y and period in p) or ... over the pairs. */
    public QFilter toQFilter() {
        QFilter result = null;
        for (int i = 0; i < years.size() && i < periods.size(); i++) {
            QFilter f = new QFilter(yearNum, "=", years.get(i))
                    .and(new QFilter(periodNum, "in", Arrays.asList(periods.get(i).split(","))));
            result = result == null ? f : result.or(f);
        }
        return result;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}

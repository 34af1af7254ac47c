/*
 * Carries the year, period and model keys of one articulation-check sort request, together with an
 * ordered list of key/value pairs and a list of report list ids. Subclasses supply the sort's
 * primary key per pair and its view key, and the tab-sort kind from ITabSort decides which form
 * entity number is used.
 */
package kd.epm.emr.business.rules.articulationcheck;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.ToStringHelper;

public abstract class AbstractReportPostman implements ITabSort {

    private static final long serialVersionUID = 1L;
    private Object yearPK;
    private Object periodPK;
    private Object modelPK;
    private List<Pair<Object, Object>> pairs;
    /**
     * Appended by addReportListId in call order with duplicates kept; getReportListId hands out
     * this same live list.
     */
    private List<Long> reportListIds = new ArrayList<Long>(8);

    protected static final transient Random random = new SecureRandom();

    public AbstractReportPostman(Object yearPK, Object periodPK, Object modelPK) {

        this.yearPK = yearPK;
        this.periodPK = periodPK;
        this.modelPK = modelPK;
        this.pairs = new ArrayList<>();
    }

    public void addPair(Object key, Object value) {

        // Pairs keep insertion order and duplicates; getPairs returns this same list, so changes
        // made through it are visible here.
        pairs.add(Pair.onePair(key, value));
    }

    public List<Pair<Object, Object>> getPairs() {

        return pairs;
    }

    public Object getYearPK() {

        return yearPK;
    }

    public Object getPeriodPK() {

        return periodPK;
    }

    public Object getModelPK() {

        return modelPK;
    }

    public String getFormEntityNumber() {

        // When getTabSort is SORT_ENT the number is taken from SORT_TEMPLATE; any other sort kind
        // takes SORT_ENT's number.
        return isSortByEntity() ? SortEnum.SORT_TEMPLATE.getEntityNumber() : SortEnum.SORT_ENT.getEntityNumber();
    }

    /*
     * 查询得到模板sort的主键
     * */
    public abstract Object querySortPrimaryPK(Pair<Object, Object> pair);

    /*
     * 查询得到模板sort视图主键
     * */
    public abstract Object getSortViewPK();

    /**
     * 是否是按实体页签排序
     */
    public boolean isSortByEntity() {

        return SortEnum.SORT_ENT == getTabSort();
    }

    @Override
    public String toString() {

        return ToStringHelper.reflectionToString(this);
    }

    public List<Long> getReportListId() {
        return this.reportListIds;
    }

    public void addReportListId(Long reportListId) {
        this.reportListIds.add(reportListId);
    }

    public void setYearPK(Object yearPK) {
        this.yearPK = yearPK;
    }

    public void setPeriodPK(Object periodPK) {
        this.periodPK = periodPK;
    }
}

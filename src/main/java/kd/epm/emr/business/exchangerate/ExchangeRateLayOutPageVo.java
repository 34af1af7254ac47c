/*
 * Describes the layout of a rate-management page: which fields act as search filters and which
 * appear as list columns, each held as an ordered set of ExchangeRateParamEnum codes. The defaults
 * are year and period as filters and source and target as list columns.
 */
package kd.epm.emr.business.exchangerate;

import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class ExchangeRateLayOutPageVo implements Serializable {

    private static final long serialVersionUID = 4978416607270870065L;
    /**
     * 搜索字段
     */
    private LinkedHashSet<String> filterFields;

    /**
     * 列表字段
     */
    private LinkedHashSet<String> listFields;

    public ExchangeRateLayOutPageVo(){
        // The order inside each set follows the iteration order of the intermediate HashSet, not
        // the order of the arguments.
        this.filterFields = new LinkedHashSet<>(Sets.newHashSet(ExchangeRateParamEnum.YEAR.getCode(), ExchangeRateParamEnum.PERIOD.getCode()));
        this.listFields = new LinkedHashSet<>(Sets.newHashSet(ExchangeRateParamEnum.SOURCE.getCode(), ExchangeRateParamEnum.TARGET.getCode()));
    }

    public ExchangeRateLayOutPageVo(LinkedHashSet<String> filterFields, LinkedHashSet<String> listFields) {
        this.filterFields = filterFields;
        this.listFields = listFields;
    }

    /**
     * Returns a fresh copy, so changing the list does not touch the set. getFilterFields returns
     * the live set instead.
     */
    public List<String> getFilterFieldsList(){
        return new ArrayList<>(this.filterFields);
    }

    public List<String> getListFieldsList(){
        return new ArrayList<>(this.listFields);
    }

    public LinkedHashSet<String> getFilterFields() {
        return filterFields;
    }

    public LinkedHashSet<String> getListFields() {
        return listFields;
    }

}

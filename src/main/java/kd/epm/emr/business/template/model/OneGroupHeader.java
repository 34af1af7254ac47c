/*
 * Classifies a single row or column of a group. initData sorts each field of the given header map
 * into the empty, floating or fixed sets and records the float offset, the sum flag and the
 * metric-filter flag. addOneMap separately gathers header objects per field across calls, keeping
 * first-insertion order of field numbers. The constructor runs initData once, and a later initData
 * call adds to the sets and flags without clearing them.
 */
package kd.epm.emr.business.template.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.emr.business.template.areasetting.FieldScope;
import kd.epm.emr.business.template.areasetting.IScopeInfo;
import kd.epm.emr.business.template.headerarea.IHeaderObject;
import kd.epm.emr.business.template.helper.FloatAreaHandler;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.MapUtils;

/**
 * 功能描述：存放单个分组中的一行或一列元素信息
 */
public class OneGroupHeader {
    // 浮动字段编码集合
    private Set<String> floatNums=new HashSet<>(16);
    // 固定字段编码集合
    private Set<String> fixNums = new HashSet<>(16);
    private Set<String> emptyNums = new HashSet<>(16);
    private boolean isExitFloat = false;
    private boolean isEmptyRow = false;
    private boolean hasSumFix = false;
    private int float_offset = 0;
    private Map<String, List<IHeaderObject>> headerMaps = new LinkedHashMap<>(16);
    private boolean metricHasFilter = false;
    public OneGroupHeader(Map<String, IHeaderObject> curHeaderMap) {
        initData(curHeaderMap);
    }

    public final void initData(Map<String, IHeaderObject> curHeaderMap){
        if(MapUtils.isEmpty(curHeaderMap)){
            return;
        }
        curHeaderMap.forEach((k,v) -> {
           // A null header object or one reporting isEmpty counts as an empty field.
           if(v == null || v.isEmpty()){
                emptyNums.add(k);
            }else{
                // 存在浮动对象
                IScopeInfo scopeInfo = v.getScopeInfo();
                if(scopeInfo != null && scopeInfo.isFloat()){
                    floatNums.add(k);
                    // With several floating fields, float_offset keeps the value of the last one
                    // visited in the map's iteration order.
                    this.float_offset = scopeInfo.getFloat_offset();
                }else{
                    // 是否含汇总
                    if(scopeInfo != null && scopeInfo.getFieldScope() != null && scopeInfo.getFieldScope().isSum()){
                        this.hasSumFix = true;
                    }

                    // 指标是否有设置数
                    FieldScope fieldScope;
                    // Whether a field is a metric is judged by FloatAreaHandler.isMetric from its
                    // key. A metric with a non-empty scope list counts as filtered.
                    if(scopeInfo != null && FloatAreaHandler.isMetric(k)){
                        fieldScope = scopeInfo.getFieldScope();
                        if(fieldScope != null && CollectionUtils.isNotEmpty(fieldScope.getScopes())){
                            this.metricHasFilter = true;
                        }
                    }

                    fixNums.add(k);
                }
            }
        });
        // True only when every entry was empty. A null or empty map returns early, so the flag
        // stays false.
        this.isEmptyRow = emptyNums.size() == curHeaderMap.size();
        this.isExitFloat = CollectionUtils.isNotEmpty(floatNums);
    }


    public Set<String> getFloatNums() {
        return floatNums;
    }

    public Set<String> getFixNums() {
        return fixNums;
    }

    public Set<String> getEmptyNums() {
        return emptyNums;
    }

    public boolean isExitFloat() {
        return isExitFloat;
    }
    public Map<String, List<IHeaderObject>> getHeaderMaps() {

        return headerMaps;
    }

    public void addOneMap(Map<String, IHeaderObject> curHeaderMap){
        curHeaderMap.forEach((k,v) ->{
            // Lists are created on a field's first use, and null values are appended too. For
            // example, {a:x1,b:y1} followed by {a:x2} yields a:[x1,x2] and b:[y1].
            this.getHeaderMaps().computeIfAbsent(k,s -> new ArrayList<>()).add(v);
        });

    }

    public int getFloat_offset() {
        return float_offset;
    }

    public boolean isEmptyRow() {
        return isEmptyRow;
    }

    /**
     * 是否合法浮动 ：有浮动项 且不能有空
     * @return
     */
    public boolean isLegalFloat() {
        // At least one floating field must exist and no field may be empty.
        return isExitFloat() &&  CollectionUtils.isEmpty(getEmptyNums());
    }

    public boolean isHasSumFix() {
        return hasSumFix;
    }

    public boolean isMetricHasFilter() {
        return metricHasFilter;
    }
}

/*
 * Holds the inputs for choosing member scopes across several dimensions: model and business model
 * ids, a caption, a display type, a field-to-dimension map and the scope per dimension. The
 * field-to-dimension map gates addSelectRangeScope, so it has to be set before scopes are added;
 * scopes for dimensions that no field maps to are silently dropped. The scope map can also be
 * replaced wholesale through its setter, which bypasses that check.
 */
package kd.epm.emr.business.adjust.model.scope;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.epm.epbs.common.enums.ShowTypeEnum;

/**
 * 多维度选择成员范围
 */
public class MutiDimScopeF7Parameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long modelId;

    private Long BizModelId;

    private String caption;

    /**
     * Defaults to NUMNAME when setShowType is never called.
     */
    private ShowTypeEnum showType = ShowTypeEnum.NUMNAME;

    /**
     * 字段名-》维度Id
     */
    private Map<String, Long> showDimScope = new HashMap<>(16);

    /**
     * 维度Id-》对应维度选择成员范围
     */
    private Map<Long, DimensionVersionScope> dimMemSelectRangeMap = new HashMap<>(16);

    public void addSelectRangeScope(DimensionVersionScope rowData) {
        // Only dimensions that some field maps to are kept; the check scans every value of
        // showDimScope, and a repeat for the same dimension replaces the earlier scope.
        if (showDimScope.containsValue(rowData.getDimensionId())) {
            dimMemSelectRangeMap.put(rowData.getDimensionId(), rowData);
        }
    }


    public Map<String, Long> getShowDimScope() {
        return showDimScope;
    }

    public void setShowDimScope(Map<String, Long> showDimScope) {
        // Scopes already added are not re-checked against the new map.
        this.showDimScope = showDimScope;
    }

    public Map<Long, DimensionVersionScope> getDimMemSelectRangeMap() {
        return dimMemSelectRangeMap;
    }

    public void setDimMemSelectRange(Map<Long, DimensionVersionScope> dimMemSelectRangeMap) {
        // A null argument becomes an empty map, so later puts and reads on the scope map do not
        // hit null.
        if (dimMemSelectRangeMap == null) {
            dimMemSelectRangeMap = new HashMap<>(16);
        }
        this.dimMemSelectRangeMap = dimMemSelectRangeMap;
    }


    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getCaption() {
        return caption;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizModelId() {
        return BizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        BizModelId = bizModelId;
    }

    public ShowTypeEnum getShowType() {
        return showType;
    }

    public void setShowType(ShowTypeEnum showType) {
        this.showType = showType;
    }
}

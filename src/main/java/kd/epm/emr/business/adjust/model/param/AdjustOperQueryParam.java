/*
 * Collects the head and entry fields to load for an adjustment document, the fields to strip from
 * each, and a load mode for head and entry. Callers add fields one at a time or in batches. The
 * two property getters build a new set on every call: an empty head set falls back to every
 * property of the "emr_rptadjust" dynamic type, and an empty entry set falls back to every
 * property of the entry form found from modelId and bizModelId. The extra fields are then removed.
 * Both load modes stay LoadNoFields until set.
 */
package kd.epm.emr.business.adjust.model.param;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.bos.orm.util.CollectionUtils;
import kd.epm.emr.business.adjust.helper.AdjustDDLServiceHelper;
import kd.epm.emr.common.adjust.enums.AdjustLoadTypeEnum;
import kd.epm.emr.common.adjust.util.DynUtils;

/**
 * 调整单操作查询参数定义
 *
 */
public class AdjustOperQueryParam {

    /**
     * Fixed at construction; getEntryProperty passes both ids to find the entry form number.
     */
    private final long modelId;
    private final long bizModelId;

    private final Set<String> headProperty = new HashSet<>(16);
    private final Set<String> entryProperty = new HashSet<>(16);

    /**
     * Removed from results only after any fallback, so an exclusion also applies when every
     * property is loaded by default.
     */
    private final Set<String> extraHeadProperty = new HashSet<>(16);
    private final Set<String> extraEntryProperty = new HashSet<>(16);
    // 默认单据头不加载
    private AdjustLoadTypeEnum adjustLoadType = AdjustLoadTypeEnum.LoadNoFields;
    // 默认单据体不加载
    private AdjustLoadTypeEnum entryLoadType = AdjustLoadTypeEnum.LoadNoFields;

    public AdjustOperQueryParam(long modelId, long bizModelId) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
    }

    public long getBizModelId() {
        return bizModelId;
    }

    public long getModelId() {
        return modelId;
    }

    /**
     * 设置额外需要排除的头字段属性
     * @param headField 单据头字段
     */
    public void addExtraHeadField(String headField) {
        extraHeadProperty.add(headField);
    }

    /**
     * 添加单据头字段
     * @param headField 单据头字段
     */
    public void addHeadField(String headField) {
        headProperty.add(headField);
    }

    /**
     * 批量添加单据头字段
     * @param headFields 单据头字段
     */
    public void addHeadFieldBatch(Collection<String> headFields) {
        headProperty.addAll(headFields);
    }

    /**
     * 添加单据体字段
     * @param entryField 单据体字段
     */
    public void addEntryField(String entryField) {
        entryProperty.add(entryField);
    }

    /**
     * 批量添加单据体字段
     * @param entryFields 单据体字段
     */
    public void addEntryFieldBatch(Collection<String> entryFields) {
        entryProperty.addAll(entryFields);
    }

    /**
     * 设置额外需要排除的单据体字段属性
     * @param entryField 单据体字段
     */
    public void addExtraEntryField(String entryField) {
        extraEntryProperty.add(entryField);
    }

    public Set<String> getHeadProperty() {
        // A new set is returned, so callers can change the result without touching headProperty.
        // For example, with no head fields added and "x" in the extra set, the result is every
        // emr_rptadjust property except "x".
        Set<String> adjustPropertyCopy = new HashSet<>(headProperty);
        if (CollectionUtils.isEmpty(headProperty)) {
            adjustPropertyCopy.addAll(DynUtils.getDynamicTypeProperties("emr_rptadjust"));
        }
        adjustPropertyCopy.removeAll(extraHeadProperty);
        return adjustPropertyCopy;
    }

    public Set<String> getEntryProperty() {
        Set<String> entryPropertyCopy = new HashSet<>(entryProperty);
        if (CollectionUtils.isEmpty(entryPropertyCopy)) {
            // The entry form number is queried again on every call made while entryProperty is
            // empty.
            entryPropertyCopy.addAll(DynUtils.getDynamicTypeProperties(
                    AdjustDDLServiceHelper.queryEntryFormNum(modelId, bizModelId)));
        }
        // The extra entry set is removed from explicitly added fields as well as from the fallback
        // fields.
        entryPropertyCopy.removeAll(extraEntryProperty);
        return entryPropertyCopy;
    }

    public void setAdjustLoadType(AdjustLoadTypeEnum adjustLoadType) {
        this.adjustLoadType = adjustLoadType;
    }

    public void setEntryLoadType(AdjustLoadTypeEnum entryLoadType) {
        this.entryLoadType = entryLoadType;
    }

    public AdjustLoadTypeEnum getAdjustLoadType() {
        return this.adjustLoadType;
    }

    public AdjustLoadTypeEnum getEntryLoadType() {
        return this.entryLoadType;
    }


}

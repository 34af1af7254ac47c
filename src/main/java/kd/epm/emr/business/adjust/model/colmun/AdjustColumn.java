/*
 * A serializable, mutable description of one adjustment-sheet column: its field key, caption, and
 * flags for filtering, sorting, detail, base data, hyperlink and visibility. Every setter except
 * setHyperlink returns this, so the static factories build preset columns by chaining. Main
 * columns can be sorted and filtered, entry columns are detail and filterable, and base-data
 * columns are entry columns that are also base data. Dimension columns are base-data columns that
 * carry a dimension number, and isDim is derived from that number rather than stored.
 */
package kd.epm.emr.business.adjust.model.colmun;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 调整单创建列时，所需相关信息模型定义
 *
 */
public class AdjustColumn implements Serializable {
    //字段key
    //对应：entityCode.fieldCode或 fieldCode
    private String fieldKey;

    //是否可设置过滤条件
    private boolean filter;

    //是否可设置排序
    private boolean order;

    //是否显示过滤条件、排序在弹框中显示，不设置及pc端显示
    private boolean isDetail;

    //列标题
    LocaleString caption;

    //是否是基础资料字段
    private boolean isBaseData;

    //维度编码
    private String dimNum;

    //是否是超链接列
    private boolean isHyperlink;

    //是否可见， 默认可见
    private boolean isVisible = true;

    //非详情列
    public static AdjustColumn newMainColumn(String fieldKey) {
        // No other factory here enables sorting, and isDetail stays false, so
        // AdjustCreateColumnParam looks up the caption among the head entity's properties using
        // the key's first dot segment.
        return new AdjustColumn().setFieldKey(fieldKey).setOrder(true).setFilter(true);
    }

    public static AdjustColumn newEntryColumn(String fieldKey) {
        return new AdjustColumn().setFieldKey(fieldKey).setDetail(true).setFilter(true);
    }

    public static AdjustColumn newBaseDataColumn(String fieldKey) {
        // The base-data flag makes AdjustCreateColumnParam.getDetailSelectProperties also select
        // the ".number" and ".name" sub-fields of this key.
        return new AdjustColumn().setFieldKey(fieldKey).setDetail(true).setFilter(true).setBaseData(true);
    }

    public static AdjustColumn newEntryDimColumn(String fieldKey, String dimNum) {
        // A dimension column differs from a base-data column only in having dimNum set, which is
        // exactly what isDim tests.
        return newBaseDataColumn(fieldKey).setDimNum(dimNum);
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public AdjustColumn setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
        return this;
    }

    public boolean isFilter() {
        return filter;
    }

    public AdjustColumn setFilter(boolean filter) {
        this.filter = filter;
        return this;
    }

    public boolean isOrder() {
        return order;
    }

    public AdjustColumn setOrder(boolean order) {
        this.order = order;
        return this;
    }

    public boolean isDetail() {
        return isDetail;
    }

    public AdjustColumn setDetail(boolean detail) {
        isDetail = detail;
        return this;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public AdjustColumn setCaption(LocaleString caption) {
        this.caption = caption;
        return this;
    }

    public boolean isBaseData() {
        return isBaseData;
    }

    public AdjustColumn setBaseData(boolean baseData) {
        isBaseData = baseData;
        return this;
    }

    public boolean isDim() {
        // Any non-null dimNum counts as a dimension column, so passing null to setDimNum turns a
        // dimension column back into a plain base-data column.
        return dimNum != null;
    }

    public AdjustColumn setDimNum(String dimNum) {
        this.dimNum = dimNum;
        return this;
    }

    public String getDimNum() {
        return dimNum;
    }

    public boolean isHyperlink() {
        return isHyperlink;
    }

    /**
     * Returns void, so unlike the other setters it cannot be used in a fluent chain.
     */
    public void setHyperlink(boolean hyperlink) {
        isHyperlink = hyperlink;
    }


    public boolean isVisible() {
        return isVisible;
    }

    /**
     * Columns start out visible; AdjustCreateColumnParam turns this off for dimension columns that
     * are main dimensions of a subject.
     */
    public AdjustColumn setVisible(boolean visible) {
        isVisible = visible;
        return this;
    }

}

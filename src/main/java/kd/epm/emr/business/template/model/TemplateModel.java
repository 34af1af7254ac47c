/*
 * Wraps a TemplateInfo and presents its first sheet as a single-sheet template model. The template
 * type and every parameter are read and written through TemplateInfo's single-sheet helpers, which
 * create sheet 0 when needed. The sheet manager is cached after the first use; it is parsed from
 * sheet 0's data string or written into it. clone copies the model by turning it into a string
 * with toJson and parsing it back.
 */
package kd.epm.emr.business.template.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.ITemplateModel;
import kd.epm.emr.business.template.TemplateModelJSONUtil;
import kd.epm.emr.business.template.serializer.TemplateModelDeserializer;
import kd.epm.emr.business.template.serializer.TemplateModelSerializer;
import kd.epm.emr.common.template.enums.TemplateTypeEnum;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 模板模型
 */
@JsonSerialize(using = TemplateModelSerializer.class)
@JsonDeserialize(using = TemplateModelDeserializer.class)
public class TemplateModel<T extends TemplateInfo> implements ITemplateModel<T> {

    private static final long serialVersionUID = 714874702957732817L;
    
    /**
     * Must be set before any other method is called, since every accessor goes through it.
     */
    private T templateBaseInfo;

    public TemplateModel() {
    }

    public static <T extends TemplateInfo> ITemplateModel<T> getInstance() {
        return new TemplateModel<T>();
    }

    @Override
    public void setTemplateBaseInfo(T templateBaseInfo) {
        this.templateBaseInfo = templateBaseInfo;
    }

    @Override
    public T getTemplateBaseInfo() {
        return templateBaseInfo;
    }

    @Override
    public TemplateTypeEnum getTemplateType() {
        return getTemplateBaseInfo().getSingleSheetType();
    }

    @Override
    public void setTemplateType(TemplateTypeEnum templateType) {
        getTemplateBaseInfo().setSingleSheetType(templateType);
    }

    // ------------------------- 基础参数 --------------------------------
    @Override
    public List<String> getFilterDims() {
        // When filterDims is missing, computeIfAbsent stores an empty list under that key in the
        // map getParams returns, and returns that list.
        return (List<String>) getParams().computeIfAbsent("filterDims", e -> Lists.newArrayList());
    }

    @Override
    public void setFilterDims(List<String> filterDims) {
        putParam("filterDims", filterDims);
    }

    @Override
    public Map<String, Long> getDimViews() {
        // The key is spelled dimemsionViews here and in setDimViews, so the getter and setter use
        // the same entry.
        return (Map<String, Long>) getParams().computeIfAbsent("dimemsionViews", e -> Maps.newHashMap());
    }

    @Override
    public void setDimViews(Map<String, Long> dimViews) {
        putParam("dimemsionViews", dimViews);
    }

    @Override
    public void setParams(Map<String, Object> params) {
        getTemplateBaseInfo().setSingleSheet(params);
    }

    @Override
    public void putParam(String key, Object value) {
        getTemplateBaseInfo().putSingleSheetParam(key, value);
    }

    /**
     * 获取单一页签参数
     *
     * @return
     */
    @Override
    public Map<String, Object> getParams() {
        return getTemplateBaseInfo().getSingleSheetParam();
    }

    @Override
    public Object getParam(String key) {
        return getTemplateBaseInfo().getSingleSheetParam(key);
    }

    @Override
    public Object getParam(String key, Object defValue) {
        // Falls back only on null, so a stored false or empty value is returned as is.
        Object value = getParam(key);
        if (null == value) {
            value = defValue;
        }
        return value;
    }

    /**
     * Cached manager; stays null until getSheetManager or setSheetManager runs.
     */
    private ISheetManager sheetManager = null;
    /**
     * 获取页签管理器，模板无数据时新建并写回模板
     *
     * @return
     */
    @Override
    public ISheetManager getSheetManager() {
        // The first call builds the manager. An empty data string yields a new SheetManager whose
        // JSON is written back to sheet 0; otherwise the stored JSON is parsed. Later calls return
        // the cached object, and the data string changes again only through setSheetManager.
        if (sheetManager == null) {
            String data = getTemplateBaseInfo().getData();
            if (StringUtils.isEmpty(data)) {
                sheetManager = new SheetManager();
                getTemplateBaseInfo().setData(TemplateModelJSONUtil.toJsonSheetManager(sheetManager));
            } else {
                sheetManager = TemplateModelJSONUtil.parseSheetManager(data);
            }
        }
        return sheetManager;
    }

    @Override
    public void setSheetManager(ISheetManager sm) {
        this.sheetManager = sm;
        // Updates the cache and the stored JSON together, so getData and the cache agree.
        getTemplateBaseInfo().setData(TemplateModelJSONUtil.toJsonSheetManager(sm));
    }

    // ------------------------- 操作 --------------------------------

    @Override
    public Object clone() {
        // The copy carries only what toJson writes.
        return paseStringToTemplate(toJson());
    }

    // ------------------------- 基础属性值 --------------------------------

    /**
     * 是否选中
     *
     * @return
     */
    @Override
    public boolean isSelected() {
        // A missing isSelected reads as false through getParam's default.
        return (boolean) getParam("isSelected", false);
    }

    /**
     * 设置是否选中
     *
     * @param selected
     */
    @Override
    public void setSelected(boolean selected) {
        putParam("isSelected", selected);
    }

    /**
     * 是否隐藏
     *
     * @return
     */
    @Override
    public boolean isHide() {
        return (boolean) getParam("isHide", false);
    }

    /**
     * 设置是否隐藏
     *
     * @param hide
     */
    @Override
    public void setHide(boolean hide) {
        putParam("isHide", hide);
    }

    @Override
    public List<String> getCommonPageDims() {
        // Goes through getSheetManager, so the first call may create an empty manager and store it
        // in the template data.
        return getSheetManager().getCommonPageDims(true);
    }

}

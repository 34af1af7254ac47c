/*
 * Describes the Excel import and export template for articulation check rules. It extends the
 * generic import context with row type Map<String,Object> and carries three identifiers: a model,
 * a business model and a scheme. getDefaultHeaderData builds the ordered column layout, with each
 * column tied to a field key, a localized title and a localized "required"/"optional" note.
 * createTemplateData adds a sheet note to whatever entity the base class builds, and
 * getTemplateName gives the localized template title "articulation rules". Every display string
 * goes through ResManager.loadKDString with a resource key under "epm-emr-business".
 */
package kd.epm.emr.business.rules.articulationcheck.export;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.model.impor.ImportContext;
import kd.epm.epbs.common.fileImport.entity.Header;
import kd.epm.epbs.common.fileImport.entity.ImportEntity;

public class ArticulationCheckImportContext extends ImportContext<Map<String,Object>> {
    /**
     * The three ids are set in the constructor and read back through getters; nothing else in this
     * class reads them, so what they scope is up to the callers.
     */
    private Long modelId;
    private Long businessModelId;
    private Long schemeId;

    /**
     * Stores the ids as given with no null check, so any of the boxed Longs may be null and
     * callers must handle that.
     */
    public ArticulationCheckImportContext(Long modelId, Long businessModelId, Long schemeId) {
        super();
        this.modelId = modelId;
        this.businessModelId = businessModelId;
        this.schemeId = schemeId;
    }

    public Long getModelId() {
        return modelId;
    }

    /**
     * There is a setter for modelId and schemeId but none for businessModelId, so the business
     * model can only be fixed at construction.
     */
    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBusinessModelId() {
        return businessModelId;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    /**
     * Takes the base template entity unchanged and only adds the sheet notes, so any header or
     * data setup in the parent still applies.
     */
    @Override
    protected ImportEntity createTemplateData(boolean isImport) {
        ImportEntity importEntity = super.createTemplateData(isImport);
        // The note tells users to hover over the grey header row to see each field's entry
        // requirements, and warns that the code column cannot be changed on update, which suggests
        // existing rules are matched by code.
        importEntity.setSheetNotes(
                ResManager.loadKDString("请将鼠标移到灰色标题行，查看字段录入要求。更新时，编码不可更改。","ArticulationCheckImportContext_28","epm-emr-business",new Object[0] )
        );
        return importEntity;
    }

    /**
     * The map keys are column positions as strings and the values are Header objects.
     * LinkedHashMap keeps insertion order, so iterating yields columns "0" through "27" left to
     * right as written here.
     */
    protected Map<String, Header> getDefaultHeaderData() {
        //获取所有字段
        Map<String, Header> headerData = new LinkedHashMap<>(32);
        // Each put uses size++ as its key, which takes the current value and then increments it.
        // The first column therefore gets key "0", the second "1", and so on.
        int size =0;

        // The third Header argument is the localized "required" (必填项) or "optional" (非必填项) note.
        // Nine columns are required: number, name, chkeffecttype, chkreporttype,
        // multitemplate.number, status, model.shownumber, businessmodel.number and
        // reportscheme.number.
        headerData.put(String.valueOf(size++),new Header("number",ResManager.loadKDString("编码", "ArticulationCheckImportContext_1", "epm-emr-business", new Object[]{}),ResManager.loadKDString("必填项", "ArticulationCheckImportContext_19", "epm-emr-business", new Object[]{})));
        headerData.put(String.valueOf(size++),new Header("name",ResManager.loadKDString("名称", "ArticulationCheckImportContext_2", "epm-emr-business", new Object[]{}),ResManager.loadKDString("必填项", "ArticulationCheckImportContext_19", "epm-emr-business", new Object[]{})));
        // The left and right sides each have a plain formula column and a "with template" variant.
        // All four, plus comparetype and the tolerance allowamount, are optional.
        headerData.put(String.valueOf(size++),new Header("leftformula",ResManager.loadKDString("左等式", "ArticulationCheckImportContext_29", "epm-emr-business", new Object[]{}), ResManager.loadKDString("非必填项", "ArticulationCheckImportContext_20", "epm-emr-business", new Object[]{})));
        headerData.put(String.valueOf(size++),new Header("lformulatemp",ResManager.loadKDString("左等式带模板", "ArticulationCheckImportContext_3", "epm-emr-business", new Object[]{}), ResManager.loadKDString("非必填项", "ArticulationCheckImportContext_20", "epm-emr-business", new Object[]{})));
        headerData.put(String.valueOf(size++),new Header("rightformula",ResManager.loadKDString("右等式", "ArticulationCheckImportContext_30", "epm-emr-business", new Object[]{}), ResManager.loadKDString("非必填项", "ArticulationCheckImportContext_20", "epm-emr-business", new Object[]{})));
        headerData.put(String.valueOf(size++),new Header("rformulatemp",ResManager.loadKDString("右等式带模板", "ArticulationCheckImportContext_4", "epm-emr-business", new Object[]{}), ResManager.loadKDString("非必填项", "ArticulationCheckImportContext_20", "epm-emr-business", new Object[]{})));
        headerData.put(String.valueOf(size++),new Header("comparetype",ResManager.loadKDString("等式校验类型", "ArticulationCheckImportContext_5", "epm-emr-business", new Object[]{}), ResManager.loadKDString("非必填项", "ArticulationCheckImportContext_20", "epm-emr-business", new Object[]{})));
        headerData.put(String.valueOf(size++),new Header("allowamount",ResManager.loadKDString("容差", "ArticulationCheckImportContext_6", "epm-emr-business", new Object[]{}), ResManager.loadKDString("非必填项", "ArticulationCheckImportContext_20", "epm-emr-business", new Object[]{})));
        headerData.put(String.valueOf(size++),new Header("chkeffecttype",ResManager.loadKDString("校验影响", "ArticulationCheckImportContext_7", "epm-emr-business", new Object[]{}), ResManager.loadKDString("必填项", "ArticulationCheckImportContext_19", "epm-emr-business", new Object[]{})));
        headerData.put(String.valueOf(size++),new Header("chkreporttype",ResManager.loadKDString("校验报告记录设置", "ArticulationCheckImportContext_8", "epm-emr-business", new Object[]{}), ResManager.loadKDString("必填项", "ArticulationCheckImportContext_19", "epm-emr-business", new Object[]{})));
        // Referenced entities appear as a dotted code/name pair of columns. Throughout this map,
        // every ".name" column is optional, while the code column is required only for
        // multitemplate, model, businessmodel and reportscheme.
        headerData.put(String.valueOf(size++),new Header("multitemplate.number",ResManager.loadKDString("所属模板（多选）.编码", "ArticulationCheckImportContext_10", "epm-emr-business", new Object[]{}), ResManager.loadKDString("必填项", "ArticulationCheckImportContext_19", "epm-emr-business", new Object[]{})));
        headerData.put(String.valueOf(size++),new Header("multitemplate.name",ResManager.loadKDString("所属模板（多选）.名称", "ArticulationCheckImportContext_11", "epm-emr-business", new Object[]{}), ResManager.loadKDString("非必填项", "ArticulationCheckImportContext_20", "epm-emr-business", new Object[]{})));
        headerData.put(String.valueOf(size++),new Header("status",ResManager.loadKDString("状态", "ArticulationCheckImportContext_9", "epm-emr-business", new Object[]{}), ResManager.loadKDString("必填项", "ArticulationCheckImportContext_19", "epm-emr-business", new Object[]{})));
        headerData.put(String.valueOf(size++),new Header("description",ResManager.loadKDString("说明", "ArticulationCheckImportContext_12", "epm-emr-business", new Object[]{}), ResManager.loadKDString("非必填项", "ArticulationCheckImportContext_20", "epm-emr-business", new Object[]{})));
        // The in-scope, out-of-scope and detail-dimension pairs are all optional, so a rule can be
        // imported without any range or detail settings.
        headerData.put(String.valueOf(size++),new Header("inscope.number",ResManager.loadKDString("适用范围.编码", "ArticulationCheckImportContext_13", "epm-emr-business", new Object[]{}), ResManager.loadKDString("非必填项", "ArticulationCheckImportContext_20", "epm-emr-business", new Object[]{})));
        headerData.put(String.valueOf(size++),new Header("inscope.name",ResManager.loadKDString("适用范围.名称", "ArticulationCheckImportContext_26", "epm-emr-business", new Object[]{}), ResManager.loadKDString("非必填项", "ArticulationCheckImportContext_20", "epm-emr-business", new Object[]{})));
        headerData.put(String.valueOf(size++),new Header("outscope.number",ResManager.loadKDString("例外范围.编码", "ArticulationCheckImportContext_14", "epm-emr-business", new Object[]{}), ResManager.loadKDString("非必填项", "ArticulationCheckImportContext_20", "epm-emr-business", new Object[]{})));
        headerData.put(String.valueOf(size++),new Header("outscope.name",ResManager.loadKDString("例外范围.名称", "ArticulationCheckImportContext_27", "epm-emr-business", new Object[]{}), ResManager.loadKDString("非必填项", "ArticulationCheckImportContext_20", "epm-emr-business", new Object[]{})));
        headerData.put(String.valueOf(size++),new Header("detail.number",ResManager.loadKDString("明细校验维度.编码", "ArticulationCheckImportContext_15", "epm-emr-business", new Object[]{}), ResManager.loadKDString("非必填项", "ArticulationCheckImportContext_20", "epm-emr-business", new Object[]{})));
        headerData.put(String.valueOf(size++),new Header("detail.name",ResManager.loadKDString("明细校验维度.名称", "ArticulationCheckImportContext_25", "epm-emr-business", new Object[]{}), ResManager.loadKDString("非必填项", "ArticulationCheckImportContext_20", "epm-emr-business", new Object[]{})));
        // The model is referenced through shownumber rather than number. Anything that reads this
        // column must use the same field key.
        headerData.put(String.valueOf(size++),new Header("model.shownumber",ResManager.loadKDString("体系.编码", "ArticulationCheckImportContext_16", "epm-emr-business", new Object[]{}), ResManager.loadKDString("必填项", "ArticulationCheckImportContext_19", "epm-emr-business", new Object[]{})));
        headerData.put(String.valueOf(size++),new Header("model.name",ResManager.loadKDString("体系.名称", "ArticulationCheckImportContext_17", "epm-emr-business", new Object[]{}), ResManager.loadKDString("非必填项", "ArticulationCheckImportContext_20", "epm-emr-business", new Object[]{})));
        headerData.put(String.valueOf(size++),new Header("businessmodel.number",ResManager.loadKDString("业务模型.编码", "ArticulationCheckImportContext_18", "epm-emr-business", new Object[]{}), ResManager.loadKDString("必填项", "ArticulationCheckImportContext_19", "epm-emr-business", new Object[]{})));
        headerData.put(String.valueOf(size++),new Header("businessmodel.name",ResManager.loadKDString("业务模型.名称", "ArticulationCheckImportContext_21", "epm-emr-business", new Object[]{}), ResManager.loadKDString("非必填项", "ArticulationCheckImportContext_20", "epm-emr-business", new Object[]{})));
        headerData.put(String.valueOf(size++),new Header("reportscheme.number",ResManager.loadKDString("编报方案.编码", "ArticulationCheckImportContext_22", "epm-emr-business", new Object[]{}), ResManager.loadKDString("必填项", "ArticulationCheckImportContext_19", "epm-emr-business", new Object[]{})));
        headerData.put(String.valueOf(size++),new Header("reportscheme.name",ResManager.loadKDString("编报方案.名称", "ArticulationCheckImportContext_23", "epm-emr-business", new Object[]{}), ResManager.loadKDString("非必填项", "ArticulationCheckImportContext_20", "epm-emr-business", new Object[]{})));
        // The data model code is optional here, unlike the other reference codes in this block.
        headerData.put(String.valueOf(size++),new Header("datamodel.number",ResManager.loadKDString("数据模型.编码", "ArticulationCheckImportContext_31", "epm-emr-business", new Object[]{}), ResManager.loadKDString("非必填项", "ArticulationCheckImportContext_20", "epm-emr-business", new Object[]{})));
        // This is the 28th column and the only put that uses size without ++, so its key is "27".
        // If a column is appended after it, this line must switch to size++ or the new entry will
        // overwrite key "27".
        headerData.put(String.valueOf(size),new Header("datamodel.name",ResManager.loadKDString("数据模型.名称", "ArticulationCheckImportContext_32", "epm-emr-business", new Object[]{}), ResManager.loadKDString("非必填项", "ArticulationCheckImportContext_20", "epm-emr-business", new Object[]{})));

        return headerData;
    }

    /**
     * Loads a fresh localized string on each call instead of caching it, so the title follows the
     * current language setting.
     */
    public String getTemplateName() {
        return ResManager.loadKDString("勾稽规则","ArticulationCheckImportContext_24","epm-emr-business",new Object[0] );
    }
}

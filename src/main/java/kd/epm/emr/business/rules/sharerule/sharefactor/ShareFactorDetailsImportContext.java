/*
 * Describes the spreadsheet template for importing share factor detail rows, where each row is a
 * map from column key to cell value. The constructor takes the model cache, field list, existing
 * entries, type and value type; model and business model ids are only set later through setters.
 * createTemplateData adds a sheet note to the base template, getDefaultHeaderData builds the
 * ordered column headers, and getTemplateName gives the localized template name. Because
 * getDefaultHeaderData reads fieldInfoList and valueType when it runs, any change through their
 * setters must happen before the headers are built.
 */
package kd.epm.emr.business.rules.sharerule.sharefactor;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.business.dataadjust.FieldInfo;
import kd.epm.emr.business.enums.ShareFactorValueTypeEnum;
import kd.epm.emr.business.rules.sharerule.sharefactor.model.ShareFactorStaticEntryDataVO;
import kd.epm.epbs.business.model.impor.ImportContext;
import kd.epm.epbs.common.fileImport.entity.Header;
import kd.epm.epbs.common.fileImport.entity.ImportEntity;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.util.CollectionUtils;

public class ShareFactorDetailsImportContext extends ImportContext<Map<String, Object>> {

    /**
     * Set only by the constructor and never replaced, since it is final and has no setter.
     */
    private final EpbsModelCache modelCache;
    private List<FieldInfo> fieldInfoList;
    /**
     * Left package-private, so classes in this package can also read and replace it directly,
     * besides using the accessors.
     */
    List<ShareFactorStaticEntryDataVO> factorEntryDataVOList;
    private String type;
    private String valueType;
    /**
     * Not set by the constructor, so this and modelId stay null until their setters are called.
     */
    private Long bizModelId;
    private Long modelId;

    public ShareFactorDetailsImportContext(EpbsModelCache modelCache, List<FieldInfo> fieldInfoList, List<ShareFactorStaticEntryDataVO> factorEntryDataVOList, String type, String valueType) {
        this.modelCache = modelCache;
        this.fieldInfoList = fieldInfoList;
        this.factorEntryDataVOList = factorEntryDataVOList;
        this.type = type;
        this.valueType = valueType;
    }

    public EpbsModelCache getModelCache() {
        return modelCache;
    }

    public List<FieldInfo> getFieldInfoList() {
        return fieldInfoList;
    }

    public void setFieldInfoList(List<FieldInfo> fieldInfoList) {
        this.fieldInfoList = fieldInfoList;
    }

    public List<ShareFactorStaticEntryDataVO> getFactorEntryDataVOList() {
        return factorEntryDataVOList;
    }

    public void setFactorEntryDataVOList(List<ShareFactorStaticEntryDataVO> factorEntryDataVOList) {
        this.factorEntryDataVOList = factorEntryDataVOList;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    @Override
    protected ImportEntity createTemplateData(boolean isImport) {
        // Keeps everything the base template builds and only adds a sheet note telling users to
        // hover over the grey title row to see each field's input rules.
        ImportEntity importEntity = super.createTemplateData(isImport);
        importEntity.setSheetNotes(ResManager.loadKDString("请将鼠标移到灰色标题行，查看字段录入要求。",
                "ShareFactorDetailsImportContext_0", "epm-emr-business", new Object[0]));
        return importEntity;
    }

    protected Map<String, Header> getDefaultHeaderData() {
        // LinkedHashMap keeps insertion order, so the keys "0", "1", … stay in the same order as
        // the columns.
        Map<String, Header> headerData = new LinkedHashMap<>(32);
        // 头部动态
        int size = 0;
        // When fieldInfoList is null or empty, no field columns are added and the value column
        // alone takes key "0".
        if (CollectionUtils.isNotEmpty(fieldInfoList)) {
            for (FieldInfo fieldInfo : fieldInfoList) {
                // Each field becomes a required column keyed by its running index, using the field
                // number as its id and the field name with a leading "*" as its title. For
                // example, two fields get keys "0" and "1", and the value column then gets "2".
                headerData.put(String.valueOf(size++), new Header(fieldInfo.getNumber(), String.format(ResManager.loadKDString("*%s",
                        "ShareFactorDetailsImportContext_1", "epm-emr-business", new Object[0]), fieldInfo.getName()),
                        ResManager.loadKDString("必填项。",
                        "ShareFactorDetailsImportContext_4", "epm-emr-business", new Object[0])));
            }
        }
        // Only the percent value type code gives the title with a "%" sign; any other value type,
        // null included, gives the plain value title, because equals is called on the enum code.
        String valueName = ShareFactorValueTypeEnum.PERCENT.getCode().equals(valueType) ?
                ResManager.loadKDString("*数值%",
                        "ShareFactorDetailsImportContext_6", "epm-emr-business", new Object[0]) :
                ResManager.loadKDString("*数值",
                        "ShareFactorDetailsImportContext_2", "epm-emr-business", new Object[0]);
        // 数值
        headerData.put(String.valueOf(size), new Header("xhgbsharefactor_val", valueName,
                ResManager.loadKDString("必填项。",
                "ShareFactorDetailsImportContext_4", "epm-emr-business", new Object[0])));
        return headerData;
    }

    public String getTemplateName() {
        return ResManager.loadKDString("分摊因子定义", "ShareFactorDetailsImportContext_5", "epm-emr-business", new Object[0]);
    }

}

/*
 * Holds the state of an exchange-rate spreadsheet import and defines the template that import
 * uses. Callers build it either with model cache, data source id, filter map and rate scheme id,
 * or with only the cache and then fill the rest through setters. The user id is read once at
 * construction and never changes afterwards. createTemplateData reuses the parent template and
 * adds a sheet note. getDefaultHeaderData lays out seventeen template columns in a fixed order and
 * marks the year, period, source currency, target currency and precision columns as required.
 */
package kd.epm.emr.business.exchangerate;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.model.impor.ImportContext;
import kd.epm.epbs.common.fileImport.entity.Header;
import kd.epm.epbs.common.fileImport.entity.ImportEntity;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.util.UserUtils;

public class ExchangeRateImportContext extends ImportContext<Map<String, Object>> {

    /**
     * 缓存对象直接传进来
     */
    private final EpbsModelCache modelCache;
    /**
     * 数据源id
     */
    private Long domainId;
    /**
     * 用户id
     */
    private final Long userId;

    /**
     * 过滤参数
     */
    private Map<String, Long> filterMap;

    /**
     * 汇率方案id
     */
    private Long rateSchemeId;

    /**
     * Snapshots the current user id. The map is stored as a reference, not copied, so later
     * changes the caller makes to it show through here.
     */
    public ExchangeRateImportContext(EpbsModelCache modelCache, Long domainId, Map<String, Long> filterMap, Long rateSchemeId){
        this.modelCache = modelCache;
        this.domainId = domainId;
        this.filterMap = filterMap;
        this.rateSchemeId = rateSchemeId;
        this.userId = UserUtils.getUserId();
    }

    /**
     * Leaves domainId, filterMap and rateSchemeId null, so they must be set through the setters
     * before any code reads them.
     */
    public ExchangeRateImportContext(EpbsModelCache modelCache){
        this.modelCache = modelCache;
        this.userId = UserUtils.getUserId();
    }

    public Long getUserId() {
        return userId;
    }

    public Long getDomainId() {
        return domainId;
    }

    public void setDomainId(Long domainId) {
        this.domainId = domainId;
    }

    public EpbsModelCache getModelCache() {
        return modelCache;
    }

    public Map<String, Long> getFilterMap() {
        return filterMap;
    }

    public void setFilterMap(Map<String, Long> filterMap) {
        this.filterMap = filterMap;
    }

    public Long getRateSchemeId() {
        return rateSchemeId;
    }

    public void setRateSchemeId(Long rateSchemeId) {
        this.rateSchemeId = rateSchemeId;
    }

    @Override
    protected ImportEntity createTemplateData(boolean isImport) {
        // Starts from the parent's template so its structure stays intact and only the sheet note
        // is added. The note tells users to hover over the grey header row to see input rules, and
        // says that codes cannot be changed when updating.
        ImportEntity importEntity = super.createTemplateData(isImport);
        importEntity.setSheetNotes(ResManager.loadKDString("请将鼠标移到灰色标题行，查看字段录入要求。更新时，编码不可更改。",
                "ExchangeRateImportContext_1", "epm-emr-business", new Object[0]));
        return importEntity;
    }

    /**
     * Keys come from the post-increment, so the first column gets "0" and size then becomes 1, and
     * so on until precision gets "16". LinkedHashMap keeps insertion order, so the columns appear
     * in the order they are written here. The capacity of 32 holds all 17 entries without
     * resizing.
     */
    protected Map<String, Header> getDefaultHeaderData(){
        Map<String, Header> headerData = new LinkedHashMap<>(32);
        int size = 0;
        // The scheme code and name columns are optional. Every optional column reuses the
        // description key ExchangeRateImportContext_3 ("not required").
        headerData.put(String.valueOf(size++), new Header("ratescheme.number", ResManager.loadKDString("汇率方案.编码", "ExchangeRateImportContext_2", "epm-emr-business", new Object[0]),
                ResManager.loadKDString("非必填项", "ExchangeRateImportContext_3", "epm-emr-business", new Object[0])));
        headerData.put(String.valueOf(size++), new Header("ratescheme.name", ResManager.loadKDString("汇率方案.名称", "ExchangeRateImportContext_4", "epm-emr-business", new Object[0]),
                ResManager.loadKDString("非必填项", "ExchangeRateImportContext_3", "epm-emr-business", new Object[0])));
        // Labels of required columns start with "*" and use the description key
        // ExchangeRateImportContext_6 ("required"). The same pattern repeats for period, source
        // and target codes.
        headerData.put(String.valueOf(size++), new Header("year.number", ResManager.loadKDString("*财年.编码", "ExchangeRateImportContext_5", "epm-emr-business", new Object[0]),
                ResManager.loadKDString("必填项", "ExchangeRateImportContext_6", "epm-emr-business", new Object[0])));
        headerData.put(String.valueOf(size++), new Header("year.name", ResManager.loadKDString("财年.名称", "ExchangeRateImportContext_7", "epm-emr-business", new Object[0]),
                ResManager.loadKDString("非必填项", "ExchangeRateImportContext_3", "epm-emr-business", new Object[0])));
        headerData.put(String.valueOf(size++), new Header("period.number", ResManager.loadKDString("*期间.编码", "ExchangeRateImportContext_8", "epm-emr-business", new Object[0]),
                ResManager.loadKDString("必填项", "ExchangeRateImportContext_6", "epm-emr-business", new Object[0])));
        headerData.put(String.valueOf(size++), new Header("period.name", ResManager.loadKDString("期间.名称", "ExchangeRateImportContext_9", "epm-emr-business", new Object[0]),
                ResManager.loadKDString("非必填项", "ExchangeRateImportContext_3", "epm-emr-business", new Object[0])));
        headerData.put(String.valueOf(size++), new Header("source.number", ResManager.loadKDString("*源币.编码", "ExchangeRateImportContext_10", "epm-emr-business", new Object[0]),
                ResManager.loadKDString("必填项", "ExchangeRateImportContext_6", "epm-emr-business", new Object[0])));
        headerData.put(String.valueOf(size++), new Header("source.name", ResManager.loadKDString("源币.名称", "ExchangeRateImportContext_11", "epm-emr-business", new Object[0]),
                ResManager.loadKDString("非必填项", "ExchangeRateImportContext_3", "epm-emr-business", new Object[0])));
        headerData.put(String.valueOf(size++), new Header("target.number", ResManager.loadKDString("*目标币.编码", "ExchangeRateImportContext_12", "epm-emr-business", new Object[0]),
                ResManager.loadKDString("必填项", "ExchangeRateImportContext_6", "epm-emr-business", new Object[0])));
        headerData.put(String.valueOf(size++), new Header("target.name", ResManager.loadKDString("目标币.名称", "ExchangeRateImportContext_13", "epm-emr-business", new Object[0]),
                ResManager.loadKDString("非必填项", "ExchangeRateImportContext_3", "epm-emr-business", new Object[0])));
        // The six rate columns beginyear through userdefine are optional and use the same field
        // names that ExchangeRateService.queryExchangeRate selects from emr_exchangerate.
        headerData.put(String.valueOf(size++), new Header("beginyear", ResManager.loadKDString("年初汇率", "ExchangeRateImportContext_14", "epm-emr-business", new Object[0]),
                ResManager.loadKDString("非必填项", "ExchangeRateImportContext_3", "epm-emr-business", new Object[0])));
        headerData.put(String.valueOf(size++), new Header("boyaveragerate", ResManager.loadKDString("年初平均汇率", "ExchangeRateImportContext_15", "epm-emr-business", new Object[0]),
                ResManager.loadKDString("非必填项", "ExchangeRateImportContext_3", "epm-emr-business", new Object[0])));
        headerData.put(String.valueOf(size++), new Header("boyuserdefinedrate", ResManager.loadKDString("年初自定义汇率", "ExchangeRateImportContext_16", "epm-emr-business", new Object[0]),
                ResManager.loadKDString("非必填项", "ExchangeRateImportContext_3", "epm-emr-business", new Object[0])));
        headerData.put(String.valueOf(size++), new Header("periodend", ResManager.loadKDString("期末汇率", "ExchangeRateImportContext_17", "epm-emr-business", new Object[0]),
                ResManager.loadKDString("非必填项", "ExchangeRateImportContext_3", "epm-emr-business", new Object[0])));
        headerData.put(String.valueOf(size++), new Header("average", ResManager.loadKDString("平均汇率", "ExchangeRateImportContext_18", "epm-emr-business", new Object[0]),
                ResManager.loadKDString("非必填项", "ExchangeRateImportContext_3", "epm-emr-business", new Object[0])));
        headerData.put(String.valueOf(size++), new Header("userdefine", ResManager.loadKDString("自定义汇率", "ExchangeRateImportContext_19", "epm-emr-business", new Object[0]),
                ResManager.loadKDString("非必填项", "ExchangeRateImportContext_3", "epm-emr-business", new Object[0])));

        // Precision is the only required column that is not a code, and it is placed last.
        headerData.put(String.valueOf(size++), new Header("precision", ResManager.loadKDString("*精度", "ExchangeRateImportContext_20", "epm-emr-business", new Object[0]),
                ResManager.loadKDString("必填项", "ExchangeRateImportContext_6", "epm-emr-business", new Object[0])));
        return headerData;
    }

    /**
     * Returns the localized template title, "exchange rate management fields".
     */
    public String getTemplateName() {
        return ResManager.loadKDString("汇率管理字段", "ExchangeRateImportContext_21", "epm-emr-business", new Object[0]);
    }
}

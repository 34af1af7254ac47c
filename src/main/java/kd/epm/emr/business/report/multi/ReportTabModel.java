/*
 * Holds one report tab's template and spreadsheet state. The heavy parts are transient fields
 * stored separately in the page cache under the cache key plus a suffix. The serialized object
 * carries only the cache key and the template and model ids. The sheet manager, spread json and
 * original serial are loaded lazily from the cache and fall back to the template. After
 * deserialization, setPageCache must run before any lazy getter. cache() writes the object and its
 * spread contents; lightCache() writes only the object.
 */
package kd.epm.emr.business.report.multi;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.form.IPageCache;
import kd.epm.emr.business.cache.model.TemplateCacheHelper;
import kd.epm.emr.business.report.helper.FloatLogicHelper;
import kd.epm.emr.business.template.DomainProvider;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.ITemplateModel;
import kd.epm.emr.business.template.TemplateModelJSONUtil;
import kd.epm.emr.business.template.model.TemplateInfo;
import kd.epm.emr.business.template.pagedim.IPageDimensionEntry;
import kd.epm.emr.business.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.emr.common.spread.domain.view.FilterView;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.StringUtils;

public class ReportTabModel implements Serializable {


    private static final long serialVersionUID = 1L;

    /**
     * These three suffixes are appended to cacheKey for the current sheet manager serial, the
     * spread json and the original sheet manager serial.
     */
    public static final String SPREAD_SERIAL = "_spreadserial";

    public static final String SPREAD_JSON = "_spreadjson";

    public static final String ORI_SPREAD_SERIAL = "_ori_spreadserial";

    public static final String REPORT_TAB_MODEL = "report_tab_model";

    private transient ISheetManager sm;

    private transient ITemplateModel templateModel;

    /**
     * Base for every cache key this model uses, and one of the few fields that survives
     * serialization.
     */
    private String cacheKey;

    /**
     * 初始化的json string
     */
    private transient String spreadJson;

    /**
     * 初始化的spread序列化内容
     */
    private transient String initSheetManagerSerial;


    private transient IPageCache cache;

    /**
     * As a transient field this reads false after deserialization, so a restored model writes no
     * original serial or spread json until one of the setters or initReportTabModel sets it again.
     */
    private transient boolean isOverWriteOriginalData = false;

    public ReportTabModel(String cacheKey, IPageCache cache) {
        this.cacheKey = cacheKey;
        this.cache = cache;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public void setPageCache(IPageCache cache) {
        this.cache = cache;
    }

    public void setSheetManager(ISheetManager sm) {
        this.sm = sm;
    }

    private Long templateId;

    private Long modelId;

    public static final String TEMPLATE_CLASS = "templateClass";
    public static final String TEMPLATE_MEMBER_SERVICE_CLASS = "templateMemberServiceClass";

    public <T extends TemplateInfo> ITemplateModel getTemplateModel() {
        if (templateModel == null) {
            // The model id is read from the page cache entry "KEY_MODEL_ID", not from the modelId
            // field.
            templateModel = TemplateCacheHelper.get(IDUtils.toLong(cache.get("KEY_MODEL_ID")), templateId);
        }
        return templateModel;
    }

    public void setTemplateModel(ITemplateModel templateModel) {
        this.templateModel = templateModel;
        // templateModel and its base info must be non-null; the ids kept here survive
        // serialization so the template can be reloaded.
        templateId = templateModel.getTemplateBaseInfo().getId();
        modelId = templateModel.getTemplateBaseInfo().getModelId();
    }

    /**
     * 需要后续重新cache
     */
    public void setSpreadJson(String spreadJson, ISheetManager spread) {
        this.spreadJson = spreadJson;
        // The flag makes a later cache() call write the spread json and this serial under their
        // suffixed keys.
        this.setInitSheetManagerSerial(TemplateModelJSONUtil.toJsonSheetManager(spread));
        isOverWriteOriginalData = true;
    }

    public void setSpreadJson(String spreadJson, String spread) {
        this.spreadJson = spreadJson;
        this.setInitSheetManagerSerial(spread);
        isOverWriteOriginalData = true;
    }

    /**
     *
     * @param psm 可能从前端传来的sheetmanager
     */
    public void initReportTabModel(String spreadJson, String spread, ISheetManager psm, boolean isOverWriteOriginalData) {
        this.spreadJson = spreadJson;
        this.isOverWriteOriginalData = isOverWriteOriginalData;
        if (psm == null) {
            // With no sheet manager passed in, one is parsed from the spread serial.
            sm = TemplateModelJSONUtil.parseSheetManager(spread);
            if (!isOverWriteOriginalData) {
                //不覆盖原数据时，清除浮动区域的表头对象
                FloatLogicHelper.clearHeaderObj4Float(sm);
            }
        } else {
            sm = psm;
        }

        if (sm != null) {
            if (isOverWriteOriginalData) {
                // Uses the modelId and templateId fields, which only setTemplateModel assigns.
                DomainProvider.loadViewAndPageDimsByQuote(modelId, templateId, sm);
            }
            if (sm.getFilterView() != null) {
                // The filter view is cleared before the manager is serialized again below, so the
                // stored initial serial carries no filter view.
                sm.setFilterView(null);
            }
            spread = TemplateModelJSONUtil.toJsonSheetManager(sm);
        }

        // When no sheet manager could be obtained, the raw spread string is stored unchanged.
        this.setInitSheetManagerSerial(spread);
        if (!isOverWriteOriginalData) {
            // Removes any older cached spread json, so a later deserialized copy, whose spreadJson
            // is null, falls back to the template's json.
            cache.remove(this.getCacheKey() + ReportTabModel.SPREAD_JSON);
        }
    }

    public void setInitSheetManagerSerial(String initSheetManagerSerial) {
        this.initSheetManagerSerial = initSheetManagerSerial;
    }

    public ISheetManager getSheetManager() {
        if (sm == null) {
            // Lookup order is the current serial in the cache, then the original serial, then the
            // template's data.
            String spreadSerial = cache.get(getCacheKey() + ReportTabModel.SPREAD_SERIAL);
            if (spreadSerial != null) {
                sm = TemplateModelJSONUtil.parseSheetManager(spreadSerial);
            } else {
                sm = TemplateModelJSONUtil.parseSheetManager(this.getOriginalSheetManagerSerial());
            }
        }
        return sm;
    }

    private String getOriginalSheetManagerSerial() {
        if (initSheetManagerSerial == null) {
            initSheetManagerSerial = cache.get(getCacheKey() + ReportTabModel.ORI_SPREAD_SERIAL);
            // An empty cached original falls back to the template's base data.
            if (StringUtils.isEmpty(initSheetManagerSerial)) {
                initSheetManagerSerial = getTemplateModel().getTemplateBaseInfo().getData();
            }
        }
        return initSheetManagerSerial;
    }

    /**
     * 先取缓存，没有则取模板的spread json
     */
    public String getSpreadJson() {
        if (spreadJson == null) {
            spreadJson = cache.get(getCacheKey() + ReportTabModel.SPREAD_JSON);
            if (StringUtils.isEmpty(spreadJson)) {
                spreadJson = getTemplateModel().getTemplateBaseInfo().getSpreadJson();
            }
        }
        return spreadJson;
    }

    /**
     * 按原始序列化内容重新初始化sheet manager，并保留当前的过滤视图和维度
     */
    public void reInitSheetManager() {
        // If parsing yields null, sm becomes null and the next getSheetManager call reloads it
        // lazily.
        ISheetManager initSm = TemplateModelJSONUtil.parseSheetManager(this.getOriginalSheetManagerSerial());
        if (initSm != null) {
            initSm.setFilterView(this.getSheetManager().getFilterView());

            //将之前的dynamic view和page存到新的sheet manager中
            Map<String, FilterView> filterViewMap = new HashMap<>(16);
            Map<String, List<IViewPointDimensionEntry>> viewMap = new HashMap<>(16);
            Map<String, List<IPageDimensionEntry>> pageMap = new HashMap<>(16);
            // Copies the filter views and view and page dimension entries from the current sheet
            // manager into the new one.
            DomainProvider.collectDomainFromSheetManager(this.getSheetManager(), filterViewMap, viewMap, pageMap, false);
            DomainProvider.fillDomainFromSheetManager(initSm, filterViewMap, viewMap, pageMap);
        }
        this.sm = initSm;
    }

    /**
     * 缓存
     */
    public void cache() {
        // Places the live instance, transient fields included, in ThreadCache under
        // REPORT_TAB_MODEL plus cacheKey.
        ThreadCache.put(REPORT_TAB_MODEL + cacheKey, this);
        cache.put(getCacheKey(), ObjectSerialUtil.toByteSerialized(this));
        // Without the overwrite flag these entries are not written, and the getters fall back to
        // the template.
        if (isOverWriteOriginalData) {
            if (this.initSheetManagerSerial != null) {
                cache.put(getCacheKey() + ReportTabModel.ORI_SPREAD_SERIAL, this.initSheetManagerSerial);
            }
            if (spreadJson != null) {
                cache.put(getCacheKey() + ReportTabModel.SPREAD_JSON, spreadJson);
            }
        }

        if (sm != null) {
            // Written only when a sheet manager has been loaded or set.
            cache.put(getCacheKey() + ReportTabModel.SPREAD_SERIAL, TemplateModelJSONUtil.toJsonSheetManager(sm));
        }

    }

    /**
     * 只缓存TabModel本身，不缓存spread内容
     */
    public void lightCache() {
        // Existing spread entries under the suffixed keys keep whatever an earlier cache() call
        // wrote.
        cache.put(getCacheKey(), ObjectSerialUtil.toByteSerialized(this));
    }

}

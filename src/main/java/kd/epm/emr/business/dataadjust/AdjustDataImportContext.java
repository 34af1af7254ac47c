/*
 * Holds the state of one data-adjustment import: the adjustment scheme, the import type, a
 * dimension replacement map and a tip message. It also keeps running counts of imported and total
 * rows. The row limit of 200000 and the remaining model, field and range settings are passed on to
 * AdjImportContext.
 */
package kd.epm.emr.business.dataadjust;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.emr.common.dataadjust.model.DataAdjRangeDetail;
import kd.epm.emr.common.dataadjust.model.DataInputAdjustScheme;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.epbs.common.model.bean.BizModelBean;

public class AdjustDataImportContext extends AdjImportContext {

    /**
     * 200000, passed to the parent constructor as the import limit.
     */
    public static final int IMPORT_LIMIT = 20_0000;

    private final DataInputAdjustScheme scheme;
    private String adjImportType;
    /**
     * map<$dimension,$number>
     */
    private Map<String,Set<String>> dimReplaceMap;
    private int importSizeCount = 0;
    private int allSizeCount = 0;
    /**
     * Set when the context is created, so elapsed time is measured from construction.
     */
    private long importStartTime = System.currentTimeMillis();

    private String tip;

    public AdjustDataImportContext(EmrModelCache emrModelCache, BizModelBean bizModel, DataInputAdjustScheme scheme,
                                   Map<String, DataAdjRangeDetail> schemeDataRangeConfig, List<FieldInfo> fields,
                                   long schemeId, String adjImportType, Map<String,Set<String>> dimReplaceMap) {
        super(emrModelCache, bizModel, fields, schemeDataRangeConfig, IMPORT_LIMIT, schemeId);
        this.scheme = scheme;
        this.adjImportType = adjImportType;
        this.dimReplaceMap = dimReplaceMap;
    }

    public DataInputAdjustScheme getScheme() {
        return this.scheme;
    }

    public String getTip(){
        return this.tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public String getAdjImportType(){
        return this.adjImportType;
    }

    public Map<String,Set<String>> getDimReplaceMap(){
        return this.dimReplaceMap;
    }

    public int getImportSizeCount() {
        return importSizeCount;
    }

    public long getImportStartTime() {
        return importStartTime;
    }

    public int getAllSizeCount() {
        return allSizeCount;
    }

    /**
     * Adds to a running total and never resets it, so each batch should be counted once.
     */
    public void addImportSize(int count){
         this.importSizeCount = this.importSizeCount + count;
    }
    /**
     * Separate from the imported count, so the two totals can differ.
     */
    public void addallSize(int count){
        this.allSizeCount = this.allSizeCount + count;
    }
}

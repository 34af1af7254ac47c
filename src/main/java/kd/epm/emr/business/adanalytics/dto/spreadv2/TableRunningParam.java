/*
 * Holds the running state of one table: model id and bean, saved report data, the main entity
 * dimension, and ordered maps of row, column and page dimensions. It also keeps the measure list
 * with its placement and hide flag, the page size, the sheet name, the page cache, a member-value
 * map and the data query session id. Dimension maps are LinkedHashMaps, so iteration follows
 * insertion order and dimensions keep the order in which they were set. Getters return the live
 * collections, so changes made through them alter this state. The one method with logic picks the
 * row or column map by a flag.
 */
package kd.epm.emr.business.adanalytics.dto.spreadv2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IPageCache;
import kd.epm.emr.business.adanalytics.dto.AdanalyticsSavaDto;
import kd.epm.emr.business.bizstatus.model.SimpleDimMember;
import kd.epm.epbs.common.model.bean.BizModelBean;

public class TableRunningParam {

    /**
     * 报表历史版本数据
     */
    protected AdanalyticsSavaDto adanalyticsSavaDto;
    private Long modelId;
    private BizModelBean bizModelBean;

    /**
     * 主实体编码
     */
    protected String mainEntityDim;
    /**
     * 行维度
     */
    protected Map<String, TableRowColInfo> rowDims = new LinkedHashMap<>(1);
    /**
     * 列维度
     */
    protected Map<String, TableRowColInfo> colDims = new LinkedHashMap<>(1);
    /**
     * 页头维度
     */
    protected Map<String, TableRowColInfo> pageDims = new LinkedHashMap<>(1);
    /**
     * 度量
     */
    protected List<String> measures = new ArrayList<>(16);
    /**
     * 度量的放置位置
     */
    private int measurePosition = 0;
    /**
     * 当度量单独成列的时 度量的编码
     */
    private String measureNumber = "";
    /**
     * 是否隐藏度量
     */
    private boolean hideMeasure = false;
    /**
     * 是否加载没有数据的成员
     */
    protected boolean isLoadNodataMember = false;
    /**
     * 页容量
     */
    protected int pageSize = 0;
    /**
     * 工作表名字
     */
    protected String workSheetName = "";

    /**
     * pageCache
     */
    protected IPageCache pageCache;

    /**
     * SimpleDimMember+PV 的具体值
     */
    protected Map<String, SimpleDimMember> sdmPVMap = new HashMap<>(16);
    /**
     * 当前数据查询的session id
     */
    protected String dataQuerySessionId = "";

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public BizModelBean getBizModelBean() {
        return bizModelBean;
    }

    public void setBizModelBean(BizModelBean bizModelBean) {
        this.bizModelBean = bizModelBean;
    }

    public String getMainEntityDim() {
        return mainEntityDim;
    }

    public void setMainEntityDim(String mainEntityDim) {
        this.mainEntityDim = mainEntityDim;
    }

    public Map<String, TableRowColInfo> getRowDims() {
        return rowDims;
    }

    /**
     * Replacing it with an unordered map would lose the insertion order that the default
     * LinkedHashMap keeps for dimensions.
     */
    public void setRowDims(Map<String, TableRowColInfo> rowDims) {
        this.rowDims = rowDims;
    }

    public Map<String, TableRowColInfo> getColDims() {
        return colDims;
    }

    public void setColDims(Map<String, TableRowColInfo> colDims) {
        this.colDims = colDims;
    }

    public Map<String, TableRowColInfo> getPageDims() {
        return pageDims;
    }

    public void setPageDims(Map<String, TableRowColInfo> pageDims) {
        this.pageDims = pageDims;
    }

    public List<String> getMeasures() {
        return measures;
    }

    /**
     * Measures are a list, so their order and any duplicates are kept as given.
     */
    public void setMeasures(List<String> measures) {
        this.measures = measures;
    }

    /**
     * Position is a plain int that defaults to zero; this class gives no meaning to its values.
     */
    public int getMeasurePosition() {
        return measurePosition;
    }

    public void setMeasurePosition(int measurePosition) {
        this.measurePosition = measurePosition;
    }

    public boolean isHideMeasure() {
        return hideMeasure;
    }

    public void setHideMeasure(boolean hideMeasure) {
        this.hideMeasure = hideMeasure;
    }

    public AdanalyticsSavaDto getAdanalyticsSavaDto() {
        return adanalyticsSavaDto;
    }

    public void setAdanalyticsSavaDto(AdanalyticsSavaDto adanalyticsSavaDto) {
        this.adanalyticsSavaDto = adanalyticsSavaDto;
    }

    public boolean isLoadNodataMember() {
        return isLoadNodataMember;
    }

    public void setLoadNodataMember(boolean loadNodataMember) {
        isLoadNodataMember = loadNodataMember;
    }

    public int getPageSize() {
        return pageSize;
    }

    /**
     * Stored as given; zero is the value when it is never set.
     */
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public String getMeasureNumber() {
        return measureNumber;
    }

    public void setMeasureNumber(String measureNumber) {
        this.measureNumber = measureNumber;
    }

    public String getWorkSheetName() {
        return workSheetName;
    }

    public void setWorkSheetName(String workSheetName) {
        this.workSheetName = workSheetName;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    /**
     * The page cache stays null until it is set.
     */
    public void setPageCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    public Map<String, SimpleDimMember> getSdmPVMap() {
        return sdmPVMap;
    }

    /**
     * Keys are strings built by callers; this class only stores the map.
     */
    public void setSdmPVMap(Map<String, SimpleDimMember> sdmPVMap) {
        this.sdmPVMap = sdmPVMap;
    }

    public String getDataQuerySessionId() {
        return dataQuerySessionId;
    }

    /**
     * Defaults to an empty string, which callers see instead of null until a session id is set.
     */
    public void setDataQuerySessionId(String dataQuerySessionId) {
        this.dataQuerySessionId = dataQuerySessionId;
    }

    /**
     * Returns the live row map when isRow is true and the column map otherwise. For example,
     * getRowOrColDims(false) returns the same object as getColDims(), so edits made through it
     * change the column dimensions. Page dimensions are never returned here.
     */
    public Map<String, TableRowColInfo> getRowOrColDims(boolean isRow) {
        if (isRow) {
            return getRowDims();
        } else {
            return getColDims();
        }
    }
}

/*
 * Turns the saved analysis settings into row, column and page dimension layouts for one analysis
 * model. The constructor looks up the model in the cache, then runs either initMD or initRD. It
 * then reads the main entity dimension number and the currency dimension numbers. Both init
 * methods fill pageDims, rowDims, colDims and sdmPVMap from the saved maps. Only initRD also fills
 * measureCols and rdExtend. The getters expose these fields, while the filter data params start as
 * null and are set through their setters after construction.
 */
package kd.epm.emr.business.adanalytics.spread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.epm.emr.business.adanalytics.dto.AdanalyticsSavaDto;
import kd.epm.emr.business.adanalytics.dto.MuiltModelParam;
import kd.epm.emr.business.adanalytics.dto.RelationModelParam;
import kd.epm.emr.business.adanalytics.dto.spread.MDFilterDataParam;
import kd.epm.emr.business.adanalytics.dto.spread.RDAnalysisExtend;
import kd.epm.emr.business.adanalytics.dto.spread.RDFilterDataParam;
import kd.epm.emr.business.adanalytics.dto.spread.RowColPageInfo;
import kd.epm.emr.business.adanalytics.spread.analysis.AnalysisServiceHelper;
import kd.epm.emr.business.adanalytics.spread.analysis.MDAnalysisServiceHelper;
import kd.epm.emr.business.adanalytics.spread.analysis.RDAnalysisServiceHelper;
import kd.epm.emr.business.bizstatus.model.SimpleDimMember;
import kd.epm.emr.common.constant.EmrAnalyticsConstant;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public class MemberAnalysisService implements EmrAnalyticsConstant {
	
	protected AdanalyticsSavaDto param;				//设置参数
	protected BizModelBean bizModelBean;			//分析模型
	protected String mainEntityDim;					//主体维度编码
	
	/**
	 * Field initializers run before the constructor body, so these collections already exist when
	 * the init methods run; the init methods then replace the maps with the helper results.
	 */
	protected Map<String, RowColPageInfo> rowDims = new LinkedHashMap<>(1); 	//行维度
	protected Map<String, RowColPageInfo> colDims = new LinkedHashMap<>(1); 	//列维度
	protected Map<String, RowColPageInfo> pageDims = new LinkedHashMap<>(1); 	//筛选维度
	protected List<String> measureCols = new ArrayList<>(16); 	//度量维度或成员
	protected List<String> currencyDimSet = new ArrayList<>(10); //币种维度
	
	protected Map<String, SimpleDimMember> sdmPVMap = new HashMap<>(16);
	/**
	 * Assigned only by initRD, so it stays null when the multidimensional path was chosen.
	 */
	protected RDAnalysisExtend rdExtend = null;
	/**
	 * Both filter data params are only ever set through their setters, never by the constructor.
	 */
	protected RDFilterDataParam rdFilterDataParam = null;
	protected MDFilterDataParam mdFilterDataParam = null;
	
	public MemberAnalysisService(AdanalyticsSavaDto param) {
		this.param = param;
		Long modelId = this.param.getHeadAreaDto().getModelId();
		EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
		this.bizModelBean = epbsModelCache.getBizModelById(param.getHeadAreaDto().getBizModelId());
		// bizModelBean must be assigned before this branch because initRD reads its id and
		// dimensions. When isMultiAndNotExtModel is false, the relational path is taken.
		if(bizModelBean.isMultiAndNotExtModel()){
			this.initMD();
		}else{
			this.initRD();
		}
		//主体维度编码
		this.mainEntityDim = ((DimensionBean) epbsModelCache
				.getDimensionById(param.getHeadAreaDto().getMainEntityId()))
				.getNumber();
		// Collects the numbers of every currency-type dimension in the model, in the order
		// returned by getDimensionBeans.
		this.currencyDimSet = bizModelBean.getDimensionBeans(DimTypeEnum.Currency)
				.stream().map(b->b.getNumber())
				.collect(Collectors.toList());
		
	}

	/**
	 * 
	 * 功能描述:多维解析保存的数据
	 * 
	 */
	protected final void initMD(){
		// On this path measureCols is never filled, so it stays the empty list created by its
		// initializer.
		Long modelId = this.param.getHeadAreaDto().getModelId();
		MuiltModelParam modelParam = param.getRightAreaDto().getMuiltModelParam();
		//页签
		List<RowColPageInfo> pages = MDAnalysisServiceHelper
				.getRowColPageInfos(modelId, modelParam.getPageMap());
		this.pageDims = AnalysisServiceHelper.convertTpMap(pages);
		//行
		List<RowColPageInfo> rows = MDAnalysisServiceHelper
				.getRowColPageInfos(modelId, modelParam.getRowMap());
		this.rowDims = AnalysisServiceHelper.convertTpMap(rows);
		//列
		List<RowColPageInfo> cols = MDAnalysisServiceHelper
				.getRowColPageInfos(modelId, modelParam.getColMap());
		this.colDims = AnalysisServiceHelper.convertTpMap(cols);
		//成员界面参数
		this.sdmPVMap = MDAnalysisServiceHelper.getSdmPVMap(modelId, modelParam);
	}
	
	/**
	 * 
	 * 功能描述:关系型解析保存的数据
	 * 
	 */
	protected final void initRD(){
		
		Long modelId = this.param.getHeadAreaDto().getModelId();
		RelationModelParam relationModelParam = param.getRightAreaDto().getRelationModelParam();
		//页签
		List<RowColPageInfo> pages = RDAnalysisServiceHelper
				.getRowColPageInfos(modelId, bizModelBean.getId(), relationModelParam.getPageMap());
		this.pageDims = AnalysisServiceHelper.convertTpMap(pages);
		
		//隐藏
		List<RowColPageInfo> hides = RDAnalysisServiceHelper
				.getRowColPageInfos(modelId, bizModelBean.getId(), relationModelParam.getHideMap());
		// Hidden dimensions are merged into the page dimensions keyed by their number. If a hidden
		// entry has the same number as a page entry, the hidden one replaces it.
		for(RowColPageInfo page: hides){
			this.pageDims.put(page.getNumber(), page);
		}
		
		//行
		List<RowColPageInfo> rows = RDAnalysisServiceHelper
				.getRowColPageInfos(modelId, bizModelBean.getId(), relationModelParam.getRowMap());
		this.rowDims = AnalysisServiceHelper.convertTpMap(rows);
		//列
		List<RowColPageInfo> cols = RDAnalysisServiceHelper
				.getRowColPageInfos(modelId, bizModelBean.getId(), relationModelParam.getColMap());
		this.colDims = AnalysisServiceHelper.convertTpMap(cols);

		//度量成员
		relationModelParam.getValList().forEach(v->{
			IBizModelDim bizModelDim = bizModelBean.getBizModelDim(v);
			measureCols.add(bizModelDim.getNumber());
		});
		//成员界面参数
		this.sdmPVMap = RDAnalysisServiceHelper
				.getSdmPVMap(modelId, bizModelBean.getId(), relationModelParam);
		
		//维度成员计算指标信息
		this.rdExtend = RDAnalysisServiceHelper.getExtendInfo(bizModelBean,
				pageDims.keySet(),
				rowDims.keySet(),
				colDims.keySet(),
				measureCols);
		
	}
	
	
	public BizModelBean getBizModelBean() {
		return bizModelBean;
	}
	
	/**
	 * 
	 * 功能描述: 返回是否关系型分析模型
	 *
	 * @return
	 *
	 */
	public boolean isRelation() {
		return bizModelBean.isRelationModelOrExtMultiModel();
	}
	
	/**
	 * 
	 * 功能描述: 保存界面参数
	 *
	 * @return
	 *
	 */
	public AdanalyticsSavaDto getParam() {
		return param;
	}
	
	public void setParam(AdanalyticsSavaDto param) {
		this.param = param;
	}

	/**
	 * 
	 * 功能描述: 获得行维度
	 * TODO 需缓存
	 *
	 * @return
	 *
	 */
	public List<String> getRowDims(){
		// Builds a new list from the map's keys on every call, so callers can change the result
		// without touching rowDims.
		return rowDims.keySet().stream().collect(Collectors.toList());
	}
	
	/**
	 * 功能描述: 获得列维度
	 *
	 * @return
	 *
	 */
	public List<String> getColDims(){
		return colDims.keySet().stream().collect(Collectors.toList());
	}
	
	/**
	 * 获得行或列维度
	 * @param isRow
	 * @return
	 */
	public List<String> getRowOrColDims(boolean isRow){
		return isRow ? getRowDims() : getColDims();
	}
	
	/**
	 * 
	 * 功能描述: 获得行、列维度
	 *
	 * @return
	 *
	 */
	public List<String> getRowColDims(){
		// Row keys come first and column keys follow. A key present in both maps appears twice.
		List<String> rcDims = new ArrayList<>(16);
		rcDims.addAll(getRowDims());
		rcDims.addAll(getColDims());
		return rcDims;
	}
	
	/**
	 * Returns the field map itself rather than a copy, so changes made by the caller affect this
	 * service.
	 */
	public Map<String, RowColPageInfo> getRowOrColDimInfos(boolean isRow){
		return isRow ? rowDims : colDims;
	}
	

	/**
	 * Swaps a null map for an empty one, so callers never get null even if the helper returned
	 * null.
	 */
	public Map<String, SimpleDimMember> getSdmPVMap() {
		if(sdmPVMap == null){
			sdmPVMap = new HashMap<>(16);
		}
		return sdmPVMap;
	}

	public long getModelId() {
		return param.getHeadAreaDto().getModelId();
	}

	public long getBizModelId() {
		return param.getHeadAreaDto().getBizModelId();
	}

	public String getMainEntityDim() {
		return mainEntityDim;
	}

	/**
	 * Names come out in the map's iteration order, so they line up index by index with
	 * getRowOrColDims for the same flag.
	 */
	public List<String> getRowOrColDimNames(boolean isRow){
		if(isRow){
			return rowDims.values().stream()
					.map(m->m.getName())
					.collect(Collectors.toList());
		}
		return colDims.values().stream()
				.map(m->m.getName())
				.collect(Collectors.toList());
	}
	
	public List<String> getCurrencyDimSet() {
		return currencyDimSet;
	}
	
	public List<String> getMeasureCols() {
		// Same null guard as getSdmPVMap: a null field is replaced by an empty list, which is then
		// stored and returned.
		if(measureCols == null){
			measureCols = new ArrayList<>(16);
		}
		return measureCols;
	}
	
	public boolean measureInCol(){ //TODO 缓存
		// Reads the relational parameter on every call, whichever init path was taken.
		return getParam().getRightAreaDto().getRelationModelParam().isValIsInCol();
	}

	public RDAnalysisExtend getRdExtend() {
		return rdExtend;
	}
	
	/**
	 * 
	 * 功能描述: 多维表和关系型第一个查询对象（可能没值）
	 *
	 * @return
	 *
	 */
	public EPDMFilter getRDFilter() {
		// Asks the helper for the first query on every call, since no result is stored. The helper
		// may return a filter with no value.
		return RDAnalysisServiceHelper.getFirstQuery(getModelId(), 
				bizModelBean, 
				param.getRightAreaDto().getRelationModelParam());
	}

	public RDFilterDataParam getRdFilterDataParam() {
		return rdFilterDataParam;
	}

	public void setRdFilterDataParam(RDFilterDataParam rdFilterDataParam) {
		this.rdFilterDataParam = rdFilterDataParam;
	}

	public MDFilterDataParam getMdFilterDataParam() {
		return mdFilterDataParam;
	}

	public void setMdFilterDataParam(MDFilterDataParam mdFilterDataParam) {
		this.mdFilterDataParam = mdFilterDataParam;
	}

	
}

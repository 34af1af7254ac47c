/*
 * Turns a sheet manager into one JSON object through Jackson, with a "sheet" field filled by a
 * SheetSerializer, an "areaRanges" array and an optional "fv" filter-view string. Each area range
 * is written with short keys and nested sections: viewpoint and page entries, headers, float
 * infos, sequences and relation info. All helpers write through the shared jsonGenerator field
 * instead of a parameter, so serialize must set it before any helper runs. Nested helpers rely on
 * balanced start and end calls. Their boolean flags decide whether a helper opens its own object
 * or writes into one its caller already opened.
 */
package kd.epm.emr.business.template.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.arearangedim.IRowColDimensionEntry;
import kd.epm.emr.business.template.areasetting.FieldScope;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.areasetting.IFloatInfo;
import kd.epm.emr.business.template.areasetting.IScopeInfo;
import kd.epm.emr.business.template.areasetting.MetricInfo;
import kd.epm.emr.business.template.dimension.FloatParameterSetting;
import kd.epm.emr.business.template.dimension.SortDiminfo;
import kd.epm.emr.business.template.headerarea.IHeaderInfo;
import kd.epm.emr.business.template.headerarea.IHeaderObject;
import kd.epm.emr.business.template.model.SequenceInfo;
import kd.epm.emr.business.template.pagedim.IPageDimensionEntry;
import kd.epm.emr.business.template.partition.IRowColPartition;
import kd.epm.emr.business.template.relation.RelationAreaInfo;
import kd.epm.emr.business.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.emr.common.spread.domain.view.FilterView;
import kd.epm.emr.common.spread.sheet.ISheet;
import kd.epm.emr.common.template.enums.SeqTypeEnum;
import kd.epm.epbs.common.model.DefaultDimMember;
import kd.epm.epbs.common.model.IDimensionMember;
import kd.epm.epbs.common.model.PropertyValueEntry;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 工作表管理器及其下所有非工作表类型之对象的序列化
 *
 */
public class SheetManagerSerializer extends JsonSerializer implements ISerializerConstant{
	
    /**
     * Holds the generator of the current call so the helper methods can write to it; serialize
     * replaces it on every call, and is synchronized so that concurrent calls on one instance
     * don't write into each other's output.
     */
    private JsonGenerator jsonGenerator;
    /**
     * Kept only to be handed on to sheetSerializer and to the one-argument serialize; no helper
     * here reads it.
     */
    SerializerProvider serializerProvider;
    /**
     * One SheetSerializer instance is reused for every call; serialize gives it the current
     * generator and provider each time.
     */
    private SheetSerializer sheetSerializer = new SheetSerializer();
    
    /**
     * Together with setSerializerProvider, lets a caller use the one-argument serialize without
     * passing a generator.
     */
    public void setJsonGenerator(JsonGenerator jsonGenerator) {
        this.jsonGenerator = jsonGenerator;
    }

    public void setSerializerProvider(SerializerProvider serializerProvider) {
        this.serializerProvider = serializerProvider;
    }

    /**
     * Uses whatever generator and provider were last stored by the setters or a previous call; if
     * either is still null, the full overload writes nothing.
     */
    public void serialize(Object obj)throws IOException{
        this.serialize(obj,this.jsonGenerator,this.serializerProvider);
    }
	
	@Override
	public synchronized void serialize(Object obj, JsonGenerator jsonGenerator, SerializerProvider serializerProvider)
			throws IOException {
		// When the generator or provider is null, or obj is not an ISheetManager, nothing at all
		// is written, not even an empty object.
		if (jsonGenerator != null && serializerProvider != null && obj instanceof ISheetManager){
			// Stored first because every helper below reads this.jsonGenerator rather than the
			// local parameter.
			this.jsonGenerator = jsonGenerator;
			this.serializerProvider = serializerProvider;
			// The sheet serializer must share this generator so that its fields land inside the
			// "sheet" object that writeSheet opens.
			sheetSerializer.setJsonGenerator(jsonGenerator);
			sheetSerializer.setSerializerProvider(serializerProvider);
			ISheetManager sheetManager = (ISheetManager)obj;
			jsonGenerator.writeStartObject();
			// Output order is fixed: "sheet", then "areaRanges" (skipped when empty), then "fv"
			// (skipped when null).
			this.writeSheet(sheetManager.getSheet());
			this.writeAreaRanges(sheetManager.getAreaRanges());
			this.writeFilterView(sheetManager.getFilterView());
			jsonGenerator.writeEndObject();
			
		}	
				
	}
	
	/**
	 * Omits the "areaRanges" key entirely for a null or empty list. For each range, ar, arid,
	 * oriar and bmn are written even when their values are null.
	 */
	protected void writeAreaRanges(List<IDataAreaSetting> areaRanges) throws IOException {
		if (areaRanges != null && areaRanges.size() > 0) {
			jsonGenerator.writeArrayFieldStart("areaRanges");
			for (IDataAreaSetting areaRange : areaRanges) {
				this.jsonGenerator.writeStartObject();
				this.jsonGenerator.writeStringField("ar", areaRange.getAreaRange());
				this.jsonGenerator.writeStringField("arid", areaRange.getAreaRangeId());
				this.jsonGenerator.writeStringField("oriar",
						areaRange.getOriginalAreaRange());
				// The style type is optional; without it the "stype" key is absent.
				if(null != areaRange.getStyleType()) {
					this.jsonGenerator.writeStringField("stype",
							areaRange.getStyleType().getCode());
				}
				this.jsonGenerator.writeStringField("bmn", areaRange.getBizModelNum());
					// Unlike stype, usage is read without a null check, so each area range must
					// carry a usage.
					this.jsonGenerator.writeStringField("usage", areaRange.getUsage().getValue());
					
				this.writeAreaViewEntry(areaRange.getAreaViewpointmembentry());
				this.writePageEntry(areaRange.getPagemembentry());
				
				// "rdims" and "cdims" are always written, as empty arrays if needed, so getRowdims
				// and getColdims must not return null.
				this.jsonGenerator.writeArrayFieldStart("rdims");
				for(String rowdim : areaRange.getRowdims()){
					this.jsonGenerator.writeString(rowdim);
				}
				jsonGenerator.writeEndArray();
				
				this.jsonGenerator.writeArrayFieldStart("cdims");
				for(String coldim : areaRange.getColdims()){
					this.jsonGenerator.writeString(coldim);
				}
				jsonGenerator.writeEndArray();
				
				// Headers, float infos, sequences, relation info and filter view all write into
				// this area-range object before it is closed, each skipping its key when it has
				// nothing to write.
				this.writeHeaders("rhds",areaRange.getRowHeaders());
		        this.writeHeaders("chds",areaRange.getColHeaders());	
		        // The boolean picks the key: row float infos go under "rfis" and column float
		        // infos under "cfis".
		        this.writeFloatInfos(areaRange.getFloatInfos(true),true);
		        this.writeFloatInfos(areaRange.getFloatInfos(false),false);
		        this.writeSequenceInfos(areaRange.getSequenceInfos());
		        this.writeRelationAreaInfo(areaRange.getRelationAreaInfo());
		        this.writeFilterView(areaRange.getFilterView());
				this.jsonGenerator.writeEndObject();
			}
			this.jsonGenerator.writeEndArray();
		}
	}
	
	/**
	 * Writes the "pme" array, or nothing when the list is null or empty. The iscm and isfd flags
	 * appear only when true, so a reader must treat an absent flag as false.
	 */
	protected void writePageEntry(List<IPageDimensionEntry> pagemembentrys) throws IOException{
		if(pagemembentrys == null || pagemembentrys.size() == 0){
			return;
		}
		jsonGenerator.writeArrayFieldStart("pme");
		
		for(IPageDimensionEntry pagemembentry : pagemembentrys){
			this.jsonGenerator.writeStartObject();
			if (pagemembentry.getBizModelNum() != null) {
				this.jsonGenerator.writeStringField("bmn", pagemembentry.getBizModelNum());
			}
			// The number is kept only for relation fields; other page entries are identified by
			// their dimension and members.
			if (pagemembentry.isRelationField()) {
				this.jsonGenerator.writeStringField("n", pagemembentry.getNumber());
			}
			if (pagemembentry.isCommon()) {
				this.jsonGenerator.writeBooleanField("iscm", pagemembentry.isCommon());
			}
			if (pagemembentry.isFilterDim()) {
				this.jsonGenerator.writeBooleanField("isfd", pagemembentry.isFilterDim());
			}
			
			// Appends dimension, view number and members into the object opened above rather than
			// into a nested one.
			this.writeOnePageEntry(pagemembentry);
			this.jsonGenerator.writeEndObject();
		}
		this.jsonGenerator.writeEndArray();
	}
	
	/**
	 * Writes the "rai" object only when relation info exists. The cols, rows and mtrs arrays drop
	 * out when empty, while sbmdd and mir are always present.
	 */
	private void writeRelationAreaInfo(RelationAreaInfo ri) throws IOException {
		if (ri != null) {
			jsonGenerator.writeObjectFieldStart("rai");
			jsonGenerator.writeStringField("bmn", ri.getRelationModel());
			jsonGenerator.writeBooleanField("sbmdd", ri.isStoreByMDD());
			writeArrayField("cols", ri.getCols());
			writeArrayField("rows", ri.getRows());
			writeArrayField("mtrs", ri.getMetrics());
			jsonGenerator.writeBooleanField("mir", ri.isMetricInRow());
			// "mbs" maps each field-scope key to an object. Each scope is written with isArray
			// false, so it fills the object opened here and carries no "mmis" metric list.
			if(ri.getFieldScopes() != null){
				jsonGenerator.writeObjectFieldStart("mbs");
				for(Map.Entry<String, IScopeInfo> entry : ri.getFieldScopes().entrySet()){
					jsonGenerator.writeObjectFieldStart(entry.getKey());
					writeOneScopeInfo(entry.getValue(), false);
					jsonGenerator.writeEndObject();
				}
				jsonGenerator.writeEndObject();
			}
			jsonGenerator.writeEndObject();
		}
	}
	
	/**
	 * Reached only from writeOneScopeInfo with isArray true. Each metric gets its number plus its
	 * field scope as a nested "fsif" object, because withinArray is false.
	 */
	private void writeMetricFieldScopeMap(IScopeInfo scopeInfo) throws IOException{
		if(CollectionUtils.isNotEmpty(scopeInfo.getMetricInfos())){
			jsonGenerator.writeArrayFieldStart("mmis");
			for(MetricInfo metricInfo : scopeInfo.getMetricInfos()){
				jsonGenerator.writeStartObject();
				jsonGenerator.writeStringField("n", metricInfo.getNumber());
				writeOneFieldScope(metricInfo.getFieldScope(),false);
				jsonGenerator.writeEndObject();
			}
			jsonGenerator.writeEndArray();
		}
	}
	
	/**
	 * Skips the field when the name is empty or the collection is empty, so none of its callers
	 * ever emit an empty array.
	 */
	private void writeArrayField(String fieldName, Collection<String> values) throws IOException {
		if (StringUtils.isNotEmpty(fieldName) && CollectionUtils.isNotEmpty(values)) {
			jsonGenerator.writeArrayFieldStart(fieldName);
			for (String e : values) {
				jsonGenerator.writeString(e);
			}
			jsonGenerator.writeEndArray();
		}
	}
	/**
	 * Each sequence is written as its own array element, so the flag passed here is true.
	 */
	private void writeSequenceInfos(List<SequenceInfo> infos) throws IOException{
		if (CollectionUtils.isNotEmpty(infos)) {
			jsonGenerator.writeArrayFieldStart("seqi");
			for (SequenceInfo info : infos) {
				writeSequenceInfo(info, true);
			}
			jsonGenerator.writeEndArray();
		}
	}
	
	/**
	 * With flag true the sequence opens and closes its own object; with flag false it writes into
	 * an object the caller opened, as the recursive "sfa" call does. getTypeEnum must not return
	 * null, since its number is always written.
	 */
	private void writeSequenceInfo(SequenceInfo info,boolean flag) throws IOException{
		if (flag) {
			jsonGenerator.writeStartObject();	
		}
		SeqTypeEnum seqTypeEnum = info.getTypeEnum();
		jsonGenerator.writeStringField("sda", info.getDataArea());
		jsonGenerator.writeStringField("sa", info.getSeqArea());
		if(StringUtils.isNotEmpty(info.getOriSeqArea())) {
			jsonGenerator.writeStringField("osa", info.getOriSeqArea());
		}
		jsonGenerator.writeNumberField("sd" , info.getDirect());
		jsonGenerator.writeStringField("st", seqTypeEnum.getNumber());
		// FIX writes only "sf". RECOUNT writes "siv" and "sev" plus any prefix or suffix. Every
		// other type writes only the prefix and suffix.
		if (SeqTypeEnum.FIX == seqTypeEnum){
			if(StringUtils.isNotEmpty(info.getFixValue())) {
				jsonGenerator.writeStringField("sf", info.getFixValue());	
			}
		}else {
			if (SeqTypeEnum.RECOUNT == seqTypeEnum) {
				jsonGenerator.writeNumberField("siv" , info.getInitvalue());
				jsonGenerator.writeNumberField("sev", info.getEndValue());
			}
			if(StringUtils.isNotEmpty(info.getPrefix())) {
				jsonGenerator.writeStringField("sp", info.getPrefix());
			}
			if (StringUtils.isNotEmpty(info.getSuffix())) {
				jsonGenerator.writeStringField("ss", info.getSuffix());
			}
		
			 
		}
		
		// Follows the getFromArea chain recursively, nesting one "sfa" object per level until a
		// from-area is null.
		if (info.getFromArea() != null) {
			jsonGenerator.writeObjectFieldStart("sfa");
			writeSequenceInfo(info.getFromArea(), false);
			jsonGenerator.writeEndObject();
		}
		if (flag) {
			jsonGenerator.writeEndObject();
		}
	}
	
	/**
	 * Unlike the area-range lists, an empty but non-null header list is still written, as an empty
	 * array under the given key.
	 */
	protected void writeHeaders(String field,List<IHeaderInfo> headerInfos) throws IOException{
		 if (headerInfos != null) {
			 jsonGenerator.writeArrayFieldStart(field);
			 for(IHeaderInfo headerInfo : headerInfos){
				 jsonGenerator.writeStartObject();
		         jsonGenerator.writeStringField("tp",headerInfo.getType());
		         jsonGenerator.writeStringField("n", headerInfo.getNumber());
		         if(StringUtils.isNotEmpty(headerInfo.getRefDimension())) {
		        	 jsonGenerator.writeStringField("rd", headerInfo.getRefDimension());
		         }
		         if(StringUtils.isNotEmpty(headerInfo.getRefField())){
		        	 jsonGenerator.writeStringField("rf", headerInfo.getRefField());
		         }
		         
		         writeHeaderObjects(headerInfo.getHeaderObjects());
		         jsonGenerator.writeEndObject();
			 }
			 jsonGenerator.writeEndArray();
		 }
	 }
	 /**
	  * A null header object still yields an empty {} in "hos", so list positions are preserved for
	  * the reader.
	  */
	 protected void writeHeaderObjects(List<IHeaderObject> headerObjects) throws IOException{
		 if (headerObjects != null) {
			 jsonGenerator.writeArrayFieldStart("hos");
			 for(IHeaderObject headerObject : headerObjects){
				 jsonGenerator.writeStartObject();
				 if(headerObject != null){
					 if (headerObject.isFloat()) {
						 jsonGenerator.writeBooleanField("fl", headerObject.isFloat());
					 }
					 if (headerObject.getNumber() != null) {
						 jsonGenerator.writeStringField("n", headerObject.getNumber());
					 }
					 if (headerObject.getParentNum() != null) {
						 this.jsonGenerator.writeStringField("pmnum", headerObject.getParentNum());
					 }
					 if (headerObject.getType() != null) {
						 jsonGenerator.writeStringField("tp",headerObject.getType());
					 }
					 if (headerObject.getOriginType() != null) {
						 jsonGenerator.writeStringField("otp",headerObject.getOriginType());
					 }
					 if (headerObject.getOffset() != null) {
						 jsonGenerator.writeNumberField("ofs", headerObject.getOffset().intValue());
					 }
					 if (headerObject.getViewNumber() != null) {
						 jsonGenerator.writeStringField("vn", headerObject.getViewNumber());
					 }
					// The objects list is stored as a JSON text string in "uos", not as nested
					// JSON, so a reader must parse it a second time.
					if (headerObject.getObjects() != null && !headerObject.getObjects().isEmpty()) {
						jsonGenerator.writeStringField("uos",
								SerializationUtils.toJsonString(headerObject.getObjects()));
					 }
					 // The scope info is written with isArray false, so its fields go straight
					 // into the "sif" object opened here.
					 if (headerObject.getScopeInfo() != null) {
						 jsonGenerator.writeObjectFieldStart("sif");
				         this.writeOneScopeInfo(headerObject.getScopeInfo(),false);
				         jsonGenerator.writeEndObject();
					 }
					 if (headerObject.getVarScope() != null) {
						 jsonGenerator.writeNumberField("scp", headerObject.getVarScope().intValue());
					 }
					
				 }
				 jsonGenerator.writeEndObject();
			 }
			 jsonGenerator.writeEndArray();
		 }
	 }
	
	/**
	 * Opens the "sheet" object before delegating, so the sheet serializer must write only fields
	 * and not its own enclosing object.
	 */
	protected void writeSheet(ISheet sheet) throws IOException {
		jsonGenerator.writeObjectFieldStart("sheet");
		sheetSerializer.serialize(sheet);
		jsonGenerator.writeEndObject();
	}
	
		
	/**
	 * Skips the key when the list is empty. For each float info, the offsets, range type and
	 * member display are always written, and "pt" is always opened, even if it ends up as {}.
	 */
	protected void writeFloatInfos(List<IFloatInfo> floatInfos, boolean isRow) throws IOException {
		if(CollectionUtils.isEmpty(floatInfos)){
			return;
		}
		jsonGenerator.writeArrayFieldStart(isRow ? "rfis" : "cfis");
		for(IFloatInfo floatInfo: floatInfos){
			jsonGenerator.writeStartObject();
			jsonGenerator.writeNumberField("r_o", floatInfo.getRow_offset());
			jsonGenerator.writeNumberField("re_o", floatInfo.getRowEnd_offset());
			jsonGenerator.writeNumberField("c_o", floatInfo.getCol_offset());
			jsonGenerator.writeNumberField("ce_o", floatInfo.getColEnd_offset());
			jsonGenerator.writeNumberField("rt", floatInfo.getRangeType());
			jsonGenerator.writeNumberField("f_o", floatInfo.getFloat_offset());
			jsonGenerator.writeStringField("memdp", floatInfo.getMemberDisplay());
			// The sort settings and their "top" value are written only when at least one sort
			// entry exists.
			if (floatInfo.getSortDimInfos() != null && !floatInfo.getSortDimInfos().isEmpty()) {
				wtireSortDimInfo(floatInfo);
			}
			if (floatInfo.getFloatParameterSettingInfo() != null) {
				wtireFloatParameterSettingInfo(floatInfo);
			}
			if(StringUtils.isNotEmpty(floatInfo.getOriginalRange())) {
				jsonGenerator.writeStringField("ofr",floatInfo.getOriginalRange());
			}
			// The origin formula map is turned into a string by ObjectSerialUtil byte
			// serialization rather than written as JSON fields.
			if(MapUtils.isNotEmpty(floatInfo.getOriginFloatFormula())) {
				jsonGenerator.writeStringField("offm",ObjectSerialUtil.toByteSerialized(floatInfo.getOriginFloatFormula()));
			}
			jsonGenerator.writeObjectFieldStart("pt");
			writeOneRCPartion(floatInfo.getPartition());
			jsonGenerator.writeEndObject();
			
			jsonGenerator.writeEndObject();
		}
		jsonGenerator.writeEndArray();
	}

	/**
	 * 排序设置
	 * @param floatInfo
	 * @throws IOException
	 */
	private void wtireSortDimInfo(IFloatInfo floatInfo) throws IOException {
		// Only non-null sort type, order-by and sort-order values are written for each entry.
		jsonGenerator.writeArrayFieldStart("srtdi");
		for(SortDiminfo dto:floatInfo.getSortDimInfos()) {
			jsonGenerator.writeStartObject();
			if (dto.getSortType() != null) {
				jsonGenerator.writeNumberField("srtt",dto.getSortType().getVal());
			}
			if (dto.getOrderBy() != null) {
				jsonGenerator.writeStringField("oby",dto.getOrderBy());
			}
			if (dto.getSortOrder() != null) {
				jsonGenerator.writeStringField("sod",dto.getSortOrder());
			}
			jsonGenerator.writeEndObject();
		}
		jsonGenerator.writeEndArray();
		// "top" goes into the enclosing float-info object after the "srtdi" array, not into the
		// array itself.
		if (floatInfo.getTop() != null) {
			jsonGenerator.writeNumberField("top",floatInfo.getTop().intValue());
		}
	}
	
	/**
	 * 浮动格式设置
	 * @param floatInfo
	 * @throws IOException
	 */
	private void wtireFloatParameterSettingInfo(IFloatInfo floatInfo) throws IOException {
		// The object is opened before the null check, so a null setting would still produce an
		// empty "fpsdi"; the caller already skips that case.
		jsonGenerator.writeObjectFieldStart("fpsdi");
		FloatParameterSetting fps = floatInfo.getFloatParameterSettingInfo();
		if (fps != null) {
			jsonGenerator.writeBooleanField("isShowAll",fps.isShowAll());
			jsonGenerator.writeBooleanField("nopmember",fps.isHideNoperMember());
			jsonGenerator.writeBooleanField("isShowText",fps.isShowText());
			// isShowZero is a string here and is written only when not blank, whereas the three
			// boolean flags are always written.
			if (StringUtils.isNotBlank(fps.getIsShowZero())) {
				jsonGenerator.writeStringField("isShowZero",fps.getIsShowZero());
			}
			// getShowType must not return null, since its number is read without a check.
			jsonGenerator.writeStringField("showType",fps.getShowType().getNumber());
		}
		jsonGenerator.writeEndObject();
	}
	
	/**
	 * A null partition or one with no scope infos leaves the caller's "pt" object empty. Otherwise
	 * each scope info becomes its own element in "rcde", metric infos included.
	 */
	protected void writeOneRCPartion(IRowColPartition rowColPartition) throws IOException{
		if(rowColPartition == null || CollectionUtils.isEmpty(rowColPartition.getRowColScopeInfos())){
			return;
		}
		jsonGenerator.writeArrayFieldStart("rcde");
        for( IScopeInfo scopeInfo: rowColPartition.getRowColScopeInfos()){
        	writeOneScopeInfo(scopeInfo,true);
        }
        jsonGenerator.writeEndArray();
	}
	
	/**
	 * Writes into the "rcd" object that writeOneScopeInfo has already opened; a null entry leaves
	 * it as {}.
	 */
	private void writeRowColDimensionEntry(IRowColDimensionEntry rcEntity) throws IOException{
		if (rcEntity == null) {
			return;
		}
		// "isQAdd" is written only when true, and "apnum" appears only alongside it.
		if (rcEntity.isQuickAddNew()){
	        jsonGenerator.writeBooleanField("isQAdd", true);
	        if (rcEntity.getDefaultParentNum() != null) {
	            jsonGenerator.writeStringField("apnum", rcEntity.getDefaultParentNum());
	        }
		}
		// getMemberDisplay must not return null. The entry is then passed on as an
		// IPageDimensionEntry, which adds its dimension, view and members.
		jsonGenerator.writeStringField("memdp", rcEntity.getMemberDisplay().getNumber());
		this.writeOnePageEntry(rcEntity);
	}
	
	/**
	 * 写视图维度设置信息
	 * @param areaviewpointmembentrys
	 * @throws IOException
	 */
	protected void writeAreaViewEntry(List<IViewPointDimensionEntry> areaviewpointmembentrys) throws IOException {
		// Viewpoint entries of an area range are stored under the "avpme" key.
		this.writeOneDimEntry(areaviewpointmembentrys, "avpme");
	}

	/**
	 * Null entries are skipped without a placeholder, unlike header objects, so indices in this
	 * array do not match the source list.
	 */
	protected void writeOneDimEntry(List<IViewPointDimensionEntry> entrys, String prefix) throws IOException {
		if (CollectionUtils.isEmpty(entrys)) {
			return;
		}
		jsonGenerator.writeArrayFieldStart(prefix);
		for (IViewPointDimensionEntry entry : entrys) {
			if (entry == null) {
				continue;
			}
			jsonGenerator.writeStartObject();
			// Relation fields add their number and, if present, a nested "fsif" field-scope
			// object.
			if (entry.isRelationField()) {
				jsonGenerator.writeStringField("n", entry.getNumber());
				if (entry.getFieldScope() != null) {
					writeOneFieldScope(entry.getFieldScope(), false);
				}
			}
			if (entry.getDimension() != null) {
				jsonGenerator.writeStringField("dimnum", entry.getDimension().getNumber());
			}
			if (entry.getMember() != null) {
				jsonGenerator.writeStringField("dmnum", entry.getMember().getNumber());
				jsonGenerator.writeStringField("dmt", entry.getMember().getType());
				jsonGenerator.writeStringField("vn", entry.getMember().getViewNumber());
			}
			jsonGenerator.writeEndObject();
		}
		jsonGenerator.writeEndArray();
	}
	
	
	/**
	 * Delegates unchanged; being protected, it lets a subclass change how page-style entries are
	 * written.
	 */
	protected  void writeOnePageEntry(IPageDimensionEntry pagemembentry) throws IOException {
		this.writeDimMemScopeInfo(pagemembentry);
	  }
	
	/**
	 * With isArray true the scope writes its own object and adds "mmis" metric infos; with false
	 * it writes into the caller's object without metrics. "rcd" and "fl" are always present, and
	 * "f_o" only for float scopes.
	 */
	protected  void writeOneScopeInfo(IScopeInfo info,boolean isArray) throws IOException {
		if(isArray){
			jsonGenerator.writeStartObject();
		}
	    jsonGenerator.writeObjectFieldStart("rcd");
	    this.writeRowColDimensionEntry(info.getRowColDimensionEntry());
	    jsonGenerator.writeEndObject();
	    this.writeFieldScopeInfo(info.getFieldScopes());
	    if (info.isFloat()) {
	    	jsonGenerator.writeNumberField("f_o", info.getFloat_offset());
	    }
	    if (StringUtils.isNotEmpty(info.getNumber())) {
	    	jsonGenerator.writeStringField("n", info.getNumber());
	    	
	    }
	    jsonGenerator.writeBooleanField("fl", info.isFloat());
	    if(isArray){
			this.writeMetricFieldScopeMap(info);
			jsonGenerator.writeEndObject();
	    }
	}
	
	/**
	 * Null field scopes are skipped, and the "fsif" array is omitted when the list is empty.
	 */
	private void writeFieldScopeInfo(List<FieldScope> fieldScopes) throws IOException{
		if (CollectionUtils.isNotEmpty(fieldScopes)) {
			jsonGenerator.writeArrayFieldStart("fsif");
			for (FieldScope fc : fieldScopes) {
				if(fc == null){
					continue;
				}
				this.writeOneFieldScope(fc, true);
			}
			jsonGenerator.writeEndArray();
		}
	}
	
	/**
	 * withinArray true writes an anonymous array element; false opens a field named "fsif". The
	 * same key is therefore an array in scope infos and an object in metric and viewpoint entries.
	 */
	private void writeOneFieldScope(FieldScope fc,boolean withinArray) throws IOException {
		if (fc == null) {
			return;
		}
		if (withinArray) {
			jsonGenerator.writeStartObject();
		}else {
			jsonGenerator.writeObjectFieldStart("fsif");
		}
		if (fc.isSum()) {
			jsonGenerator.writeBooleanField("isum", fc.isSum());
		}
		// Only a positive sum type is written; zero or negative leaves "sumtp" absent.
		if(fc.getSumType() > 0) {
			jsonGenerator.writeNumberField("sumtp", fc.getSumType());
		}
		if(fc.getSumTitle() != null){
			jsonGenerator.writeStringField("sumtl", fc.getSumTitle());
		}
		if(CollectionUtils.isNotEmpty( fc.getScopes())){
			jsonGenerator.writeArrayFieldStart("scp");
			for (FieldScope.ScopeEntry entry : fc.getScopes()) {
				// Scope entries without a comparison or a value are dropped entirely; display
				// value and "ior" are optional.
				if (entry.getCp() == null || entry.getValue() == null) {
					continue;
				}
				jsonGenerator.writeStartObject();
				jsonGenerator.writeStringField("cp", entry.getCp());
				if (entry.getValue() != null) {
					jsonGenerator.writeStringField("v", entry.getValue().toString());
				}
				if (entry.getDispValue() != null) {
					jsonGenerator.writeStringField("dpv", entry.getDispValue().toString());
				}
				if (entry.isOr()) {
					jsonGenerator.writeBooleanField("ior", entry.isOr());
				}
				jsonGenerator.writeEndObject();
			}
			jsonGenerator.writeEndArray();
		}
		jsonGenerator.writeEndObject();
	}
	/**
	 * Writes into the object the caller opened: dimension, view number and a "mem" array of
	 * members, skipping null members.
	 */
	private void writeDimMemScopeInfo(IPageDimensionEntry info) throws IOException {
		if (info == null) {
			return;
		}
		if (info.getDimension() != null) {
			jsonGenerator.writeStringField("dimnum", info.getDimension().getNumber());
		}
		if (info.getViewNumber() != null) {
			jsonGenerator.writeStringField("vn", info.getViewNumber());
		}
		if (info.getMembers() != null && info.getMembers().size() > 0) {
			jsonGenerator.writeArrayFieldStart("mem");
			for (IDimensionMember member : info.getMembers()) {
				if (member == null) {
					continue;
				}
				jsonGenerator.writeStartObject();
				jsonGenerator.writeStringField("dmnum", member.getNumber());
				if (StringUtils.isNotEmpty(member.getParentNum())) {
					jsonGenerator.writeStringField("pmnum", member.getParentNum());
				}
				
				// Type, origin type, offset, long number, view number and property value are
				// written only for DefaultDimMember instances. Other members get only number,
				// parent and scope.
				if (member instanceof DefaultDimMember) {
					if (member.getType() != null) {
						jsonGenerator.writeStringField("dmt", member.getType());
					}
					if (member.getOriginType() != null){
						jsonGenerator.writeStringField("otp", member.getOriginType());
					}
					if(member.getOffset() != null) {
						jsonGenerator.writeNumberField("ofs", member.getOffset().intValue());
					}
					if (member.getLongNumber() != null) {
						jsonGenerator.writeStringField("dmlnum", member.getLongNumber());
					}
					if (member.getViewNumber() != null) {
						jsonGenerator.writeStringField("vn", member.getViewNumber());
					}
					if (member.getPropertyValue() != null) {
						jsonGenerator.writeObjectFieldStart("pve");
						PropertyValueEntry pv = member.getPropertyValue();
						// "pvid" is written only when IDUtils.isNotNull accepts the id, while "pn"
						// is always written.
						if(IDUtils.isNotNull(pv.getId())) {
							jsonGenerator.writeNumberField("pvid", pv.getId().longValue());
						}
						jsonGenerator.writeStringField("pn", pv.getPropNum());
						if(StringUtils.isNotEmpty(pv.getFilterCondition())) {
							jsonGenerator.writeStringField("fcn", pv.getFilterCondition());	
						}

						jsonGenerator.writeEndObject();
					}
				}
				// "scp" is written for every member whatever its concrete type.
				jsonGenerator.writeNumberField("scp", member.getScope());
				jsonGenerator.writeEndObject();
			}
			jsonGenerator.writeEndArray();
		}
	}
	
	/**
	 * Used both at the top level and for each area range; the filter view is written as a
	 * byte-serialized string under "fv" and skipped when null.
	 */
	protected void writeFilterView(FilterView filterView) throws IOException {
		if (filterView != null) {
			jsonGenerator.writeStringField("fv", ObjectSerialUtil.toByteSerialized(filterView));
		}
	}

}

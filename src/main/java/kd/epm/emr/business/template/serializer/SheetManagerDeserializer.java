/*
 * Rebuilds an ISheetManager from a JSON tree that uses short keys. deserialize reads the whole
 * input into a JsonNode and passes the "sheet" subtree to SheetDeSerializer. It then turns every
 * element of "areaRanges" into a DataAreaSetting and restores the sheet-level filter view. Each
 * area is filled by a fixed chain of private readers: viewpoint entries, page entries, row and
 * column dims, float infos, headers, sequence infos, relation info and the area filter view. Many
 * of these readers share readOneScopeInfo and readOneFieldScope for nested scope data. Sequence
 * infos are cached in one map per readAreaRanges call, so every reference to the same sequence
 * area yields one shared object.
 */
package kd.epm.emr.business.template.serializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.emr.business.template.arearangedim.IRowColDimensionEntry;
import kd.epm.emr.business.template.areasetting.DataAreaSetting;
import kd.epm.emr.business.template.areasetting.FieldScope;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.areasetting.IFloatInfo;
import kd.epm.emr.business.template.areasetting.IScopeInfo;
import kd.epm.emr.business.template.areasetting.MetricInfo;
import kd.epm.emr.business.template.areasetting.ScopeInfo;
import kd.epm.emr.business.template.dimension.DefaultDimension;
import kd.epm.emr.business.template.dimension.FloatParameterSetting;
import kd.epm.emr.business.template.dimension.SortDiminfo;
import kd.epm.emr.business.template.headerarea.HeaderInfo;
import kd.epm.emr.business.template.headerarea.HeaderObject;
import kd.epm.emr.business.template.headerarea.IHeaderInfo;
import kd.epm.emr.business.template.headerarea.IHeaderObject;
import kd.epm.emr.business.template.model.SequenceInfo;
import kd.epm.emr.business.template.model.SheetManager;
import kd.epm.emr.business.template.pagedim.DefaultPageDimensionEntry;
import kd.epm.emr.business.template.pagedim.IPageDimensionEntry;
import kd.epm.emr.business.template.partition.RowColPartition;
import kd.epm.emr.business.template.relation.RelationAreaInfo;
import kd.epm.emr.business.template.viewpointdim.DefaultViewPointDimensionEntry;
import kd.epm.emr.common.enums.DataAreaUsageEnum;
import kd.epm.emr.common.enums.StyleTypeEnum;
import kd.epm.emr.common.spread.domain.view.FilterView;
import kd.epm.emr.common.spread.sheet.ISheet;
import kd.epm.emr.common.template.EmrDefaultDimMember;
import kd.epm.emr.common.template.enums.FloatMemberDisplayEnum;
import kd.epm.emr.common.template.enums.SeqTypeEnum;
import kd.epm.emr.common.template.enums.SortTypeEnum;
import kd.epm.epbs.common.model.IDimensionMember;
import kd.epm.epbs.common.model.PropertyValueEntry;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.SPArrayList;
import kd.epm.epbs.common.util.StringUtils;

/**
 * Keeps no fields, so all state of a call lives in locals and parameters; the result is returned
 * as a raw Object that is always a SheetManager.
 */
public class SheetManagerDeserializer extends JsonDeserializer implements ISerializerConstant {

	@Override
	public Object deserialize(JsonParser jsonParser, DeserializationContext ctxt) throws IOException {

		ISheetManager sheetManager = new SheetManager();

		// readTree consumes the whole current JSON value, so every later step reads from the
		// in-memory tree and never touches the parser again.
		JsonNode rootNode = jsonParser.getCodec().readTree(jsonParser);

		// A new SheetDeSerializer is built for each call around the same context; when the root
		// has no "sheet" key the manager keeps no sheet.
		readSheet(sheetManager, rootNode, new SheetDeSerializer(ctxt));

		//读取分区
		readAreaRanges(rootNode, sheetManager);

		// Null is passed when "fv" is absent or empty, so the manager's filter view is then
		// cleared rather than left as it was.
		sheetManager.setFilterView(readFilterView(rootNode));

		return sheetManager;
	}
	
	/**
	 * Shared by the root and by each area node; the "fv" text is turned back into an object by
	 * ObjectSerialUtil and cast to FilterView, so any other stored type fails with a
	 * ClassCastException.
	 */
	protected FilterView readFilterView(JsonNode rootNode) {
		JsonNode node = rootNode.get("fv");
		if( node!=null && !StringUtils.isEmpty(node.asText()) ){
			return (FilterView) ObjectSerialUtil.deSerializedBytes(node.asText());	
		}
		return null;
	}
	
	protected void readAreaRanges(JsonNode rootNode,ISheetManager sheetAreaManager){

		JsonNode area_root = rootNode.get("areaRanges");
		if( area_root==null )
			return;

		Iterator<JsonNode> areanodes = area_root.elements();
		// Created once for all areas, so a sequence area named in several areas, or as a "from"
		// area, resolves to the same SequenceInfo instance everywhere.
		Map<String, SequenceInfo> seqMap = new HashMap<String, SequenceInfo>(16);
		while(areanodes!=null && areanodes.hasNext()) {
			JsonNode areanode = areanodes.next();

			// The id is "arid" when present, otherwise "oriar"; for example {"oriar":"A1:C5"}
			// without "arid" gives id "A1:C5". "oriar" and "ar" are read without checks and must
			// exist.
			IDataAreaSetting multiAreaSetting = new DataAreaSetting(
                    areanode.get("arid") != null ? areanode.get("arid").asText() : areanode.get("oriar").asText());
			multiAreaSetting.setAreaRange(areanode.get("ar").asText());
			multiAreaSetting.setOriginalAreaRange(areanode.get("oriar").asText());
			if (areanode.get("stype") != null) {
				multiAreaSetting.setStyleType(StyleTypeEnum.getStyleTypeByCode(areanode.get("stype").asText()));
			}
			// The isNull check keeps a JSON null from being stored, because asText on a null node
			// returns the text "null".
			if (areanode.get("bmn") != null && !areanode.get("bmn").isNull()){
				multiAreaSetting.setBizModelNum(areanode.get("bmn").asText());
			}
			if (areanode.get("usage") != null ){
				multiAreaSetting.setUsage(DataAreaUsageEnum.getByValue(areanode.get("usage").asText()));
			}

			// The area setting's members are filled in a fixed order, and the area is appended to
			// the manager only after all of its readers succeed.
			readAreaViewEntry(areanode, multiAreaSetting);

			readPageEntry(areanode, multiAreaSetting);
			
			// "rdims" and "cdims" are required: a missing key makes get return null and elements()
			// throw. textValue adds null for any element that is not a JSON string.
			Iterator<JsonNode> rowdimnodes = areanode.get("rdims").elements();
			while(rowdimnodes!=null && rowdimnodes.hasNext()) {
				multiAreaSetting.getRowdims(true).add(rowdimnodes.next().textValue());
			}
			
			Iterator<JsonNode> coldimnodes = areanode.get("cdims").elements();
			while(coldimnodes!=null && coldimnodes.hasNext()) {
				multiAreaSetting.getColdims(true).add(coldimnodes.next().textValue());
			}

			// Row floats come from "rfis" and column floats from "cfis"; each list is appended in
			// document order.
			readFloatInfos(multiAreaSetting, areanode, true);
			readFloatInfos(multiAreaSetting, areanode, false);

			// Row headers are read before column headers; the prefix alone decides which list each
			// header joins.
			readHeaderInfos(areanode, multiAreaSetting, "rhds");
			readHeaderInfos(areanode, multiAreaSetting, "chds");

			// The shared map lets this area reuse sequence infos that an earlier area already
			// built.
			readSequenceInfos(multiAreaSetting, areanode, seqMap);

			//关联分区信息
			readRelationAreaInfo(multiAreaSetting, areanode);

			//分区级过滤条件
			multiAreaSetting.setFilterView(readFilterView(areanode));
			
			sheetAreaManager.getAreaRanges().add(multiAreaSetting);
		}
	}


	/**
	 * Each "pme" element yields one entry; when readDimMemScopeInfo returns null an empty
	 * DefaultPageDimensionEntry stands in, so the number of entries always equals the number of
	 * elements.
	 */
	private void readPageEntry(JsonNode rootNode, IDataAreaSetting multiAreaSetting) {
		if( rootNode==null )
			return;

		if (rootNode.get("pme") == null){
			return;
		}
		
		Iterator<JsonNode> viewnodes = rootNode.get("pme").elements();
		while(viewnodes!=null && viewnodes.hasNext()) {
			JsonNode viewnode = viewnodes.next();
			IPageDimensionEntry pageDimensionEntry = readDimMemScopeInfo(viewnode);
			if (pageDimensionEntry == null) {
				pageDimensionEntry = new DefaultPageDimensionEntry();
			}
			multiAreaSetting.addPagemembentry(pageDimensionEntry);
		}
	}

	/**读取关联分区信息
	 * @param multiAreaSetting
	 * @param areanode
	 */
	private void readRelationAreaInfo(IDataAreaSetting multiAreaSetting, JsonNode areanode) {
		// Relation info is set only when "rai" exists and carries "bmn"; otherwise the area keeps
		// whatever relation info it had.
		JsonNode node = areanode.get("rai")	;
		if (multiAreaSetting == null || node == null
				|| node.get("bmn") == null){
			return;
		}

		//新建关联分区信息
		RelationAreaInfo ri = new RelationAreaInfo(node.get("bmn").asText());
		if (node.get("sbmdd") != null) {
			ri.setStoreByMDD(node.get("sbmdd").asBoolean());
		}
		// Columns, rows and metrics are appended as text; a missing key leaves the collection as
		// getCols(true) and the similar getters return it.
		readArrayField(node, "cols", ri.getCols(true));
		readArrayField(node, "rows", ri.getRows(true));
		readArrayField(node, "mtrs", ri.getMetrics(true));

		if (node.get("mir") != null) {
			ri.setMetricInRow(node.get("mir").asBoolean());
		}

		if (node.get("mbs") != null) {
			// "mbs" is a JSON object whose field names become keys of the field-scope map, each
			// value being read as a full scope info.
			Iterator<Map.Entry<String, JsonNode>> fields = node.get("mbs").fields();
			while (fields.hasNext()){
				Map.Entry<String, JsonNode> field = fields.next();
				ri.getFieldScopes().put(field.getKey(), readOneScopeInfo(field.getValue()));
			}
		}

		multiAreaSetting.setRelationAreaInfo(ri);
	}

	/**
	 * Two layouts are accepted, and "mfsif" wins when both keys exist. In "mfsif" each key is a
	 * metric number whose "fsif" array is read; only metrics that end up with at least one field
	 * scope are added. In "mmis" each element gives an optional number "n" and a single "fsif"
	 * object, and is always added even when both are absent.
	 */
	private void readMetricFieldScopeMap(JsonNode node, IScopeInfo scopeInfo){
		if(node.get("mfsif")!=null) {
			Iterator<Map.Entry<String, JsonNode>> fields = node.get("mfsif").fields();
			while (fields.hasNext()) {
				Map.Entry<String, JsonNode> field = fields.next();
				ScopeInfo info = new ScopeInfo();
				readFieldScopeInfo(field.getValue().get("fsif"), info);
				if(CollectionUtils.isNotEmpty(info.getFieldScopes())){
					scopeInfo.addMetricInfo(new MetricInfo(field.getKey(), info.getFieldScope()));
				}
			}
		} else if (node.get("mmis") != null) {
			Iterator<JsonNode> iterator = node.get("mmis").elements();
			while (iterator != null && iterator.hasNext()) {
				JsonNode next = iterator.next();
				MetricInfo metricInfo = new MetricInfo();
				if (next.get("n") != null) {
					metricInfo.setNumber(next.get("n").asText());
				}
				if (next.get("fsif") != null) {
					metricInfo.setFieldScope(readOneFieldScope(next.get("fsif")));
				}
				scopeInfo.addMetricInfo(metricInfo);
			}
		}
	}

	/**
	 * Appends the text of each array element; it does nothing when the key is missing or the
	 * target collection is null.
	 */
	private void readArrayField(JsonNode node, String fieldName, Collection<String> values){
		if( node.get(fieldName)!=null && values!=null){
			Iterator<JsonNode> coldimnodes = node.get(fieldName).elements();
			while(coldimnodes!=null && coldimnodes.hasNext()) {
				values.add(coldimnodes.next().textValue());
			}
		}
	}

	/**
	 * viewnode must not be null, since get is called on it directly. Optional keys leave the
	 * ScopeInfo defaults untouched, except that the metric data is always read last.
	 */
	private IScopeInfo readOneScopeInfo(JsonNode viewnode ){
		//字段过滤条件
		IScopeInfo info = new ScopeInfo();
		
		readFieldScopeInfo(viewnode.get("fsif"), info);

		// The row/column entry is null when "rcd" is absent or has no "dimnum", and it is then not
		// set at all.
		IRowColDimensionEntry rcDimEntry = readRowColDimEntry(viewnode.get("rcd"));
		if( rcDimEntry!=null )
			info.setRowColDimensionEntry(rcDimEntry);

		if( viewnode.get("f_o") !=null ){
			info.setFloat_offset(viewnode.get("f_o").asInt());
		}

		if( viewnode.get("fl") !=null ){
			info.setFloat(viewnode.get("fl").asBoolean());
		}
		if (viewnode.get("n") != null) {
			info.setNumber(viewnode.get("n").asText());
		}
		readMetricFieldScopeMap(viewnode, info);
		return info;
	}

	/**
	 * Every element of the array becomes one FieldScope in document order; the iterator never
	 * yields null, so each added scope is non-null.
	 */
	private void readFieldScopeInfo(JsonNode viewnode, IScopeInfo info){
		if(viewnode==null)
			return;

		Iterator<JsonNode> iterator = viewnode.elements();

		while (iterator != null && iterator.hasNext()) {
			JsonNode singleNode =  iterator.next();
			FieldScope fc = readOneFieldScope(singleNode);
			info.addFieldScope(fc);
		}
	}

	/**
	 * The sum flag, sum type and sum title are read only when present; the "scp" array supplies
	 * the scope entries.
	 */
	private FieldScope readOneFieldScope(JsonNode singleNode){
		if (singleNode == null){
			return null;
		}

		FieldScope fc = new FieldScope();
		if(singleNode.get("isum")!=null) {
			fc.setSum(singleNode.get("isum").asBoolean());
		}
		if(singleNode.get("sumtp")!=null) {
			fc.setSumType(singleNode.get("sumtp").asInt());
		}
		if(singleNode.get("sumtl")!=null) {
			fc.setSumTitle(singleNode.get("sumtl").asText());
		}
		JsonNode scopeNode = singleNode.get("scp");
		if (scopeNode != null) {		
			Iterator<JsonNode> scopenodes = scopeNode.elements();
			while(scopenodes!=null && scopenodes.hasNext()) {
				JsonNode sn = scopenodes.next();

				// Elements without "cp" are skipped. "v" becomes null when absent and "ior"
				// defaults to false; for example {"cp":"a","v":"b"} gives an entry ("a", "b",
				// false).
				if(sn.get("cp")!=null) {
					FieldScope.ScopeEntry entry = new FieldScope.ScopeEntry(
							sn.get("cp").asText(),
							sn.get("v")==null?null:sn.get("v").asText(),
							sn.get("ior")!=null?sn.get("ior").asBoolean():false);

					if(sn.get("dpv")!=null) {
						entry.setDispValue(sn.get("dpv").asText());
					}

					fc.getScopes().add(entry);
				}
			}


		}
		return fc;
	}

	/**
	 * Builds a page dimension entry. Inside "mem", "dmnum" and "scp" are read without checks and
	 * must exist on every member. The property value is read last because it copies the member's
	 * number, scope and long number.
	 */
	private IPageDimensionEntry readDimMemScopeInfo(JsonNode viewnode ){
		DefaultPageDimensionEntry info = new DefaultPageDimensionEntry();
		if(viewnode.get("bmn")!=null) {
			info.setBizModelNum(viewnode.get("bmn").asText());
		}
		if(viewnode.get("n")!=null) {
			info.setNumber(viewnode.get("n").asText());
		}
		if(viewnode.get("dimnum")!=null) {
			DefaultDimension dimension = new DefaultDimension();
			dimension.setNumber(viewnode.get("dimnum").asText());
			info.setDimension(dimension);
		}
		if (viewnode.get("vn") != null) {
			info.setViewNumber(viewnode.get("vn").asText());
		}
		// Only a true "iscm" or "isfd" sets the flag; false or absent leaves the default.
		if (viewnode.get("iscm") != null && viewnode.get("iscm").asBoolean()) {
			info.setCommon(true);
		}
		// 过滤维度
		if (viewnode.get("isfd") != null && viewnode.get("isfd").asBoolean()) {
			info.setFilterDim(true);
		}
		JsonNode memberNode = viewnode.get("mem");
		if( memberNode!=null ) {
			Iterator<JsonNode> membernodes = memberNode.elements();
			while(membernodes!=null && membernodes.hasNext()) {
				JsonNode membernode = membernodes.next();
				EmrDefaultDimMember dimMember = new EmrDefaultDimMember();
				dimMember.setNumber(membernode.get("dmnum").asText());
				if(membernode.get("pmnum")!=null) {
					dimMember.setParentNum(membernode.get("pmnum").asText());
				}
				if(membernode.get("dmt")!=null) {
					dimMember.setType(membernode.get("dmt").asText());
				}
				if (membernode.get("dmlnum") != null) {
					dimMember.setLongNumber(membernode.get("dmlnum").asText());
				}
				dimMember.setScope(membernode.get("scp").asInt());
				if(membernode.get("vn")!=null) {
					dimMember.setViewNumber(membernode.get("vn").asText());
				}
				readPropertyValueEntry(membernode.get("pve"), dimMember);
				info.addOneMember(dimMember);
			}
		} 

		// 非公共维度且无成员时不返回条目
		if( !info.isCommon() && !CollectionUtils.isNotEmpty(info.getMembers())   ){
			return null;
		}
		return info;
	}

	/**
	 * Appends one SequenceInfo per "seqi" element. The same instance may be appended more than
	 * once when several elements name the same "sa".
	 */
	private void readSequenceInfos(IDataAreaSetting m, JsonNode areanode, Map<String, SequenceInfo> seqMap) {
		JsonNode seqNodes = areanode.get("seqi");
		if( seqNodes==null )
			return;		

		Iterator<JsonNode> iterator = seqNodes.elements();

		while (iterator != null && iterator.hasNext()) {
			JsonNode singleNode =  iterator.next();

			m.getSequenceInfos().add(readSequenceInfo(singleNode, seqMap));
		}
	}

	/**
	 * Cached by "sa": when an entry for that area exists it is returned at once and the rest of
	 * the node is ignored, so the first occurrence wins. "st", "sa", "sda" and "sd" are required
	 * on a node that is not cached.
	 */
	private SequenceInfo readSequenceInfo(JsonNode node, Map<String, SequenceInfo> seqMap){
		SeqTypeEnum seqTypeEnum = SeqTypeEnum.getSeqTypeEnum(node.get("st").asText());
		String seqArea = node.get("sa").asText();
		SequenceInfo info = seqMap.get(seqArea);
		if (info != null)
			return info;

		info = new SequenceInfo(node.get("sda").asText(), seqTypeEnum);
		info.setSeqArea(seqArea);
		info.setDirect(node.get("sd").asInt());
		info.setTypeEnum(seqTypeEnum);
		if (node.get("osa") != null) {
			info.setOriSeqArea(node.get("osa").asText());
		}
		// FIX reads only the optional fixed value. RECOUNT requires "siv" and "sev", and every
		// non-FIX type also reads the optional prefix and suffix.
		if (SeqTypeEnum.FIX == seqTypeEnum){
			if (node.get("sf") != null) {
				info.setFixValue(node.get("sf").asText());
			}
		}else {
			if (SeqTypeEnum.RECOUNT == seqTypeEnum){
				info.setInitvalue(node.get("siv").asInt());
				info.setEndValue(node.get("sev").asInt());
			}
			if (node.get("sp") != null){
				info.setPrefix(node.get("sp").asText());
			}
			if (node.get("ss") != null){
				info.setSuffix(node.get("ss").asText());
			}
		}
		// The "from" area is read through the same map, so it is cached before this one and shared
		// with any other reference to its "sa".
		if (node.get("sfa") != null){
			info.setFromArea(readSequenceInfo(node.get("sfa"), seqMap));
		}
		seqMap.put(seqArea, info);
		return info;
	}


	
	/**
	 * Offsets "r_o", "re_o", "c_o" and "ce_o" are required on every element; all other float
	 * settings are optional.
	 */
	private void readFloatInfos(IDataAreaSetting multiAreaSetting, JsonNode areanode, boolean isRow) {
		JsonNode float_root = areanode.get(isRow?"rfis":"cfis");
		if( float_root==null )
			return;
		
		Iterator<JsonNode> infos = float_root.elements();
		while( infos!=null && infos.hasNext() ) {
			JsonNode info = infos.next();
			IFloatInfo floatInfo = new DataAreaSetting.FloatInfo();
			
			floatInfo.setRow_offset(info.get("r_o").asInt());
			floatInfo.setRowEnd_offset(info.get("re_o").asInt());
			floatInfo.setCol_offset(info.get("c_o").asInt());
			floatInfo.setColEnd_offset(info.get("ce_o").asInt());
			if( info.get("rt")!=null ){
				floatInfo.setRangeType(info.get("rt").asInt());
			}		
			if( info.get("f_o") !=null ){
				floatInfo.setFloat_offset(info.get("f_o").asInt());
			}
			
			if( info.get("memdp")!=null ){
				floatInfo.setMemberDisplay(info.get("memdp").asText());
			}

			if( info.get("ofr")!=null ){
				floatInfo.setOriginalRange(info.get("ofr").asText());
			}
			if (info.get("offm") != null){
				// "offm" holds text that ObjectSerialUtil turns back into an object, which is used
				// as a map from integer keys to formula text without any type check.
				floatInfo.setOriginFloatFormula(
                        (Map<Integer, String>) ObjectSerialUtil.deSerializedBytes(info.get("offm").asText()));
			}
			
            // The sort infos replace the float info's list as a whole, and "top" is read only when
            // "srtdi" exists; a "top" without "srtdi" is ignored.
            if (info.get("srtdi") != null) {/* 浮动排序设置 */
				Iterator<JsonNode> elements = info.get("srtdi").elements();
				List<SortDiminfo> sortDiminfos = new ArrayList<>(16);
				while (elements.hasNext()) {
					JsonNode sortInfoNode = elements.next();
					SortDiminfo dto = new SortDiminfo();
					if (sortInfoNode.get("sod") != null) {
						dto.setSortOrder(sortInfoNode.get("sod").asText());
					}
					if (sortInfoNode.get("srtt") != null) {
						dto.setSortType(SortTypeEnum.getEnumByVal(sortInfoNode.get("srtt").asInt()));
					}
					if (sortInfoNode.get("oby") != null) {
						dto.setOrderBy(sortInfoNode.get("oby").asText());
					}
					sortDiminfos.add(dto);
				}
				floatInfo.setSortDimInfos(sortDiminfos);
				if (info.get("top") != null) {
					floatInfo.setTop(info.get("top").asInt());
				}
			}
			/* 浮动参数设置 */
			if (info.get("fpsdi") != null) {
				JsonNode jsonNode = info.get("fpsdi");
				FloatParameterSetting floatParameterSetting = new FloatParameterSetting();
				// jsonNode is always non-null here, because the enclosing check already tested the
				// same key.
				if (jsonNode != null) {
					if (jsonNode.get("isShowAll") != null) {
						// The flag text is compared with "true", so both a JSON true and the
						// string "true" switch it on. "nopmember" uses asBoolean, and "isShowZero"
						// is kept as raw text.
						floatParameterSetting.setShowAll("true".equals(jsonNode.get("isShowAll").asText()));
					}
					if (jsonNode.get("isShowText") != null) {
						floatParameterSetting.setShowText("true".equals(jsonNode.get("isShowText").asText()));
					}
					if (jsonNode.get("nopmember") != null) {
						floatParameterSetting.setHideNoperMember(jsonNode.get("nopmember").asBoolean());
					}
					if (jsonNode.get("isShowZero") != null) {
						floatParameterSetting.setIsShowZero(jsonNode.get("isShowZero").asText());
					}
					if (jsonNode.get("showType") != null) {
						String text = jsonNode.get("showType").asText();
						floatParameterSetting.setShowType(FloatMemberDisplayEnum.getEnumByNumber(text));	
					}
					floatInfo.setFloatParameterSettingInfo(floatParameterSetting);
				}
			}

			// The partition is null when "pt" is absent or has no "rcde".
			floatInfo.setPartition(readRCPartition(info.get("pt")));
			multiAreaSetting.getFloatInfos(isRow).add(floatInfo);
		}
	}

	/**
	 * Each "rcde" element is read as a full scope info, including its row/column entry and metric
	 * data, and added to the partition in document order.
	 */
	private RowColPartition readRCPartition(JsonNode jsonNode){
		if( jsonNode==null || jsonNode.get("rcde")==null )
			return null;

		RowColPartition partition = new RowColPartition();
		Iterator<JsonNode> entityNodes = jsonNode.get("rcde").elements();
		
		JsonNode node = null;
		IRowColDimensionEntry entry = null;
		while(entityNodes!=null && entityNodes.hasNext()) {
			node = entityNodes.next();
			IScopeInfo scopeInfo = readOneScopeInfo(node);
			partition.addOneRowColScopeInfo(scopeInfo);
			}

		return partition;
	}

	/**
	 * Unlike the page reader, every member key here is optional. "dimnum" is the only required
	 * key, and the entry is null without it.
	 */
	private IRowColDimensionEntry readRowColDimEntry(JsonNode jsonNode) {
		if( jsonNode==null || jsonNode.get("dimnum")==null ){
			return null;
		}
		IRowColDimensionEntry pageentry = new DefaultRowColDimensionEntry();
		DefaultDimension dimension = new DefaultDimension();
		dimension.setNumber(jsonNode.get("dimnum").asText());
		pageentry.setDimension(dimension);
		if (jsonNode.get("vn") != null) {
			pageentry.setViewNumber(jsonNode.get("vn").asText());
		}
		// Always assigned, so a missing "apnum" sets the default parent to null.
		pageentry.setDefaultParentNum(jsonNode.get("apnum") == null ? null : jsonNode.get("apnum").asText());
		JsonNode isQuickAddNew = jsonNode.get("isQAdd");
		if (isQuickAddNew != null) {
			pageentry.setQuickAddNew(isQuickAddNew.asBoolean());
		}
		if(jsonNode.get("mem")!=null) {		
			Iterator<JsonNode> membernodes = jsonNode.get("mem").elements();
			while(membernodes!=null && membernodes.hasNext()) {
				JsonNode membernode = membernodes.next();
				EmrDefaultDimMember dimMember = new EmrDefaultDimMember();
				if(membernode.get("dmnum")!=null) {
					dimMember.setNumber(membernode.get("dmnum").asText());
				}
				if(membernode.get("pmnum")!=null) {
					dimMember.setParentNum(membernode.get("pmnum").asText());
				}
				if(membernode.get("dmt")!=null) {
					dimMember.setType(membernode.get("dmt").asText());
				}
				if (membernode.get("otp") != null) {
					dimMember.setOriginType(membernode.get("otp").asText());
				}
				if (membernode.get("ofs") != null) {
					dimMember.setOffset(membernode.get("ofs").asInt());
				}
				if (membernode.get("dmlnum") != null) {
					dimMember.setLongNumber(membernode.get("dmlnum").asText());
				}
				if(membernode.get("scp")!=null) {
					dimMember.setScope(membernode.get("scp").asInt());
				}
				if(membernode.get("vn")!=null) {
					dimMember.setViewNumber(membernode.get("vn").asText());
				}
				readPropertyValueEntry(membernode.get("pve"), dimMember);
				pageentry.addOneMember(dimMember);

			}
		}  

		if( jsonNode.get("memdp") != null ){
			pageentry.setMemberDisplay(FloatMemberDisplayEnum.getEnumByNumber(jsonNode.get("memdp").asText()));
		}
		
		return pageentry;
	}

	/**
	 * Starts from the member's number and scope. When a long number exists it must contain "!":
	 * the part before it becomes the property number and the part after it the number, so "P!M1"
	 * gives "P" and "M1".
	 */
	private void readPropertyValueEntry(JsonNode pvNode, IDimensionMember dimMember) {
		if( pvNode==null || dimMember ==null){
			return;
		}

		PropertyValueEntry pv = new PropertyValueEntry();
		pv.setNumber(dimMember.getNumber());
		pv.setScope(dimMember.getScope());
		if (dimMember.getLongNumber() != null){
			String[] split = dimMember.getLongNumber().split("!");
			pv.setPropNum(split[0]);
			pv.setNumber(split[1]);
		}
		if (pvNode.get("pvid") != null) {
			pv.setId(pvNode.get("pvid").asLong());
		}
		// An explicit "pn" overrides the property number taken from the long number.
		if (pvNode.get("pn") != null) {
			pv.setPropNum(pvNode.get("pn").asText());
		}
		// A filter condition clears the number, so the value is then described only by the
		// condition.
		if (pvNode.get("fcn") != null){
			pv.setNumber(null);
			pv.setFilterCondition(pvNode.get("fcn").asText());
		}
		dimMember.setPropertyValue(pv);
	}


	/**
	 * Returns without change when either argument is null or the root has no "sheet" key.
	 */
	private void readSheet(ISheetManager sheetAreaManager, JsonNode areanode, SheetDeSerializer eSheetDeSerializer) {
		if( areanode==null || sheetAreaManager==null )
			return;
		JsonNode sheetnode = areanode.get("sheet");
		if( sheetnode!=null ){
			ISheet sheet = eSheetDeSerializer.readSheet(sheetnode);
			sheetAreaManager.setSheet(sheet);
		}
	}


	/**
	 * Reads viewpoint entries under "avpme", the only prefix whose entries are kept.
	 */
	private void readAreaViewEntry(JsonNode rootNode,IDataAreaSetting multiAreaSetting) {
		readAreaViewEntry(rootNode, multiAreaSetting, "avpme");
	}
	
	private void readAreaViewEntry(JsonNode rootNode,IDataAreaSetting multiAreaSetting, String prefix) {
		if( rootNode==null || rootNode.get(prefix)==null )
			return;
		Iterator<JsonNode> entrys = rootNode.get(prefix).elements();
		while(entrys!=null && entrys.hasNext()) {		
			JsonNode entry = entrys.next();
			DefaultViewPointDimensionEntry viewentry = new DefaultViewPointDimensionEntry();
			if( entry.get("n")!=null ){
				viewentry.setNumber(entry.get("n").asText());
			}
			
			if( entry.get("fsif") != null ){
				viewentry.setFieldScope(readOneFieldScope(entry.get("fsif")));
			}
			
			if( entry.get("dimnum") != null ){
				DefaultDimension dimension = new DefaultDimension();
				dimension.setNumber(entry.get("dimnum").asText());
				viewentry.setDimension(dimension);
			}
			if (entry.get("dmnum") != null) {
				EmrDefaultDimMember member = new EmrDefaultDimMember();
				member.setNumber(entry.get("dmnum").asText());
				JsonNode type = entry.get("dmt");
				// A JSON null type or view number becomes a Java null rather than the text "null".
				member.setType(null != type && !type.isNull() ? type.asText() : null);
				JsonNode viewNumber = entry.get("vn");
				member.setViewNumber(null != viewNumber && !viewNumber.isNull() ? viewNumber.asText() : null);
				viewentry.setMember(member);
			}
			// Entries read under any other prefix are built and then discarded.
			if ("avpme".equals(prefix)) {
				multiAreaSetting.addAreaViewpointmembentry(viewentry);
			}
		}
	}

	
	/**
	 * Header type, number, ref dimension and ref field fall back to null when absent. Headers are
	 * appended in document order to the row list for "rhds" and to the column list otherwise.
	 */
	private void readHeaderInfos(JsonNode rootNode, IDataAreaSetting multiAreaSetting, String prefix) {
		if( rootNode==null || rootNode.get(prefix)==null )
			return;
		Iterator<JsonNode> entrys = rootNode.get(prefix).elements();
		while(entrys!=null && entrys.hasNext()) {	
			JsonNode entry = entrys.next();
			IHeaderInfo headerInfo = new HeaderInfo();
			headerInfo.setType(entry.get("tp")!=null?entry.get("tp").asText():null);
			headerInfo.setNumber(entry.get("n")!=null?entry.get("n").asText():null);
			headerInfo.setRefDimension(entry.get("rd")!=null?entry.get("rd").asText():null);
			headerInfo.setRefField(entry.get("rf")!=null?entry.get("rf").asText():null);
			readHeaderObjects(entry, headerInfo);
			if( "rhds".equals(prefix) ){
				multiAreaSetting.getRowHeaders().add(headerInfo);
			}else{
				multiAreaSetting.getColHeaders().add(headerInfo);
			}
		}
	}

	/**
	 * The parsed list replaces the header's objects as a whole; when "hos" is missing the header
	 * keeps its existing objects.
	 */
	private  void readHeaderObjects(JsonNode rootNode, IHeaderInfo headerInfo){
		if( rootNode==null || rootNode.get("hos")==null || headerInfo==null )
			return;
		Iterator<JsonNode> entrys = rootNode.get("hos").elements();
		List<IHeaderObject> headerObjects = new SPArrayList();
		while(entrys!=null && entrys.hasNext()) {
			JsonNode entry = entrys.next();
			IHeaderObject headerObject = new HeaderObject();
			// A missing float flag defaults to false, and each text field checks both absence and
			// JSON null, so neither becomes the text "null".
			headerObject.setFloat(entry.get("fl")!=null?entry.get("fl").asBoolean():false);
			headerObject.setNumber(entry.get("n")!=null && !entry.get("n").isNull()?entry.get("n").asText():null);
			headerObject.setParentNum(entry.get("pmnum")!=null && !entry.get("pmnum").isNull()?entry.get("pmnum").asText():null);
			headerObject.setType(entry.get("tp")!=null && !entry.get("tp").isNull()?entry.get("tp").asText():null);
			headerObject.setOriginType(entry.get("otp") != null && !entry.get("otp").isNull()
					? entry.get("otp").asText() : null);
			// The offset is boxed so that a missing or null "ofs" stays null instead of becoming
			// 0.
			headerObject.setOffset(entry.get("ofs") != null && !entry.get("ofs").isNull()
					? Integer.valueOf(entry.get("ofs").asInt()) : null);
			headerObject.setViewNumber(entry.get("vn") != null && !entry.get("vn").isNull()
					? entry.get("vn").asText() : null);
			if (entry.get("uos") != null) {
				// "uos" holds JSON text, not a nested object, and is parsed into a Map by
				// SerializationUtils.
				headerObject.setObjects((Map) SerializationUtils.fromJsonString(entry.get("uos").asText(), Map.class));
			}
			if (entry.get("sif") != null) {
				// "sif" is read as a full scope info, the same form used by partitions and
				// relation areas.
				headerObject.setScopeInfo(readOneScopeInfo(entry.get("sif")));
			}
			if (entry.get("scp") != null) {
				headerObject.setVarScope(entry.get("scp").asInt());
			}
			
			headerObjects.add(headerObject);
		}
		headerInfo.setHeaderObjects(headerObjects);
	}




}

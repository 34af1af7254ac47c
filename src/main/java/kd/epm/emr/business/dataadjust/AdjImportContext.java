/*
 * Builds the Excel template for importing adjustment data and holds the settings the import
 * handler reads back. createTemplateData sets the sheet notes, template name and sheet title from
 * the business model's name. It takes its columns from getHeaderData and adds drop-down lists for
 * columns whose field has enum items. The model cache, business model, field list, range config,
 * row limit and scheme id are fixed at construction and exposed through getters for the handler.
 */
package kd.epm.emr.business.dataadjust;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.common.dataadjust.model.DataAdjRangeDetail;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.epbs.business.model.impor.ImportContext;
import kd.epm.epbs.common.fileImport.entity.Header;
import kd.epm.epbs.common.fileImport.entity.ImportEntity;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.NumberUtil;
import kd.epm.epbs.common.util.Pair;

/**
 * @Description 调整数据导入
 */
public class AdjImportContext extends ImportContext<Map<String, Object>> {

	private final EmrModelCache emrModelCache;
	private final BizModelBean bizModel;
	private final List<FieldInfo> fields;
	/**
	 * Row cap for one import, handed to the base class through getLimit.
	 */
	private final int limit;
	private final long schemeId;
	private final Map<String, DataAdjRangeDetail> schemeDataRangeConfig;


	public AdjImportContext(EmrModelCache emrModelCache, BizModelBean bizModel, List<FieldInfo> fields,
							Map<String, DataAdjRangeDetail> schemeDataRangeConfig, int limit, long schemeId) {
		super();
		this.emrModelCache = emrModelCache;
		this.bizModel = bizModel;
		this.fields = fields;
		this.schemeDataRangeConfig = schemeDataRangeConfig;
		this.limit = limit;
		this.schemeId = schemeId;
	}

	@Override
	public int getLimit() {
		return limit;
	}

	protected ImportEntity createTemplateData(boolean isImport) {
		ImportEntity importData = new ImportEntity();
		importData.setShowNumberRow(true);
		importData.setSheetNotes(ResManager.loadKDString("请将鼠标移到灰色标题行，查看字段录入要求。", "AdjustDataImportContext_1", "epm-emr-business"));
		importData.setTemplateName(String.format(
				ResManager.loadKDString("%s导入模板", "AdjustDataImportContext_2", "epm-emr-business"),
				getTemplateName()));
		importData.setSheetTitle(String
				.format(ResManager.loadKDString("%s—导入", "AdjustDataImportContext_3", "epm-emr-business"),
						getTemplateName()));

		importData.setSheetHeaderMap(getHeaderData());
		importData.setComboBoxList(getComboBoxData(importData.getSheetHeaderMap()));
		return importData;
	}

	/**
	 * Maps each sheet column index to the drop-down entries for that column, so only columns whose
	 * header matches a field number with enum items get a list. If two fields share a number, the
	 * merge keeps the later field's items.
	 */
	private Map<Integer, String[]> getComboBoxData(Map<String, Header> sheetHeaderMap) {
		// field number 和 枚举集
		Map<String, List<Pair<String, Object>>> enumMaps = fields.stream()
				.filter(e -> CollectionUtils.isNotEmpty(e.getEunmItems()))
				.collect(Collectors.toMap(FieldInfo::getNumber, FieldInfo::getEunmItems, (e1, e2) -> e2));

		// When no field has enum items, the template has no drop-downs and the header map is not
		// scanned.
		if (MapUtils.isEmpty(enumMaps)) {
			return Collections.emptyMap();
		}

		Map<Integer, String[]> comboBoxMap = new HashMap<>(16);
		for (Map.Entry<String, Header> entry : sheetHeaderMap.entrySet()) {
			List<Pair<String, Object>> pairs = enumMaps.get(entry.getValue().getColumnNum());
			if (CollectionUtils.isNotEmpty(pairs)) {
				// The header key is a column position string, e.g. "2" becomes column 2. Each
				// entry is the combined display string of an enum item's code and name.
				comboBoxMap.put(NumberUtil.toInt(entry.getKey()),
						pairs.stream().map(e -> DataAdjustHelper.getDisplayNameStr(e.p1, (String) e.p2))
								.toArray(String[]::new));
			}
		}
		return comboBoxMap;
	}


	public String getTemplateName() {
		return bizModel.getNameString();
	}

	/**
	 * Columns get consecutive keys from "0" in field order, which the LinkedHashMap keeps. Fields
	 * that DataAdjustHelper.isFormEntityOrRouteDim flags are left out without leaving gaps: fields
	 * A, B (flagged), C give keys "0" for A and "1" for C. Required fields carry a "required" note
	 * and the others an empty one.
	 */
	protected Map<String, Header> getDefaultHeaderData() {
		Map<String, Header> headerData = new LinkedHashMap<>(16);
		int size = 0;
		List<FieldInfo> importFields = fields.stream()
				.filter(f -> !DataAdjustHelper.isFormEntityOrRouteDim(emrModelCache, f)).collect(Collectors.toList());
		for (FieldInfo field : importFields) {
			headerData.put(String.valueOf(size++), new Header(field.getNumber(), field.getName(),
					field.isRequest() ? ResManager
							.loadKDString("必填项。", "AdjustDataImportContext_4", "epm-emr-business")
							: ""));
		}
		return headerData;
	}

	public EmrModelCache getEmrModelCache() {
		return emrModelCache;
	}

	public BizModelBean getBizModel() {
		return bizModel;
	}

	public List<FieldInfo> getFields() {
		return fields;
	}

	public long getSchemeId() {
		return schemeId;
	}

	public Map<String, DataAdjRangeDetail> getSchemeDataRangeConfig() {
		return schemeDataRangeConfig;
	}
}

/*
 * Builds the row and column header member combinations for an analysis spreadsheet from a query
 * result. On a first fill, createCellMember turns the result into one CellMember list per
 * dimension: dimension fields use their selected relation members, other fields use distinct
 * result values, and the measure side gets a list of measures. filterRCMember then drops members
 * with no data, and getValiadMembers crosses the lists and keeps combinations that occur in the
 * result. On expansion, the expanded side is paired with the sheet's current headers on the other
 * side, queried again, filtered on that side only and merged with the service's previous result.
 * Cell-count limits are checked through AnalysisSheetHelper.
 */
package kd.epm.emr.business.adanalytics.spread;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.emr.business.adanalytics.dto.RelationModelParam;
import kd.epm.emr.business.adanalytics.dto.spread.AnalysisSheet;
import kd.epm.emr.business.adanalytics.dto.spread.CellMember;
import kd.epm.emr.business.adanalytics.dto.spread.RDFilterDataParam;
import kd.epm.emr.business.adanalytics.dto.spread.RDRowColHeadInfo;
import kd.epm.emr.business.adanalytics.dto.spread.RangeWindow;
import kd.epm.emr.business.adanalytics.dto.spread.RelationMember;
import kd.epm.emr.business.adanalytics.dto.spread.SpreadInput;
import kd.epm.emr.business.adanalytics.spread.analysis.RDAnalysisServiceHelper;
import kd.epm.emr.business.adanalytics.spread.head.HeadVoHelper;
import kd.epm.emr.business.adanalytics.spread.head.RelationHeadVoHelper;
import kd.epm.emr.business.analysis.dto.AnalysisDataResult;
import kd.epm.emr.business.analysis.dto.AnalysisDataResultRow;
import kd.epm.emr.business.report.cache.MemberGroupKey;
import kd.epm.emr.business.report.helper.SpreadMemberHelper;
import kd.epm.emr.common.spread.sheet.HeadObject;
import kd.epm.emr.common.spread.sheet.Header;
import kd.epm.emr.common.spread.sheet.RelationHeadVo;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.relation.RelationTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;

public class RDFilterDataParamHelper {
	private static final Log log = LogFactory.getLog(RDFilterDataParamHelper.class);

	/**
	 * Builds both sides from the same result, filters them, then checks the size limit against the
	 * number of row and column combinations that survive.
	 */
	public static RDFilterDataParam firstFilterRCMember(MemberAnalysisService service,
			AnalysisDataResult rowResult) {

		long beginTime = System.currentTimeMillis();
		log.info("emr JXFX {} begin:{}", "RDFilterDataParamHelper createCellMember", + beginTime);
		List<CellMember>[] rowMembers = createCellMember(service, rowResult, true);
		List<CellMember>[] colMembers = createCellMember(service, rowResult, false);
		log.info("emr JXFX {} end cost:{}","RDFilterDataParamHelper createCellMember", + (System.currentTimeMillis() - beginTime));
		// 根据rowResult过滤掉无数据的维度成员
		RDFilterDataParam rdFilterDataParam = filterRCMember(service, rowResult, rowMembers, colMembers);

		// Counts are of combinations, not of members. For example, 4 row combinations by 3 column
		// combinations are checked as a 4 by 3 grid.
		AnalysisSheetHelper.checkMaxCellSizeBySingleMembers(service, rdFilterDataParam.getRowSingleMembers().size(),
				rdFilterDataParam.getColSingleMembers().size());

		// A first fill has no incremental target range; expandRCMember sets one instead.
		rdFilterDataParam.setUpdateRange(null);

		return rdFilterDataParam;
	}

	/**
	 * cellMembers are the member lists of the side being expanded. The other side is read back
	 * from the sheet's current header so that the new query is constrained by both sides.
	 */
	public static RDFilterDataParam expandRCMember(SpreadInput spreadInput, int r, int c, boolean isRow,
			List<CellMember>[] cellMembers) {
		MemberAnalysisService service = spreadInput.getService();

		List<CellMember>[] rowMembers = new List[0];
		List<CellMember>[] colMembers = new List[0];
		if (isRow) {
			// 行扩展，已经选的列查出来查
			rowMembers = cellMembers;
			colMembers = getAllDimMemberInfo(service.getBizModelBean(), spreadInput.getSheet(), false);
		} else {
			rowMembers = getAllDimMemberInfo(service.getBizModelBean(), spreadInput.getSheet(), true);
			colMembers = cellMembers;
		}

		// Both sides become RelationMember filters, so the result holds only rows matching the
		// expanded members and the existing opposite headers.
		AnalysisDataResult rowResult = RDQADataQueryHelper.queryData(service,
				convertToRelationMembers(spreadInput.getService().getBizModelBean(), rowMembers),
				convertToRelationMembers(spreadInput.getService().getBizModelBean(), colMembers)
		);


		RDFilterDataParam rdFilterDataParam = filterRCMemberForExpand(service, rowResult, rowMembers, colMembers, isRow);

		// addRows is the number of new combinations on the expanded side; the opposite side's
		// singles list is empty in an expand result.
		int addRows = isRow ? rdFilterDataParam.getRowSingleMembers().size() :
				rdFilterDataParam.getColSingleMembers().size();
		// Each new combination occupies its own dimension cells plus one cell per opposite-side
		// list. For example, 5 new rows with 2 row dims and 3 column lists give 5 * (2 + 3) = 25
		// cells for the insert check.
		int keepRows = isRow ? service.getRowDims().size() + colMembers.length : service.getColDims().size() + rowMembers.length;
		AnalysisSheetHelper.checkMaxCellSizeByInsertSize(spreadInput.getSheet(), addRows * keepRows);

		// Passing the previous range lets successive expansions compute their window relative to
		// what was already updated.
		RangeWindow currentUpdateRange = service.getRdFilterDataParam() == null ? null : service.getRdFilterDataParam().getUpdateRange();

		RangeWindow rangeWindow = AnalysisSheetHelper.createRangeWindowForExpand(spreadInput.getSheet(), r, c, isRow, addRows, currentUpdateRange);
		rdFilterDataParam.setUpdateRange(rangeWindow);

		return rdFilterDataParam;
	}

	/**
	 * The flag read below is true when no-data filtering is skipped. In that case only the size
	 * check runs and getRowOrColMemeberRealKeys keeps all combinations without empty values.
	 */
	protected static RDFilterDataParam filterRCMember(MemberAnalysisService service, AnalysisDataResult rowResult,
			List<CellMember>[] rowMembers, List<CellMember>[] colMembers) {
		RDFilterDataParam filterDataParam = new RDFilterDataParam();

		// When false, members are pruned before the Cartesian product so that the product stays
		// small, and the size check runs on the pruned lists.
		boolean isLoadNodataMember = service.getParam().getHeadAreaDto().isFilterNodataMember();
		if (isLoadNodataMember) {
			AnalysisSheetHelper.checkMaxCellSizeByCellMember(service, rowMembers, colMembers);
		} else {
			long beginTime = System.currentTimeMillis();
			log.info("emr JXFX {} begin:{}", "RDFilterDataParamHelper filterNoDataRCMember",+ beginTime);
			// Row lists map to result value positions starting at 0; this relies on the result
			// placing the row-dimension columns before the column ones.
			filterNoDataRCMember(rowResult, rowMembers, 0);
			// 列的filter index为已选择的行数
			filterNoDataRCMember(rowResult, colMembers, service.getRowDims().size());
			log.info("emr JXFX {} end cost:{}","RDFilterDataParamHelper filterNoDataRCMember", + (System.currentTimeMillis() - beginTime));
			AnalysisSheetHelper.checkMaxCellSizeByCellMember(service, rowMembers, colMembers);
		}

		long beginTime = System.currentTimeMillis();
		log.info("emr JXFX {} begin:{}","RDFilterDataParamHelper dke rowSingleMembers", + beginTime);
		// Both sides are grouped against the same result, using the row dims for rows and the col
		// dims for columns, so each side's combinations are checked independently.
		List<List<CellMember>> rowSingleMembers = getValiadMembers(rowResult, service.getRowDims(), rowMembers, isLoadNodataMember);
		log.info("emr JXFX {} end cost:{}","RDFilterDataParamHelper dke rowSingleMembers", + (System.currentTimeMillis() - beginTime));
		beginTime = System.currentTimeMillis();
		log.info("emr JXFX {} begin:{}", "RDFilterDataParamHelper dke colSingleMembers", + beginTime);
		List<List<CellMember>> colSingleMembers = getValiadMembers(rowResult, service.getColDims(), colMembers, isLoadNodataMember);
		log.info("emr JXFX {} end cost:{}", "RDFilterDataParamHelper dke colSingleMembers", + (System.currentTimeMillis() - beginTime));


		filterDataParam.setRowSingleMembers(rowSingleMembers);
		filterDataParam.setColSingleMembers(colSingleMembers);
		filterDataParam.setRowResult(rowResult);

		return filterDataParam;
	}

	/**
	 * Same as filterRCMember, but only the expanded side is pruned and combined. The opposite side
	 * is used only for the query and the size check.
	 */
	protected static RDFilterDataParam filterRCMemberForExpand(MemberAnalysisService service, AnalysisDataResult rowResult,
			List<CellMember>[] rowMembers, List<CellMember>[] colMembers, boolean isRow) {
		RDFilterDataParam filterDataParam = new RDFilterDataParam();

		boolean isLoadNodataMember = service.getParam().getHeadAreaDto().isFilterNodataMember();
		if (isLoadNodataMember) {
			AnalysisSheetHelper.checkMaxCellSizeByCellMember(service, rowMembers, colMembers);
		} else {
			long beginTime = System.currentTimeMillis();
			log.info("emr JXFX {} begin:{}","RDFilterDataParamHelper filterNoDataRCMember expand", + beginTime);
			// 只过滤扩展的行或列
			if (isRow) {
				filterNoDataRCMember(rowResult, rowMembers, 0);
			} else {
				filterNoDataRCMember(rowResult, colMembers, service.getRowDims().size());
			}
			log.info("emr JXFX {} end cost:{}","RDFilterDataParamHelper filterNoDataRCMember expand", + (System.currentTimeMillis() - beginTime));
		}

		// The side that is not expanded stays an empty list in the returned param.
		List<List<CellMember>> rowSingleMembers = new ArrayList<>(1);
		List<List<CellMember>> colSingleMembers = new ArrayList<>(1);
		long beginTime = System.currentTimeMillis();
		if (isRow) {
			log.info("emr JXFX {} begin:{}", "RDFilterDataParamHelper dke rowSingleMembers expand",+ beginTime);
			rowSingleMembers = getValiadMembers(rowResult, service.getRowDims(), rowMembers, isLoadNodataMember);
			log.info("emr JXFX {} end cost:{}","RDFilterDataParamHelper dke rowSingleMembers expand", + (System.currentTimeMillis() - beginTime));
		} else {
			log.info("emr JXFX {} begin:{}","RDFilterDataParamHelper dke colSingleMembers expand", + beginTime);
			colSingleMembers = getValiadMembers(rowResult, service.getColDims(), colMembers, isLoadNodataMember);
			log.info("emr JXFX {} end cost:{}","RDFilterDataParamHelper dke colSingleMembers expand", + (System.currentTimeMillis() - beginTime));
		}

		// 同一结果集结构时，合并之前已查询的行数据
		if (service.getRdFilterDataParam() != null && service.getRdFilterDataParam().getRowResult() != null &&
				service.getRdFilterDataParam().getRowResult().getRows().size() > 0 &&
				service.getRdFilterDataParam().getRowResult().getSelectFields().size() == rowResult.getSelectFields().size()) {
			// Previous rows are appended only after the new singles were computed, so they do not
			// affect which new members are kept; they only carry earlier data forward in the
			// returned result. The field-count check keeps rows of a different shape out. A row the
			// expansion fetched again is not added twice (groupMetricMap would add the two up).
			Set<List<Object>> fetched = rowResult.getRows().stream().map(AnalysisDataResultRow::getValueList).collect(Collectors.toSet());
			// Adds to the list returned by rowResult.getRows(). Duplicates are compared by the
			// whole value list, so rows with equal values but from different sources still count
			// as one.
			service.getRdFilterDataParam().getRowResult().getRows().stream().filter(row -> !fetched.contains(row.getValueList())).forEach(rowResult.getRows()::add);
		}

		filterDataParam.setRowSingleMembers(rowSingleMembers);
		filterDataParam.setColSingleMembers(colSingleMembers);
		filterDataParam.setRowResult(rowResult);

		return filterDataParam;
	}

	/**
	 * Each list i corresponds to result value position startIndex + i. Values are compared as
	 * strings, with null treated as "", against member numbers.
	 */
	protected static void filterNoDataRCMember(AnalysisDataResult rowResult, List<CellMember>[] cellMembers,
			int startIndex) {
		for (int i = 0; i < cellMembers.length; i++) {
			List<CellMember> beanList = cellMembers[i];
			// 只过滤成员字段，度量和非成员字段不过滤
			if (beanList.size() <= 0 || beanList.get(0).getMemberBean() != null) {
				int index = startIndex + i;
				// If the result has no rows the set is empty and nothing is removed, so an empty
				// result keeps every member.
				Set<String> columnDatas = rowResult.getRows().stream()
						.map(m -> m.getValue(index) == null ? "" : m.getValue(index).toString())
						.collect(Collectors.toSet());
				if (columnDatas.size() > 0) {
					beanList.removeIf(member ->
							!columnDatas.contains(member.getMemberBean().getNumber())
					);
				}
			}
		}
	}

	/**
	 * Groups the result by groupFields into a set of present value combinations, then filters the
	 * Cartesian product of the member lists against it.
	 */
	protected static List<List<CellMember>> getValiadMembers(AnalysisDataResult rowResult,
			List<String> groupFields, List<CellMember>[] cellMembers, boolean isLoadNodataMember) {

		Map<MemberGroupKey, Object> metricMap = groupMetricMap(rowResult.getRows(), groupFields);

		// 根据成员key过滤数据有用的数据组合格式都用非空字符串 "" ，这就会导致，当数据存在""和空值NULL的时候，结果是一样的
		List<List<CellMember>> realValiadData = getRowOrColMemeberRealKeys(cellMembers, metricMap, isLoadNodataMember);
		return realValiadData;
	}

	/**
	 * 根据维度成员key对有数据取出的key进行过滤，返回有数据的key
	 */
	protected static List<List<CellMember>> getRowOrColMemeberRealKeys(List<CellMember>[] cellMembers,
			Map<MemberGroupKey, Object> metricMap, boolean isLoadNodataMember) {

		// Copies only the array; the member lists themselves are shared and are only read.
		List<CellMember>[] source = Arrays.copyOf(cellMembers, cellMembers.length);
		List<List<CellMember>> allData = getCartesianProduct(source);
		List<List<CellMember>> realData = new ArrayList<>(allData.size());

		for (List<CellMember> item : allData) {
			boolean isAdd;
			List<Object> valList = getCellMemberVal(item);
			// The lookup key must match groupMetricMap's normalisation: null becomes "" and
			// strings are compared as they are stored in sourceVal.
			Object value = metricMap.get(MemberGroupKey.create(valList));
			if (isLoadNodataMember) {
				boolean isExistEmpty = checkCellMemberValExistEmpty(valList);
				// 查空行和有数据行
				if(isExistEmpty) {
					// 空行只取有数据取值
					if(value != null) {
						isAdd = true;
					} else {
						isAdd = false;
					}
				} else {
					// 如果没有空数据， 取全量
					isAdd = true;
				}
			} else {
				// 只取有数据的行
				if(value != null) {
					isAdd = true;
				} else {
					isAdd = false;
				}
			}
			if(isAdd) {
				realData.add(item);
			}
		}
		return realData;
	}

	/**
	 * 用笛卡尔积生成所有组合
	 *
	 * @param lists 使用可变参数简化调用
	 * @return 所有可能的组合列表
	 */
	public static List<List<CellMember>> getCartesianProduct(List<CellMember>... lists) {
		List<List<CellMember>> result = new ArrayList<>();
		if (lists == null || lists.length == 0) {
			return result;
		}
		generateCombinations(lists, 0, new ArrayList<>(), result);
		return result;
	}

	/**
	 * 递归生成所有组合
	 *
	 * @param lists        原始列表数组
	 * @param currentDepth 当前处理的列表索引
	 * @param current      当前的组合
	 * @param result       存储结果
	 */
	private static void generateCombinations(List<CellMember>[] lists, int currentDepth,
			List<CellMember> current, List<List<CellMember>> result) {
		// 递归终止条件：处理完所有列表后，将当前组合加入结果
		if (currentDepth == lists.length) {
			result.add(new ArrayList<>(current));
			return;
		}

		// 遍历当前列表的每个元素，递归生成后续组合
		for (CellMember member : lists[currentDepth]) {
			current.add(member);
			generateCombinations(lists, currentDepth + 1, current, result);
			// 回溯
			current.remove(current.size() - 1);
		}
	}

	/**
	 * Metric members are skipped, so the returned values line up with groupFields, which hold no
	 * measure column.
	 */
	protected static List<Object> getCellMemberVal(List<CellMember> cellMembers) {

		List<Object> objects = new ArrayList<>(cellMembers.size());
		for (CellMember cellMember : cellMembers) {
			if (cellMember.isMetric()) {
				// 跳过度量
				continue;
			}

			objects.add(getCellMemberVal(cellMember));
		}
		return objects;
	}

	protected static Object getCellMemberVal(CellMember cellMember) {
		Object val = cellMember.getSourceVal();
		if(val == null) {
			val = "";
		}
		return val;
	}

	/**
	 * 判断维度成员列表是否存在 值为空或者值为""
	 */
	protected static boolean checkCellMemberValExistEmpty(List<Object> objects) {
		if (objects == null || objects.size() == 0) {
			return true;
		}

		for (Object val: objects) {
			if(val == null) {
				return true;
			}
			if("".equals(val.toString())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 将查询结果按照维度值组合进行分组，记录有数据的组合
	 *
	 * @param rdRowList   查询结果行
	 * @param groupFields 分组字段
	 * @return 有数据的维度值组合
	 */
	public static Map<MemberGroupKey, Object> groupMetricMap(List<AnalysisDataResultRow> rdRowList, List<String> groupFields) {
		Map<MemberGroupKey, Object> metricMap = new HashMap<>(10000);
		for (AnalysisDataResultRow row : rdRowList) {

			List<Object> keys = new ArrayList<>(groupFields.size() + 1);
			for (String groupField : groupFields) {
				// 生成分组key
				Object val = row.getValue(groupField);
				if (val == null) {
					val = "";
				} else if (val instanceof BigDecimal) {
					// 数值的要用字符串进行比较（key转成字符串）
					val = val.toString();
				} else if (val instanceof String) {
					val = val.toString().trim();
				}
				keys.add(val);
			}
			MemberGroupKey groupKey = MemberGroupKey.create(keys);
			// 只标记组合存在
			metricMap.put(groupKey, Boolean.TRUE);
		}

		return metricMap;
	}

	/**
	 * The lists come out in field order, followed by the measure list on the side that carries
	 * measures. Every metric entry is created with a null MemberBean, which is why
	 * filterNoDataRCMember leaves measure lists alone.
	 */
	protected static List<CellMember>[] createCellMember(MemberAnalysisService service, AnalysisDataResult rowResult,
			boolean isRow) {
		List<String> fields = service.getRowOrColDims(isRow);
		List<String> measureCols = service.getMeasureCols();

		// Grouping by this side's fields gives one group per distinct value combination in
		// first-seen order. Only each group's first row is read later.
		Map<List<Object>, List<AnalysisDataResultRow>> groupRdRowMap = groupRdRowMap(fields, rowResult.getRows());
		List<List<AnalysisDataResultRow>> rows = new ArrayList<>(16);
		groupRdRowMap.forEach((k, v) -> rows.add(v));

		Map<String, RDRowColHeadInfo> rdRowColHeadInfoMap = createRDRowColHeadInfo(service, fields, measureCols, rows, isRow);

		List<CellMember>[] cellMemberArray = new List[rdRowColHeadInfoMap.size()];
		int index = 0;
		for (Map.Entry<String, RDRowColHeadInfo> entry : rdRowColHeadInfoMap.entrySet()) {
			RDRowColHeadInfo rdRowColHeadInfo = entry.getValue();

			List<CellMember> cellMembers = new ArrayList<>(rdRowColHeadInfo.getValList().size());

			for (int i = 0; i < rdRowColHeadInfo.getValList().size(); i++) {
				Object val = rdRowColHeadInfo.getValList().get(i);
				Object sourceVal = rdRowColHeadInfo.getSourceValList().get(i);

				BizModelFieldBean fieldBean = rdRowColHeadInfo.getBizModelDim();

				CellMember cellMember = null;
				if (rdRowColHeadInfo.isMetric()) {
					if (val instanceof IBizModelDim) {
						IBizModelDim relationFieldBean = (IBizModelDim)val;
						// A measure found in the model uses its number both as field number and as
						// source value, and its name as display text.
						cellMember = new CellMember(relationFieldBean.getNumber(), relationFieldBean.getNameString(), relationFieldBean.getNumber(), true, null);
					} else {
						cellMember = new CellMember("", val == null ? "" : val.toString(), null, true, null);
					}
				} else if (val instanceof MemberBean) {
					MemberBean memberBean = (MemberBean)val;
					cellMember = new CellMember(fieldBean.getNumber(), memberBean.getNameString(), sourceVal, false, memberBean);
				} else {
					// A plain field keeps the display text from the head VO as its value and the
					// raw result value as its source, which may be null.
					cellMember = new CellMember(fieldBean.getNumber(), val, sourceVal, false, null);
				}

				cellMembers.add(cellMember);
			}

			cellMemberArray[index] = cellMembers;
			index++;
		}

		return cellMemberArray;
	}

	/**
	 * Unlike groupMetricMap, null values stay null here and non-string values are not converted,
	 * so grouping uses the raw types. An empty or null row list gives an empty map.
	 */
	protected static Map<List<Object>, List<AnalysisDataResultRow>> groupRdRowMap(List<String> fields,
			List<AnalysisDataResultRow> rows) {
		Map<List<Object>, List<AnalysisDataResultRow>> groupKeyMap = new LinkedHashMap<>(1000);
		if (CollectionUtils.isEmpty(rows)) {
			return groupKeyMap;
		}
		rows.forEach(r -> {
			List<Object> memKeys = new ArrayList<>(16);
			fields.forEach(field -> {
				Object val = r.getValue(field);
				if (val instanceof String) {
					val = val.toString().trim();
				}
				memKeys.add(val);
			});

			groupKeyMap.computeIfAbsent(memKeys, k -> new ArrayList<>()).add(r);
		});

		return groupKeyMap;
	}

	/**
	 * @param rows   字段在result中出现的成员，有些字段可能取不到对应位置result值，需要通过vo对象处理
	 */
	protected static Map<String, RDRowColHeadInfo> createRDRowColHeadInfo(MemberAnalysisService service, List<String> fields, List<String> measureCols,
			List<List<AnalysisDataResultRow>> rows, boolean isRow) {

		Map<String, RDRowColHeadInfo> rdRowColHeadInfos = new LinkedHashMap<>(fields.size() + 1);

		// Fields with a dimension get their members from the relation selection and are marked
		// finished, so the row scan below skips them.
		for (String field : fields) {
			IBizModelDim bizModelDim = service.getBizModelBean().getBizModelDim(field);
			RDRowColHeadInfo rdRowColHeadInfo = new RDRowColHeadInfo(field, (BizModelFieldBean)bizModelDim);
			if (bizModelDim.getDimensionBean() != null) {
				// 成员维度直接取值
				List<MemberBean> memberBeans = getDimMemberInfoByRelation(service, isRow, bizModelDim);
				rdRowColHeadInfo.setValList(memberBeans.stream().collect(Collectors.toList()));
				rdRowColHeadInfo.setSourceValList(memberBeans.stream().map(m -> m.getNumber()).collect(Collectors.toList()));
				rdRowColHeadInfo.setFinish(true);

				// This also fires when the field has no selected members, because
				// getDimMemberInfoByRelation then returns an empty list.
				if (rdRowColHeadInfo.getValList().size() == 0) {
					throw new KDBizException(String.format(ResManager.loadKDString("关系字段“%s”没有有效的成员数据，请检查当前用户的成员数据权限。",
							"AdanalyticsSpread_101",
							"epm-emr-business", new Object[0]),
							bizModelDim.getNameString()));
				}
			}

			rdRowColHeadInfos.put(field, rdRowColHeadInfo);
		}

		// other fields
		// field_value field_source_value
		Map<String, Map<String, String>> otherFields = new HashMap<>(rdRowColHeadInfos.size());
		// For unfinished fields, each group's first row contributes one display-to-source pair.
		// Equal display keys collapse, and the last group read wins.
		for (int x = 0; x < rows.size(); x++) {
			List<AnalysisDataResultRow> rowList = rows.get(x);
			AnalysisDataResultRow rdRow = rowList.get(0);
			for (Map.Entry<String, RDRowColHeadInfo> fieldEntry : rdRowColHeadInfos.entrySet()) {
				RDRowColHeadInfo rdHeadInfo = fieldEntry.getValue();
				boolean isMetric = rdHeadInfo.isMetric();
				if (rdHeadInfo.isFinish()) {
					continue;
				}
				Object value = null;
				RelationHeadVo vo = RelationHeadVoHelper.getRDHeaderVo(rdHeadInfo.getBizModelDim(), rdRow.getValue(rdHeadInfo.getField()), rdHeadInfo.getField(), isMetric);
				if (vo != null && vo.getFieldVal() != null) {
					value = rdRow.getValue(rdHeadInfo.getField());
				}

				Map<String, String> find = otherFields.get(rdHeadInfo.getField());
				if (find == null) {
					find = new HashMap<>(1000);
					otherFields.put(rdHeadInfo.getField(), find);
				}

				// 显示值用vo的字段值，源值用结果集中的原始值
				String displayKey = "";
				if (vo != null) {
					if(vo.getFieldVal() != null){
						displayKey = vo.getFieldVal().toString();
					}
					String displayValue = value == null ? null : value.toString();
					if(displayKey != null) {
						find.put(displayKey, displayValue);
					}
				}
			}
		}

		// 度量所在的行或列需要加入度量维度
		if (isRow != service.measureInCol()) {
			RDRowColHeadInfo metricHeadInfo = new RDRowColHeadInfo(RDAnalysisServiceHelper.getMetricFieldNumber());
			for (String measureCol : measureCols) {
				IBizModelDim bizModelDim = service.getBizModelBean().getBizModelDim(measureCol);
				if (bizModelDim != null) {
					metricHeadInfo.getValList().add(bizModelDim);
					metricHeadInfo.getSourceValList().add(bizModelDim.getNumber());
				}

			}
			metricHeadInfo.setFinish(true);

			rdRowColHeadInfos.put(metricHeadInfo.getField(), metricHeadInfo);
		}

		for (Map.Entry<String, Map<String, String>> entry : otherFields.entrySet()) {
			RDRowColHeadInfo rdHeadInfo = rdRowColHeadInfos.get(entry.getKey());
			if (rdHeadInfo != null && entry.getValue() != null) {
				// keySet and values of the same unmodified HashMap iterate in matching order, so
				// position i of the display list pairs with position i of the source list.
				rdHeadInfo.setValList(entry.getValue().keySet().stream().collect(Collectors.toList()));
				rdHeadInfo.setSourceValList(entry.getValue().values().stream().collect(Collectors.toList()));
			}
		}
		return rdRowColHeadInfos;
	}

	/**
	 * Each non-empty, non-metric list becomes one field filter. Plain, non-relation fields of date
	 * or numeric types are left out. Values go through a HashSet, so duplicates and their order
	 * are lost.
	 */
	public static List<RelationMember> convertToRelationMembers(BizModelBean bizModelBean, List<CellMember>[] dimAndMember) {
		List<RelationMember> filterList = new ArrayList<>(dimAndMember.length);
		for (int i = 0; i < dimAndMember.length; i++) {
			List<CellMember> cellMembers = dimAndMember[i];
			if (cellMembers.size() > 0) {
				CellMember first = cellMembers.get(0);
				if (!first.isMetric()) {
					String fieldNumber = first.getFieldNumber();
					IBizModelDim field = bizModelBean.getBizModelDim(fieldNumber);
					// 如果是日期和，数值类型数据，不取这些参与查询过滤
					if (field.getRelationType() != RelationTypeEnum.NOTHING ||
							!(field.getDataType() == BizModelErDataTypeEnum.DATETIME
									|| field.getDataType() == BizModelErDataTypeEnum.NUMBER
									|| field.getDataType() == BizModelErDataTypeEnum.CURRENCY
									|| field.getDataType() == BizModelErDataTypeEnum.RATIO
									|| field.getDataType() == BizModelErDataTypeEnum.INTEGER
									|| field.getDataType() == BizModelErDataTypeEnum.LONG
							)
					) {
						Set<Object> valList = new HashSet<>(cellMembers.size());
						for (CellMember cellMember : cellMembers) {
							// Non-null, non-string source values are skipped. A null source adds a
							// single space, but only for string and enum fields.
							if (cellMember.getSourceVal() != null) {
								if (cellMember.getSourceVal() instanceof String) {
									valList.add(cellMember.getSourceVal());
								}
								continue;
							} else if (field.getDataType() == BizModelErDataTypeEnum.STRING || field.getDataType() == BizModelErDataTypeEnum.ENUMTP) {
								valList.add(" ");
							}
						}
						// 只含null值的集合不用过滤
						if (valList.size() > 0) {
							RelationMember relationMember = new RelationMember(fieldNumber, Arrays.asList(valList.toArray()));
							filterList.add(relationMember);
						}
					}
				}
			}
		}

		return filterList;
	}

	/**
	 * 获取行或列所有成员
	 */
	public static List<CellMember>[] getAllDimMemberInfo(BizModelBean bizModelBean, AnalysisSheet sheet, boolean isRow) {
		Header header = isRow ? sheet.getRowHeader() : sheet.getColHeader();
		RDQADataQueryHelper.getMetricFieldNumber();
		List<String> fieldNumbers = header.getDimNums();

		Map<String, List<CellMember>> filterMap = new HashMap<>(fieldNumbers.size());
		for (String fieldNumber : fieldNumbers) {
			filterMap.put(fieldNumber, new ArrayList<>(1000));
		}

		header.iteratorObjects(h -> {
			// Incomplete header objects add nothing, which keeps all lists aligned to the same set
			// of header objects.
			if (isNotCompleteDimMem(h, fieldNumbers, false)) {
				return;
			}
			for (String fieldNumber : fieldNumbers) {
				CellMember member = getMemberInfo(bizModelBean, h, fieldNumber);
				if (member != null) {
					filterMap.get(fieldNumber).add(member);
				}
			}
		});

		List<CellMember>[] result = new List[filterMap.size()];
		for (int i = 0; i < fieldNumbers.size(); i++) {
			result[i] = filterMap.get(fieldNumbers.get(i));
		}
		return result;
	}

	/**
	 * Returns null when the header has no VO for the field, or when the VO names a member but the
	 * field is not in the model. If the member cannot be resolved, the CellMember is built with a
	 * null MemberBean.
	 */
	protected static CellMember getMemberInfo(BizModelBean bizModelBean, HeadObject headObject, String fieldNumber) {
		RelationHeadVo relationHeadVo = (RelationHeadVo) headObject.getSingleDimMember(fieldNumber);
		if (relationHeadVo == null) {
			return null;
		}

		MemberBean memberBean = null;
		if (relationHeadVo.getDimMember() != null && StringUtils.isNotEmpty(relationHeadVo.getDimMember().getNumber())) {
			BizModelFieldBean bizModelDim = (BizModelFieldBean)bizModelBean.getBizModelDim(fieldNumber);
			if(bizModelDim == null) {
				return null;
			}
			Pair<String, MemberBean> pair = SpreadMemberHelper.getMemberBeanForRelation(null, bizModelDim, bizModelDim.getModeId(), relationHeadVo.getDimMember().getNumber());

			if (pair.p2 != null) {
				memberBean = pair.p2;
			}
		}
		return new CellMember(relationHeadVo.getFieldNumber(),
				relationHeadVo.getFieldVal(), relationHeadVo.getSourceVal(),
				relationHeadVo.isMetric(), memberBean);
	}

	/**
	 * A header object is complete when it holds exactly the listed dimensions and each one is
	 * present. The non-wp path also rejects objects that HeadVoHelper.isMoreCells flags.
	 */
	protected static boolean isNotCompleteDimMem(HeadObject headObject, List<String> dimNums, boolean isWp) {
		if (headObject == null) {
			return true;
		}
		if (isWp) {
			return headObject.size() != dimNums.size()
					|| dimNums.stream().anyMatch(s -> !headObject.getAllMemberMap().containsKey(s));
		} else {
			return HeadVoHelper.isMoreCells(headObject) || headObject.size() != dimNums.size()
					|| dimNums.stream().anyMatch(s -> !headObject.getAllMemberMap().containsKey(s));
		}
	}

	/**
	 * Reads the row or column selection for the field by its id. Without a selection the list is
	 * empty. A selection that yields no members after the permission filter throws instead.
	 */
	protected static List<MemberBean> getDimMemberInfoByRelation(MemberAnalysisService service, boolean isRow, IBizModelDim fieldBean) {
		Long modelId = service.getModelId();
		List<MemberBean> memberBeans = new ArrayList<>(1000);

		if (fieldBean == null || fieldBean.getDimensionBean() == null) {
			return memberBeans;
		}

		boolean isFilterPerm = true;
		RelationModelParam relationModelParam = service.getParam().getRightAreaDto().getRelationModelParam();
		Map<Long, RelationModelParam.SelectedItem> map =
				isRow ?
						relationModelParam.getRowMap() :
						relationModelParam.getColMap();
		RelationModelParam.SelectedItem selectedItem = map.get(fieldBean.getId());
		if (selectedItem != null && selectedItem.getMembers() != null) {
			Map<Long, MemberBean> idToMemberMap = SpreadDimMemberHelper.getDimMembers(modelId, fieldBean.getDimensionBean().getId(), selectedItem.getMembers(), isFilterPerm);
			memberBeans = idToMemberMap.values().stream().collect(Collectors.toList());

			if (memberBeans.size() == 0) {
				throw new KDBizException(String.format(ResManager.loadKDString("关系字段“%s”没有有效的成员数据，请检查当前用户的成员数据权限。",
						"AdanalyticsSpread_101",
						"epm-emr-business", new Object[0]),
                        fieldBean.getNameString()));
			}
		}

		return memberBeans;
	}


}

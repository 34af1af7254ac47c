/*
 * Expands a clicked dimension member cell in a data-trace spreadsheet into inserted rows, one per
 * queried record for each child member of the clicked member. process resolves the member and its
 * children, collects the row's fixed members and the sum and not-filter settings into the shared
 * ctx, asks a query service for records grouped by unique-key strings, and counts the records
 * whose keys belong to the children. It inserts that many blank rows and lets buildData fill their
 * dimension cells, origin cells and metric value. getAllUniqueKeySet and buildData build keys the
 * same way, so the counted rows and the filled rows agree. Cell updates reach the client only
 * after the inserted rows are locked and the easy invoker is started.
 */
package kd.epm.emr.business.datatrace.strategy;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.business.datatrace.DataTraceFilterConditionResult;
import kd.epm.emr.business.datatrace.DataTraceLinkParams;
import kd.epm.emr.business.datatrace.DatatraceFormQueryContext;
import kd.epm.emr.business.datatrace.service.DatatraceQueryService;
import kd.epm.emr.business.datatrace.utils.DataTraceFormPluginHelper;
import kd.epm.emr.business.datatrace.utils.DatatraceQueryServiceFactory;
import kd.epm.emr.business.enums.DataTraceSourceEnum;
import kd.epm.emr.business.enums.DataTraceStrategyTypeEnum;
import kd.epm.emr.business.serviceHelper.EmrConvertProcessHelper;
import kd.epm.emr.business.spread.SpreadClientInvoker;
import kd.epm.emr.business.spread.SpreadEasyInvoker;
import kd.epm.emr.business.template.areasetting.FieldScope;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.emr.common.spread.sheet.ISheet;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;

/**
 * Strategy for the EXPAND_DYNAMIC_CALCULATION type; it reads and changes state held in the
 * inherited ctx and uses the inherited allDimFieldMap and periodDimFieldNum.
 */
public class DatatraceFormExpandDynamicCalcStrategy extends AbstractDataTraceFormStrategy {
	
	@Override
	public String process() {
		Long modelId = ctx.getModelId();
		Long bizModelId = ctx.getBizModelId();
		ISheet sheet = ctx.getSheet();
		Integer clickRowNum = ctx.getClickRowNum();
		Integer clickColNum = ctx.getClickColNum();
		// Row 0 is the header: its cells carry the field metadata ("id", "number"), while the
		// clicked body cell carries the member "number".
		Cell clickCell = sheet.getCell(clickRowNum, clickColNum);
		Cell clickHeadCell = sheet.getCell(0, clickColNum);
		
		EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
		BizModelBean bizModel = emrModelCache.getBizModelById(bizModelId);
		Long fieldId = LongUtil.toLong(clickHeadCell.getUserObject("id"));
		String memberNumber = (String) clickCell.getUserObject("number");
		
		// Null when the business model has no dimension for the header field id, or that dimension
		// does not return the member.
		MemberBean memberBean = getMemberBean(bizModel, fieldId, memberNumber);
		if(memberBean == null) {
			clickCell.setUserObject("openCount", 0);//设置为不可展开
			//提示：当前点击成员不存在，请刷新后重试。
			return ResManager.loadKDString("当前点击成员不存在，请刷新后重试。",
					"DatatraceFormExpandDynamicCalcStrategy_2", "epm-emr-business", new Object[0]);
		}
		// The children to expand depend on the show type held in ctx.
		List<MemberBean> childrens = DataTraceFormPluginHelper.getExpandMemberBeanChilds(memberBean, ctx.getShowType());

		if (CollectionUtils.isEmpty(childrens)) {
			clickCell.setUserObject("openCount", 0);//设置为不可展开
			//提示：暂无数据，无法展开。
			return ResManager.loadKDString("暂无数据，无法展开。",
					"DatatraceFormExpandDynamicCalcStrategy_1", "epm-emr-business", new Object[0]);
		}else {
			// 要考虑一齐展开的场景
			Cell cell = sheet.getCell(clickRowNum, 0);
			// Column 0 of every row is the metric cell; an earlier expansion stores needSumNumbers
			// and filterKey there as JSON so that a nested expansion inherits them.
			Set<String> needSumNumbers = ctx.getNeedSumNumbers();
			if (cell != null) {
				String needSumNumberstr = (String) cell.getUserObject().get("needSumNumbers");
				if (StringUtils.isNotEmpty(needSumNumberstr)) {
					List<String> needSumNumberList = JSONUtils.parseArray(needSumNumberstr, String.class);
					if (CollectionUtils.isNotEmpty(needSumNumberList)) {
						// Adds to ctx's own set, so the inherited sum fields reach the query
						// context and are written back onto the inserted rows below.
						needSumNumbers.addAll(needSumNumberList);
					}
				}
			}
			
			Map<String, Object> commonMemberMap = DataTraceFormPluginHelper.buildCurrRowCommonMemberMap(sheet, clickRowNum);
			String clickFieldNum = (String) clickHeadCell.getUserObject("number");
			// The clicked field is dropped from the fixed members because it is filtered by the
			// list of children instead.
			commonMemberMap.remove(clickFieldNum);

			String filterKey = cell != null ? (String)cell.getUserObject("filterKey") : null;
			// filterKey lists fields that must be filtered again, so they are taken out of ctx's
			// not-filter set before the query is built.
			if(StringUtils.isNotEmpty(filterKey)) {
				List<String> filterKeyList = JSONUtils.parseArray(filterKey, String.class);
				if (CollectionUtils.isNotEmpty(filterKeyList)) {
					//移除不过滤的
					filterKeyList.forEach(ctx.getNotFilterNumbers()::remove);
				}
			}
			DataTraceFilterConditionResult filterConditionResult = ctx.getDataTraceFilterConditionResult();
			LinkedHashMap<String, Object> filterMemberMap = ctx.getFilterMemberMap();

			boolean isRelation = bizModel.isRelationModelOrExtMultiModel();
			// True only for a link opened from a report on a relation or extended multi model; it
			// turns on collect-row handling in processCollectFields and buildData.
			boolean hasLackDimField = DataTraceSourceEnum.REPORT.getNumber().equals(ctx.getLinkSource()) && isRelation;
			Map<String, Pair<Boolean, Object>> collectMap = DataTraceFormPluginHelper.buildCurrRowCollectMap(modelId,
					bizModelId, sheet, clickRowNum);
			// 需要聚合,需要插入"汇总"这一列
			AtomicReference<Boolean> needSum = new AtomicReference<Boolean>(false);
			
			// May put collect-map members into commonMemberMap and decide needSum, so it must run
			// before the common filter map and the query context are built.
			processCollectFields(needSum, collectMap, commonMemberMap, hasLackDimField);

			// 币别是否需要展开
			AtomicReference<Boolean> isExpandReportEntityAndDcInDim = new AtomicReference<Boolean>(false);
			
			// Either flags that each child brings its own default currency, or puts the entity's
			// default currency into commonMemberMap as a fixed member.
			processCurrencyAndEntity(isExpandReportEntityAndDcInDim, sheet,
									filterConditionResult, commonMemberMap, clickFieldNum);
			
			Map<String, List<Object>> listFilterMemberMap = new HashMap<>(16);
			// The clicked field is filtered by the list of child numbers; buildUnikeyNums names
			// the fields that make up each unique key, starting with the clicked field.
			listFilterMemberMap.put(clickFieldNum, childrens.stream().map(BaseBean::getNumber).collect(Collectors.toList()));
			List<String> buildUnikeyNums = new ArrayList<>(16);
			buildUnikeyNums.add(clickFieldNum);
						
			String currencyFieldDimNum = filterConditionResult.getCurrencyFieldDimNum();
			// The currency list is built in child order, so position i holds the default currency
			// of child i.
			if (isExpandReportEntityAndDcInDim.get().booleanValue()) {
				List<Object> currencyNums = childrens.stream().map(DataTraceFormPluginHelper::getDefCurrencyNum)
						.collect(Collectors.toList());
				listFilterMemberMap.put(currencyFieldDimNum, currencyNums);
				buildUnikeyNums.add(currencyFieldDimNum);
			}
			String reportEntityNum = ctx.getEntityNum();
			String processNumber = ctx.getProcessNumber();
			
			BizModelDomainBean domainBean = bizModel.getDomainBean();
			// Set when the consolidation report entity column is clicked and the row's process
			// member is one that needs conversion; the process field then joins the key fields.
			boolean isExpandConsolidationEntityAndNeedConvertProcess = false;
			// 点击的列是报告实体 且需要转换流程
			if (domainBean.isConsolidation() && clickFieldNum.equals(reportEntityNum)
					&& EmrConvertProcessHelper.needConvertProcessNumbers.contains((String)commonMemberMap.get(processNumber))) {
				isExpandConsolidationEntityAndNeedConvertProcess = true;
				buildUnikeyNums.add(processNumber);
			}	
			// Any sum-scoped common filter turns the whole expansion into a summed query.
			Map<String, FieldScope> commonFilterMap = getCommonFilterMapFromCommonMap(commonMemberMap);	
			
			if (!commonFilterMap.isEmpty() && commonFilterMap.values().stream().anyMatch(FieldScope::isSum)) {
				needSum.set(true);
			}
					
			// The metric of the clicked row, whose number and optional scope drive the query
			// condition and the value written to column 0.
			DataTraceLinkParams.Measure measure = getCurrentRowMeasure(clickRowNum);
			// 构建查询上下文
			DatatraceFormQueryContext datatraceFormQueryContext = buildQueryContext(clickFieldNum,
					needSum.get(), isExpandReportEntityAndDcInDim.get(), filterMemberMap, commonMemberMap,
					listFilterMemberMap, buildUnikeyNums, commonFilterMap, measure);
			// 基于唯一键查询
			DatatraceQueryService datatraceQueryService = DatatraceQueryServiceFactory.getDatatraceQueryService(datatraceFormQueryContext);
			// Records grouped by unique-key string, in the format built by getAllUniqueKeySet.
			Map<String, List<Map<String, Object>>> uniqueKeyMap = datatraceQueryService.queryData();
			
			// Only keys produced by the children count, so records under any other key are neither
			// counted nor inserted.
			Set<String> allUniqueKeySet = getAllUniqueKeySet(clickFieldNum, childrens,
															isExpandReportEntityAndDcInDim.get(),
															isExpandConsolidationEntityAndNeedConvertProcess,
															commonMemberMap);
			
			//计算实际插入行数
			int insertRowCount = 0;
			// Sums the record counts of matching keys; for example two children with 3 and 0
			// records give insertRowCount 3.
			for (Map.Entry<String, List<Map<String, Object>>> entry : uniqueKeyMap.entrySet()) {
				if(allUniqueKeySet.contains(entry.getKey())) {
					List<Map<String, Object>> list = entry.getValue();
					insertRowCount += list.size();	
				}
			}
			
			//没有数据，则无法展开
			if(insertRowCount == 0) {
				clickCell.setUserObject("openCount", 0);//设置为不可展开
				//提示：暂无数据，无法展开。
				return ResManager.loadKDString("暂无数据，无法展开。",
						"DatatraceFormExpandDynamicCalcStrategy_1", "epm-emr-business", new Object[0]);
			}
			
			// 插入行
			insertSpaceRow(clickRowNum, insertRowCount, sheet);
			// Rows are inserted directly below the clicked row, so the first new row is
			// clickRowNum + 1 and buildData fills exactly insertRowCount rows from there.
			int insertRowNum = clickRowNum + 1;
			//先构建数据
			buildData(childrens, clickCell, clickFieldNum, insertRowNum, insertRowCount, uniqueKeyMap, needSum.get(),
					isExpandReportEntityAndDcInDim.get(), commonMemberMap, collectMap,
					hasLackDimField, commonFilterMap, measure, isExpandConsolidationEntityAndNeedConvertProcess);
			//设置记录的过滤信息
			if(StringUtils.isNotEmpty(filterKey) || CollectionUtils.isNotEmpty(ctx.getNeedSumNumbers())) {
				// Copies the inherited filterKey and needSumNumbers onto every inserted row's
				// metric cell, skipping rows without a column-0 cell.
				for(int i = 1; i <= insertRowCount; i++) {
					Cell metricCell = sheet.getCell(clickRowNum + i, 0);
					if (metricCell == null) {
						continue;
					}
					// A row records filterKey and needSumNumbers independently, so both can be
					// inherited by a nested expansion.
					if (StringUtils.isNotEmpty(filterKey)) {
						metricCell.setUserObject("filterKey", filterKey);
					}
					if (CollectionUtils.isNotEmpty(ctx.getNeedSumNumbers())) {
						metricCell.setUserObject("needSumNumbers",JSONUtils.toString(new ArrayList<>(ctx.getNeedSumNumbers())));
					}
				}
			}
			// Runs after buildData, once the inserted rows hold their members.
			fillInsertRowsScopeChild(sheet, clickColNum, clickRowNum, insertRowCount); //过滤子
			// Locks insertRowCount rows starting below the clicked row, across every column of the
			// sheet.
			SpreadEasyInvoker easyInvoker = ctx.getEasyInvoker();
			//锁定插入的行
			easyInvoker.lockCell(clickRowNum + 1, 0, insertRowCount, sheet.getMaxColumnCount());

			// The queued spread commands are started first, then the collected cell values are
			// pushed to the client in one update.
			easyInvoker.startToInvoke();
			SpreadClientInvoker.invokeUpdataValueMethod(ctx.getClientViewProxy(), ctx.getSpreadKey(), Lists.newArrayList(ctx.getCellValues()));
		}
		// Null tells the caller the expansion succeeded.
		return null;
	}

	/**
	 * Builds one key per child as "field|member", extended by ",currencyDim|currency" when
	 * currency is expanded and by ",process|realProcess" when the process is converted;
	 * buildUnikeyNums names the fields in this same order.
	 */
	private Set<String> getAllUniqueKeySet(String clickFieldNum, List<MemberBean> childrens,
										   Boolean isExpandReportEntityAndDcInDim,
										   boolean isExpandConsolidationEntityAndNeedConvertProcess,
										   Map<String, Object> commonMemberMap) {
		Set<String> allUniqueKeySet = new HashSet<String>(16);
		
		DataTraceFilterConditionResult dataTraceFilterConditionResult = ctx.getDataTraceFilterConditionResult();
		String currencyDimNum = dataTraceFilterConditionResult.getCurrencyFieldDimNum();
		String processNumber = ctx.getProcessNumber();
		String reportEntityNumber = ctx.getEntityNum();
		BizModelBean bizModel = ctx.getBizModel();
		MemberBean reportEntityBean = null;
		// The report entity comes from the page dimension when it is there, otherwise from the
		// row's fixed member of the entity field.
		if (dataTraceFilterConditionResult.isEntityInPageDim()) {
			reportEntityBean = dataTraceFilterConditionResult.getReportEntityMemberBean(); //实体在分页维度中
		} else {
			IBizModelDim reportEntityDim = bizModel.getBizModelDim(reportEntityNumber);
			 reportEntityBean = reportEntityDim.getMember((String)commonMemberMap.get(reportEntityNumber));
		}
		
		// Must stay in step with the key loop in buildData, or counted rows and filled rows would
		// differ.
		for (int i = 0; i < childrens.size(); i++) {
			MemberBean children = childrens.get(i);
			String childCurrencyNum = DataTraceFormPluginHelper.getDefCurrencyNum(children);
			String childMemberNumber = children.getNumber();
			
			//转换流程编码
			if (clickFieldNum.equals(processNumber) && bizModel.getDomainBean().isConsolidation()
					&& reportEntityBean != null) {
				// When the process column of a consolidation model is expanded, the child number
				// is mapped through the leaf or merge table depending on the entity; getOrDefault
				// keeps the number when it has no mapping.
				childMemberNumber = reportEntityBean.isLeaf() ? 
						EmrConvertProcessHelper.convertQueryLeafProcessNumberMap.getOrDefault(childMemberNumber, childMemberNumber) :
						EmrConvertProcessHelper.convertQueryMergeProcessNumberMap.getOrDefault(childMemberNumber, childMemberNumber);
			}
						
			// For example clicking field "entity" with child "E01" whose default currency is "CNY"
			// gives "entity|E01,currency|CNY".
			StringBuilder key = new StringBuilder();
			key.append(clickFieldNum).append("|").append(childMemberNumber);
			if (isExpandReportEntityAndDcInDim) {
				key.append(",").append(currencyDimNum).append("|").append(childCurrencyNum);
			}
			
			// The row's process member is converted using whether the child entity is a leaf,
			// since each expanded entity may need a different process.
			if(isExpandConsolidationEntityAndNeedConvertProcess) {
				String processMemberNumber = (String) commonMemberMap.get(processNumber);
				String realProcessNumber = children.isLeaf() ? EmrConvertProcessHelper.convertQueryLeafProcessNumberMap.get(processMemberNumber)
						: EmrConvertProcessHelper.convertQueryMergeProcessNumberMap.get(processMemberNumber);
				key.append(",").append(processNumber).append("|").append(realProcessNumber);
			}
			
			// A set, so children producing the same key are counted once.
			allUniqueKeySet.add(key.toString());
		}
		
		return allUniqueKeySet;
	}

	/**
	 * Fills the already inserted blank rows starting at insertRowNum, walking children and their
	 * records in order, and finally records insertRowCount as the clicked cell's openCount.
	 */
	private void buildData(List<MemberBean> childrens, Cell clickCell, String clickFieldNum,
			Integer insertRowNum, Integer insertRowCount, Map<String, List<Map<String, Object>>> uniqueKeyMap,
			Boolean needSum, Boolean isExpandReportEntityAndDcInDim, Map<String, Object> commonMemberMap,
			Map<String, Pair<Boolean, Object>> collectMap, 
			Boolean hasLackDimField, Map<String, FieldScope> commonFilterMap,
			DataTraceLinkParams.Measure measure, boolean isExpandConsolidationEntityAndNeedConvertProcess) {
		// Page filters overlaid with the row's fixed members; used to resolve member beans and to
		// test dynamic calculation.
		Map<String, Object> singleFilterMemberMap = new HashMap<>(ctx.getFilterMemberMap());
		singleFilterMemberMap.putAll(commonMemberMap);
		Map<String, MemberBean> memberBeanMap = DataTraceFormPluginHelper.getMemberBeanMap(ctx.getModelId(), ctx.getBizModelId(),
												allDimFieldMap, Collections.singletonList(singleFilterMemberMap));
		Set<Integer> hyperlinkSet = new HashSet<>(16);
		ISheet sheet = ctx.getSheet();
		// A copy, so dropping the sum-scoped fields here leaves ctx's set unchanged;
		// notFilterNumbers on the next line is ctx's own set and is changed in place.
		Set<String> needSumNumbers =  new HashSet<>(ctx.getNeedSumNumbers());
		Set<String> notFilterNumbers = ctx.getNotFilterNumbers();
		// Fields carrying a sum scope are neither treated as not-filter nor as need-sum fields
		// here, so their fixed members are not overwritten per record.
		if (commonFilterMap != null) {
			notFilterNumbers.removeIf(key1 -> {
				FieldScope fieldScope = commonFilterMap.get(key1);
				return fieldScope != null && fieldScope.isSum();
			});
			needSumNumbers.removeIf(commonFilterMap::containsKey);
		}
		
		List<Map<String, Object>> cellValues = ctx.getCellValues();
		String currencyDimNum = ctx.getDataTraceFilterConditionResult().getCurrencyFieldDimNum();	
		String metricNumber = measure.getMeasureNumber();
		
		Map<Long, Integer> idRowNumMap = new HashMap<>(16);
		Map<Long, String> idTypeMap = new HashMap<>(16);
		
		// Maps field number to column index for writing each record's members into the right
		// columns.
		Map<String, Integer> columnIndexMap = DataTraceFormPluginHelper.createColumnIndex(sheet);
		
		DataTraceFilterConditionResult dataTraceFilterConditionResult = ctx.getDataTraceFilterConditionResult();
		String processNumber = ctx.getProcessNumber();
		String reportEntityNumber = ctx.getEntityNum();
		BizModelBean bizModel = ctx.getBizModel();
		MemberBean reportEntityBean = null;
		if (dataTraceFilterConditionResult.isEntityInPageDim()) {
			reportEntityBean = dataTraceFilterConditionResult.getReportEntityMemberBean(); //实体在分页维度中
		} else {
			IBizModelDim reportEntityDim = bizModel.getBizModelDim(reportEntityNumber);
			reportEntityBean = reportEntityDim.getMember((String)commonMemberMap.get(reportEntityNumber));
		}
		
		for (int i = 0; i < childrens.size(); i++) {
			MemberBean children = childrens.get(i);
			// Registers each child under "field,number" so the row builder can resolve the
			// displayed member.
			memberBeanMap.put(clickFieldNum + "," + children.getNumber(), children);
			String childCurrencyNum = DataTraceFormPluginHelper.getDefCurrencyNum(children);
			String childMemberNumber = children.getNumber();
			
			//转换流程编码
			if (clickFieldNum.equals(processNumber) && bizModel.getDomainBean().isConsolidation()
					&& reportEntityBean != null) {
				childMemberNumber = reportEntityBean.isLeaf() ? 
						EmrConvertProcessHelper.convertQueryLeafProcessNumberMap.getOrDefault(childMemberNumber, childMemberNumber) :
						EmrConvertProcessHelper.convertQueryMergeProcessNumberMap.getOrDefault(childMemberNumber, childMemberNumber);
			}
			
			// Same key as in getAllUniqueKeySet; a child whose key has no records contributes no
			// rows.
			StringBuilder key = new StringBuilder();
			key.append(clickFieldNum).append("|").append(childMemberNumber);
			if (isExpandReportEntityAndDcInDim) {
				key.append(",").append(currencyDimNum).append("|").append(childCurrencyNum);
			}
			
			if(isExpandConsolidationEntityAndNeedConvertProcess) {
				String processMemberNumber = (String) commonMemberMap.get(processNumber);
				String realProcessNumber = children.isLeaf() ? EmrConvertProcessHelper.convertQueryLeafProcessNumberMap.get(processMemberNumber)
						: EmrConvertProcessHelper.convertQueryMergeProcessNumberMap.get(processMemberNumber);
				key.append(",").append(processNumber).append("|").append(realProcessNumber);
			}
			
			List<Map<String, Object>> mapList = uniqueKeyMap.get(key.toString());
			if(mapList != null){
				for(Map<String, Object> singleMap : mapList) {
					Object measureValue = singleMap.get(metricNumber);
					//收集汇总取数金额
					Map<String, Object> needManualCollectValueMap = new HashMap<>(16);
					// Fresh copy per record, since sum and not-filter fields take the record's own
					// value instead of the row's fixed member.
					Map<String, Object> curCommonMemberMap = new HashMap<>(commonMemberMap);
					if (!needSumNumbers.isEmpty()) {
						// Only fields that are already fixed members are overwritten; their record
						// values are also kept for the collect row.
						for (String needSumNumber : needSumNumbers) {
							if (curCommonMemberMap.containsKey(needSumNumber)) {
								curCommonMemberMap.put(needSumNumber, singleMap.get(needSumNumber));
								needManualCollectValueMap.put(needSumNumber, singleMap.get(needSumNumber));
							}
						}
					}
					//填充不过滤成员
					if (!notFilterNumbers.isEmpty()) {
						for (String notFilterNumber : notFilterNumbers) {
							if (curCommonMemberMap.containsKey(notFilterNumber)) {
								curCommonMemberMap.put(notFilterNumber, singleMap.get(notFilterNumber));
								needManualCollectValueMap.put(notFilterNumber, singleMap.get(notFilterNumber));
							}
						}
					}
					if(isExpandReportEntityAndDcInDim) {
						curCommonMemberMap.put(currencyDimNum, childCurrencyNum);
					}
					// The displayed member is the child's own number, not the converted process
					// number used in the key.
					curCommonMemberMap.put(clickFieldNum, children.getNumber());
					DataTraceFormPluginHelper.buildNewCommonRowCell(ctx.getModelId(), ctx.getEasyInvoker(), sheet, cellValues,
							columnIndexMap, curCommonMemberMap, memberBeanMap, insertRowNum, clickCell, true, false, ctx.getShowType(),
							allDimFieldMap);

					// Summed rows are always treated as dynamic; otherwise the filter with this
					// child and its currency decides.
					boolean isContainDyn;
					// 汇总行，暂时默认动态计算
					if (needSum) {
						isContainDyn = true;
					} else {
						// 判断是否需要填充的单元格为动态维度
						Map<String, Object> allFilterMap = new HashMap<>(singleFilterMemberMap);
						allFilterMap.put(clickFieldNum, children.getNumber());
						if(isExpandReportEntityAndDcInDim) {
							allFilterMap.put(currencyDimNum, childCurrencyNum);
						}
						isContainDyn = DataTraceFormPluginHelper.judgeCurrRowIsDynCalc(ctx.getModelId(), ctx.getBizModelId(), allFilterMap, allDimFieldMap);
					}
					// 如果存在动态维度,填充原始行
					if (isContainDyn) {
						// Dynamic rows fall back to the origin cells of the clicked row instead of
						// a record's origin.
						fillOriginCell(sheet, insertRowNum, cellValues);
					} else {
						Map<String, Object> curFilterMemberMap = buildCurFilterMemberMap(new ArrayList<>(curCommonMemberMap.keySet()), singleMap);
						// Ordinary models remember record id, target row and source type to fill
						// origin cells in one batch; multi models fill each row at once with its
						// own filter and period view.
						if (!ctx.isExtMultiModel() && !ctx.isMultiAndNotExtModel()) {
							Long rowId = LongUtil.toLong(singleMap.get("id"));
							idRowNumMap.put(rowId, insertRowNum);
							idTypeMap.put(rowId, (String) singleMap.get("sourcetype"));
						} else {
							// Uses the period view from the filter result, otherwise derives it
							// from the row's period member.
							Long tempPeriodViewId = ctx.getDataTraceFilterConditionResult().getPeriodViewId();
							if (IDUtils.isNull(tempPeriodViewId)) {
								tempPeriodViewId = DataTraceFormPluginHelper.getPeriodViewIdFromCommonMap(periodDimFieldNum,
										curCommonMemberMap, memberBeanMap);
							}
							fillOriginCell(sheet, insertRowNum, cellValues, false, hyperlinkSet, curFilterMemberMap, tempPeriodViewId, false, null, null);
						}
					}
					
					// 设置指标列的值，并加入缓存值，用于后续插入更新到Spread中
					Cell metricCell = sheet.getCell(insertRowNum, 0);
					// The metric value goes into column 0, gets a fresh cellFlag id, and is queued
					// in cellValues for the client update.
					measureValue = formatMerticValue(measureValue);
					metricCell.setValue(measureValue);
					metricCell.setUserObject("cellFlag", GlobalIdUtil.genStringId());
					if(measure.getFieldScope() != null) {
						metricCell.setUserObject("measureScope", JSONUtils.toString(measure.getFieldScope()));
					}
					cellValues.add(DataTraceFormPluginHelper.packedUpdateCellMap(insertRowNum, 0, measureValue));
					// 回填金额归集行
					if (hasLackDimField) {
						// Fills the collect row from collectMap, overlaid with this record's sum
						// and not-filter values.
						DataTraceFormPluginHelper.buildNewCollectRowCell(ctx.getModelId(), ctx.getBizModelId(), ctx.getEasyInvoker(),
								sheet, cellValues, columnIndexMap, collectMap, insertRowNum, clickCell, true, allDimFieldMap, needManualCollectValueMap);
					}
					// Advances to the next inserted row, one per record.
					insertRowNum ++;
				}
				
				// Batch fill of origin cells for the ids recorded in idRowNumMap, with their row
				// numbers and source types.
				if (!idRowNumMap.isEmpty()) {
					fillOriginCell(sheet, insertRowNum, cellValues, false, hyperlinkSet, null, 0L, true, idRowNumMap, idTypeMap);
				}
			}
		}
		
		// Stores how many rows this cell opened, which a later collapse or nested expansion can
		// rely on.
		clickCell.setUserObject("openCount", insertRowCount);//设置展开的行数
		
		// Propagates the added row count to the parent expansion cells.
		updateDataTraceParenOpenRowCount(sheet, clickCell, insertRowCount, true);
		
		SpreadEasyInvoker easyInvoker = ctx.getEasyInvoker();
		// Each row collected in hyperlinkSet gets a link in column 1 that opens the origin
		// information.
		for (int i : hyperlinkSet) {
			easyInvoker.setHyperLinkCellSimple(i, 1, 1, 1, "openOriginInfo");
		}
	}

	/**
	 * Builds the query context: fixed members become single-value filters, the children become a
	 * list filter, and sum scopes become condition filters.
	 */
	private DatatraceFormQueryContext buildQueryContext(String clickFieldNum,
															boolean needSum, boolean isExpandReportEntityAndDcInDim,
															Map<String, Object> filterMemberMap,
															Map<String, Object> commonMemberMap,
															Map<String, List<Object>> listFilterMemberMap,
															List<String> buildUnikeyNums,
															Map<String, FieldScope> commonFilterMap, DataTraceLinkParams.Measure measure) {
			
		List<String> selectFieldNums = buildSelectFieldList(clickFieldNum, isExpandReportEntityAndDcInDim,
				filterMemberMap, commonMemberMap);
		
		// Sum-scoped common fields are removed from the single-value filters, because they are
		// applied through their FieldScope instead.
		Map<String, Object> singleFilterMemberMap = new HashMap<>(filterMemberMap);
		singleFilterMemberMap.putAll(commonMemberMap);
		
		LinkedHashMap<String, FieldScope> sumFilterMemberMap = ctx.getSumFilterMemberMap();
		Set<String> notFilterNumbers = ctx.getNotFilterNumbers();
		// 处理通用汇总列
		if (commonFilterMap != null) {
			for (String commonFilterKey : commonFilterMap.keySet()) {
				singleFilterMemberMap.remove(commonFilterKey);
			}
			// Writes into ctx's own sum filter map and not-filter set, so these changes persist
			// for later use of ctx.
			sumFilterMemberMap.putAll(commonFilterMap);
			//移除不参与过滤的
			notFilterNumbers.removeIf(key -> {
				FieldScope fieldScope = commonFilterMap.get(key);
				return fieldScope != null && fieldScope.isSum();
			});
		}
		// A metric with a scope is filtered by that scope as well.
		if (measure.getFieldScope() != null) {
			sumFilterMemberMap.put(measure.getMeasureNumber(), measure.getFieldScope());
		}
		//当前通用成员构建过滤
		DatatraceFormQueryContext datatraceFormQueryContext = new DatatraceFormQueryContext();
		datatraceFormQueryContext.setModelId(ctx.getModelId());
		datatraceFormQueryContext.setBizModelId(ctx.getBizModelId());
		datatraceFormQueryContext.setMetricNum(DataTraceFormPluginHelper.getMetricNumber(ctx.getSheet()));
		datatraceFormQueryContext.setNeedSum(needSum);
		datatraceFormQueryContext.setSingleFilterMemberMap(singleFilterMemberMap);
		datatraceFormQueryContext.setListFilterMemberMap(listFilterMemberMap);
		datatraceFormQueryContext.setConditionfilterMemberMap(sumFilterMemberMap);
		datatraceFormQueryContext.setNeedSumNumbers(ctx.getNeedSumNumbers());
		datatraceFormQueryContext.setBuildUnikeyNums(buildUnikeyNums);
		datatraceFormQueryContext.setNotFilterNumbers(notFilterNumbers);
		datatraceFormQueryContext.setSelectFiledNums(selectFieldNums);
		datatraceFormQueryContext.setTypeEnum(getTypeEnum());
		datatraceFormQueryContext.setReportEntityNumber(ctx.getEntityNum());
		return datatraceFormQueryContext;
	}
	
	/**
	 * Lists the fields the query returns: filter fields, fixed members other than sum scopes, the
	 * clicked field, the metric and, when expanded, the currency field.
	 */
	private List<String> buildSelectFieldList(String clickFieldNum,
			boolean isExpandReportEntityAndDcInDim, Map<String, Object> filterMemberMap,
			Map<String, Object> commonMemberMap) {
		
		List<String> selectFieldList = new ArrayList<>(16);
		selectFieldList.addAll(filterMemberMap.keySet());
		
		// A sum-scoped member is aggregated rather than selected, so it is left out.
		selectFieldList.addAll(commonMemberMap.entrySet().stream()
				.filter(entry -> !(entry.getValue() instanceof FieldScope) || 
						!((FieldScope)entry.getValue()).isSum())
				.map(Map.Entry::getKey).collect(Collectors.toList()));
		
		selectFieldList.add(clickFieldNum);
		
		// The metric column is not selected for multi models that are not extended.
		if (!ctx.isMultiAndNotExtModel()) {
			selectFieldList.add(DataTraceFormPluginHelper.getMetricNumber(ctx.getSheet()));
		}

		if (isExpandReportEntityAndDcInDim) {
			selectFieldList.add(ctx.getDataTraceFilterConditionResult().getCurrencyFieldDimNum());
		}
		// Duplicates are dropped keeping first-seen order.
		return selectFieldList.stream().distinct().collect(Collectors.toList());
	}

	/**
	 * Looks up the dimension by field id and the member by number, returning null when the
	 * dimension is absent.
	 */
	private MemberBean getMemberBean(BizModelBean bizModel, Long fieldId, String memberNumber) {
		return Optional.ofNullable(bizModel.getBizModelDim(fieldId))
				.map(modeldim -> modeldim.getMember(memberNumber)).orElse(null);
	}
	/**
	 * Applies only when hasLackDimField: needSum then becomes true if any collect entry is marked
	 * summed, and unsummed entries become fixed members.
	 */
	private void processCollectFields(AtomicReference<Boolean> needSum,
										Map<String, Pair<Boolean, Object>> collectMap,
										Map<String, Object> commonMemberMap,
										Boolean hasLackDimField) {
		BizModelBean bizModel = ctx.getBizModel();
		boolean isExtMultiModel = bizModel.isExtMultiModel();
		if (hasLackDimField) {
			needSum.set(false);
			for (Map.Entry<String, Pair<Boolean, Object>> entry : collectMap.entrySet()) {
				Pair<Boolean, Object> pair = entry.getValue();
				// p1 marks a summed collect field; p2 is the member value used as a fixed filter.
				if (pair.p1) {
					needSum.set(true);
				} else {
					String key = entry.getKey();
					// 多主体扩展模型指标字段不放在公共成员中
					if (isExtMultiModel && DataTraceFormPluginHelper.fieldIsMetric(allDimFieldMap, key)) {
						continue;
					}
					// Overwrites any fixed member of the same field taken from the row.
					commonMemberMap.put(key, pair.p2);
				}
			}
		}
	}

	/**
	 * Applies only when the dimensions contain a DC field: clicking the entity expands the
	 * currency per child, otherwise the entity's default currency is fixed.
	 */
	public void processCurrencyAndEntity(AtomicReference<Boolean> isExpandReportEntityAndDcInDim, ISheet sheet, DataTraceFilterConditionResult filterConditionResult, Map<String, Object> commonMemberMap, String clickFieldNum) {
		boolean isDimContainDC = filterConditionResult.isDimContainDC();
		boolean isEntityInPageDim = filterConditionResult.isEntityInPageDim();
		String currencyDimNum = filterConditionResult.getCurrencyFieldDimNum();
		MemberBean reportEntityMemberBean = filterConditionResult.getReportEntityMemberBean();
		String reportEntityNum = ctx.getEntityNum();
		BizModelBean bizModel = ctx.getBizModel();

		if (isDimContainDC) {
			// Clicking the report entity column means each child entity carries its own currency,
			// handled through the expansion flag.
			if (clickFieldNum.equals(reportEntityNum)) {
				isExpandReportEntityAndDcInDim.set(true);
			} else {
				// 需要自己根据实体获取到币别进行过滤
				// 这里的实体可能在公共这些维度里，也可能在普通维度/指标之间的字段
				if (!isEntityInPageDim) {
					// The entity member is read from the row's entity column when that header cell
					// has a dimension id; otherwise the page-dimension bean from the filter result
					// is kept.
					Map<String, Integer> columnIndexMap = DataTraceFormPluginHelper.createColumnIndex(sheet);
					Integer col = columnIndexMap.get(reportEntityNum);
					String memberNum = (String) commonMemberMap.get(reportEntityNum);
					if (col != null) {
						Cell cell = sheet.getCell(0, col);
						Long cellDimId = LongUtil.toLong(cell.getUserObject("dimId"));
						if (IDUtils.isNotNull(cellDimId)) {
							Long cellFieldId = LongUtil.toLong(cell.getUserObject("id"));
							reportEntityMemberBean = Optional.ofNullable(bizModel.getBizModelDim(cellFieldId))
									.map(modeldim -> modeldim.getMember(memberNum)).orElse(null);
						}
					}
				}
				// With no entity bean, no currency member is added and the currency stays
				// unfiltered.
				if (reportEntityMemberBean != null) {
					commonMemberMap.put(currencyDimNum, DataTraceFormPluginHelper.getDefCurrencyNum(reportEntityMemberBean));
				}
			}
		}
	}
	
	/**
	 * Identifies this strategy to the query context through setTypeEnum.
	 */
	@Override
	protected DataTraceStrategyTypeEnum getTypeEnum() {
		return DataTraceStrategyTypeEnum.EXPAND_DYNAMIC_CALCULATION;
	}
}

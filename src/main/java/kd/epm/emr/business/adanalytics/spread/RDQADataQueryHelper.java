/*
 * Fetches data from a business data model and writes it into the cells of an analysis spreadsheet.
 * The queryData overloads combine the permission filter with either the service's own filter or a
 * filter built from row and column members, then run one grouped query and return positional rows.
 * groupMetricMap indexes those rows by normalized member values plus metric field, and
 * updateCellValues walks the visible header range, looks up each cell's key and returns per-cell
 * update maps. fillMoreCell separately writes a "more" placeholder line of members into a header
 * after a collapse point.
 */
package kd.epm.emr.business.adanalytics.spread;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.adanalytics.AdanalyticsHelper;
import kd.epm.emr.business.adanalytics.base.AdanalyticsMemberHelper;
import kd.epm.emr.business.adanalytics.dto.spread.AnalysisSheet;
import kd.epm.emr.business.adanalytics.dto.spread.RangeWindow;
import kd.epm.emr.business.adanalytics.dto.spread.RelationMember;
import kd.epm.emr.business.adanalytics.dto.spread.SpreadInput;
import kd.epm.emr.business.adanalytics.spread.analysis.RDAnalysisServiceHelper;
import kd.epm.emr.business.adanalytics.spread.head.HeadVoHelper;
import kd.epm.emr.business.adanalytics.spread.head.MutilHeadVoHelper;
import kd.epm.emr.business.adanalytics.spread.head.RelationHeadVoHelper;
import kd.epm.emr.business.analysis.DataQueryHelper;
import kd.epm.emr.business.analysis.dto.AnalysisDataResult;
import kd.epm.emr.business.analysis.dto.AnalysisDataResultRow;
import kd.epm.emr.business.dataperm.EmrRefModelPermHandler;
import kd.epm.emr.business.report.cache.MemberGroupKey;
import kd.epm.emr.business.serviceHelper.EmrModelQueryServiceHelper;
import kd.epm.emr.business.serviceHelper.model.EmrModelRequest;
import kd.epm.emr.business.spread.SpreadEasyInvoker;
import kd.epm.emr.business.template.helper.FloatAreaHandler;
import kd.epm.emr.common.constant.EmrAnalyticsConstant;
import kd.epm.emr.common.enums.AmountUnitEnum;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.emr.common.spread.sheet.HeadObject;
import kd.epm.emr.common.spread.sheet.Header;
import kd.epm.emr.common.spread.sheet.MutilHeadVo;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizDataModelResponse;
import kd.epm.epbs.business.mservice.BizResultDataSet;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.business.permission.data.context.EpbsPermContext;
import kd.epm.epbs.business.permission.data.service.RelationalModelPermService;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.cache.permset.bean.RefModelPermBean;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.DataQueryGroupActionEnum;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.EnumValueBean;
import kd.epm.epbs.common.model.bean.relation.RelationTypeEnum;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.StringUtils;

/**
 * @description 数据查询分析 方案 通用助手类
 */
public class RDQADataQueryHelper implements EmrAnalyticsConstant {

    private static final Log log = LogFactory.getLog(RDQADataQueryHelper.class);

    public static String getMetricFieldNumber() {
        return FloatAreaHandler.coventFieldNum("Metric", true);
    }

    /**
     * Runs the query limited by permission and by the service's own filter; when the permission
     * bean reports no QFilter permission config, an empty result that still carries the field list
     * is returned without querying.
     */
    public static AnalysisDataResult queryData(MemberAnalysisService service) {
        Tuple<Boolean, QFilter> permQFilterResult = getPermQfilter(service.getModelId(), service.getBizModelId());
        if (!permQFilterResult.item1) {
            return new AnalysisDataResult(service.getRdExtend().getAllFields(), new ArrayList<>());
        }

        List<QFilter> allQFilters = new ArrayList<>(1);
        QFilter permQFilter = permQFilterResult.item2;
        if (permQFilter != null) {
            allQFilters.add(permQFilter);
        }
        // A null filter is skipped, so when both filters are null the list stays empty and the
        // delegate returns an empty result.
        QFilter rdQfilter = service.getRDFilter().toQFilter(false);
        if (rdQfilter != null) {
            allQFilters.add(rdQfilter);
        }

        return queryData(service, allQFilters);
    }

    /**
     * Same flow as the overload above, except the second filter comes from the given row and cell
     * members and the relation model parameter of the right area.
     */
    public static AnalysisDataResult queryData(MemberAnalysisService service, List<RelationMember> rowMembers, List<RelationMember> cellMembers) {
        Tuple<Boolean, QFilter> permQFilterResult = getPermQfilter(service.getModelId(), service.getBizModelId());
        if (!permQFilterResult.item1) {
            return new AnalysisDataResult(service.getRdExtend().getAllFields(), new ArrayList<>());
        }

        List<QFilter> allQFilters = new ArrayList<>(1);
        QFilter permQFilter = permQFilterResult.item2;
        if (permQFilter != null) {
            allQFilters.add(permQFilter);
        }
        EPDMFilter rdQfilter = RDAnalysisServiceHelper.getRowAndColFilter(service.getBizModelBean(), service.getParam().getRightAreaDto().getRelationModelParam(), rowMembers, cellMembers);
        if (rdQfilter != null) {
            allQFilters.add(rdQfilter.toQFilter(false));
        }

        return queryData(service, allQFilters);
    }

    /**
     * Builds the select list and grouping from the service's field lists, runs the query, and
     * reads each row by position over allFields, so the columns are read in the order allFields
     * lists them; an empty or null filter list yields an empty result and no query is sent.
     */
    public static AnalysisDataResult queryData(MemberAnalysisService service, List<QFilter> allQFilters) {
        List<String> allFields = service.getRdExtend().getAllFields();
        if (allQFilters == null || allQFilters.size() == 0) {
            return new AnalysisDataResult(allFields, new ArrayList<>());
        }
        // Each select field starts as a group field; a sum field is then removed from the group,
        // so for selects [org, period] and sums [amount] the group is "org,period" and amount is
        // summed.
        List<String> group = new ArrayList<>(1);
        List<BizDataModelRequest.SelectField> selectFields = new ArrayList<>(allFields.size());
        for (String fieldNumber : service.getRdExtend().getSelectFields()) {
            BizDataModelRequest.SelectField selectField = new BizDataModelRequest.SelectField(fieldNumber, fieldNumber);
            selectFields.add(selectField);
            group.add(fieldNumber);
        }
        for (String fieldNumber : service.getRdExtend().getSumFields()) {
            BizDataModelRequest.SelectField selectField = new BizDataModelRequest.SelectField(fieldNumber, fieldNumber, DataQueryGroupActionEnum.SUM.name());
            selectFields.add(selectField);
            group.remove(fieldNumber);
        }

        BizDataModelResponse bizDataModelResponse = null;
        try {
            EmrModelRequest emrModelRequest = new EmrModelRequest(service.getModelId(), service.getBizModelId());
            emrModelRequest.setSelects(selectFields);
            if (allQFilters != null) {
                emrModelRequest.setFilters(allQFilters);
            }
            // With no group fields left, only sum fields were given and no group is set.
            if (group.size() > 0) {
                emrModelRequest.setGroup(String.join(",", group));
            }

            // A fresh session id per call keeps queries apart; the finally block closes the
            // session the response reports.
            emrModelRequest.setSession("emr_adanalytics_" + GlobalIdUtil.genGlobalLongId());
            BizDataModelRequest.MDDConfig mddCfg = new BizDataModelRequest.MDDConfig();
            mddCfg.setExcludeDynaData(false);
            mddCfg.setIncludeNull(false);
            mddCfg.setExcludeNullData(false);
            emrModelRequest.setMddCfg(mddCfg);

            long beginTime = System.currentTimeMillis();
            log.info("emr RDQADataQueryHelper query 01:" + DataQueryHelper.getEmrModelRequestString(emrModelRequest));
            bizDataModelResponse = EmrModelQueryServiceHelper.query(emrModelRequest);
            log.info("emr RDQADataQueryHelper query 02:" + (System.currentTimeMillis() - beginTime));

            if (!bizDataModelResponse.isSuccess()) {
                throw new KDBizException(bizDataModelResponse.getMessage());
            }
            BizResultDataSet resultDataSet = (BizResultDataSet) bizDataModelResponse.getData();
            int fieldLength = allFields.size();

            List<AnalysisDataResultRow> rowList = new ArrayList<>(resultDataSet.getFetchSize());
            // Checks the expected cell count before reading any row: for example 500 total rows
            // and 5 fields give 500 * 4 = 2000.
            AnalysisSheetHelper.checkMaxCellSize(bizDataModelResponse.getPager().getTotal() * (allFields.size() - 1));
            while (resultDataSet.hasNext()) {
                Row row = resultDataSet.next();
                List<Object> valList = new ArrayList<>(fieldLength);
                for (int i = 0; i < fieldLength; i++) {
                    Object val = row.get(i);
                    // Date values are turned into the spreadsheet's date number form; other values
                    // pass through unchanged.
                    if (val instanceof Date) {
                        val = AdanalyticsHelper.getOADateForSpreadJs(val);
                    }
                    valList.add(val);
                }

                rowList.add(new AnalysisDataResultRow(valList));
            }

            log.info("emr RDQADataQueryHelper query 03:" + (System.currentTimeMillis() - beginTime) + " rowSize:" + rowList.size());
            return new AnalysisDataResult(allFields, rowList);

        } catch (KDBizException kdBizException) {
            throw new KDBizException(ResManager.loadKDString("取数失败：“%s”。",
                    "DataQueryAnalysisHelper_6", "epm-emr-business", kdBizException.getMessage()));
        } catch (Exception ex) {
            log.error("emr RDQADataQueryHelper query failed", ex);
            throw new KDBizException(ResManager.loadKDString("取数失败，请联系运维人员处理。",
                    "DataQueryAnalysisHelper_5", "epm-emr-business"));
        } finally {
            // If the query call itself threw, no response exists and there is no session to close.
            if (bizDataModelResponse != null) {
                EmrModelQueryServiceHelper.close(bizDataModelResponse.getSession());
            }
        }

    }

    /**
     * Returns whether QFilter permission config exists (item1) and the permission filter (item2);
     * the bean is fetched through EpbsThreadCache under a key built from the model and business
     * model ids, and the lambda runs the permission service to build it.
     */
    protected static Tuple<Boolean, QFilter> getPermQfilter(Long modelId, Long bizModelId) {
        RefModelPermBean<Set<String>> permBean = EpbsThreadCache.get("getRefModelPermBeanByRD", modelId, bizModelId, () -> {
            return new RelationalModelPermService(new EmrRefModelPermHandler()).get(new EpbsPermContext(modelId, null), bizModelId);
        });

        QFilter permQFilter = permBean.getQFilter();
        Boolean hasPermConfig = permBean.hasQfPermConfig();
        return Tuple.create(hasPermConfig, permQFilter);
    }


    /**
     * Returns one update map per visited cell and keeps the sheet's cell model in step; the lookup
     * key from getFieldValueList must match the layout groupMetricMap builds from row dims, column
     * dims and the measure name.
     */
    public static List<Map<String, Object>> updateCellValues(SpreadInput spreadInput, AnalysisDataResult rowResult, boolean isWp, boolean nullValueNotUpdateFlag) {
        MemberAnalysisService service = spreadInput.getService();
        AnalysisSheet sheet = spreadInput.getSheet();
        RangeWindow rangeWindow = spreadInput.getRangeWindow();

        List<Map<String, Object>> cellValues = new ArrayList<>(16);
        Header rowHeader = sheet.getRowHeader();
        Header colHeader = sheet.getColHeader();

        List<String> rows = rowHeader.getDimNums();
        List<String> cols = colHeader.getDimNums();
        int rowDimSize = rows.size();

        List<String> groupFields = new ArrayList<>(16);
        groupFields.addAll(service.getRowDims());
        groupFields.addAll(service.getColDims());

        AmountUnitEnum unitEnum = AmountUnitEnum.getAmountUnitEnum(service.getParam().getHeadAreaDto().getUnit());
        // The sheet's unit is set before any values are scaled by the same unit below.
        SpreadStyleHelper.updateAmountUnit(sheet, unitEnum.getCode());//设置金额单位
        boolean flag = nullValueNotUpdateFlag;
        // Builds the lookup once for the whole range, keyed by row dims then column dims, each
        // with the measure name appended.
        Map<MemberGroupKey, Object> metricMap = RDQADataQueryHelper.groupMetricMap(rowResult.getRows(), groupFields, service.getMeasureCols());
        for (int j = rangeWindow.getTopRow(); j <= rangeWindow.getBottomRow(); j++) {
            HeadObject rowHeadObj = rowHeader.get(j, false);
            // Missing headers and "more" placeholder rows carry no data and are skipped.
            if (rowHeadObj == null || HeadVoHelper.isMoreCells(rowHeadObj))
                continue;
            // Column indexes below rowDimSize, one per row dimension, are not visited.
            for (int i = rowDimSize; i <= rangeWindow.getRightCol(); i++) {
                HeadObject colHeadObj = colHeader.get(i, false);
                if (colHeadObj == null || HeadVoHelper.isMoreCells(colHeadObj))
                    continue;

                Tuple<List<Object>, List<String>> fieldList = RelationHeadVoHelper.getFieldValueList(rows, cols, rowHeadObj, colHeadObj, service.getBizModelBean());
                List<Object> valueList = fieldList.item1;
                Object value = metricMap.get(MemberGroupKey.create(valueList));
                Cell cell = sheet.getCell(j, i, value != null);

                // Only the first field name from the lookup decides the value type; with no names,
                // null is passed and the value is treated as decimal.
                Tuple<Boolean, Object> isDecimalResult = RDQADataQueryHelper.isDecimal(service, fieldList.item2.size() > 0 ? fieldList.item2.get(0) : null, value);
                boolean isDecimal = isDecimalResult.item1;
                value = isDecimalResult.item2;

                // With the flag set and no value found, the cell keeps its old value: scaled by
                // the amount unit when no isDecimal marker is present, otherwise sent as stored;
                // cells without a value produce no update.
                if (flag && value == null) {
                    if (cell != null && cell.getValue() != null) {
                        Object isdecimal = cell.getUserObject("isDecimal");
                        if (isdecimal == null) {
                            cellValues.add(SpreadEasyInvoker.packedUpdateCellMap(j, i, SpreadStyleHelper.getValByAmountUnit(unitEnum, cell.getValue())));
                        } else {
                            cellValues.add(SpreadEasyInvoker.packedUpdateCellMap(j, i, cell.getValue()));
                        }
                    }
                } else {
                    // Decimal values are scaled by the amount unit; a missing value without the
                    // flag is sent as null, clearing the cell.
                    if (isDecimal) {
                        cellValues.add(SpreadEasyInvoker.packedUpdateCellMap(j, i, SpreadStyleHelper.getValByAmountUnit(unitEnum, value)));
                    } else {
                        cellValues.add(SpreadEasyInvoker.packedUpdateCellMap(j, i, value));
                    }
                }

                if (cell != null) {
                    // A null result never overwrites the stored value, so the retained value above
                    // stays available for later passes.
                    if (value != null) {
                        cell.setValue(value);
                    }

                    // The "0" marker written here is what the retain branch reads on a later pass
                    // to avoid scaling non-decimal text twice.
                    if (isDecimal == false) {
                        cell.setUserObject("isDecimal", "0");
                    } else {
                        cell.removeUserObject("isDecimal");
                    }

                    // The change flag is only cleared when isWp is false.
                    if (!isWp) {
                        cell.setChangeVal(false);
                    }
                }

            }
        }

        return cellValues;
    }

    /**
     * Returns whether the value is treated as a number and the value to show; it stays true with
     * the value unchanged when the field name is empty or the model has no such field.
     */
    protected static Tuple<Boolean, Object> isDecimal(MemberAnalysisService service, String fieldNumber, Object value) {
        boolean isDecimal = true;
        if (!StringUtils.isEmpty(fieldNumber)) {
            BizModelFieldBean momeyFiled = (BizModelFieldBean) service.getBizModelBean().getBizModelDim(fieldNumber);
            if (momeyFiled != null) {
                // Any relation type other than NOTHING marks the value as non-decimal; for plain
                // fields DATETIME and STRING do too.
                if (momeyFiled.getRelationType() == RelationTypeEnum.NOTHING) {
                    if (momeyFiled.getDataType() == BizModelErDataTypeEnum.ENUMTP) {
                        // For an enum field the value becomes the enum's display name only when a
                        // matching enum value exists; otherwise it stays decimal and unchanged.
                        EnumValueBean valueBean = AdanalyticsMemberHelper.getEnumValueBean(momeyFiled, value);
                        if (valueBean != null) {
                            value = valueBean.getNameString();
                            isDecimal = false;
                        }
                    } else if (momeyFiled.getDataType() == BizModelErDataTypeEnum.DATETIME) {
                        isDecimal = false;
                    } else if (momeyFiled.getDataType() == BizModelErDataTypeEnum.STRING) {
                        isDecimal = false;
                    }
                } else {
                    isDecimal = false;
                }
            }
        }
        return new Tuple(isDecimal, value);
    }

    /**
     * Maps normalized group values plus metric field name to the metric value; with groupFields
     * [org, period], a row org="A ", period=null, amount=10 is stored under ["A", "", "amount"].
     */
    public static Map<MemberGroupKey, Object> groupMetricMap(List<AnalysisDataResultRow> rdRowList, List<String> groupFields, List<String> metricFields) {
        Map<MemberGroupKey, Object> metricMap = new HashMap<>(10000);
        for (AnalysisDataResultRow row : rdRowList) {
            List<Object> keys = new ArrayList<>(groupFields.size() + 1);
            for (String groupField : groupFields) {
                Object val = row.getValue(groupField);
                // Null becomes an empty string, a BigDecimal its string form (so 1.0 and 1.00 give
                // different keys) and text is trimmed, so header values must be normalized the
                // same way to match.
                if (val == null) {
                    val = "";
                } else if (val instanceof BigDecimal) {
                    val = val.toString();
                } else if (val instanceof String) {
                    val = val.toString().trim();
                }

                keys.add(val);
            }

            for (String metricField : metricFields) {
                // Each metric gets its own copy of the key list so appending the metric name does
                // not leak into the next metric's key.
                List<Object> realkeys = new ArrayList<>(keys);
                realkeys.add(metricField);

                Object val = row.getValue(metricField);
                MemberGroupKey groupKey = MemberGroupKey.create(realkeys);
                Object sourceVal = metricMap.get(groupKey);
                // Duplicate keys are summed when both values are BigDecimal, for example 10 then 5
                // gives 15; otherwise a later non-null value replaces the earlier one.
                if (sourceVal instanceof BigDecimal && val instanceof BigDecimal) {
                    val = ((BigDecimal) val).add((BigDecimal) sourceVal);
                }
                // Null values are never stored, so an earlier value for the same key survives a
                // later null.
                if (val != null) {
                    metricMap.put(groupKey, val);
                }
            }
        }
        return metricMap;
    }

    /**
     * 填充折叠数据
     *
     * @param sheet      分析数据模型
     * @param isRow      是否为横向折叠维度
     * @param insertCount 添加折叠数量+1
     * @param r          折叠点
     * @param c          折叠点
     * @param invoker     invoker
     */
    public static void fillMoreCell(AnalysisSheet sheet, boolean isRow, int insertCount, int r, int c,
                                    SpreadEasyInvoker invoker) {
        Header header = sheet.getHeader(isRow);
        // idx runs along the header's own axis and dimIndex across it; dimIndex picks the
        // dimension that receives the "more" text.
        int idx = isRow ? r : c;
        HeadObject startHeadObj = header.get(idx, true);
        int dimIndex = isRow ? c : r;
        // 维度按照行扩展的话，则是列编码
        List<String> dimNums = header.getDimNums();
        // The placeholder header sits insertCount positions after the collapse point.
        HeadObject endHeadObj = header.get(idx + insertCount, true);
        String value = "+  " + HeadVoHelper.getMoreMessage();
        MutilHeadVo mutilHeadVo = MutilHeadVoHelper.getMember(startHeadObj, dimNums.get(isRow ? c : r), true);
        String openParent;
        // When the starting header is itself a placeholder, the new one links to that
        // placeholder's parent flag instead of its own flag.
        if (HeadVoHelper.isMoreCells(startHeadObj)) {
            openParent = mutilHeadVo.getParentCellFlag();
        } else {
            openParent = mutilHeadVo.getCellFlag();
        }

        // Copies each dimension's member from the starting header into a new member with a fresh
        // cell flag and non-leaf state.
        for (int i = 0; i < dimNums.size(); i++) {
            String dimNum = dimNums.get(i);
            mutilHeadVo = MutilHeadVoHelper.getMember(startHeadObj, dimNum, true);

            MutilHeadVo moreMap = new MutilHeadVo();

            moreMap.setId(mutilHeadVo.getId());
            moreMap.setNumber(mutilHeadVo.getNumber());
            moreMap.setName(mutilHeadVo.getName());
            moreMap.setSimpleName(mutilHeadVo.getSimpleName());

            moreMap.setCellFlag(GlobalIdUtil.genStringId());

            moreMap.setLevel(mutilHeadVo.getLevel());
            moreMap.setViewId(mutilHeadVo.getViewId());
            moreMap.setIsleaf(false);
            moreMap.setShowType(mutilHeadVo.getShowType());
            moreMap.setStatus(mutilHeadVo.getStatus());
            moreMap.setMsv(mutilHeadVo.getMsv());
            moreMap.setTi(mutilHeadVo.getTi());

            // For a row collapse at r=5 with insertCount=3 the cells are row 8, columns 0 to
            // dims-1; for a column collapse the roles swap.
            int curr = isRow ? r + insertCount : i;
            int cucc = isRow ? i : c + insertCount;
            Object v = value;
            if (i == dimIndex) {
                // 插入展开收缩文字列
                moreMap.setMsv(value);
                moreMap.setStatus(1);
                Integer curCol = mutilHeadVo.getExprandCount();
                // The expand count moves from the source member to the placeholder, and the source
                // is reset to 0.
                mutilHeadVo.setExprandCount(0);
                moreMap.setExprandCount(curCol);
                moreMap.setLevel(mutilHeadVo.getLevel());
                moreMap.setOpenCount(mutilHeadVo.getOpenCount());
            } else {
                // Only the chosen dimension shows the text; the other cells on the placeholder
                // line are cleared.
                v = null;
            }
            // The sheet model and the client spreadsheet are both updated with the same value.
            Cell cell = sheet.getCell(curr, cucc);
            cell.setValue(v);
            cell.setChangeVal(false);
            invoker.updataValue(curr, cucc, v);

            moreMap.setParentCellFlag(openParent);
            endHeadObj.addMember(dimNum, moreMap);

        }
    }
}

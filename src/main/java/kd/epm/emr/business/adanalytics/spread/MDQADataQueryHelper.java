/*
 * Fetches model amounts for a multidimensional analysis sheet and writes them into its cells.
 * queryData turns page members, row and column dimensions and member filters into a model request.
 * It returns rows that list the dimension members in query order, followed by the amount.
 * updateCellValues indexes those rows through groupMetricMap, then walks a window of the sheet,
 * looks up each cell by its row and column header members, scales numbers by the amount unit, and
 * returns update maps for the client. fillMoreCell writes a "more" placeholder line after inserted
 * members, and the remaining methods classify cell positions and header completeness.
 */
package kd.epm.emr.business.adanalytics.spread;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.adanalytics.AdanalyticsHelper;
import kd.epm.emr.business.adanalytics.dto.MuiltModelParam;
import kd.epm.emr.business.adanalytics.dto.spread.AnalysisSheet;
import kd.epm.emr.business.adanalytics.dto.spread.RangeWindow;
import kd.epm.emr.business.adanalytics.dto.spread.SpreadInput;
import kd.epm.emr.business.adanalytics.spread.analysis.MDAnalysisServiceHelper;
import kd.epm.emr.business.adanalytics.spread.head.HeadVoHelper;
import kd.epm.emr.business.adanalytics.spread.head.MutilHeadVoHelper;
import kd.epm.emr.business.analysis.DataQueryHelper;
import kd.epm.emr.business.analysis.dto.AnalysisDataResult;
import kd.epm.emr.business.analysis.dto.AnalysisDataResultRow;
import kd.epm.emr.business.bizstatus.model.SimpleDimMember;
import kd.epm.emr.business.report.cache.MemberGroupKey;
import kd.epm.emr.business.serviceHelper.EmrModelQueryServiceHelper;
import kd.epm.emr.business.serviceHelper.model.EmrModelRequest;
import kd.epm.emr.business.spread.SpreadEasyInvoker;
import kd.epm.emr.common.constant.EmrAnalyticsConstant;
import kd.epm.emr.common.enums.AmountUnitEnum;
import kd.epm.emr.common.enums.PositionTypeEnum;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.emr.common.spread.sheet.HeadObject;
import kd.epm.emr.common.spread.sheet.Header;
import kd.epm.emr.common.spread.sheet.MutilHeadVo;
import kd.epm.emr.common.util.TypeUtils;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizDataModelResponse;
import kd.epm.epbs.business.mservice.BizResultDataSet;
import kd.epm.epbs.business.olap.FacTabFieldDefEnum;
import kd.epm.epbs.common.util.GlobalIdUtil;

public class MDQADataQueryHelper implements EmrAnalyticsConstant {
    private static final Log log = LogFactory.getLog(MDQADataQueryHelper.class);

    /**
     * Builds each lookup key from the row header members followed by the column header members.
     * groupMetricMap builds its keys from the query's dimension columns in their order, so the two
     * orders must line up. When nullValueNotUpdateFlag is true, cells with no amount are left out
     * of the returned updates, but a sheet cell that exists is still set to null. isWp also
     * changes the completeness check and whether change flags are cleared.
     */
    public static List<Map<String,Object>> updateCellValues(SpreadInput spreadInput, AnalysisDataResult rowResult,RangeWindow rangeWindow,boolean isWp, boolean nullValueNotUpdateFlag) {
        MemberAnalysisService service = spreadInput.getService();
        AnalysisSheet sheet = spreadInput.getSheet();
        // A null window means the whole window held by the input is refreshed.
        if(rangeWindow==null){
            rangeWindow = spreadInput.getRangeWindow();
        }
        List<Map<String,Object>> cellValues = new ArrayList<>(16);
        Header rowHeader = sheet.getRowHeader(),
                colHeader = sheet.getColHeader();
        List<String> rowDimNums = rowHeader.getDimNums(),
                colDimNums = colHeader.getDimNums();
        boolean flag = nullValueNotUpdateFlag;
        Map<MemberGroupKey, Object> metricMap = groupMetricMap(rowResult);
        // The same unit drives both the unit label written to the sheet and the scaling of every
        // numeric value below.
        AmountUnitEnum unitEnum = AmountUnitEnum.getAmountUnitEnum(service.getParam().getHeadAreaDto().getUnit());
        //更新金额单位
        SpreadStyleHelper.updateAmountUnit(sheet, unitEnum.getCode());
        // Both window bounds are inclusive. A header that is missing or lacks a member for any of
        // its dimensions skips the whole row or column: it gets no update map and its cells keep
        // their values.
        for (int j = rangeWindow.getTopRow(); j <= rangeWindow.getBottomRow(); j++) {
            HeadObject rowHeadObj = rowHeader.get(j,false);
            //头是否所有维都有值
            if(isNotCompleteDimMem(rowHeadObj,rowDimNums,isWp)){
                continue;
            }
            for (int i = rangeWindow.getLeftCol(); i <= rangeWindow.getRightCol(); i++) {
                HeadObject colHeadObj = colHeader.get(i,false);
                if(isNotCompleteDimMem(colHeadObj,colDimNums,isWp)){
                    continue;
                }
                Object value = null;
                if(rowHeadObj!=null && colHeadObj!=null){
                    //金额
                    List<Object> valueList = MutilHeadVoHelper.getCombineList(rowHeadObj, rowDimNums).stream().collect(Collectors.toList());
                    valueList.addAll(MutilHeadVoHelper.getCombineList(colHeadObj, colDimNums));
                    value = metricMap.get(MemberGroupKey.create(valueList));
                }
                //非数字标识
                boolean isNumber = TypeUtils.isNumber(value);
                Cell cell = sheet.getCell(j, i,value != null);
                // Only the value sent to the client is scaled. The sheet cell keeps the raw amount
                // below, so client display and model value differ whenever the unit is not the
                // base one.
                if(!flag || value != null) {
                    //非维度单元格，金额统一单位，同sheet.getCell().setValue
                    Object displayVal = value;
                    if (isNumber) {
                        displayVal = SpreadStyleHelper.getValByAmountUnit(unitEnum, value);
                    }
                    cellValues.add(SpreadEasyInvoker.packedUpdateCellMap(j, i, displayVal));
                }
                if (cell != null) {
                    //非数字标识
                    if (!isNumber) {
                        // A null value is not a number either, so empty cells are also marked as
                        // non-decimal.
                        cell.setUserObject("isDecimal", "0");
                    }
                    cell.setValue(value);
                    // Outside isWp the freshly loaded value is not treated as a user edit.
                    if (!isWp) {
                        cell.setChangeVal(false);
                    }
                }
            }
        }
        return cellValues;
    }

    /**
     * The last select field is the amount and every earlier field is part of the key. For example,
     * fields [entity, account, money] and row [E1, A1, 100] map key (E1, A1) to 100. Rows with a
     * null amount are dropped, so lookups for them return null. If two rows share a key, the later
     * row wins.
     */
    protected static Map<MemberGroupKey, Object> groupMetricMap(AnalysisDataResult rowResult) {
        List<AnalysisDataResultRow> rdRowList = rowResult.getRows();
        Map<MemberGroupKey, Object> metricMap = new HashMap<>(rdRowList.size());
        int fieldLength = rowResult.getSelectFields().size();
        for (AnalysisDataResultRow row : rdRowList) {
            List<Object> realkeys = new ArrayList<>(fieldLength);
            for (int i = 0; i < fieldLength - 1; i++) {
                realkeys.add(row.getValue(i));
            }
            MemberGroupKey groupKey = MemberGroupKey.create(realkeys);

            Object fMomeyVal = row.getValue(fieldLength - 1);
            if (fMomeyVal != null) {
                //值为null的剔除
                metricMap.put(groupKey, fMomeyVal);
            }
        }
        return metricMap;
    }

    /**
     * Writes a "+ more" placeholder line at index idx + insertCount of the row header (isRow) or
     * the column header, copying each dimension's member from the header at idx. Only the
     * dimension at the clicked position shows the text. For example, with isRow, r=5, c=1 and
     * insertCount=3, cells (8,0), (8,1) and so on are written, and only (8,1) holds the text while
     * the others are cleared.
     */
    public static void fillMoreCell(AnalysisSheet sheet, boolean isRow, int insertCount, int r, int c, SpreadEasyInvoker invoker) {
        Header header = sheet.getHeader(isRow);
        int idx = isRow ? r : c;
        HeadObject startHeadObj = header.get(idx, true);
        int dimIndex = isRow ? c : r;
        List<String> dimNums = header.getDimNums();
        HeadObject endHeadObj = header.get(idx + insertCount, true);
        String value = "+  " + HeadVoHelper.getMoreMessage();
        // The clicked dimension's member decides which expanded parent the new placeholder hangs
        // under.
        MutilHeadVo mutilHeadVo = MutilHeadVoHelper.getMember(startHeadObj, dimNums.get(isRow ? c : r), true);
        String openParent;
        // When the start line is itself a placeholder, it already points at the expanded parent,
        // so that parent's flag is reused instead of nesting under the placeholder.
        if (HeadVoHelper.isMoreCells(startHeadObj)) {
            //更多的单元格和展开的父单元格公用一个
            openParent = mutilHeadVo.getParentCellFlag();
        } else {
            openParent = mutilHeadVo.getCellFlag();
        }
        for (int i = 0; i < dimNums.size(); i++) {
            //更多的层级与起始成员的层级保持一致
            String dimNum = dimNums.get(i);
            mutilHeadVo = MutilHeadVoHelper.getMember(startHeadObj, dimNum, true);
            MutilHeadVo moreMap = new MutilHeadVo();
            moreMap.setId(mutilHeadVo.getId());
            moreMap.setNumber(mutilHeadVo.getNumber());
            moreMap.setName(mutilHeadVo.getName());
            moreMap.setSimpleName(mutilHeadVo.getSimpleName());
            // Every placeholder member gets a fresh cell flag so it can be told apart from the
            // member it copies.
            moreMap.setCellFlag(GlobalIdUtil.genStringId());
            moreMap.setLevel(mutilHeadVo.getLevel());
            moreMap.setViewId(mutilHeadVo.getViewId());
            moreMap.setIsleaf(false);
            moreMap.setShowType(mutilHeadVo.getShowType());
            moreMap.setStatus(mutilHeadVo.getStatus());
            moreMap.setMsv(mutilHeadVo.getMsv());
            moreMap.setTi(mutilHeadVo.getTi());
            //更多单元格所在位置
            int curr = isRow ? r + insertCount : i;
            int cucc = isRow ? i : c + insertCount;
            Object v = value;
            // On the clicked dimension the expand count moves from the start member to the
            // placeholder, and the start member is reset to 0. As a result, a later expansion is
            // driven from the placeholder.
            if (i == dimIndex) {
                moreMap.setMsv(value);
                //可点击+可下钻
                moreMap.setStatus(1);
                //更多作为一个成员展现
                Integer curCol = mutilHeadVo.getExprandCount();
                mutilHeadVo.setExprandCount(0);
                moreMap.setExprandCount(curCol);
                //更多单元格使用当前成员的层级
                moreMap.setLevel(mutilHeadVo.getLevel());
                moreMap.setOpenCount(mutilHeadVo.getOpenCount());
            } else {
                //其他维度的单元格不显示值
                v = null;
            }
            // Both the sheet model and the client are updated, so the two stay in step. The cell
            // is marked unchanged because the value was not typed by a user.
            Cell cell = sheet.getCell(curr, cucc);
            cell.setValue(v);
            cell.setChangeVal(false);
            invoker.updataValue(curr, cucc, v);
            moreMap.setParentCellFlag(openParent);
            endHeadObj.addMember(dimNum, moreMap);
        }
    }

    /**
     * Row headers occupy the first rowDimSize columns and column headers the first colDimSize
     * rows. For example, with rowDimSize 2 and colDimSize 1, (3,0) is ONROW, (0,4) is ONCOL, and
     * (3,4) is ONCROSS when it lies inside both maximum header sizes. The corner (0,0) and cross
     * cells beyond those sizes return null. The row and column branches are not bounded by the
     * maximum sizes.
     */
    public static PositionTypeEnum getPositionTypeEnum(int r, int c,AnalysisSheet sheet) {
        int colDimSize = sheet.getColHeader().getDimNums().size(),
                rowDimSize = sheet.getRowHeader().getDimNums().size(),
                maxRowSize = sheet.getMaxRowHeaderSize();
        int maxColSize = sheet.getMaxColHeaderSize();
        PositionTypeEnum positionTypeEnum = null;
        if ((c < rowDimSize) && (r >= colDimSize)) {
            //左侧
            positionTypeEnum = PositionTypeEnum.ONROW;
        } else if ((r < colDimSize) && (c >= rowDimSize)) {
            //上侧
            positionTypeEnum = PositionTypeEnum.ONCOL;
        } else if ((colDimSize <= r) && (r < maxRowSize) && (rowDimSize <= c) && (c < maxColSize)) {
            //内部
            positionTypeEnum = PositionTypeEnum.ONCROSS;
        }
        return positionTypeEnum;
    }

    /**
     * A header is incomplete when it is null, when its member count differs from the dimension
     * count, or when any dimension has no member. Outside isWp, "more" placeholder headers also
     * count as incomplete, so no amount is written to their cells.
     */
    public static boolean isNotCompleteDimMem(HeadObject headObject, List<String> dimNums, boolean isWp) {
        if(headObject==null){
            return true;
        }
        if(isWp) {
            return headObject.size() != dimNums.size() || dimNums.stream().anyMatch(s -> !headObject.getAllMemberMap().containsKey(s));
        }else{
            return HeadVoHelper.isMoreCells(headObject)||headObject.size() != dimNums.size() || dimNums.stream().anyMatch(s -> !headObject.getAllMemberMap().containsKey(s));
        }
    }

    /**
     * Row and column member filters both come from the multi-model parameter of the right-hand
     * area; the boolean picks the row side.
     */
    public static AnalysisDataResult queryData(MemberAnalysisService service){
        Long modelId = service.getModelId();
        MuiltModelParam modelParam = service.getParam().getRightAreaDto().getMuiltModelParam();
        Map<String, Set<String>> rowDimFiter = MDAnalysisServiceHelper.getSdmRowColMap(modelId, modelParam, true);
        Map<String, Set<String>> colDimFiter = MDAnalysisServiceHelper.getSdmRowColMap(modelId, modelParam, false);
        return queryData(service,rowDimFiter,colDimFiter);
    }

    /**
     * The order of the row and column dimension list fixes the column order of the result, and so
     * the key order used by groupMetricMap. A dimension whose member set is empty gets no filter
     * from that map.
     */
    public static AnalysisDataResult queryData(MemberAnalysisService service,Map<String, Set<String>> rowDimFiter,Map<String, Set<String>> colDimFiter) {
        List<String> rowColDims = service.getRowColDims();
        //确定好要查看的范围
        SelectCommandInfo queryInfo = new SelectCommandInfo();
        // A single measure is requested, so each result row carries exactly one value after its
        // dimension members.
        queryInfo.addMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
        //页
        addPageFilterFromHeader(queryInfo,service);
        //行、列
        queryInfo.addDims(rowColDims.toArray(new String[]{}));
        //行维度的成员
        //去除空集合
        for(Map.Entry<String, Set<String>> entry:rowDimFiter.entrySet()){
            if(entry.getValue().size()>0) {
                queryInfo.addFilter(entry.getKey(), entry.getValue().toArray(new String[]{}));
            }
        }
        //列维度的成员
        for(Map.Entry<String, Set<String>> entry:colDimFiter.entrySet()){
            if(entry.getValue().size()>0) {
                queryInfo.addFilter(entry.getKey(), entry.getValue().toArray(new String[]{}));
            }
        }
        return queryData(service,queryInfo);
    }

    /**
     * Every requested dimension becomes a select field, and every filter becomes an "in" condition
     * on its listed member numbers.
     */
    protected static AnalysisDataResult queryData(MemberAnalysisService service, SelectCommandInfo queryInfo) {
        List<String> allFields = new ArrayList<>(service.getBizModelBean().getBizModelDimCollection().size());
        List<BizDataModelRequest.SelectField> selectFields = new ArrayList<>(service.getBizModelBean().getBizModelDimCollection().size());
        for (String dimeNumber : queryInfo.getDimensions()) {
            selectFields.add(new BizDataModelRequest.SelectField(dimeNumber, dimeNumber));
            allFields.add(dimeNumber);
        }
        List<QFilter> qFilters = new ArrayList<>(queryInfo.getFilter().size());
        for (DimensionFilterItem filterItem : queryInfo.getFilter()) {
            qFilters.add(new QFilter(filterItem.getName(), "in", filterItem.getValues().toArray(new String[]{})));
        }
        BizDataModelResponse bizDataModelResponse = null;
        try {
            EmrModelRequest emrModelRequest = new EmrModelRequest(Long.valueOf(service.getModelId()), Long.valueOf(service.getBizModelId()));
            emrModelRequest.setSelects(selectFields);
            emrModelRequest.setFilters(qFilters);
            // Each query runs under its own session id, and that session is closed in the finally
            // block.
            emrModelRequest.setSession("emr_adanalytics_" + GlobalIdUtil.genGlobalLongId());
            BizDataModelRequest.MDDConfig mddCfg = new BizDataModelRequest.MDDConfig();
            // These configuration flags keep dynamic and null data in the request's scope.
            mddCfg.setExcludeDynaData(false);
            mddCfg.setIncludeNull(false);
            mddCfg.setExcludeNullData(false);
            emrModelRequest.setMddCfg(mddCfg);
            long beginTime = System.currentTimeMillis();
            //取数概况
            log.info("emr MDQADataQueryHelper query 01:" + DataQueryHelper.getEmrModelRequestString(emrModelRequest));
            bizDataModelResponse = EmrModelQueryServiceHelper.query(emrModelRequest);
            log.info("emr MDQADataQueryHelper query 02:" + (System.currentTimeMillis() - beginTime));
            // A failed response is raised here and then rewrapped by the first catch, with its
            // message embedded in the localized error.
            if (!bizDataModelResponse.isSuccess()) {
                //取数失败
                throw new KDBizException(bizDataModelResponse.getMessage());
            }
            BizResultDataSet resultDataSet = (BizResultDataSet) bizDataModelResponse.getData();
            //超过单元格数量
            AnalysisSheetHelper.checkMaxCellSize(bizDataModelResponse.getPager().getTotal() * (allFields.size() - 1));
            //构造结果
            int fieldLength = allFields.size();
            List<AnalysisDataResultRow> rowList = new ArrayList<>(resultDataSet.getFetchSize());
            while (resultDataSet.hasNext()) {
                Row row = resultDataSet.next();
                List<Object> valList = new ArrayList<>(fieldLength);
                for (int i = 0; i < fieldLength; i++) {
                    // Dimension values are read by position. Date members are converted to the
                    // numeric date form expected by SpreadJS so they can match header members.
                    Object val = row.get(i);
                    if (val instanceof Date) {
                        //对于日期的维度，返回standard类型的时间转为整数类型
                        val = AdanalyticsHelper.getOADateForSpreadJs(val);
                    }
                    valList.add(val);
                }
                //value
                valList.add(row.get(fieldLength));
                rowList.add(new AnalysisDataResultRow(valList));
            }
            // The amount field is appended only after reading, so fieldLength counted just the
            // dimensions in the loop. This keeps the amount last, as groupMetricMap expects.
            allFields.add(FacTabFieldDefEnum.FIELD_MONEY.getField());
            log.info("emr MDQADataQueryHelper query 03:" + (System.currentTimeMillis() - beginTime) + " rowSize:" + rowList.size());
            return new AnalysisDataResult(allFields, rowList);
        } catch (KDBizException kdBizException) {
            throw new KDBizException(ResManager.loadKDString("取数失败：“%s”。", "DataQueryAnalysisHelper_6", "epm-emr-business", kdBizException.getMessage()));
        } catch (Exception ex) {
            // Any other failure is logged with its stack trace and replaced by a generic localized
            // message that does not carry the original exception.
            log.error("emr MDQADataQueryHelper query failed", ex);
            throw new KDBizException(ResManager.loadKDString("取数失败，请联系运维人员处理。", "DataQueryAnalysisHelper_5", "epm-emr-business"));
        } finally {
            // The session is closed only when a response came back; if the query call itself
            // threw, there is nothing to close.
            if (bizDataModelResponse != null) {
                EmrModelQueryServiceHelper.close(bizDataModelResponse.getSession());
            }
        }

    }

    /**
     * Each page dimension with a selected member adds a single-member filter. Page entries whose
     * member is null leave that dimension unfiltered.
     */
    private static void addPageFilterFromHeader(SelectCommandInfo queryInfo,MemberAnalysisService service) {
        Map<String, SimpleDimMember> sdmPVMap = service.getSdmPVMap();
        for (Map.Entry<String, SimpleDimMember> entry : sdmPVMap.entrySet()) {
            if (entry.getValue() != null) {
                queryInfo.addFilter(entry.getKey(), new String[]{entry.getValue().getNumber()});
            }
        }
    }
}

/*
 * Runs model data queries for the analysis table and streams the result rows into an IReadData
 * reader. queryFirst builds its filter from the page, row and column selections in the running
 * parameters. queryArea combines page selections with explicit row and column member numbers. Both
 * convert the filter to a QFilter and call queryData, which checks the result size against the
 * sheet cell limit, maps field numbers to positions, then calls beforeRead once and readRow per
 * row. A false return means no filter could be formed or no reader was given, so no request was
 * sent.
 */
package kd.epm.emr.business.adanalytics.spreadv2.md;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.adanalytics.dto.MuiltModelParam;
import kd.epm.emr.business.adanalytics.dto.spread.RDAnalysisExtend;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableRunningParam;
import kd.epm.emr.business.adanalytics.spreadv2.TableRunningParamHelper;
import kd.epm.emr.business.adanalytics.spreadv2.base.TableSheetHelper;
import kd.epm.emr.business.adanalytics.spreadv2.read.IReadData;
import kd.epm.emr.business.analysis.AnalysisGlobalHelper;
import kd.epm.emr.business.analysis.AnalysisParamHelper;
import kd.epm.emr.business.analysis.DataQueryHelper;
import kd.epm.emr.business.serviceHelper.model.EmrModelRequest;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizDataModelResponse;
import kd.epm.epbs.business.mservice.BizResultDataSet;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.StringUtils;

public class MDQureyDataHelper {

    private static final Log log = LogFactory.getLog(MDQureyDataHelper.class);

    /**
     * Select fields are the row field numbers followed by the column ones, and sum fields are the
     * measures. queryData assigns column positions in exactly this order.
     */
    protected static RDAnalysisExtend getRdExtend(TableRunningParam tableRunningParam) {
        List<String> selectFields = new ArrayList<>(16);
        selectFields.addAll(TableRunningParamHelper.getRowOrColFieldNumbers(tableRunningParam, true));
        selectFields.addAll(TableRunningParamHelper.getRowOrColFieldNumbers(tableRunningParam, false));
        List<String> sumFields = new ArrayList<>(16);
        sumFields.addAll(tableRunningParam.getMeasures());
        RDAnalysisExtend rdExtend = new RDAnalysisExtend();
        rdExtend.setSelectFields(selectFields);
        rdExtend.setSumFields(sumFields);
        return rdExtend;
    }


    /**
     * 初始化首次取数
     *
     * @param runningParam
     * @return true:取数成功
     * false:合并维度无值，未初始化
     */
    public static boolean queryFirst(TableRunningParam runningParam,
                                     IReadData rdGlobal) {
        List<QFilter> allQFilters = new ArrayList<>(1);
        EPDMFilter rdQfilter = getFirstQuery(runningParam.getModelId(), runningParam.getBizModelBean(),
                runningParam.getAdanalyticsSavaDto().getRightAreaDto().getMuiltModelParam());
        // A null filter means no dimension contributed a condition, so the method returns false
        // without querying.
        if (rdQfilter != null) {
            allQFilters.add(rdQfilter.toQFilter(false));
        }
        // 如果存在多值，开始取数
        if (allQFilters == null || allQFilters.size() == 0) {
            return false;
        }
        // The running parameters' session id is passed, which keeps that session open after the
        // query.
        return queryData(runningParam, allQFilters, rdGlobal, runningParam.getDataQuerySessionId());
    }

    protected static boolean queryData(TableRunningParam runningParam, List<QFilter> allQFilters, IReadData rdGlobal, String session) {
        // An empty filter list or a null reader returns false before any request is built.
        if (allQFilters == null || allQFilters.size() == 0) {
            return false;
        }
        if (rdGlobal == null) {
            return false;
        }
        RDAnalysisExtend rdExtend = getRdExtend(runningParam);
        List<BizDataModelRequest.SelectField> selectFields = new ArrayList<>(rdExtend.getSelectFields().size());
        for (String fieldNumber : rdExtend.getSelectFields()) {
            BizDataModelRequest.SelectField selectField = new BizDataModelRequest.SelectField(fieldNumber, fieldNumber);
            selectFields.add(selectField);
        }
        BizDataModelResponse bizDataModelResponse = null;
        try {
            EmrModelRequest emrModelRequest = new EmrModelRequest(runningParam.getModelId(), runningParam.getBizModelBean().getId());
            emrModelRequest.setSelects(selectFields);


            if (allQFilters != null) {
                emrModelRequest.setFilters(allQFilters);
            }

            // A fresh session name is generated per call, and it is replaced below when the caller
            // supplies one.
            emrModelRequest.setSession("emr_adanalytics_" + GlobalIdUtil.genGlobalLongId());
            // The number of rows returned is capped at the sheet's max cell size.
            emrModelRequest.setTop(AnalysisParamHelper.getSheetMaxCellSize());

            if (StringUtils.isNotEmpty(session)) {
                // With a caller session, the request gets a pager built from Integer.MAX_VALUE and
                // 1. The weak cache is turned off and the first-page cache is not cleared.
                emrModelRequest.setPager(new BizDataModelRequest.Pager(Integer.MAX_VALUE, 1));
                emrModelRequest.setSession(session);
                emrModelRequest.setWeakCache(false);
                emrModelRequest.setCleanCacheForFirstPage(false);
            }
            BizDataModelRequest.MDDConfig mddCfg = new BizDataModelRequest.MDDConfig();
            mddCfg.setExcludeDynaData(false);
            mddCfg.setIncludeNull(false);
            mddCfg.setExcludeNullData(false);
            emrModelRequest.setMddCfg(mddCfg);
            long beginTime = System.currentTimeMillis();
            log.info("emr MDQureyDataHelper query 01:" + DataQueryHelper.getEmrModelRequestString(emrModelRequest));
            bizDataModelResponse = AnalysisGlobalHelper.emrModelQuery(emrModelRequest);
            log.info("emr MDQureyDataHelper query 02:" + (System.currentTimeMillis() - beginTime));
            // A failed response becomes a KDBizException carrying its message. The catch below
            // then wraps that message in the localized "query failed" text.
            if (!bizDataModelResponse.isSuccess()) {
                throw new KDBizException(bizDataModelResponse.getMessage());
            }
            BizResultDataSet resultDataSet = (BizResultDataSet) bizDataModelResponse.getData();

            int totalRowSize = bizDataModelResponse.getPager().getTotal();
            log.info("emr MDQureyDataHelper query 03: totalRowSize:" + totalRowSize + " getFetchSize:" + resultDataSet.getFetchSize());
            // The estimate is total rows times (select fields minus one). For example, 500 rows
            // with 4 select fields checks 1500. This runs before any row is read, so an oversized
            // result throws without filling the reader.
            TableSheetHelper.checkMaxCellSize(totalRowSize * (rdExtend.getSelectFields().size() - 1));
            // Select fields take positions 0..n-1 and sum fields follow. For example, selects A
            // and B with measure M map to A=0, B=1, M=2. A sum field with the same number as a
            // select field overwrites that field's position.
            Map<String, Integer> fieldIndexMap = new HashMap<>(rdExtend.getSelectFields().size() + rdExtend.getSumFields().size());
            int fieldIndex = 0;
            for (String fieldNumber : rdExtend.getSelectFields()) {
                fieldIndexMap.put(fieldNumber, fieldIndex);
                fieldIndex++;
            }
            for (String fieldNumber : rdExtend.getSumFields()) {
                fieldIndexMap.put(fieldNumber, fieldIndex);
                fieldIndex++;
            }
            // beforeRead must run before any readRow so the reader has the positions, field lists,
            // measures and total row count.
            rdGlobal.beforeRead(fieldIndexMap, rdExtend.getSelectFields(), runningParam.getMeasures(), totalRowSize);
            while (resultDataSet.hasNext()) {
                Row row = resultDataSet.next();
                rdGlobal.readRow(row);
            }
            log.info("emr RDQureyDataHelper query 03:" + (System.currentTimeMillis() - beginTime) + " rowSize:" + totalRowSize);
            return true;
        } catch (KDBizException kdBizException) {
            throw new KDBizException(ResManager.loadKDString("取数失败：“%s”。", "DataQueryAnalysisHelper_6", "epm-emr-business", kdBizException.getMessage()));
        } catch (Exception ex) {
            log.error("emr RDQureyDataHelper query failed", ex);
            throw new KDBizException(ResManager.loadKDString("取数失败，请联系运维人员处理。", "DataQueryAnalysisHelper_5", "epm-emr-business", new Object[0]));
        } finally {
            // Only queries without a caller session are closed here; a session the caller supplied
            // stays open.
            if (StringUtils.isEmpty(session) && bizDataModelResponse != null) {
                AnalysisGlobalHelper.emrModelQueryClose(bizDataModelResponse.getSession());
            }
        }

    }

    /**
     * Page, row and column selections are each expanded through initMembersForMD and ANDed into
     * one filter, which is null when none produce a condition.
     */
    protected static EPDMFilter getFirstQuery(Long modelId, BizModelBean bizModelBean, MuiltModelParam muiltModelParam) {
        // 第一次初始化Sheet的时候，可能没值，选择冲单位维度
        EPDMFilter filter = null;
        // 处理页签查询信息
        filter = MDMemberHelper.initMembersForMD(filter, modelId, bizModelBean, muiltModelParam.getPageMap());
        // 处理行列查询信息
        filter = MDMemberHelper.initMembersForMD(filter, modelId, bizModelBean, muiltModelParam.getRowMap());
        filter = MDMemberHelper.initMembersForMD(filter, modelId, bizModelBean, muiltModelParam.getColMap());
        return filter;
    }

    /**
     * 条件查询，合并维度可能多值。
     * <p>
     * 这样处理有一个好处，就是合并的维度，取数的时候，都会取出来，持久化的时候都可以持久化。
     * <p>
     * 本方法会自动组装条件，最后也会自动关闭DataModel
     *
     * @param runningParam
     *
     * @return true:取数成功
     * false:合并维度无值，未取数
     */
    public static boolean queryArea(TableRunningParam runningParam, Map<String, Set<String>> rowDatas, Map<String, Set<String>> colDatas, IReadData datas) {
        List<QFilter> allQFilters = new ArrayList<>(1);
        EPDMFilter rdQfilter = getAreaQuery(runningParam, rowDatas, colDatas,
                runningParam.getAdanalyticsSavaDto().getRightAreaDto().getMuiltModelParam());
        // As in queryFirst, a null filter returns false without a query.
        if (rdQfilter != null) {
            allQFilters.add(rdQfilter.toQFilter(false));
        }
        // 如果存在多值，开始取数
        if (allQFilters == null || allQFilters.size() == 0) {
            return false;
        }
        // With an empty session, queryData uses its generated session and closes the query in its
        // finally block.
        return queryData(runningParam, allQFilters, datas, "");
    }

    /**
     * Page dimensions go through member expansion, while row and column fields use the given
     * number sets as they are. rowDatas goes with the field list for true and colDatas with the
     * list for false.
     */
    protected static EPDMFilter getAreaQuery(TableRunningParam runningParam, Map<String, Set<String>> rowDatas, Map<String, Set<String>> colDatas, MuiltModelParam mutilModelParam) {
        EPDMFilter filter = null;
        // 处理页签查询信息
        filter = MDMemberHelper.initMembersForMD(filter, runningParam.getModelId(), runningParam.getBizModelBean(), mutilModelParam.getPageMap());
        // 处理行列查询信息
        filter = MDMemberHelper.initRowColForMD(filter,
                runningParam.getBizModelBean(),
                TableRunningParamHelper.getRowOrColFieldNumbers(runningParam, true),
                rowDatas);
        filter = MDMemberHelper.initRowColForMD(filter, runningParam.getBizModelBean(), TableRunningParamHelper.getRowOrColFieldNumbers(runningParam, false),
                colDatas);
        return filter;
    }
}

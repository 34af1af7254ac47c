/*
 * Builds and runs queries against a relational business model for the analysis spreadsheet and
 * streams each result row into an IReadData reader. queryFirst and queryArea each combine the
 * thread-cached permission filter with a filter that RDMemberHelper builds from the saved page,
 * hide, row, column and filter settings, or from given row and column member sets, and pass the
 * list to queryData. queryData takes its select and sum fields from getRdExtend and sends one
 * request through AnalysisGlobalHelper. It then calls beforeRead once and readRow for each row,
 * and closes the server session only when the caller supplied no session.
 */
package kd.epm.emr.business.adanalytics.spreadv2.rd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.adanalytics.dto.RelationModelParam;
import kd.epm.emr.business.adanalytics.dto.spread.RDAnalysisExtend;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableRunningParam;
import kd.epm.emr.business.adanalytics.spreadv2.TableRunningParamHelper;
import kd.epm.emr.business.adanalytics.spreadv2.base.TableSheetHelper;
import kd.epm.emr.business.adanalytics.spreadv2.read.IReadData;
import kd.epm.emr.business.analysis.AnalysisGlobalHelper;
import kd.epm.emr.business.analysis.AnalysisParamHelper;
import kd.epm.emr.business.analysis.DataQueryHelper;
import kd.epm.emr.business.dataperm.EmrRefModelPermHandler;
import kd.epm.emr.business.serviceHelper.model.EmrModelRequest;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizDataModelResponse;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.business.permission.data.context.EpbsPermContext;
import kd.epm.epbs.business.permission.data.service.RelationalModelPermService;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.cache.permset.bean.RefModelPermBean;
import kd.epm.epbs.common.enums.DataQueryGroupActionEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 关联主表查询
 */
public class RDQureyDataHelper {
    /**
     * Records the request text, elapsed times after the call and after reading, and any unexpected
     * query failure.
     */
    private static final Log log = LogFactory.getLog(RDQureyDataHelper.class);

    /**
     * 获取关联模型的配置
     */
    protected static RDAnalysisExtend getRdExtend(TableRunningParam tableRunningParam){
        //关联模型提取 扩展信息
        List<String> selectFields = new ArrayList<>(100);
        // Row and column fields come first and measures follow, so a measure that is also a row or
        // column field is present twice; the remove below drops only its first occurrence.
        selectFields.addAll(TableRunningParamHelper.getRowAndColFieldNumbers(tableRunningParam));
        selectFields.addAll(tableRunningParam.getMeasures());

        // Example: rows [org], columns [year], measures [amount (decimal), remark (text)] give
        // selectFields [org, year, remark] and sumFields [amount].
        List<String> sumFields = new ArrayList<>(16);
        //数值型衡量值都是sum
        for (String measureCol : tableRunningParam.getMeasures()){
            IBizModelDim bizModelDim = tableRunningParam.getBizModelBean().getBizModelDim(measureCol);
            // A measure that has no dimension in the business model is skipped here, so it stays
            // in selectFields as a plain, ungrouped column.
            if (bizModelDim == null){
                continue;
            }
            if (bizModelDim.isDecimal()) {
                sumFields.add(measureCol);
                selectFields.remove(measureCol);
            }
        }

        RDAnalysisExtend rdExtend = new RDAnalysisExtend();
        rdExtend.setSelectFields(selectFields);
        rdExtend.setSumFields(sumFields);
        return rdExtend;
    }

    /**
     * 取数首次
     */
    public static boolean queryFirst(TableRunningParam runningParam,
                                     IReadData iReadData) {
        // item1 is the permission-config flag; when it is false nothing is queried and the caller
        // receives false.
        Tuple<Boolean, QFilter> permQFilterResult = getPermQfilter(runningParam.getModelId(), runningParam.getBizModelBean().getId());
        if (!permQFilterResult.item1){
            return false;
        }
        List<QFilter> allQFilters = new ArrayList<>(1);
        QFilter permQFilter = permQFilterResult.item2;
        if (permQFilter != null) {
            allQFilters.add(permQFilter);
        }
        //关联模型的其他查询
        EPDMFilter rdQfilter = getFirstQuery(runningParam.getModelId(),
                runningParam.getBizModelBean(),
                runningParam.getAdanalyticsSavaDto().getRightAreaDto().getRelationModelParam());
        if (rdQfilter != null) {
            allQFilters.add(rdQfilter.toQFilter(false));
        }

        // Reached with an empty list only when there is no permission filter and getFirstQuery
        // returned null; without any filter no query is sent.
        if (allQFilters == null || allQFilters.size() == 0){
            return false;
        }

        // The running parameter's session id is passed on, so when it is non-empty the request
        // reuses it and the session is not closed after reading.
        return queryData(runningParam, allQFilters, iReadData, runningParam.getDataQuerySessionId());
    }

    /**
     * 按筛选取数
     */
    protected static boolean queryData(TableRunningParam runningParam,
                                       List<QFilter> allQFilters,
                                       IReadData iReadData,
                                       String session) {

        if (allQFilters == null || allQFilters.size() == 0){
            return false;
        }
        if (iReadData == null) {
            return false;
        }


            // Every query is shaped from the running parameter, not from the filters: plain fields
            // become selects and group keys, decimal measures become SUM selects.
            RDAnalysisExtend rdExtend = getRdExtend(runningParam);
            List<String> allFields = rdExtend.getAllFields();

            List<String> group = new ArrayList<>(allFields.size());
            List<BizDataModelRequest.SelectField> selectFields = new ArrayList<>(allFields.size());
            for (String fieldNumber : rdExtend.getSelectFields() ){
                BizDataModelRequest.SelectField selectField = new BizDataModelRequest.SelectField(fieldNumber, fieldNumber);
                selectFields.add(selectField);

                // Grouping is needed only when some column is aggregated; with no sum fields the
                // rows come back ungrouped and group stays empty.
                if (rdExtend.getSumFields().size() > 0 ){
                    group.add(fieldNumber);
                }
            }
            for (String fieldNumber : rdExtend.getSumFields() ){
                BizDataModelRequest.SelectField selectField = new BizDataModelRequest.SelectField(fieldNumber, fieldNumber, DataQueryGroupActionEnum.SUM.name());
                selectFields.add(selectField);

                // Keeps an aggregated field out of the group list, so a field cannot be both
                // summed and grouped on.
                group.remove(fieldNumber);
            }


            BizDataModelResponse bizDataModelResponse = null;
            try {
                EmrModelRequest emrModelRequest = new EmrModelRequest(runningParam.getModelId(), runningParam.getBizModelBean().getId());

                emrModelRequest.setSelects(selectFields);
                if (allQFilters != null) {
                    emrModelRequest.setFilters(allQFilters);
                }

                if (group.size() > 0) {
                    emrModelRequest.setGroup(String.join(",", group));
                }

                //取数时自动生成SessionId
                emrModelRequest.setSession("emr_adanalytics_" + GlobalIdUtil.genGlobalLongId());

                //limit the result to the sheet's max cell size
                emrModelRequest.setTop(AnalysisParamHelper.getSheetMaxCellSize());
                if (StringUtils.isNotEmpty(session)) {
                    // With a caller session the whole result is requested as a single page of size
                    // Integer.MAX_VALUE, and the existing cache is neither weakened nor cleared on
                    // that first page.
                    emrModelRequest.setPager(new BizDataModelRequest.Pager(Integer.MAX_VALUE, 1));
                    emrModelRequest.setSession(session);
                    emrModelRequest.setWeakCache(false);
                    emrModelRequest.setCleanCacheForFirstPage(false);
                }

                // Dynamic data is kept, null members are not included, and rows with null data are
                // not excluded.
                BizDataModelRequest.MDDConfig mddCfg = new BizDataModelRequest.MDDConfig();
                mddCfg.setExcludeDynaData(false);
                mddCfg.setIncludeNull(false);
                mddCfg.setExcludeNullData(false);
                emrModelRequest.setMddCfg(mddCfg);

                long beginTime = System.currentTimeMillis();
                log.info("emr RDQureyDataHelper query 01:" + DataQueryHelper.getEmrModelRequestString(emrModelRequest));

                //调用服务
                 bizDataModelResponse = AnalysisGlobalHelper.emrModelQuery(emrModelRequest);
                log.info("emr RDQureyDataHelper query 02:" + (System.currentTimeMillis() - beginTime));
                if (bizDataModelResponse.isSuccess()) {
                    AbstractDataSet resultDataSet = (AbstractDataSet) bizDataModelResponse.getData();
                    // Example: 500 rows and four fields from getAllFields are checked as 500 × 3 =
                    // 1500 against the sheet's cell limit before any row is read.
                    int totalRowSize = bizDataModelResponse.getPager().getTotal();
                    TableSheetHelper.checkMaxCellSize(totalRowSize * (allFields.size()-1));

                    // Maps each field number to its position in getAllFields, which the reader
                    // gets before the first row so it can locate columns.
                    Map<String, Integer> fieldIndexMap = new HashMap<>(allFields.size());
                    int fieldIndex = 0;
                    for (String fieldNumber : allFields){
                        fieldIndexMap.put(fieldNumber, fieldIndex);
                        fieldIndex++;
                    }

                    iReadData.beforeRead( fieldIndexMap, TableRunningParamHelper.getRowAndColFieldNumbers(runningParam), runningParam.getMeasures(), totalRowSize );
                    while (resultDataSet.hasNext()) {
                        Row row = resultDataSet.next();
                        iReadData.readRow(row);
                    }

                    log.info("emr RDQureyDataHelper query 03:" + (System.currentTimeMillis() - beginTime) + " rowSize:" + totalRowSize);

                } else {
                    // A failed response is thrown as KDBizException and is caught just below, so
                    // its message reaches the user inside the "取数失败" text.
                    throw new KDBizException(bizDataModelResponse.getMessage());
                }
            } catch (KDBizException kdBizException){
                throw new KDBizException(ResManager.loadKDString("取数失败：“%s”。", "DataQueryAnalysisHelper_6", "epm-emr-business", kdBizException.getMessage()));
            } catch (Exception ex){
                log.error("emr RDQureyDataHelper query failed", ex );
                throw new KDBizException(ResManager.loadKDString("取数失败，请联系运维人员处理。", "DataQueryAnalysisHelper_5", "epm-emr-business"));
            } finally {
                // Only a session this method created is closed; a session supplied by the caller
                // stays open for its later use, and nothing is closed if the call threw before a
                // response existed.
                if (StringUtils.isEmpty(session) && bizDataModelResponse != null ) {
                    AnalysisGlobalHelper.emrModelQueryClose(bizDataModelResponse.getSession());
                }
            }

            return true;
    }

    /**
     * 获取权限信息
     */
    protected static Tuple<Boolean, QFilter> getPermQfilter(Long modelId, Long bizModelId){

        // The service is called once per thread for the same key, modelId and bizModelId; later
        // calls in that thread reuse the cached bean.
        RefModelPermBean<Set<String>> permBean = EpbsThreadCache.get("getRefModelPermBeanByRD", modelId, bizModelId, ()->{
            return new RelationalModelPermService(new EmrRefModelPermHandler()).get(new EpbsPermContext(modelId, null), bizModelId);
        });
        QFilter permQFilter = permBean.getQFilter();
        Boolean hasPermConfig = permBean.hasQfPermConfig();

        // The filter may be null even when item1 is true; both callers then query with only their
        // own filter.
        return Tuple.create(hasPermConfig, permQFilter);
    }

    /**
     * 关联模型的其他查询（初始化筛选+页+行+列）
     */
    protected static EPDMFilter getFirstQuery(Long modelId, BizModelBean bizModelBean, RelationModelParam relationModelParam){
        // Page and hide settings start the filter; the saved row and column maps, then the saved
        // filter result, are each merged into the filter returned by the step before.
        EPDMFilter filter = RDMemberHelper.initPageForRD( bizModelBean, relationModelParam.getPageMap(), relationModelParam.getHideMap());
        filter = RDMemberHelper.initRowColForRD(filter,modelId, bizModelBean, relationModelParam.getRowMap());
        filter = RDMemberHelper.initRowColForRD(filter,modelId, bizModelBean, relationModelParam.getColMap());
        filter = RDMemberHelper.initFiltersResultForRD( filter, relationModelParam.getFiltersResult());

        return filter;
    }

    /**
     * 按区域取数
     */
    public static boolean queryArea(TableRunningParam runningParam,
                                    Map<String, Set<String>> rowDatas,
                                    Map<String, Set<String>> colDatas,
                                    IReadData iReadData){

        //获取关联模型权限配置
        //关联模型上的权限配置
        Tuple<Boolean, QFilter> permQFilterResult = getPermQfilter(runningParam.getModelId(), runningParam.getBizModelBean().getId());
        // Same permission gate as queryFirst: when the flag is false the area is not queried.
        if (!permQFilterResult.item1){
            return false;
        }
        List<QFilter> allQFilters = new ArrayList<>(1);
        QFilter permQFilter = permQFilterResult.item2;
        if (permQFilter != null) {
            allQFilters.add(permQFilter);
        }
        //界面配置的其他查询
        EPDMFilter rdQfilter = getAreaQuery(runningParam, rowDatas,
                colDatas,
                runningParam.getAdanalyticsSavaDto().getRightAreaDto().getRelationModelParam());
        if (rdQfilter != null) {
            allQFilters.add(rdQfilter.toQFilter(false));
        }


        if (allQFilters == null || allQFilters.size() == 0){
            return false;
        }

        // An empty session makes queryData use its own generated session and close it once the
        // rows are read.
        return queryData(runningParam, allQFilters, iReadData, "");
    }

    /**
     * 按区域取数条件
     */
    protected static EPDMFilter getAreaQuery(TableRunningParam runningParam,
                                             Map<String, Set<String>> rowDatas,
                                             Map<String, Set<String>> colDatas,
                                             RelationModelParam relationModelParam){

        EPDMFilter filter = RDMemberHelper.initPageForRD(  runningParam.getBizModelBean(), relationModelParam.getPageMap(), relationModelParam.getHideMap());
        // Unlike getFirstQuery, rows and columns are restricted to the concrete member sets given
        // for the area, keyed by the running parameter's row (true) or column (false) field
        // numbers.
        filter = RDMemberHelper.initRowColForRD(filter,   runningParam.getBizModelBean(),  TableRunningParamHelper.getRowOrColFieldNumbers(runningParam, true),rowDatas);
        filter = RDMemberHelper.initRowColForRD(filter,   runningParam.getBizModelBean(),  TableRunningParamHelper.getRowOrColFieldNumbers(runningParam, false), colDatas);
        filter = RDMemberHelper.initFiltersResultForRD( filter, relationModelParam.getFiltersResult());

        return filter;
    }
}

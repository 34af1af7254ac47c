/*
 * Submits each non-null RuleComputeVO as its own rule job to the epdm ComputeService, one after
 * another in list order. After each accepted job, it queries the data model for the source types
 * of the rows matched by the command's filters. It then saves one trace record per distinct source
 * type. The first failed submission stops the remaining commands and surfaces as RuleException,
 * which pcCalc records and rethrows.
 */
package kd.epm.emr.business.rules.pccalcrule.service;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.emr.business.rules.pccalcrule.models.PcCalcRuleModel;
import kd.epm.epbs.business.datatrace.DataTraceHelper;
import kd.epm.epbs.business.datatrace.model.TraceInfoParam;
import kd.epm.epbs.business.mservice.DataModelMsHelper;
import kd.epm.epbs.business.mservice.EPDMCUDRequest;
import kd.epm.epbs.business.mservice.EPDMDataRequest;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.rules.enums.RuleJobUpdateTypeEnum;
import kd.epm.epbs.business.rules.exception.RuleException;
import kd.epm.epbs.business.rules.models.RuleComputeVO;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.EventTypeEnum;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.StringUtils;

public class OrmModelPcCalcService extends AbstractPcCalcService {

    public OrmModelPcCalcService(PcCalcRuleModel pcCalcRuleModel) {
        super(pcCalcRuleModel);
    }

    @Override
    protected void execute() {
        List<RuleComputeVO> commands = pcCalcRuleModel.getCommands();

        commands.stream().filter(Objects::nonNull).forEach(command -> {
            // The request carries the command serialized to JSON, a SINGLE job type and the source
            // app.
            Map<String, Object> param = new HashMap<>();
            param.put("json", JSONUtils.toString(command));
            param.put("jobType", "SINGLE");
            param.put("sourceApp", "emr");
            // The first job is read without a check, so each command must hold at least one job.
            // INSERT is requested only when that job names a table.
            if (StringUtils.isNotEmpty(command.getJobs().get(0).getTable())) {
                param.put("ruleJobType", RuleJobUpdateTypeEnum.INSERT.getType());
            }
            try {
                Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("epm",
                        "epdm",
                        "ComputeService",
                        "createAndSubmitRule",
                        new Object[]{param});
                // The code is compared as text, so both numeric 200 and the string "200" pass. A
                // missing or other code throws with the returned message.
                if (!"200".equals(String.valueOf(result.get("code")))) {
                    throw new RuleException(String.valueOf(result.get("message")));
                }

                // This inner try keeps a trace failure from failing a job the service has already
                // accepted.
                try {
                    Set<String> sourceTypeId = getSourceTypeId(command);
                    // Each distinct source type becomes a record built by buildTraceInfo, with its
                    // id set to that source type value.
                    List<Map<String, Object>> traceInfoList = sourceTypeId.stream().map(id -> {
                        TraceInfoParam traceInfoParam = new TraceInfoParam(EventTypeEnum.X14,
                                ResManager.loadKDString("折算数据保存","OlapModelPcCalcService_2", "epm-emr-business", new Object[0]));
                        traceInfoParam.setSourceId(pcCalcRuleModel.getRuleId());
                        Map<String, Object> traceInfo = DataTraceHelper.buildTraceInfo(traceInfoParam);
                        traceInfo.put("id", id);
                        return traceInfo;
                    }).collect(Collectors.toList());
                    DataTraceHelper.saveDataTraceLog(traceInfoList);
                } catch (Exception e) {
                    LOG.error("记录追溯日志失败", e);
                }
            } catch (Exception e) {
                // Every failure lands here, including the non-200 RuleException thrown above. It
                // is logged with the request parameters and rethrown as a new RuleException
                // carrying only the message text, which becomes "null" when the message is absent.
                LOG.error("执行折算失败，参数：" + param);
                throw new RuleException(String.valueOf(e.getMessage()));
            }
        });
    }

    /**
     * 获取数据源id，用于日志追溯
     */
    private Set<String> getSourceTypeId(RuleComputeVO computeVO) {
        // Selects only the fsourcetype field from the business model's data model, filtered by the
        // command's condition filters.
        EPDMDataRequest request = new EPDMDataRequest();
        request.setApp(AppTypeEnum.EMR.getAppNum());
        request.setModel(pcCalcRuleModel.getBizModelBean().getDataModelId()+"");
        request.setFilters(computeVO.getConditionEpdmFilters());
        request.setSelectFields(Collections.singletonList("fsourcetype"));
        DataModelMsHelper dataModelMsHelper = new DataModelMsHelper();
        EPDMDataResponse<Map<String, Object>> dataResponse = dataModelMsHelper.invokeBizService("DataModelService", "queryData",
                dataModelMsHelper.getQueryId(request));
        if (dataResponse.isSuccess()) {
            // A list response yields the distinct values. Any other payload is cast to a single
            // row map. A missing field turns into the text "null" through String.valueOf.
            if (dataResponse.getData() instanceof List) {
                List<Map<String, Object>> data = (List<Map<String, Object>>) dataResponse.getData();
                return data.stream().map(map-> String.valueOf(map.get("fsourcetype"))).collect(Collectors.toSet());
            } else {
                return Collections.singleton(String.valueOf(((Map<String, Object>) dataResponse.getData()).get("fsourcetype")));
            }
        }
        // An unsuccessful response gives an empty set, so no trace records are saved.
        return new HashSet<>();
    }

    private EPDMDataResponse<Map<String, Object>> clearHistoryData(RuleComputeVO command) {
        EPDMCUDRequest request = new EPDMCUDRequest();
        request.setApp(AppTypeEnum.EMR.getAppNum());
        request.setModel(pcCalcRuleModel.getBizModelBean().getDataModelId()+"");
        request.setAction("D");
        request.setFilters(command.getConditionEpdmFilters());
        DataModelMsHelper dataModelMsHelper = new DataModelMsHelper();
        Map<String, Object> params = new HashMap<>();
        params.put("CUDid", dataModelMsHelper.getMultCUDId(Collections.singletonList(request)));
        return dataModelMsHelper.invokeBizServiceCUD("delete", params);
    }

}

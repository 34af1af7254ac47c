/*
 * Gathers all non-null commands into one Level inside a single BatchCommandInfo and submits it
 * against the model's cube in one call. It then writes one data-trace record tagged with the rule
 * id.
 */
package kd.epm.emr.business.rules.pccalcrule.service;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.dataSources.BatchCommandInfo;
import kd.bos.olap.dataSources.CommandInfo;
import kd.bos.olap.dataSources.Level;
import kd.epm.emr.business.rules.pccalcrule.models.PcCalcRuleModel;
import kd.epm.epbs.business.datatrace.DataTraceHelper;
import kd.epm.epbs.business.datatrace.model.TraceInfoParam;
import kd.epm.epbs.business.olap.OlapServiceHelper;
import kd.epm.epbs.common.enums.EventTypeEnum;

public class OlapModelPcCalcService extends AbstractPcCalcService {

    public OlapModelPcCalcService(PcCalcRuleModel pcCalcRuleModel) {
        super(pcCalcRuleModel);
    }

    @Override
    protected void execute() {
        List<CommandInfo> commands = pcCalcRuleModel.getCommands();
        BatchCommandInfo batchCommandInfo = new BatchCommandInfo();
        Level level = new Level();
        // List order is kept within the level. An empty list still submits a batch holding one
        // empty level.
        commands.stream().filter(Objects::nonNull).forEach(level::addCommand);
        batchCommandInfo.addLevel(level);
        // Any exception from this call propagates to pcCalc, which records it and rethrows. The
        // trace step below is then never reached.
        OlapServiceHelper.executeCommandInfo(pcCalcRuleModel.getModelId(), pcCalcRuleModel.getBizModelBean().getCube(), batchCommandInfo);

        // A trace failure is only logged and does not fail the already-submitted batch.
        try {
            TraceInfoParam traceInfoParam = new TraceInfoParam(EventTypeEnum.X14, ResManager.loadKDString("折算数据保存","OlapModelPcCalcService_2", "epm-emr-business", new Object[0])); // 追踪日志描述
            traceInfoParam.setSourceId(pcCalcRuleModel.getRuleId());
            DataTraceHelper.logDataTrace(Collections.singletonList(traceInfoParam));
        } catch (Exception e) {
            LOG.error("记录追溯日志失败", e);
        }
    }

}

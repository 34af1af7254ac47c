/*
 * Runs the rule's command groups on the model's cube one MDDX command at a time, in list order. It
 * then writes a single data-trace record tagged with the rule id.
 */
package kd.epm.emr.business.rules.pccalcrule.service;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.epm.emr.business.rules.pccalcrule.models.PcCalcRuleModel;
import kd.epm.epbs.business.datatrace.DataTraceHelper;
import kd.epm.epbs.business.datatrace.model.TraceInfoParam;
import kd.epm.epbs.business.olap.OlapServiceHelper;
import kd.epm.epbs.common.enums.EventTypeEnum;

public class MddxOlapModelPcCalcService extends AbstractPcCalcService {

    public MddxOlapModelPcCalcService(PcCalcRuleModel pcCalcRuleModel) {
        super(pcCalcRuleModel);
    }

    @Override
    protected void execute() {
        List<List<ComputingCommandInfo>> commands = pcCalcRuleModel.getCommands();
        // Null groups are skipped, but each command inside a group is passed on unfiltered. An
        // exception from any command stops the remaining ones and reaches pcCalc.
        commands.stream().filter(Objects::nonNull).forEach(commandInfo ->
                commandInfo.forEach(command ->
                    OlapServiceHelper.executeMddxCommandInfo(pcCalcRuleModel.getModelId(), pcCalcRuleModel.getBizModelBean().getCube(), command)));

        // Trace failures are only logged, so a calculation already applied to the cube is not
        // reported as failed.
        try {
            TraceInfoParam traceInfoParam = new TraceInfoParam(EventTypeEnum.X14, ResManager.loadKDString("折算数据保存","OlapModelPcCalcService_2", "epm-emr-business", new Object[0])); // 追踪日志描述
            traceInfoParam.setSourceId(pcCalcRuleModel.getRuleId());
            DataTraceHelper.logDataTrace(Collections.singletonList(traceInfoParam));
        } catch (Exception e) {
            LOG.error("记录追溯日志失败", e);
        }
    }


}

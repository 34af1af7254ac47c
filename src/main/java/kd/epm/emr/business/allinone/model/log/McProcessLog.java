/*
 * Process log variant that writes rule messages into the general "log" field instead of "rulelog",
 * so both kinds of message are appended, in call order, to one text.
 */
package kd.epm.emr.business.allinone.model.log;

import kd.epm.emr.common.allinone.enums.ProgressStatusEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;

/**
 * 合并处理日志类
 */
public class McProcessLog extends McDetailProcessLog {
    private static final WatchLogger logger = EpbsLogFactory.getWatchLogInstance(McProcessLog.class);


    public McProcessLog() {
    }

    @Override
    public boolean isError() {
        return getProcessDyn() != null && ProgressStatusEnum.FAIL.getCode().equals(getProcessDyn().getString("status"));
    }

    @Override
    public void setRuleLog(String rulelog) {
        super.setLog(rulelog);
    }

}

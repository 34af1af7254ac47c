/*
 * Implements the process log on top of one DynamicObject record, which is bound through setLogDyn.
 * Every method tolerates an unbound record: reads return null, false or 0, and writes are ignored.
 * Values change only in memory until update saves the record.
 */
package kd.epm.emr.business.allinone.model.log;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.common.allinone.enums.ProgressStatusEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 合并处理日志类
 */
public class McDetailProcessLog implements IMcProcessLog {
    private static final WatchLogger logger = EpbsLogFactory.getWatchLogInstance(McDetailProcessLog.class);

    private DynamicObject processDyn;

    public McDetailProcessLog() {
    }

    public void setLogDyn(DynamicObject processDyn){
        this.processDyn=processDyn;
    }

    @Override
    public <T> T getProperty(String property){
        // The cast is unchecked, so asking for the wrong type fails only where the caller uses the
        // result.
        return processDyn == null ? null : (T) processDyn.get(property);
    }

    @Override
    public void setProperty(String property, Object value){
        if (processDyn != null) {
            try {
                // Any failure while setting is logged and not rethrown, so a log write does not
                // abort the caller.
                processDyn.set(property, value);
            } catch (Throwable e) {
                logger.error(e);
            }
        }
    }

    @Override
    public void setLog(String log) {
        if(StringUtils.isEmpty(log)) {
            return;
        }

        // Appends rather than replaces: existing text "a" plus new "b" becomes "a\r\nb". An empty
        // message returns early, so no blank lines are added.
        String logMsg = getProperty("log");
        log = (logMsg == null ? "" : (logMsg + "\r\n")) + log;
        setProperty("log", log);
    }

    @Override
    public void setRuleLog(String rulelog) {
        if(StringUtils.isEmpty(rulelog)) {
            return;
        }

        String logMsg = getProperty("rulelog");
        rulelog = (logMsg == null ? "" : (logMsg + "\r\n")) + rulelog;
        setProperty("rulelog", rulelog);
    }

    @Override
    public void setStatus(String status) {
        setProperty("status", status);
    }

    @Override
    public void setOperation(String operation) {
        setProperty("operation", operation);
    }

    @Override
    public void update() {
        if (processDyn != null) {
            // Saves only this one record; values set earlier persist only once this runs.
            SaveServiceHelper.save(new DynamicObject[] { processDyn });
        }
    }

    @Override
    public boolean isError() {
        return processDyn != null && ProgressStatusEnum.FAIL.getCode().equals(processDyn.getString("status"));
    }

    public DynamicObject getProcessDyn() {
        return processDyn;
    }


    @Override
    public long getId() {
        // 0 means no record is bound.
        return processDyn == null ? 0L : processDyn.getLong("id");
    }
}

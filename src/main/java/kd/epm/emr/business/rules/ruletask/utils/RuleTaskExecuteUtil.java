/*
 * Helpers for the rule task page: derived control keys, the settings label for a node type, and a
 * network mutex on a task record. requestMutex keys the lock on the task id via generateMutexKey.
 * It returns the key paired with an error text, or with null when the caller may edit.
 */
package kd.epm.emr.business.rules.ruletask.utils;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.emr.business.rules.ruletask.enums.RuleTaskNodeTypeEnum;
import kd.epm.emr.business.rules.ruletask.handler.RuleTaskNodeHandler;
import kd.epm.emr.business.rules.ruletask.handler.RuleTaskNodeHandlerFactory;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MutexServiceHelper;
import kd.epm.epbs.common.util.Pair;

public class RuleTaskExecuteUtil {


    /**
     * e.g. "nodename" → "nodename_value".
     */
    public static String getHiddenControlKey(String controlKey) {
        return controlKey + "_value";
    }

    public static String getLabelName(RuleTaskNodeTypeEnum typeEnum) {
        // With no node type, the generic task settings label is returned.
        if (typeEnum == null) {
            return ResManager.loadKDString("任务设置",
                "RuleTaskExecuteUtil_1", "epm-emr-business");
        }
        RuleTaskNodeHandler builder = RuleTaskNodeHandlerFactory.getHandler(typeEnum);
        return builder.getLabelName();
    }



    /**
     * 请求互斥
     *
     * @param dataId
     * @return 互斥键和失败提示，成功时提示为 null
     */
    public static Pair<String, String> requestMutex(long dataId) {
        String mutexKey = generateMutexKey(dataId);
        Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(mutexKey, "emr_rule_task_entity",
            "modify");
        // With no lock info, it tries to acquire the lock; a refused request returns the key with
        // the failure text.
        if (lockInfo == null) {
            boolean success = MutexServiceHelper.request(mutexKey, "emr_rule_task_entity",
                "modify");
            if (success) {
                return Pair.onePair(mutexKey, null);
            }
            return Pair.onePair(mutexKey, ResManager.loadKDString("申请互斥锁失败",
                "RuleTaskExecuteUtil_2", "epm-emr-business"));
        } else {
            // The lock is held by another user, so that user's name is looked up for the message;
            // if no user row is found, the name is blank.
            if (!RequestContext.getOrCreate().getUserId()
                .equals(lockInfo.get("userid"))) {
                QFilter filter = new QFilter("id", "=",
                    IDUtils.toLong(lockInfo.get("userid")));
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bos_user", "name",
                    new QFilter[] {filter});

                return Pair.onePair(mutexKey,
                    String.format(ResManager.loadKDString(
                        "已被%s锁定，如需修改请到日志管理-网络互斥中解锁。",
                        "RuleTaskExecuteUtil_3", "epm-emr-business"),
                        dynamicObject == null ? "" : dynamicObject.getString("name")));
            }
        }
        // Reached when the current user already holds the lock, so the call succeeds without a new
        // request.
        return Pair.onePair(mutexKey, null);
    }

    public static String generateMutexKey(long dataId) {
        // The key is the id in decimal, e.g. 1001 → "1001".
        return dataId + "";
    }

}

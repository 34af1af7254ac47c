/*
 * Writes and reads the operation log of adjustment bills in emr_databill_oplog, with one row per
 * bill and operation that records the acting user and time. saveOpRecord appends rows for a batch
 * of bills. getOpRecordList returns one bill's rows within a given model and business model.
 */
package kd.epm.emr.business.dataadjust.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.util.UserUtils;

public class DataAdjustBillOpRecordHelper {

    public static final String OP_LOG_FORM = "emr_databill_oplog";

    /**
     * 获取调整单操作记录
     *
     * @param modelId    模型Id
     * @param bizModelId 预算体系Id
     * @param billId     调整单Id
     * @return 调整单操作记录
     */
    public static List<DynamicObject> getOpRecordList(Long modelId, Long bizModelId, Long billId){
        // Sorted by optime descending, so the latest operation comes first; the user id and name
        // are read through the user reference.
        return QueryServiceHelper.query(OP_LOG_FORM, "bill,operation,user.id,user.name,optime",
                new QFilter("model", "=", modelId).and("bizmodel", "=", bizModelId).and("bill", "=", billId).toArray(),
                "optime desc");
    }

    /**
     * 保存调整单操作记录
     *
     * @param modelId  模型Id
     * @param bizModelId 预算体系Id
     * @param billIds    调整单Ids
     * @param operation  操作动作
     */
    public static void saveOpRecord(Long modelId, Long bizModelId, Collection<Object> billIds, String operation){
        List<DynamicObject> opRecord = new ArrayList<>(10);
        // The time and user are taken once before the loop, so every bill logged in one call
        // shares the same timestamp and user.
        Date now = TimeServiceHelper.now();
        Long userId = UserUtils.getUserId();
        // Each element of billIds yields one log row; an empty collection results in a save of no
        // rows.
        for (Object billId : billIds) {
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject(OP_LOG_FORM);
            opRecord.add(object);
            object.set("model", modelId);
            object.set("bizmodel", bizModelId);
            object.set("bill", billId);
            object.set("operation", operation);
            object.set("user", userId);
            object.set("optime", now);
        }
        // 保存
        SaveServiceHelper.save(opRecord.toArray(new DynamicObject[0]));
    }

}

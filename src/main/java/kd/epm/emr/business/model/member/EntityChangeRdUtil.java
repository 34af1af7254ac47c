/*
 * Helpers for the business change records on entity members. One method seeds an empty record list
 * with a default initial-add record. The list checker walks records in order and throws
 * KDBizException at the first broken rule. The model checker turns stored record rows into
 * ExcelEntityChangeRd objects, resolved against the model's change types, and hands them to the
 * list checker.
 */
package kd.epm.emr.business.model.member;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.emr.business.invest.changetype.ChangeTypeModel;
import kd.epm.emr.business.invest.changetype.InvChangeTypeHelper;
import kd.epm.emr.business.model.member.impor.ExcelEntityChangeRd;
import kd.epm.emr.common.invest.InvChangeTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;

public class EntityChangeRdUtil {

    public static void addDefaultChangeType(EpbsModelCache modelCache, DimTypeEnum dimTypeEnum, DynamicObject entityMember /* 主体成员对象 */) {
        // Only Entity dimension members get a default record; all others return untouched.
        if (dimTypeEnum != DimTypeEnum.Entity) return;
        DynamicObjectCollection dynamicObjectCollection = entityMember.getDynamicObjectCollection("bizchangerds");
        // Seeding happens only on an empty list, so existing histories are kept and repeated calls
        // add at most one row.
        if (dynamicObjectCollection.isEmpty()) {
            DynamicObject defaultDy = dynamicObjectCollection.addNew();
            Map<String, ChangeTypeModel> invChangeTypeModel = InvChangeTypeHelper.getInvChangeTypeModel(((ModelBean) modelCache.getModel()).getId());
            ChangeTypeModel changeTypeModel = invChangeTypeModel.get(InvChangeTypeEnum.initNewlyAdded.getValue());
            // If the model has no initial-add change type, the added row stays in the collection
            // with none of these fields set.
            if (changeTypeModel != null) {
                defaultDy.set("changetype", changeTypeModel.getId());
                // The effective date is taken from the member's createtime.
                defaultDy.set("bizeffdate", entityMember.get("createtime"));
                defaultDy.set("bizmodifytime", TimeServiceHelper.now());
            }
        }
    }

    public static void checkChangeType(List<ExcelEntityChangeRd> changeRdList){
        // The empty string and null start values mean the first record is never compared against a
        // previous one.
        String lastChange="";
        Date lastEffDate=null;
        for (int i = 0; i < changeRdList.size(); i++) {
            ExcelEntityChangeRd entityChangeRd = changeRdList.get(i);
            ChangeTypeModel changeTypeModel = entityChangeRd.getChangeTypeModel();
            if (changeTypeModel==null){
                throw new KDBizException(ResManager.loadKDString("变更类型不能为空。","EntityChangeRdUtil_1","epm-emr-business"));
            }
            String change = changeTypeModel.change();
            // The first record must be of the initial-add kind.
            if (i==0 && !InvChangeTypeEnum.initNewlyAdded.getChange().equals(change)){
                throw new KDBizException(ResManager.loadKDString("业务变更记录第1条的变更类型必须为新增类型。","EntityChangeRdUtil_2","epm-emr-business"));
            }
            // Only neighbouring records are compared, so add, change, add passes while add,
            // change, change fails at record 3, the 1-based position i+1.
            if (lastChange.equals(change)){
                throw new KDBizException(String.format(ResManager.loadKDString("业务变更记录第%s条的变更类型不能和上一条记录相同。","EntityChangeRdUtil_3","epm-emr-business"),i+1));
            }

            Date bizeffdate = entityChangeRd.getBizEffDate();
            // Equal dates fail as well as earlier ones. Dates are compared only when both are
            // present, but a null date still becomes lastEffDate, so the record after a dateless
            // one skips the date check.
            if (lastEffDate!=null && bizeffdate!=null && bizeffdate.compareTo(lastEffDate)<=0){
                throw new KDBizException(ResManager.loadKDString("业务变更记录的生效日期必须晚于上一条记录的生效日期。","EntityChangeRdUtil_4","epm-emr-business"));
            }
            lastEffDate=bizeffdate;
            lastChange=change;
        }
    }

    /**
     * Records are checked in collection order, and each changetype_id is looked up in the model's
     * change types. An unknown id yields a null model and raises the empty change type error;
     * bizexpdate is carried along but not checked.
     */
    public static void checkChangeType(long modelId, DynamicObjectCollection records) {
        Map<Long, ChangeTypeModel> changeTypeModels = InvChangeTypeHelper.getChangeTypeModels(modelId);
        List<ExcelEntityChangeRd> changeRdList = records.stream().map(o -> {
            ExcelEntityChangeRd excelEntityChangeRd = new ExcelEntityChangeRd(o.getLong("changetype_id"), o.getDate("bizeffdate"), o.getDate("bizexpdate"));
            excelEntityChangeRd.setChangeTypeModel(changeTypeModels.get(excelEntityChangeRd.getChangeTypeId()));
            return excelEntityChangeRd;
        }).collect(Collectors.toList());
        checkChangeType(changeRdList);
    }

}

/*
 * Presets the process dimension with one member per ProcessPreMemberEnum constant, in declaration
 * order. Each member takes the constant's number, name and aggregation operator. All members are
 * saved in one operation, which throws on a failed result.
 */
package kd.epm.emr.business.model.member.preset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.epm.epbs.common.enums.model.MemberStorageTypeEnum;
import kd.epm.epbs.common.enums.model.ProcessPreMemberEnum;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.util.OperationResultUtil;

/**
 * 流程维预设
 *
 */
public class ProcessPreset implements IMemberPreset{

    @Override
    public void createPreset(DynamicObject viewObj , DimTypeBean dimTypeBean , long parentId) {
        String memberTreeModel =  dimTypeBean.getMemberTreemodel();
        List<DynamicObject> dynamicObjectList = new ArrayList<>(20);
        Map<ProcessPreMemberEnum, Long> idMap = new HashMap<>(16);
        for (ProcessPreMemberEnum preMember : ProcessPreMemberEnum.values()) {
            // A constant's parent resolves to an id only if that parent was built earlier in the
            // loop; otherwise, including a null parent, the member goes under the given parentId,
            // so parents must be declared before their children.
            Long pid = idMap.get(preMember.getParent());
            if (pid == null) {
                pid = parentId;
            }
            DynamicObject dynamicObject = getDynamicObject(preMember.getAggoprtEnum() , preMember.getNumber(), preMember.getName().getLocaleString(), viewObj , pid,memberTreeModel);
            // Non-leaf members are dynamically calculated; leaves keep whatever storage type the
            // builder set.
            if (!preMember.isLeaf()) {
                dynamicObject.set("storagetype", MemberStorageTypeEnum.DYNAMIC_CALC.getValue());
            }
            idMap.put(preMember, dynamicObject.getLong("id"));
            dynamicObjectList.add(dynamicObject);
        }

        OperationResult operationResult = OperationServiceHelper.executeOperate("save", memberTreeModel, dynamicObjectList.toArray(new DynamicObject[0]), getOperateOption());
        if (!operationResult.isSuccess()) {
            OperationResultUtil.throwOperationResult(operationResult);
        }
    }
}

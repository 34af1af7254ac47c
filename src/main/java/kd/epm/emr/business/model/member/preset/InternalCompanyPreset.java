/*
 * Presets the internal-company dimension with four members, all saved in one operation. A None
 * member and a total member sit directly under the given parent, and an internal and an external
 * member sit under the total. All four use the ADD aggregation operator, and the total is
 * dynamically calculated.
 */
package kd.epm.emr.business.model.member.preset;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.epm.epbs.common.enums.model.AggoprtEnum;
import kd.epm.epbs.common.enums.model.MemberStorageTypeEnum;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.util.OperationResultUtil;

/**
 * 内部公司维预设
 *
 */
public class InternalCompanyPreset implements IMemberPreset{

    @Override
    public void createPreset(DynamicObject viewObj , DimTypeBean dimTypeBean , long parentId) {

        DynamicObject dimension = viewObj.getDynamicObject("dimension");

        String memberTreeModel =  dimTypeBean.getMemberTreemodel();
        String noneNumber = dimension.getString("shortnumber") + "None";
        String number  = viewObj.getString("number");
        // View numbers longer than 45 characters lose their last 15, so a 50-character number
        // becomes 35 characters before the _ICTotal, _IC and _ICO suffixes are appended.
        if (number.length() > 45) {
            number = number.substring(0, number.length() - 15);
        }
        DynamicObject icNoneMember =  getDynamicObject(AggoprtEnum.ADD ,noneNumber ,  ResManager.getLocaleString("不区分往来","InternalCompanyPreset_1", "epm-emr-opplugin"), viewObj ,parentId, memberTreeModel);
        DynamicObject icTotalMember = getDynamicObject(AggoprtEnum.ADD , number + "_ICTotal" , ResManager.getLocaleString("往来总计","InternalCompanyPreset_2", "epm-emr-opplugin"), viewObj ,parentId,memberTreeModel);

        icTotalMember.set("storagetype", MemberStorageTypeEnum.DYNAMIC_CALC.getValue());

        // The children take the total member's id as their parent before anything is saved, so the
        // total must already carry its id when built; that lets all four members go into a single
        // save.
        DynamicObject icMember  = getDynamicObject(AggoprtEnum.ADD ,number + "_IC" , ResManager.getLocaleString("内部往来","InternalCompanyPreset_3", "epm-emr-opplugin"), viewObj ,icTotalMember.getLong("id"), memberTreeModel);
        DynamicObject icoMember = getDynamicObject(AggoprtEnum.ADD ,number + "_ICO" , ResManager.getLocaleString("外部往来","InternalCompanyPreset_4", "epm-emr-opplugin"), viewObj ,icTotalMember.getLong("id"),memberTreeModel);


        OperationResult operationResult = OperationServiceHelper.executeOperate("save", memberTreeModel, new DynamicObject[]{icNoneMember, icTotalMember, icMember,icoMember},getOperateOption());
        if (!operationResult.isSuccess()) {
            OperationResultUtil.throwOperationResult(operationResult);
        }
    }
}

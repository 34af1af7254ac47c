/*
 * Presets the currency dimension with two members, numbered DC and CNY. Both are placed directly
 * under the given parent and saved together in one save operation.
 */
package kd.epm.emr.business.model.member.preset;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.epm.epbs.common.enums.model.AggoprtEnum;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.util.OperationResultUtil;

/**
 * 币种维度预设
 *
 */
public class CurrencyPreset implements IMemberPreset {
    @Override
    public void createPreset(DynamicObject viewObj, DimTypeBean dimTypeBean , long parentId) {
        String memberTreeModel = dimTypeBean.getMemberTreemodel();

        // Both members use the SKIP aggregation operator and take their display names from
        // localized resources.
        DynamicObject dcMember =  getDynamicObject(AggoprtEnum.SKIP , "DC" ,
                ResManager.getLocaleString("默认币","CurrencyPreset_1", "epm-emr-opplugin"), viewObj, parentId, memberTreeModel);
        DynamicObject cnyMember = getDynamicObject(AggoprtEnum.SKIP , "CNY" ,
                ResManager.getLocaleString("人民币","CurrencyPreset_2", "epm-emr-opplugin"), viewObj, parentId, memberTreeModel);

        // One save covers both members; if it fails, the failed result is handed to
        // OperationResultUtil to be thrown rather than returned.
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", memberTreeModel, new DynamicObject[]{dcMember,cnyMember},getOperateOption());
        if (!operationResult.isSuccess()) {
            OperationResultUtil.throwOperationResult(operationResult);
        }
    }
}

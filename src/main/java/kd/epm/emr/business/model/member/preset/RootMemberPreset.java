/*
 * Builds and saves the root member of a view's member tree. The number and name come from the
 * view, its dimension or, for route dimensions, the entity dimension; fields specific to the
 * dimension type are then filled in. The member is saved through the platform "save" operation on
 * the tree model entity. A failed save reaches the caller as a KDBizException that carries only
 * the message.
 */
package kd.epm.emr.business.model.member.preset;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.epm.emr.business.model.member.EmrMemberServiceHelper;
import kd.epm.epbs.common.enums.model.AggoprtEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.MemberStorageTypeEnum;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.util.OperationResultUtil;

/**
 * 根节点预置
 */
public class RootMemberPreset{

    /**
     * Returns the same entity object that was passed to save. The caller's option is changed in
     * place by the validPreset flag set further down.
     */
    public DynamicObject createRoot(DynamicObject viewObj, DimTypeBean dimTypeBean, long parentId, OperateOption option){
        String memberTreeModel = dimTypeBean.getMemberTreemodel();
        DynamicObject dim = viewObj.getDynamicObject("dimension");
        ILocaleString name = dim.getLocaleString("name");
        DimTypeEnum dimType = dimTypeBean.getDimTypeEnum();
        String number = viewObj.getString("number");
        // 路径维度根节点名称
        if(dimType == DimTypeEnum.Route){
            DynamicObject orgDim = viewObj.getDynamicObject("entitydimension");

            name = new LocaleString();
            number = orgDim.getString("shortnumber")+"RTotal";
            ILocaleString fixName = ResManager.getLocaleString("主体路径汇总", "RootMemberPreset_1", "epm-emr-opplugin");
            for (Map.Entry<String,String> entry : orgDim.getLocaleString("name").entrySet()){
                String fix = fixName.get(entry.getKey());
                name.put(entry.getKey(), entry.getValue() + (fix != null ? fix :""));
            }
        }

        // From dimensions take their number from the dimension itself instead of the view.
        if(dimType == DimTypeEnum.From){
            number = dim.getString("number");
        }

        DynamicObject rootEntity = EmrMemberServiceHelper.newMember(viewObj, number, name, 0L, memberTreeModel);

        // The root is set to skip aggregation whatever the dimension type.
        rootEntity.set("aggoprt", AggoprtEnum.SKIP.getValue());

        // These types get dynamic-calc storage; any other type keeps the storage type set by
        // newMember.
        if(DimTypeEnum.Version == dimType || DimTypeEnum.Currency == dimType || DimTypeEnum.Custom == dimType || DimTypeEnum.InternalCompany == dimType || DimTypeEnum.Period == dimType ||
                dimType == DimTypeEnum.From || dimType == DimTypeEnum.Route || dimType == DimTypeEnum.Process){
            rootEntity.set("storagetype",  MemberStorageTypeEnum.DYNAMIC_CALC.getValue());
        }

        // Period roots get the localized year label as name and copy the view's start and end
        // year, month and day as strings.
        if (DimTypeEnum.Period == dimType){
            rootEntity.set("name", ResManager.getLocaleString("年", "RootMemberPreset_2", "epm-emr-opplugin"));
            rootEntity.set("startyear", viewObj.getString("startyear"));
            rootEntity.set("startmonth", viewObj.getString("startmonth"));
            rootEntity.set("startday", viewObj.getString("startday"));
            rootEntity.set("endyear", viewObj.getString("endyear"));
            rootEntity.set("endmonth", viewObj.getString("endmonth"));
            rootEntity.set("endday", viewObj.getString("endday"));
        } else
        if (DimTypeEnum.InternalCompany == dimType){
            rootEntity.set("name", ResManager.getLocaleString("往来主体", "RootMemberPreset_3", "epm-emr-opplugin"));
        }

        // Set before the save, on the caller's option object, so the save operation sees the
        // validPreset variable.
        option.setVariableValue("validPreset", "1");

        try {
            OperationResult operationResult = OperationServiceHelper.executeOperate("save",
                    memberTreeModel, new DynamicObject[]{rootEntity}, option);
            if(!operationResult.isSuccess()){
                OperationResultUtil.throwOperationResult(operationResult);
            }
        }catch (Exception ex){
            throw new KDBizException(ex.getMessage());
        }

        return rootEntity;
    }

}

/*
 * Contract for per-dimension-type member presets, plus default helpers shared by implementations.
 * getOperateOption builds the save options. createNone builds and saves one undifferentiated
 * member. getDynamicObject passes its arguments to EmrMemberServiceHelper to build an unsaved
 * member with a chosen aggregation operator. The currency, internal-company and process presets
 * build members with getDynamicObject, save them with getOperateOption, and throw on a failed
 * result.
 */
package kd.epm.emr.business.model.member.preset;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.epm.emr.business.model.member.EmrMemberServiceHelper;
import kd.epm.epbs.common.enums.model.AggoprtEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.util.OperationResultUtil;

/**
 * 维成员预设接口
 *
 */
public interface IMemberPreset {

    /**
     * 预置成员
     *
     * @param viewObj
     * @param dimTypeBean
     * @param parentId
     */
    void createPreset(DynamicObject viewObj, DimTypeBean dimTypeBean, long parentId);

    default OperateOption getOperateOption() {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright",String.valueOf(true));
        option.setVariableValue("validPreset", "0");
        return option;
    }
    /**
     * 不区分
     *
     * @param viewObj
     * @param dimTypeBean
     * @param parentId
     */
    default void createNone(DynamicObject viewObj, DimTypeBean dimTypeBean , long parentId) {

        DynamicObject dimension = viewObj.getDynamicObject("dimension");

        String memberTreeModel =  dimTypeBean.getMemberTreemodel();

        // The member number is the dimension's short number plus the suffix None, e.g. short
        // number P gives PNone.
        String noneNumber = dimension.getString("shortnumber") + "None";
        ILocaleString name = new LocaleString();
        ILocaleString fixName = ResManager.getLocaleString("不区分","IMemberPreset_1", "epm-emr-opplugin");
        // Builds the name for each locale of the dimension name: the localized 不区分 prefix for that
        // locale, or nothing when that locale has no prefix, followed by the dimension name in
        // that locale.
        for (Map.Entry<String, String> entry : dimension.getLocaleString("name").entrySet()) {
            String fix = fixName.get(entry.getKey());
            name.put(entry.getKey(), (fix != null ? fix : "") + entry.getValue());
        }

        // Route dimensions discard the name built above and use one fixed localized name instead.
        if(DimTypeEnum.Route == dimTypeBean.getDimTypeEnum()) {
            name = ResManager.getLocaleString("不区分主体路径","IMemberPreset_2", "epm-emr-opplugin");
        }

        DynamicObject noneMember = EmrMemberServiceHelper.newMember(viewObj, noneNumber, name, parentId , memberTreeModel);
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", memberTreeModel, new DynamicObject[]{noneMember},getOperateOption());
        if(!operationResult.isSuccess()){
            OperationResultUtil.throwOperationResult(operationResult);
        }
    }



    default DynamicObject getDynamicObject(AggoprtEnum aggoprtEnum, String number, ILocaleString name, DynamicObject viewObj,Long parentId , String memberTreeModel) {

        return EmrMemberServiceHelper.newMemberCustomAggoprt(aggoprtEnum, viewObj, number, name, parentId,memberTreeModel);
    }

}

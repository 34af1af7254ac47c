/*
 * Picks the preset for a dimension type and runs it. getMemberPreset maps twelve dimension types
 * each to a new preset instance per call, and returns null for any other type. doCreatePreset
 * looks up the preset from the bean's dimension type and calls createPreset with the same view,
 * bean and parent id.
 */
package kd.epm.emr.business.model.member.preset;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.DimTypeBean;

/**
 * 维成员预设工厂
 *
 */
public class MemberPresetFactory {

    public static IMemberPreset getMemberPreset(DimTypeEnum dimTypeEnum) {
        if (DimTypeEnum.Version == dimTypeEnum) {
            return new VersionPreset();
        } else if (DimTypeEnum.Currency == dimTypeEnum) {
            return new CurrencyPreset();
        } else if (DimTypeEnum.Scenario == dimTypeEnum) {
            return new ScenarioPreset();
        } else if (DimTypeEnum.Custom == dimTypeEnum) {
            return new CustomPreset();
        } else if (DimTypeEnum.InternalCompany == dimTypeEnum) {
            return new InternalCompanyPreset();
        } else if (DimTypeEnum.Period == dimTypeEnum) {
            return new PeriodPreset();
        } else if (DimTypeEnum.Process == dimTypeEnum) {
            return new ProcessPreset();
        } else if (DimTypeEnum.Route == dimTypeEnum) {
            return new EntityRoutePreset();
        } else if (DimTypeEnum.From == dimTypeEnum) {
            return new FromEntityPreset();
        } else if (DimTypeEnum.Entity == dimTypeEnum) {
            return new EntityPreset();
        } else if (DimTypeEnum.Year == dimTypeEnum) {
            return new YearPreset();
        } else if (DimTypeEnum.Account == dimTypeEnum) {
            return new AccountPreset();
        }
        // Reaching here means no preset exists for the type, including a null type.
        return null;
    }



    public static void doCreatePreset(DynamicObject viewObj, DimTypeBean dimTypeBean, long parentId) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright",String.valueOf(true));
        option.setVariableValue("validPreset", "0");
        IMemberPreset memberPreset = getMemberPreset(dimTypeBean.getDimTypeEnum());
        // A null preset makes the call a no-op, so unmapped dimension types get no preset members
        // and no error.
        if (memberPreset != null) {
            memberPreset.createPreset(viewObj, dimTypeBean, parentId);
        }
    }
}

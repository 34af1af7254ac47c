/*
 * Checks the adjustment header before saving. The name must not be null, an empty String or an
 * empty ILocaleString. The number must be non-empty, must pass
 * AdjustCommonServiceHelper.checkNumber, and must not already exist in another emr_rptadjust
 * record of the same model and business model. Each failure is reported at row -1, because none of
 * these checks is tied to a sheet row.
 */
package kd.epm.emr.business.adjust.validator.spread;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.emr.business.adjust.helper.AdjustCommonServiceHelper;
import kd.epm.emr.business.adjust.model.AdjustManualModel;
import kd.epm.emr.common.adjust.model.AdjustInformationCollector;
import kd.epm.epbs.common.util.QFBuilder;

public class AdjustCheckBaseInfoSpreadValidator  extends AbstractSpreadValidator<AdjustManualModel>{

    public AdjustCheckBaseInfoSpreadValidator(AdjustInformationCollector informationCollector,String itemKey) {
        super(informationCollector,itemKey);
    }

    @Override
    protected void dealValidate() {
        Object name = getHeadModel().getName();
        if(name == null){
            this.addErrorMessage(-1,
                    ResManager.loadKDString("名称不能为空。","AdjustCheckBaseInfoSpreadValidator_1","epm-emr-business"));
        }else if(name instanceof String && StringUtils.isEmpty(name.toString())){

            this.addErrorMessage(-1,
                    ResManager.loadKDString("名称不能为空。","AdjustCheckBaseInfoSpreadValidator_1","epm-emr-business"));
            return;
        }else if(name instanceof ILocaleString && ((ILocaleString)name).isEmpty()){
            this.addErrorMessage(-1,
                    ResManager.loadKDString("名称不能为空。","AdjustCheckBaseInfoSpreadValidator_1","epm-emr-business"));
            return;
        }

        String updateNumber = getHeadModel().getNumber();
        if(StringUtils.isEmpty(updateNumber)){
            this.addErrorMessage(-1,
                    ResManager.loadKDString("编码不能为空。","AdjustCheckBaseInfoSpreadValidator_2","epm-emr-business"));
            return;
        }
        // The format rule checkNumber applies is the one spelled out in the error message below.
        if(!AdjustCommonServiceHelper.checkNumber(updateNumber)){
            this.addErrorMessage(-1,
                    ResManager.loadKDString("模板编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。","AdjustCheckBaseInfoSpreadValidator_3","epm-emr-business"));
            return;
        }
        // Excluding the record's own id lets an existing adjustment be saved again with an
        // unchanged number without matching itself.
        final QFBuilder qfBuilder = new QFBuilder("id", "!=", getHeadModel().getId());
        qfBuilder.and("model", "=", getHeadModel().getModelId());
        qfBuilder.add("bizmodel", "=", getHeadModel().getBizModelId());
        qfBuilder.and("number", "=", getHeadModel().getNumber());
        // A match on any other record means the number is taken, and the method stops after
        // reporting it.
        if(QueryServiceHelper.exists("emr_rptadjust", qfBuilder.toArray())) {
            this.addErrorMessage(-1,
                    ResManager.loadKDString("编码已存在。","AdjustCheckBaseInfoSpreadValidator_4","epm-emr-business"));
            return;
        }
    }

    @Override
    protected String getValidatorKey() {
        return "AdjustCheckBaseInfoSpreadValidator";
    }
}

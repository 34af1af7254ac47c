/*
 * For each adjustment, checks that its currency member exists. Then, for each entry, it checks
 * that every dimension member the business model requires (main dimensions, subject dimensions
 * with their optional source dimensions, and other dimensions) is set and present in the member
 * cache, and that the amounts are consistent. Only the first problem per adjustment is reported:
 * member failures jump to the next adjustment with the labeled continue, and an amount failure
 * ends that adjustment's entry loop.
 */
package kd.epm.emr.business.adjust.validator.dyna;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.ErrorLevel;
import kd.epm.emr.business.adjust.helper.AdjustDDLServiceHelper;
import kd.epm.emr.business.adjust.model.AdjustBizModelBean;
import kd.epm.emr.business.adjust.provider.AdjustMainDimProvider;
import kd.epm.emr.common.adjust.model.entity.AdjustDataBean;
import kd.epm.emr.common.adjust.model.entity.SubjectDimensionBean;
import kd.epm.emr.common.adjust.model.row.IDynamicRow;
import kd.epm.emr.common.adjust.util.AdjustCommonUtil;
import kd.epm.emr.common.model.cache.EmrMemberCacheHelper;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.util.CollectionUtils;

public class AdjustCheckDataNotNullValidator extends AbstractDynaValidator {

    @Override
    public void validate() {
        super.validate();
        // Returns before loading the business model when there is nothing to check.
        if (CollectionUtils.isEmpty(this.getCheckData().entrySet())) {
            return;
        }
        // Loaded once per run; it supplies the dimension lists iterated for every entry.
        AdjustBizModelBean bizModelBean = AdjustMainDimProvider.getBizModelBean(_ctx().getModelId(),
                _ctx().getBizModelId());

        nextAdjust:
        for (AdjustDataBean<IDynamicRow> adjustDataBean : getCheckData().values()) {
            long adjustId = adjustDataBean.getHead().getBaseDataId("id");
            long currencyId = adjustDataBean.getHead().getBaseDataId("currency");
            // When the model has no currency main dimension, the header currency is not checked.
            DimensionBean curDimBean = bizModelBean.getMainDimType2IdMap().get(DimTypeEnum.Currency);
            if (curDimBean != null) {
                // 本位币维度
                MemberBean currency = EmrMemberCacheHelper.get(this._ctx().getModelId(), curDimBean.getId())
                        .getMember(currencyId);
                // 成员不存在
                if (currency == null) {
                    addMessageAutoJoinHead(adjustId, ResManager.loadKDString("通用维%1$s成员为空或者成员已被删除，请检查。",
                            "AdjustCheckDataNotNullValidator_1", "epm-emr-business",
                            new Object[]{curDimBean.getName()}), ErrorLevel.Error);
                    // Skips this adjustment's entries entirely, so a bad currency yields a single
                    // message.
                    continue;
                }
            }

            // Per entry the order is main dimensions, subject dimensions, other dimensions and
            // then amounts; each failing check stops the whole adjustment.
            for (IDynamicRow entry : adjustDataBean.getEntries()) {
                // 主维度及科目明细判空
                for (DimensionBean bean : bizModelBean.getMainDimType2IdMap().values()) {
                    if (checkMemberNotExits(adjustId, entry, bean.getNumber())) {
                        continue nextAdjust;
                    }
                }
                for (SubjectDimensionBean subjectDimensionBean : bizModelBean.getSubjectDimBeanMap().values()) {
                    DimensionBean dimensionBean = subjectDimensionBean.getMainDimensionBean();
                    if (checkMemberNotExits(adjustId, entry, dimensionBean.getNumber())) {
                        continue nextAdjust;
                    }
                    dimensionBean = subjectDimensionBean.getFromDimensionBean();
                    // The source dimension of a subject dimension is optional and checked only
                    // when present.
                    if (dimensionBean != null) {
                        if (checkMemberNotExits(adjustId, entry, dimensionBean.getNumber())) {
                            continue nextAdjust;
                        }
                    }
                }
                for (IBizModelDim adjustFieldBean : bizModelBean.getOtherDimBeanList()) {
                    DimensionBean dimensionBean = adjustFieldBean.getDimensionBean();
                    if (checkMemberNotExits(adjustId, entry, dimensionBean.getNumber())) {
                        continue nextAdjust;
                    }
                }
                // 合计、借方、贷方判空
                if (!checkBigDecimalValNotNull(adjustId, entry)) {
                    // Same effect as continue nextAdjust, since this is the last statement of the
                    // entry loop.
                    break;
                }
            }
        }
    }

    /**
     * Valid when exactly one of debit and credit is non-zero and the sum is non-zero, or when all
     * three are zero; ^ binds tighter than &&. For example, debit 100, credit 0, sum 100 passes;
     * debit 100, credit 50, sum 50 fails; debit 0, credit 0, sum 10 fails. The sum's value is not
     * compared with debit or credit.
     */
    private boolean checkBigDecimalValNotNull(Long adjustId, IDynamicRow entry) {
        boolean isDValueEmpty = AdjustCommonUtil.isZeroBigDecimal(entry.getBigDecimal("debit"));
        boolean isCValueEmpty = AdjustCommonUtil.isZeroBigDecimal(entry.getBigDecimal("credit"));
        boolean isSumValueEmpty = AdjustCommonUtil.isZeroBigDecimal(entry.getBigDecimal("summoney"));
        boolean isNotEmpty = isDValueEmpty ^ isCValueEmpty && !isSumValueEmpty;
        boolean isAllEmpty = isDValueEmpty && isCValueEmpty && isSumValueEmpty;
        if (isNotEmpty || isAllEmpty) {
            return true;
        } else {
            addMessageAutoJoinHead(adjustId,
                    ResManager.loadKDString("金额数据不完整，请检查。", "AdjustCheckDataNotNullValidator_2",
                            "epm-emr-business", new Object[0]),
                    ErrorLevel.Error);
            return false;
        }
    }

    /**
     * 分录成员如果为空或者分录成员已被删除
     *
     * @param adjustId
     * @param entry
     * @param dimNumber
     * @return 如果返回true则中断当前数据校验，进入下一条
     */
    private boolean checkMemberNotExits(Long adjustId, IDynamicRow entry, String dimNumber) {
        // The entry field name comes from the dimension number through convertFormName, and an id
        // of 0 means the field is unset.
        long memberId = entry.getBaseDataId(AdjustDDLServiceHelper.convertFormName(dimNumber));
        if (memberId == 0) {
            addMessageAutoJoinHead(adjustId, ResManager.loadKDString("分组%1$s序号%2$s: %3$s成员为空或者成员已被删除，请检查。",
                            "AdjustCheckDataNotNullValidator_3", "epm-emr-business",
                            new Object[]{entry.getString("groupnum"),entry.getString("dseq"), dimNumber}),
                    ErrorLevel.Error);
            return true;
        }
        // The member cache is keyed by model and dimension number; a null member is reported with
        // the same message as an unset one.
        MemberBean member = EmrMemberCacheHelper.get(this._ctx().getModelId(), dimNumber).getMember(memberId);
        if (member == null) {
            addMessageAutoJoinHead(adjustId,
                    ResManager.loadKDString("分组%1$s序号%2$s: %3$s成员为空或者成员已被删除，请检查。",
                            "AdjustCheckDataNotNullValidator_3", "epm-emr-business",
                            new Object[]{entry.getString("groupnum"),entry.getString("dseq"), dimNumber}),
                    ErrorLevel.Error);
            return true;
        }
        return false;
    }

    @Override
    protected String getValidatorKey() {
        return "dataNotNullCheck#AdjustCheckDataNotNullValidator";
    }
}

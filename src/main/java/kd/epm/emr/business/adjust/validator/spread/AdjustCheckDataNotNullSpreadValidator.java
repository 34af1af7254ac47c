/*
 * Checks that the dimension members an adjustment refers to still resolve, and that each row's
 * amount columns are consistent. Common (page-level) dimensions are checked first. If any
 * field-type common dimension has a member id that no longer finds a MemberBean, one error at row
 * -1 names them all and row checking is skipped. Otherwise each effective row gets a
 * spread-dimension member check, followed by an amount check. Model and business model ids come
 * from _ctx(), so setCtx must have been called.
 */
package kd.epm.emr.business.adjust.validator.spread;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.business.adjust.helper.AdjustDDLServiceHelper;
import kd.epm.emr.business.adjust.model.AdjustManualModel;
import kd.epm.emr.common.adjust.model.AdjustInformationCollector;
import kd.epm.emr.common.adjust.model.Colmun;
import kd.epm.emr.common.adjust.util.AdjustCommonUtil;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.IDUtils;

public class AdjustCheckDataNotNullSpreadValidator extends AbstractSpreadValidator<AdjustManualModel> {

    public AdjustCheckDataNotNullSpreadValidator(AdjustInformationCollector informationCollector,String itemKey) {
        super(informationCollector,itemKey);
    }
    @Override
    protected void dealValidate() {
        // The names are collected so that one message can list every bad common dimension, rather
        // than raising one error per dimension.
        Set<String> comEtyDimSet = new HashSet<>(16);
        getHeadModel().getRunningTimePageLayout().getCommonDimMemMap().forEach((dimId, val) -> {
            IBizModelDim baseBean = EpbsModelCacheHelper.get(_ctx().getModelId()).getBizModelById(_ctx().getBizModelId()).getBizModelDim(dimId);
            // Only BizModelFieldBean dimensions are checked; other dimension kinds are skipped
            // even if their member is missing.
            if (baseBean instanceof BizModelFieldBean) {
                MemberBean memberBean = EpbsMemberCacheHelper.get(_ctx().getModelId(),dimId).getMember(IDUtils.toLong(val));
                if (memberBean == null) {
                    comEtyDimSet.add(baseBean.getNameString());
                }
            }
        });
        if (!comEtyDimSet.isEmpty()) {
            // The set of names is passed as the format argument that fills %s in the message.
            this.addErrorMessage(-1,
                    ResManager.loadKDString("通用维“%s”成员为空或已被删除，请检查。", "AdjustCheckDataNotNullSpreadValidator_1", "epm-emr-business",comEtyDimSet));
            return;
        }
        iterator(row -> {
            boolean isSuccess;
            // Because && short-circuits, the amount check runs only when the dimension check
            // passed, so a row gets at most one of the two messages.
            isSuccess = checkDimensionMemNotNull(row) && checkBigDecimalValNotNull(row);
        });
    }

    /**
     * 检查维成员是否已经删除
     *
     * @param row
     */
    private boolean checkDimensionMemNotNull(Integer row) {
        Set<String> sprEtyDimSet = new HashSet<>(16);
        getHeadModel().getRunningTimePageLayout().getSpreadDimMemSet().forEach(dimId -> {
            IBizModelDim baseBean = EpbsModelCacheHelper.get(_ctx().getModelId()).getBizModelById(_ctx().getBizModelId()).getBizModelDim(dimId);
            // The column is found by a sign derived from the dimension number. A dimension with no
            // matching column in this sheet is skipped for every row.
            Colmun colmun = getAreaPositionManger().getColmunBySign(AdjustDDLServiceHelper.convertFormName(baseBean.getNumber()));
            if(colmun!=null) {
                if (baseBean instanceof BizModelFieldBean) {
                    Cell cell = getSpreadManger().getSheet().getCellNotAdd(row, colmun.getCol());
                    // A cell that does not exist, or whose "memId" does not resolve to a member,
                    // marks the dimension as empty or deleted.
                    if (cell == null || EpbsThreadCache.findMemberBeanById(_ctx().getModelId(), baseBean.getNumber(), IDUtils.toLong(cell.getUserObject("memId"))) == null) {
                        sprEtyDimSet.add(baseBean.getNameString());
                    }
                }
            }
        });
        if (!sprEtyDimSet.isEmpty()) {
            this.addErrorMessage(row,
                    ResManager.loadKDString("维度“%s”成员为空或已被删除，请检查。", "AdjustCheckDataNotNullSpreadValidator_4", "epm-emr-business",sprEtyDimSet));
            return false;
        }
        return true;
    }

    /**
     * 校验金额数据是否非法
     *
     * @param row
     */
    private boolean checkBigDecimalValNotNull(Integer row) {
        Colmun debitColmun = getAreaPositionManger().getColmunBySign("debit");
        Colmun creditColmun = getAreaPositionManger().getColmunBySign("credit");
        Colmun summoneyColmun = getAreaPositionManger().getColmunBySign("summoney");
        Cell debitCell = getSpreadManger().getSheet().getCell(row, debitColmun.getCol());
        Cell creditCell = getSpreadManger().getSheet().getCell(row, creditColmun.getCol());
        Cell summoneyCell = getSpreadManger().getSheet().getCell(row, summoneyColmun.getCol());

        // A column counts as empty when its converted value is zero according to isZeroBigDecimal.
        boolean isDValueEmpty = AdjustCommonUtil.isZeroBigDecimal(AdjustCommonUtil.convertToBigDecimal(debitCell.getValue()));
        boolean isCValueEmpty = AdjustCommonUtil.isZeroBigDecimal(AdjustCommonUtil.convertToBigDecimal(creditCell.getValue()));
        boolean isSumValueEmpty = AdjustCommonUtil.isZeroBigDecimal(AdjustCommonUtil.convertToBigDecimal(summoneyCell.getValue()));
        // 借/贷只能有一个非空，且金额列不能为空
        boolean isNotEmpty = isDValueEmpty ^ isCValueEmpty && !isSumValueEmpty;
        // 全部为空
        boolean isAllEmpty = isDValueEmpty && isCValueEmpty && isSumValueEmpty;
        // Since ^ binds tighter than &&, a row passes when exactly one of debit and credit is
        // non-zero with a non-zero sum, or when all three are zero. Debit 100, credit 0, sum 100
        // passes. Debit 100, credit 50, sum 150 fails, because the XOR is false and the row is not
        // all zero. Debit 0, credit 0, sum 100 fails too.
        if (!isNotEmpty && !isAllEmpty) {
            this.addErrorMessage(row,
                    ResManager.loadKDString("金额数据不完整，请检查。", "AdjustCheckDataNotNullSpreadValidator_5", "epm-emr-business"));
            return false;
        }
        return true;
    }


    @Override
    protected String getValidatorKey() {
        return "AdjustCheckDataNotNullSpreadValidator";
    }
}

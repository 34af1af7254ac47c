/*
 * Validates the dimension members used by an adjustment and the data type of each row's member
 * combination. Every common dimension member is first passed to checkDimMem at row -1, and its
 * dimension number and member id are collected into a map. Only if the collector still reports
 * success is each non-link effective row checked. For such a row, the common map is copied, each
 * dimension column's member id is overlaid and checked, and the full combination's data type is
 * looked up. A row gets an error when that type's code fails MemberDataTypeEnum.isDyCalc.
 */
package kd.epm.emr.business.adjust.validator.spread;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.business.adjust.model.AdjustManualModel;
import kd.epm.emr.business.adjust.provider.AdjustMainDimProvider;
import kd.epm.emr.common.adjust.model.AdjustInformationCollector;
import kd.epm.emr.common.adjust.model.Colmun;
import kd.epm.epbs.business.model.bizmodel.BizModelMemberServiceHelper;
import kd.epm.epbs.business.model.bizmodel.MemberDataType;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.enums.MemberDataTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.DrCRDirectEnum;
import kd.epm.epbs.common.model.bean.AccountBaseMemberBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.IDUtils;

public class AdjustCheckDimMemSpreadValidator extends AbstractSpreadValidator<AdjustManualModel> {

    public AdjustCheckDimMemSpreadValidator(AdjustInformationCollector informationCollector,String itemKey) {
        super(informationCollector,itemKey);
    }

    @Override
    protected void dealValidate() {
        final Map<String, Object> commonDimMemMap = new HashMap<>(16);
        getHeadModel().getRunningTimePageLayout().getCommonDimMemMap().forEach((dimId, val) -> {
            DimensionBean dimensionBean = EpbsModelCacheHelper
                    .get(getHeadModel().getModelId())
                    .getDimensionById(dimId);
            checkDimMem(-1, dimensionBean, val);
            // Keyed by dimension number, the same key the row pass uses, so a column for the same
            // dimension replaces the common value in a row's copy.
            commonDimMemMap.put(dimensionBean.getNumber(), val);
        });
        // One helper is created and reused for every row's data-type lookup.
        BizModelMemberServiceHelper modelMemberServiceHelper = new BizModelMemberServiceHelper(getHeadModel().getModelId(), getHeadModel().getBizModelId());
        // isSuccess reads the shared collector, so any error already recorded there, from this
        // pass or from another validator using the same collector, skips every row check.
        if (isSuccess()) {
            iterator(row -> {
                if(!isLinkRow(row)){
                    // A fresh copy per row keeps one row's member ids from leaking into the next
                    // row's combination.
                    final Map<String, Object> spreadDimMemMap = new HashMap<>(commonDimMemMap);
                    for (Colmun colmun : getAreaPositionManger().getColmunList()) {
                        // Only columns bound to a dimension contribute a member id; amount and
                        // other columns are ignored.
                        if (!IDUtils.isNull(colmun.getDimId())) {
                            DimensionBean dimensionBean = EpbsModelCacheHelper
                                    .get(getHeadModel().getModelId())
                                    .getDimensionById(colmun.getDimId());
                            Object membId = getSpreadManger().getSheet().getCell(row, colmun.getCol()).getUserObject("memId");
                            checkDimMem(row, dimensionBean, membId);
                            spreadDimMemMap.put(dimensionBean.getNumber(), membId);
                        }
                    }
                    // The lookup uses the complete combination, made of common members overlaid
                    // with this row's members.
                    final MemberDataType memberDataType = modelMemberServiceHelper.getMemberDataTypeById(spreadDimMemMap);
                    if (!MemberDataTypeEnum.isDyCalc(memberDataType.getMemberDataTypeEnum().getCode())) {
                        addErrorMessage(row,
                                ResManager.loadKDString("本行数据类型应为数值类型。","AdjustCheckDimMemSpreadValidator_6","epm-emr-business"));
                    }
                }
            });
        }
    }

    private void checkDimMem(final int row, DimensionBean dimensionBean,Object val) {
        // A null value, or an id that resolves to no member, returns without a message; this
        // method only judges members that exist.
        MemberBean memberBean = null== val ? null:EpbsThreadCache.findMemberBeanById(getHeadModel().getModelId(), dimensionBean.getNumber(), IDUtils.toLong(val.toString()));
        if (memberBean == null) {
            return;
        }
        // Organisation (entity) members are validated against the current process member; other
        // dimensions only get the account direction check.
        if (getHeadModel().getEntityDimId().equals(dimensionBean.getId())) {
            DimensionBean processBean = AdjustMainDimProvider.getMainDimByDimType(getHeadModel().getModelId(), getHeadModel().getBizModelId(), DimTypeEnum.Process);
            if (processBean != null) {
                MemberBean processMemberBean = EpbsThreadCache.findMemberBeanById(getHeadModel().getModelId(), processBean.getNumber(), getHeadModel().getProcessId());
                if (processMemberBean != null) {
                    /**
                     * 1. 组织节点 和 流程节点 关系
                     *     CADJ：编制 -> 组织节点必需为：非明细节点
                     *     ERADJ，RADJ：整合过程调整，报告过程调整 -> 只能选择业务单元（即明细节点）
                     * 2. 非重分类过程
                     */
                    if (!AdjustMainDimProvider.isRelaProcess(processMemberBean)) {
                        // Process numbers other than CADJ, ERADJ and RADJ impose no leaf rule on
                        // the organisation member.
                        if ("CADJ".equals(processMemberBean.getNumber())) {
                            if (memberBean.isLeaf()) {
                                this.addErrorMessage(row,
                                        ResManager.loadKDString("组织节点需为非明细节点", "AdjustCheckDimMemSpreadValidator_2", "epm-emr-business"));
                                return;
                            }
                        } else if ("ERADJ".equals(processMemberBean.getNumber()) || "RADJ".equals(processMemberBean.getNumber())) {
                            if (!memberBean.isLeaf()) {
                                this.addErrorMessage(row,
                                        ResManager.loadKDString("组织节点需为明细节点", "AdjustCheckDimMemSpreadValidator_3", "epm-emr-business"));
                                return;
                            }
                        }
                    }
                }
            }
        } else {
            // Only account members are checked for a debit/credit direction; members of other
            // dimension types pass.
            if (dimensionBean.getDimType().getDimTypeEnum() == DimTypeEnum.Account) {
                // The cast assumes that account members carry an AccountBaseMemberBean; any other
                // base bean type would throw ClassCastException here.
                String accountDrCr = ((AccountBaseMemberBean) memberBean.getBaseMemberBean()).getDrcrDirect();

                // An account whose direction equals the NONE index is reported, while checking of
                // the row continues.
                if(DrCRDirectEnum.NONE.getIndex().equals(accountDrCr)) {
                    this.addErrorMessage(row,
                            ResManager.loadKDString("请检查科目是否存在借贷算法。", "AdjustCheckDimMemSpreadValidator_4", "epm-emr-business"));
                }
            }

        }
    }

    @Override
    protected String getValidatorKey() {
        return "AdjustCheckDimMemSpreadValidator";
    }

}

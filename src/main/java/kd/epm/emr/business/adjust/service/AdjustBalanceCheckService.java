/*
 * Groups the lines of an adjustment by balance group and finds groups whose debit and credit do
 * not agree. There are two entry points. One reads spreadsheet rows located through
 * AreaPositionManger column signs, and the other reads in-memory dynamic rows. Both skip linked
 * rows, key each row by a group number or by a subject-dimension member number, and add it to an
 * AdjustBalanceCheckModel created the first time its key appears. isBalance and computeIfNoBalance
 * test each group with isDataBalance(ZERO), and getNonBalanceDataWithInfo turns the unbalanced
 * groups into localized messages.
 */
package kd.epm.emr.business.adjust.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.epm.emr.business.adjust.helper.AdjustDDLServiceHelper;
import kd.epm.emr.business.adjust.model.AdjustBalanceCheckModel;
import kd.epm.emr.business.adjust.model.AdjustManualModel;
import kd.epm.emr.business.adjust.model.AreaPositionManger;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.common.adjust.enums.AdjustBalanceTypeEnum;
import kd.epm.emr.common.adjust.model.Colmun;
import kd.epm.emr.common.adjust.model.row.IDynamicRow;
import kd.epm.emr.common.adjust.util.AdjustCommonUtil;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.emr.common.spread.sheet.ISheet;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

import org.apache.commons.lang.BooleanUtils;

public class AdjustBalanceCheckService {

    /**
     * Used for every member lookup, and for the dimension cache lookup in the dynamic-row path;
     * bizModelId is only stored and returned by its getter.
     */
    private long modelId;
    private long bizModelId;

    public AdjustBalanceCheckService(long modelId, long bizModelId) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
    }

    /**
     * 使用手工调整表，平衡校验
     *
     * @return 返回不平数据分组
     */
    public Map<String, AdjustBalanceCheckModel> checkAdjustBalance(AdjustManualModel adjustModel, ISheetManager spreadManager) {
        // UNBALANCE is checked the same way as BALANCE, so in this sheet path only BALANCEWITHORG
        // changes how rows are keyed.
        AdjustBalanceTypeEnum balanceType =  AdjustBalanceTypeEnum.getEnumByIndex(adjustModel.getBalancetype());
        if (AdjustBalanceTypeEnum.UNBALANCE == balanceType)
            balanceType = AdjustBalanceTypeEnum.BALANCE;

        ISheet sheet = spreadManager.getSheet();
        // The subject dimension comes from the adjustment's entity dimension id; its number both
        // names the subject column sign (through convertFormName) and scopes the member lookup.
        DimensionBean subjectDim = EpbsModelCacheHelper.get(adjustModel.getModelId()).getDimensionById(adjustModel.getEntityDimId());

        AreaPositionManger positionManger = new AreaPositionManger(spreadManager);
        // Each column is found by its sign and supplies the column index passed to getCell for
        // every row.
        Colmun groupBalanceColmun = positionManger.getColmunBySign("groupnum");
        Colmun subjectColmun = positionManger.getColmunBySign(AdjustDDLServiceHelper.convertFormName(subjectDim.getNumber()));
        Colmun crebitColmun = positionManger.getColmunBySign("credit");
        Colmun debitColmun = positionManger.getColmunBySign("debit");

        // A HashMap, so the returned groups come in no defined order.
        Map<String, AdjustBalanceCheckModel> groupRowsMap = new HashMap<>(16);
        for (Integer rowIndex : positionManger.getEffectiveRowList()) {

            Cell groupCell = sheet.getCell(rowIndex, groupBalanceColmun.getCol());
            // A true islink user object on the group cell keeps the row out of every group; a
            // missing flag (null) counts as not linked.
            Boolean isLink = (Boolean)groupCell.getUserObject("islink");
            if(BooleanUtils.isTrue(isLink)) {
                continue;
            }
            String groupkey;

            // With BALANCEWITHORG the key is the number of the member whose id is stored as memId
            // on the subject cell; an unknown member falls into the empty-string group.
            if (balanceType == AdjustBalanceTypeEnum.BALANCEWITHORG) {
                Cell subjectCell = sheet.getCell(rowIndex, subjectColmun.getCol());
                MemberBean memberBean = EpbsThreadCache.findMemberBeanById(getModelId(), subjectDim.getNumber(), (Long)subjectCell.getUserObject("memId"));
                groupkey = memberBean == null ? "" : memberBean.getNumber();
            } else {
                // Otherwise the group cell's value is the key, e.g. a cell holding 3 gives key
                // "3", and an empty cell gives "".
                groupkey = groupCell.getValue() == null ? "" : groupCell.getValue().toString();
            }
            // The first row with a key creates its model through the String constructor; later
            // rows with that key reuse it.
            AdjustBalanceCheckModel adjustBalanceResult = groupRowsMap.computeIfAbsent(groupkey, AdjustBalanceCheckModel::new);
            // Cell values go through convertToBigDecimal before reaching the group model, and the
            // row index is kept so unbalanced rows can be located in the sheet.
            adjustBalanceResult.setDebitSum(AdjustCommonUtil.convertToBigDecimal(sheet.getCell(rowIndex, debitColmun.getCol()).getValue()));
            adjustBalanceResult.setCreditSum(AdjustCommonUtil.convertToBigDecimal(sheet.getCell(rowIndex, crebitColmun.getCol()).getValue()));
            adjustBalanceResult.getRows().add(rowIndex);
        }
        return groupRowsMap;
    }

    public long getBizModelId() {
        return bizModelId;
    }

    public long getModelId() {
        return modelId;
    }

    /**
     * 使用动态表内存，平衡校验
     */
    public Map<String, AdjustBalanceCheckModel<IDynamicRow>> checkAdjustBalance(IDynamicRow adjust, Collection<IDynamicRow> adjustDatas) {
        // Reads the balance type from the head field balancetype and the subject dimension id from
        // subjecttype, then delegates.
        return this.checkAdjustBalance(
                AdjustBalanceTypeEnum.getEnumByIndex(adjust.getString("balancetype")),
                adjust.getLong("subjecttype"),
                adjustDatas
        );
    }

    private Map<String, AdjustBalanceCheckModel<IDynamicRow>> checkAdjustBalance(AdjustBalanceTypeEnum balanceTypeEnum, Long subjectType, Collection<IDynamicRow> adjustDatas) {

        // UNBALANCE is normalized to BALANCE here as well.
        if (AdjustBalanceTypeEnum.UNBALANCE == balanceTypeEnum)
            balanceTypeEnum = AdjustBalanceTypeEnum.BALANCE;

        DimensionBean subjectDim = EpbsModelCacheHelper.get(getModelId()).getDimensionById(subjectType);

        Map<String, AdjustBalanceCheckModel<IDynamicRow>> groupRowsMap = new HashMap<>(16);
        for (IDynamicRow adjustData : adjustDatas) {
            Boolean isLink = adjustData.getBoolean("islink");
            if(isLink) {
                continue;
            }

            String groupkey;
            // Only BALANCE, including a normalized UNBALANCE, keys by groupnum here; every other
            // type, BALANCEWITHORG included, keys by the number of the subject-dimension member
            // stored on the row.
            if (balanceTypeEnum == AdjustBalanceTypeEnum.BALANCE) {

                groupkey = adjustData.getString("groupnum");
            } else {
                // The base-data field name is derived from the subject dimension number in the
                // same way as the column sign in the sheet path.
                Long entity = adjustData.getBaseDataId(AdjustDDLServiceHelper.convertFormName(subjectDim.getNumber()));
                MemberBean entityBean = EpbsThreadCache.findMemberBeanById(getModelId(), subjectDim.getNumber(), entity);
                groupkey = entityBean == null ? "" : entityBean.getNumber();
            }

            // Null and empty keys are merged into the "" group.
            AdjustBalanceCheckModel<IDynamicRow> adjustBalanceResult = groupRowsMap.computeIfAbsent(StringUtils.isEmpty(groupkey) ? "" : groupkey, AdjustBalanceCheckModel::new);

            // Debit and credit are read directly as BigDecimal, and the row object itself is kept
            // for consumers.
            adjustBalanceResult.setDebitSum(adjustData.getBigDecimal("debit"));
            adjustBalanceResult.setCreditSum(adjustData.getBigDecimal("credit"));
            adjustBalanceResult.getRows().add(adjustData);
        }
        return groupRowsMap;
    }

    public boolean isBalance(IDynamicRow adjust, Collection<IDynamicRow> adjustDatas) {
        // True when no group is unbalanced; an empty collection, or one holding only linked rows,
        // produces no groups and so counts as balanced, because allMatch on an empty stream is
        // true.
        return this.checkAdjustBalance(adjust, adjustDatas).values().stream().allMatch(e -> e.isDataBalance(BigDecimal.ZERO));
    }

    public boolean computeIfNoBalance(AdjustBalanceTypeEnum balanceType, IDynamicRow adjust, Collection<IDynamicRow> adjustDatas, Consumer<AdjustBalanceCheckModel<IDynamicRow>> consumer) {

        // The balance type comes from the caller, not from the head's balancetype, so the same
        // rows can be checked under another rule; only subjecttype is read from adjust.
        Map<String, AdjustBalanceCheckModel<IDynamicRow>> adjustBalanceCheckModelMap = this.checkAdjustBalance(balanceType, adjust.getLong("subjecttype"), adjustDatas);
        boolean isNoBalance =false;
        // Every unbalanced group is passed to the consumer, not just the first, and the return
        // value says whether any was found.
        for (Map.Entry<String, AdjustBalanceCheckModel<IDynamicRow>> entry : adjustBalanceCheckModelMap.entrySet()) {
            if (!entry.getValue().isDataBalance(BigDecimal.ZERO)) {
                isNoBalance = true;
                consumer.accept(entry.getValue());
            }
        }
        return isNoBalance;
    }

    /**
     * 获取所有不平数据行信息，包含分组及计算公式
     */
    public List<String> getNonBalanceDataWithInfo(AdjustBalanceTypeEnum balanceTypeEnum,
                                                  Map<String, AdjustBalanceCheckModel> map) {

        List<String> list = new ArrayList<>(10);
        String groupName;
        // The label prefix follows the balance type: organization for BALANCEWITHORG, group number
        // for any other type.
        if (balanceTypeEnum == AdjustBalanceTypeEnum.BALANCEWITHORG) {
            groupName = ResManager.loadKDString("组织-", "AdjustBalanceCheckService_1", "epm-emr-business", new Object[0]);
        } else {
            groupName = ResManager.loadKDString("分组号-", "AdjustBalanceCheckService_2", "epm-emr-business", new Object[0]);
        }

        // Template positions: 1 label, 2 group key, 3 debit total, 4 credit total, 5 difference.
        final String msg = ResManager.loadKDString("%1$s %2$s，借方金额%3$s，贷方金额%4$s，借贷差额%5$s，不平衡校验请检查；", "AdjustBalanceCheckService_3", "epm-emr-business", new Object[0]);

        // Map keys are ignored; the message uses the key stored in each model.
        map.forEach((k, v) -> {
            if (!v.isDataBalance(BigDecimal.ZERO)) {
                String groupKey = v.getGroupKey();

                String msgFormat;
                // isDefualtBalance selects the message with amounts; otherwise the message says
                // the change type and custom dimensions are incomplete and gives no amounts.
                if(v.isDefualtBalance()) {

                    // stripTrailingZeros followed by toPlainString prints 100.00 as "100" rather
                    // than "1E+2", and 12.50 as "12.5".
                    String debitSum = v.getDebitSum().stripTrailingZeros().toPlainString();
                    String creditSum = v.getCreditSum().stripTrailingZeros().toPlainString();
                    String debitSubCreditAbsSum = v.getDebitSubCreditWithAbs();
                    msgFormat = String.format(msg, groupName, groupKey, debitSum, creditSum, debitSubCreditAbsSum);
                } else {
                    msgFormat = String.format(ResManager.loadKDString("%1$s %2$s变动类型和自定义维度不完整，不平衡校验请检查。", "AdjustBalanceCheckService_4", "epm-emr-business", new Object[0]), groupName, groupKey);
                }

                // Each message is followed directly by the group's compute formula text.
                list.add(msgFormat + v.getComputeFormula());
            }
        });
        return list;
    }
}

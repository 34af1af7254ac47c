/*
 * Checks whether the user may change the dimension members behind an adjust-entry sheet, and
 * records errors for the members flagged under a READ_NO permission context. Admin users skip the
 * whole check. The page layout's common dimensions are checked first; any hit yields one
 * sheet-level error and stops, so the grid is checked only when all common members pass. Otherwise
 * each dimension column's cell member ids are gathered per row and queried in one batch per
 * column. The flagged rows are then grouped so each row gets one message listing its dimension
 * names.
 */
package kd.epm.emr.business.adjust.validator.spread;

import com.google.common.collect.HashMultimap;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.business.adjust.model.AdjustManualModel;
import kd.epm.emr.business.adjust.provider.AdjustMainDimProvider;
import kd.epm.emr.common.adjust.model.AdjustInformationCollector;
import kd.epm.emr.common.adjust.model.Colmun;
import kd.epm.epbs.business.permission.data.context.EpbsPermContext;
import kd.epm.epbs.business.permission.data.context.PermContext;
import kd.epm.epbs.business.permission.data.factory.DimPermFactory;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.LongUtil;

/**
 * 调整录入-维度成员权限校验
 *
 */
public class AdjustCheckDimMemberPermSpreadValidator extends AbstractSpreadValidator<AdjustManualModel> {

    /**
     * @param informationCollector 上下文
     * @param itemKey              按钮key
     */
    public AdjustCheckDimMemberPermSpreadValidator(AdjustInformationCollector informationCollector, String itemKey) {
        super(informationCollector, itemKey);
    }

    @Override
    protected void dealValidate() {
        // One context, built for the head's model, serves both the common-dimension check and the
        // grid check, so both use the same permission type.
        PermContext noPermCtx = new EpbsPermContext(_ctx().getModelId(), DataPermTypeEnum.READ_NO);
        // An admin returns before any message is added.
        if (noPermCtx.isAdmin()) return;

        // 校验通用维度权限
        Set<String> noPermSet = new HashSet<>(16);
        // Each entry maps a dimension id to its selected member, whose value is turned into a Long
        // before the per-member check.
        getHeadModel().getRunningTimePageLayout().getCommonDimMemMap().forEach((dimId, val) -> {
            IBizModelDim fieldBean = EpbsModelCacheHelper.get(_ctx().getModelId())
                    .getBizModelById(getHeadModel().getBizModelId())
                    .getBizModelDim(dimId);
            if (DimPermFactory.getInstance().check(noPermCtx, fieldBean.getNumber(), IDUtils.toLong(val))) {
                // A set keeps each dimension name once, and the message prints the whole set, for
                // example "[Entity, Year]".
                noPermSet.add(fieldBean.getNameString());
            }
        });
        if (CollectionUtils.isNotEmpty(noPermSet)) {
            addErrorMessage(-1, String.format(
                    ResManager.loadKDString("通用维度%1$s无权或只读，不能进行操作。", "AdjustCheckDimMemberPermSpreadValidator_1", "epm-emr-business", new Object[0]), noPermSet
            ));
            noPermSet.clear();
            // Returning here means the grid is never scanned when a common dimension already
            // fails.
            return;
        }

        // 流程为关联流程时不需要校验组织维度权限
        DimensionBean processDimBean = AdjustMainDimProvider.getMainDimByDimType(getHeadModel().getModelId(), getHeadModel().getBizModelId(), DimTypeEnum.Process);
        // This is false when the business model has no process dimension; otherwise it depends on
        // the member found for the head's process id.
        boolean isRelaProcess = processDimBean != null && AdjustMainDimProvider.isRelaProcess(
                EpbsThreadCache.findMemberBeanById(getHeadModel().getModelId(), processDimBean.getNumber(), getHeadModel().getProcessId()));

        // Keys are sheet rows and values are dimension names; a name is stored once per row even
        // if several cells of that dimension fail.
        HashMultimap<Integer, String> resultMap = HashMultimap.create();
        for (Colmun colmun : this.getAreaPositionManger().getColmunList()) {
            // 没维度
            if (!IDUtils.isNotNull(colmun.getDimId())) {
                continue;
            }
            // 关联流程不需要校验组织维度
            if (isRelaProcess && Objects.equals(colmun.getDimId(), getHeadModel().getEntityDimId())) {
                continue;
            }

            // The map runs from member id to rows, so a member used in rows 3 and 7 becomes one
            // key with {3, 7} and is queried once.
            HashMultimap<Long, Integer> result = HashMultimap.create();
            this.iterator(row -> {
                // The member id is read from the cell's "memId" user object at this row and the
                // column's index; cells without a valid id are ignored.
                Long membId = LongUtil.toLong(getSpreadManger().getSheet().getCell(row, colmun.getCol()).getUserObject("memId"));
                if (IDUtils.isNotNull(membId)) {
                    result.put(membId, row);
                }
            });
            // With no member ids in the column, the model lookup and the permission query are
            // skipped.
            if (result.isEmpty()) {
                continue;
            }
            IBizModelDim baseBean = EpbsModelCacheHelper.get(_ctx().getModelId())
                    .getBizModelById(getHeadModel().getBizModelId())
                    .getBizModelDim(colmun.getDimId());

            // Only dimensions backed by a BizModelFieldBean are checked; any other kind of
            // dimension adds no error.
            if (baseBean instanceof BizModelFieldBean) {
                Collection<Long> noPermCollection = DimPermFactory.getInstance().getMembIds(noPermCtx, baseBean.getNumber(), result.keySet());
                if (!noPermCollection.isEmpty()) {
                    // Each flagged id is expanded back to its rows, so if member 1001 is flagged,
                    // rows 3 and 7 both get this dimension's name.
                    noPermCollection.forEach(noPermId -> result.get(noPermId).forEach(row -> resultMap.put(row, baseBean.getNameString())));
                }
            }
        }
        // One error per row, listing every flagged dimension name for that row.
        resultMap.asMap().forEach((row, dimSet) -> addErrorMessage(row, String.format(
                ResManager.loadKDString("表格维度%1$s无权或只读，不能进行操作。", "AdjustCheckDimMemberPermSpreadValidator_2", "epm-emr-business", new Object[0]), dimSet
        )));
    }

    @Override
    protected String getValidatorKey() {
        return "CheckDimMemberPerm|spread";
    }


}

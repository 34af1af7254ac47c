/*
 * Checks that the current user has write permission on the dimension members an adjustment
 * document uses, first on the head's organization member and then on each detail row. No check is
 * made for empty input, for administrators, or for business models that are not multi-dimensional
 * non-extension models. The writable member ids of a dimension are fetched on first use and kept
 * by dimension number in a map shared by the head and detail checks for one validate call.
 * Dimensions whose ids are in the optional set given to the constructor are never checked.
 */
package kd.epm.emr.business.adjust.validator.dyna;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.ErrorLevel;
import kd.epm.emr.business.adjust.helper.AdjustDDLServiceHelper;
import kd.epm.emr.business.adjust.model.AdjustBizModelBean;
import kd.epm.emr.business.adjust.provider.AdjustMainDimProvider;
import kd.epm.emr.common.adjust.model.entity.AdjustDataBean;
import kd.epm.emr.common.adjust.model.row.IDynamicRow;
import kd.epm.epbs.business.permission.data.context.EpbsPermContext;
import kd.epm.epbs.business.permission.data.context.PermContext;
import kd.epm.epbs.business.permission.data.factory.DimPermFactory;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.util.CollectionUtils;

public class AdjustCheckPermValidator extends AbstractDynaValidator {

    /**
     * Null when the no-argument constructor is used, which means no dimension is skipped.
     */
    private Set<Long> skipCheckDimIds;

    public AdjustCheckPermValidator() {
    }

    public AdjustCheckPermValidator(Set<Long> skipCheckDimIds) {
        this.skipCheckDimIds = skipCheckDimIds;
    }

    @Override
    public void validate() {
        super.validate();
        if (getCheckData() == null || CollectionUtils.isEmpty(getCheckData().entrySet())) {
            return;
        }
        PermContext writePermCtx = new EpbsPermContext(_ctx().getModelId(), DataPermTypeEnum.WRITE);
        if (writePermCtx.isAdmin()) {
            return;
        }

        AdjustBizModelBean adjustBizModelBean = AdjustMainDimProvider.getBizModelBean(_ctx().getModelId(), _ctx().getBizModelId());
        if (!adjustBizModelBean.getBizModelBean().isMultiAndNotExtModel()) {
            // 仅多维且非扩展的模型参与权限校验
            return;
        }
        // Holds the writable member ids keyed by dimension number. computeIfAbsent does not store
        // a null result, so a dimension with no restriction is fetched again each time it is used.
        Map<String, Collection<Long>> tempMap = new HashMap<>();
        for (AdjustDataBean<IDynamicRow> adjustDataBean : getCheckData().values()) {
            // A true result (head denied, head dimension unresolved, or head dimension skipped)
            // means detail rows are not checked, so such a document gets at most the head message.
            if (validateHeadMemPerm(adjustDataBean, writePermCtx, adjustBizModelBean, tempMap)) {
                continue;
            }
            validateDetailMemPerm(adjustDataBean, writePermCtx, adjustBizModelBean, tempMap);
        }
    }

    /**
     * 校验明细数据权限
     *
     * @param adjustDataBean      数据行
     * @param writePermCtx        写权限
     * @param adjustBizModelBean  业务模型
     * @param tempMap             按维度缓存的可写成员
     */
    private void validateDetailMemPerm(AdjustDataBean<IDynamicRow> adjustDataBean, PermContext writePermCtx, AdjustBizModelBean adjustBizModelBean,
                                       Map<String, Collection<Long>> tempMap) {
        // The dimensions come from the keys of the business model's field map; an id with no
        // cached dimension becomes null and is skipped in the loop below.
        List<DimensionBean> dimensionList =
                adjustBizModelBean.getBizModelBean().getBizModelFieldMap()
                        .keySet().stream()
                        .map(dimId -> (DimensionBean) adjustBizModelBean.getModelCache().getDimensionById(dimId))
                        .collect(Collectors.toList());
        StringBuilder stringBuilder = new StringBuilder();
        List<IDynamicRow> entries = adjustDataBean.getEntries();
        // An index loop is used because the message shows the row number as i + 1.
        for (int i = 0; i < entries.size(); i++) {
            IDynamicRow entry = entries.get(i);
            for (DimensionBean dimension : dimensionList) {
                if (dimension == null) {
                    continue;
                }
                if (skipCheckDimIds != null && skipCheckDimIds.contains(dimension.getId())) {
                    continue;
                }
                String dimNum = dimension.getNumber();
                long memberId = entry.getBaseDataId(AdjustDDLServiceHelper.convertFormName(dimNum));
                // Writable ids are fetched once per dimension number and reused for every later
                // row and document.
                Collection<Long> writePermIds = tempMap.computeIfAbsent(dimNum, s -> DimPermFactory.getInstance().getAllMembIds(writePermCtx, dimNum));
                // Null means every member of the dimension is writable.
                if (writePermIds == null || writePermIds.contains(memberId)) {
                    // 允许编辑全部成员或者在可编辑成员中存在
                    continue;
                }
                MemberBean memberBean = EpbsThreadCache.findMemberBeanById(_ctx().getModelId(), dimNum, memberId);
                // If the member is not in the cache, its id is shown in place of both the number
                // and the name.
                String memNum = memberBean != null ? memberBean.getNumber() : String.valueOf(memberId);
                String memName = memberBean != null ? memberBean.getNameString() : String.valueOf(memberId);
                // Each row reports at most one dimension: the loop breaks after the first denied
                // member. For example, a third row lacking permission on two dimensions reports
                // only the first one found, as row 3.
                stringBuilder.append(String.format(ResManager.loadKDString(
                        "第%1$s行明细分录没有维度“%2$s（%3$s）”成员“%4$s（%5$s）”的权限。"
                        , "AdjustCheckPermValidator_1", "epm-emr-business", new Object[0]
                ), i + 1, dimNum, dimension.getNameString(), memNum, memName));
                // 发现问题跳出
                break;
            }
        }
        // All row messages are joined into one error on the document head.
        if (stringBuilder.length() != 0) {
            addMessageAutoJoinHead(adjustDataBean.getHead().getLong("id"), stringBuilder.toString(), ErrorLevel.Error);
        }
    }

    /**
     * 校验分录组织成员权限
     *
     * @param adjustDataBean      数据行
     * @param writePermCtx        写权限
     * @param adjustBizModelBean  业务模型
     * @param tempMap             按维度缓存的可写成员
     * @return true时跳过明细权限校验
     */
    private boolean validateHeadMemPerm(AdjustDataBean<IDynamicRow> adjustDataBean, PermContext writePermCtx, AdjustBizModelBean adjustBizModelBean,
                                        Map<String, Collection<Long>> tempMap) {
        // 校验组织的权限
        IDynamicRow head = adjustDataBean.getHead();
        // The head check takes the dimension id from subjecttype and the member id from
        // belongsubject.
        long subjectDimId = head.getBaseDataId("subjecttype");
        long subjectMemId = head.getBaseDataId("belongsubject");
        DimensionBean dimension = (DimensionBean) adjustBizModelBean.getModelCache().getDimensionById(subjectDimId);
        // A head dimension that cannot be resolved returns true, so this document's detail rows
        // are skipped as well.
        if (dimension == null) {
            return true;
        }
        if (skipCheckDimIds != null && skipCheckDimIds.contains(dimension.getId())) {
            return true;
        }
        Collection<Long> writePermIds = tempMap.computeIfAbsent(dimension.getNumber(), s -> DimPermFactory.getInstance().getAllMembIds(writePermCtx,
                dimension.getNumber()));
        // Returning false lets the caller go on to the detail-row check.
        if (writePermIds == null || writePermIds.contains(subjectMemId)) {
            // 允许编辑全部成员或者在可编辑成员中存在
            return false;
        }
        MemberBean memberBean = EpbsThreadCache.findMemberBeanById(_ctx().getModelId(), dimension.getNumber(), subjectMemId);
        String subjectMemNum = memberBean != null ? memberBean.getNumber() : String.valueOf(subjectMemId);
        String subjectMemName = memberBean != null ? memberBean.getNameString() : String.valueOf(subjectMemId);
        addMessageAutoJoinHead(adjustDataBean.getHead().getLong("id"),
                String.format(ResManager.loadKDString("没有维度“%1$s（%2$s）”成员“%3$s（%4$s）”的权限。"
                        , "AdjustCheckPermValidator_2", "epm-emr-business", new Object[0]), dimension.getNumber(), dimension.getNameString(), subjectMemNum, subjectMemName),
                ErrorLevel.Error);
        // After the denial is reported, true stops the detail check for this document.
        return true;
    }

    @Override
    protected String getValidatorKey() {
        return "permCheck#AdjustCheckPermValidator";
    }
}

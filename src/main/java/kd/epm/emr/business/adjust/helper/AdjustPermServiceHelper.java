/*
 * Finds which adjustment detail rows contain a dimension member the current user has no data
 * permission on, and returns those rows' ids. It returns an empty set at once for empty input, an
 * administrator, or a business model whose bean says it is not multi-and-not-ext. Otherwise it
 * gathers the distinct member ids each dimension of the business model uses across all rows, makes
 * one permission lookup per dimension, and then flags every row whose value in any dimension falls
 * in the returned set.
 */
package kd.epm.emr.business.adjust.helper;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.emr.business.adjust.model.AdjustBizModelBean;
import kd.epm.emr.business.adjust.provider.AdjustMainDimProvider;
import kd.epm.emr.common.adjust.model.row.IDynamicRow;
import kd.epm.epbs.business.permission.data.context.EpbsPermContext;
import kd.epm.epbs.business.permission.data.context.PermContext;
import kd.epm.epbs.business.permission.data.factory.DimPermFactory;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.util.CollectionUtils;

public class AdjustPermServiceHelper {

    public static Set<Long> getNoPermDetailIds(Long modelId, Long bizModelId, List<IDynamicRow> dynamicObjectModels) {
        if (CollectionUtils.isEmpty(dynamicObjectModels)) {
            return Collections.emptySet();
        }
        // The context is built with the NO permission type; whatever the factory returns for it is
        // treated below as the members the user may not access.
        PermContext<EpbsPermContext> noPermCtx = new EpbsPermContext(modelId, DataPermTypeEnum.NO);
        if (noPermCtx.isAdmin()) {
            return Collections.emptySet();
        }
        AdjustBizModelBean adjustBizModelBean = AdjustMainDimProvider.getBizModelBean(modelId, bizModelId);
        if (!adjustBizModelBean.getBizModelBean().isMultiAndNotExtModel()){
            return Collections.emptySet();
        }
        // Dimensions come from the keys of the business model's field map, resolved through the
        // model cache; ids the cache cannot resolve are dropped, so their columns are never
        // checked.
        List<DimensionBean> dimensionList = adjustBizModelBean.getBizModelBean().getBizModelFieldMap()
                .keySet()
                .stream()
                .map(dimId -> (DimensionBean) adjustBizModelBean.getModelCache().getDimensionById(dimId))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        Map<String, Collection<Long>> dimMemberMap = new HashMap<>(16);
        for (IDynamicRow objectModel : dynamicObjectModels) {
            for (DimensionBean dimension : dimensionList) {
                // The row column name is derived from the dimension number, and the set removes
                // duplicates, so three rows holding members 101, 101 and 102 yield {101, 102} for
                // one lookup.
                dimMemberMap.computeIfAbsent(dimension.getNumber(), key -> new HashSet<>(16))
                        .add(objectModel.getLong(AdjustDDLServiceHelper.convertFormName(dimension.getNumber())));
            }
        }
        Map<String, Collection<Long>> noPermMap = new HashMap<>();
        for (Map.Entry<String, Collection<Long>> entry : dimMemberMap.entrySet()) {
            String dimNum = entry.getKey();
            Collection<Long> memIds = entry.getValue();
            if (CollectionUtils.isNotEmpty(memIds)) {
                // Only one permission call is made per dimension, however many rows there are.
                noPermMap.put(dimNum, DimPermFactory.getInstance().getMembIds(noPermCtx, dimNum, memIds));
            }
        }
        Set<Long> noDataPermIds = new HashSet<>(16);
        for (IDynamicRow objectModel : dynamicObjectModels) {
            for (DimensionBean dimension : dimensionList) {
                Collection<Long> noPermIds = noPermMap.get(dimension.getNumber());
                // A dimension with no entry in noPermMap is skipped by the null check.
                if (noPermIds != null && noPermIds.contains(
                        objectModel.getLong(AdjustDDLServiceHelper.convertFormName(dimension.getNumber())))) {
                    // One forbidden dimension value is enough to flag a row, and the set keeps a
                    // row hit on several dimensions only once.
                    noDataPermIds.add(objectModel.getLong("id"));
                }
            }
        }
        return noDataPermIds;
    }
}

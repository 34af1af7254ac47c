/*
 * Builds and normalizes the layout parameters of an analytics view over a business model: which
 * model fields sit in the row, column, page and hidden areas with their selected dimension
 * members, and which metric fields supply the values. createNewDto derives a starting layout from
 * the model cache. checkModelParam first runs converToValiadRelationModelParam to drop fields and
 * members the model no longer has, then rejects layouts lacking a value field, a column field or a
 * member selection. getDefaultSelectedItem supplies the default member selection both builders use
 * for newly placed fields.
 */
package kd.epm.emr.business.adanalytics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.emr.business.adanalytics.base.AdanalyticsMemberHelper;
import kd.epm.emr.business.adanalytics.base.AdanalyticsModelHelper;
import kd.epm.emr.business.adanalytics.base.FmoneyAreaTypeEnum;
import kd.epm.emr.business.adanalytics.dto.HeadAreaDto;
import kd.epm.emr.business.adanalytics.dto.RelationModelParam;
import kd.epm.emr.common.importscheme.LongUtil;
import kd.epm.emr.common.template.EmrDefaultDimMember;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.relation.RelationTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public class AdanalyticsRelationHelper {
    private static final Log log = LogFactory.getLog(AdanalyticsRelationHelper.class);


    /**
     * 创建初始模型参数
     *
     * @param modelId
     * @param bizModelId
     * @return
     */
    public static RelationModelParam createNewDto(Long modelId, Long bizModelId) {
        // The parameter starts empty; when either id is invalid it is returned as is, with none of
        // the area maps, value list or column flag set by this method.
        RelationModelParam relationModelParam = new RelationModelParam();
        if (!LongUtil.isvalidLong(modelId)) {
            return relationModelParam;
        }
        if (!LongUtil.isvalidLong(bizModelId)) {
            return relationModelParam;
        }
        //先获取建模字段的值
        // 获取维度
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
        BizModelBean modelBean = epbsModelCache.getBizModelById(bizModelId);
        Collection<IBizModelDim> bizModelDims = modelBean.getBizModelDimCollection();
        List<BizModelFieldBean> textRelationBeans = new ArrayList<>(bizModelDims.size());
        List<BizModelFieldBean> valRelationBeans = new ArrayList<>(bizModelDims.size());
        for (IBizModelDim bizModelDim : bizModelDims) {
            // The cast requires every dimension of the business model to be a BizModelFieldBean;
            // any other implementation would fail here with a ClassCastException.
            BizModelFieldBean relationFieldBean = (BizModelFieldBean) bizModelDim;
            if (relationFieldBean.isMetric()) {
                valRelationBeans.add(relationFieldBean);
            } else {
                textRelationBeans.add(relationFieldBean);
            }
        }
        // The row field is picked by priority over the text fields in collection order: the first
        // one linked to a dimension library, else the first with no relation, else the first
        // basic-data field. Example: fields A (BASICDATA), B (NOTHING), C (DIMLIB) give C as the
        // row field.
        BizModelFieldBean rowRelationFieldBean = textRelationBeans.stream().filter(m -> m.getRelationType() == RelationTypeEnum.DIMLIB).findFirst().orElse(null);
        if (rowRelationFieldBean == null) {
            rowRelationFieldBean = textRelationBeans.stream().filter(m -> m.getRelationType() == RelationTypeEnum.NOTHING).findFirst().orElse(null);
        }
        if (rowRelationFieldBean == null) {
            rowRelationFieldBean = textRelationBeans.stream().filter(m -> m.getRelationType() == RelationTypeEnum.BASICDATA).findFirst().orElse(null);
        }
        LinkedHashMap<Long, RelationModelParam.SelectedItem> rowMemberMap = new LinkedHashMap<>(textRelationBeans.size());
        // When no text field has any of those three relation types, the row map stays empty.
        if (rowRelationFieldBean != null) {
            rowMemberMap.put(rowRelationFieldBean.getId(), getDefaultSelectedItem(epbsModelCache, bizModelId, rowRelationFieldBean));
        }
        relationModelParam.setRowMap(rowMemberMap);
        // The column area starts empty; the value field is shown in the column direction instead,
        // as set just below.
        LinkedHashMap<Long, RelationModelParam.SelectedItem> colMemberMap = new LinkedHashMap<>(textRelationBeans.size());
        relationModelParam.setColMap(colMemberMap);
        // Only the first metric field in collection order becomes the value; with no metric fields
        // the value list is left unset.
        if (valRelationBeans.size() > 0) {
            relationModelParam.setValList(Collections.singletonList(valRelationBeans.get(0).getId()));
        }
        relationModelParam.setValIsInCol(true);

        // Every text field not already placed, except those with no relation, goes to the page
        // area with its default selection; a non-null item in a map marks its field as placed.
        LinkedHashMap<Long, RelationModelParam.SelectedItem> pageMemberMap = new LinkedHashMap<>(textRelationBeans.size());
        for (BizModelFieldBean relationFieldBean : textRelationBeans) {
            if (rowMemberMap.get(relationFieldBean.getId()) != null) {
                continue;
            }
            if (colMemberMap.get(relationFieldBean.getId()) != null) {
                continue;
            }
            if (relationFieldBean.getRelationType() == RelationTypeEnum.NOTHING) {
                continue;
            }
            pageMemberMap.put(relationFieldBean.getId(), getDefaultSelectedItem(epbsModelCache, bizModelId, relationFieldBean));
        }
        relationModelParam.setPageMap(pageMemberMap);

        // Whatever is left goes to hide, which with the page rule above means fields with no
        // relation other than the row field. Continuing the example, A goes to page and B to hide.
        LinkedHashMap<Long, RelationModelParam.SelectedItem> hideMemberMap = new LinkedHashMap<>(textRelationBeans.size());
        for (BizModelFieldBean relationFieldBean : textRelationBeans) {
            if (rowMemberMap.get(relationFieldBean.getId()) != null) {
                continue;
            }
            if (colMemberMap.get(relationFieldBean.getId()) != null) {
                continue;
            }
            if (pageMemberMap.get(relationFieldBean.getId()) != null) {
                continue;
            }
            hideMemberMap.put(relationFieldBean.getId(), getDefaultSelectedItem(epbsModelCache, bizModelId, relationFieldBean));
        }
        relationModelParam.setHideMap(hideMemberMap);

        return relationModelParam;
    }

    /**
     * Fields with a valid dimension id get their default members from the member helper; fields
     * without one get an empty item. The item built at the top is replaced in both branches.
     */
    public static RelationModelParam.SelectedItem getDefaultSelectedItem(EpbsModelCache epbsModelCache, Long bizModelId, BizModelFieldBean relationFieldBean) {
        RelationModelParam.SelectedItem selectedItem = new RelationModelParam.SelectedItem();
        if (LongUtil.isvalidLong(relationFieldBean.getDimensionId())) {
            List<EmrDefaultDimMember> members = AdanalyticsMemberHelper.getDeafultMemerber(epbsModelCache, bizModelId, relationFieldBean);
            selectedItem = new RelationModelParam.SelectedItem(members);
        } else {
            selectedItem = new RelationModelParam.SelectedItem();
        }
        return selectedItem;
    }


    /**
     * 检查关系参数是否可用
     *
     * @param headAreaDto
     * @param relationModelParam
     * @return
     */
    public static RelationModelParam checkModelParam(HeadAreaDto headAreaDto, RelationModelParam relationModelParam) {

        // Only the relation parameter is null-checked; the head area must be present because its
        // model and business model ids are read right after.
        if (relationModelParam == null) {
            throw new KDBizException(ResManager.loadKDString("关系查询参数不能为空。", "AdanalyticsRelationHelper_0", "epm-emr-business"));
        }
        BizModelBean bizModelBean = EpbsModelCacheHelper.get(headAreaDto.getModelId()).getBizModelById(headAreaDto.getBizModelId());
        // All checks run on the normalized copy, and that copy is what is returned, so callers
        // must use the result rather than the parameter they passed in.
        RelationModelParam newModelParam = converToValiadRelationModelParam(headAreaDto, relationModelParam);
        // This fails when none of the requested value ids is still a value field of the model, for
        // example when every chosen metric was removed from it.
        if (newModelParam.getValList().size() == 0) {
            throw new KDBizException(ResManager.loadKDString("度量不能为空。", "AdanalyticsRelationHelper_1", "epm-emr-business"));
        }
        // A row field backed by a valid dimension must keep at least one member after
        // normalization; fields without a dimension may have an empty selection.
        for (Map.Entry<Long, RelationModelParam.SelectedItem> entry : newModelParam.getRowMap().entrySet()) {
            BizModelFieldBean relationFieldBean = (BizModelFieldBean) bizModelBean.getBizModelDim(entry.getKey());
            if (LongUtil.isvalidLong(relationFieldBean.getDimensionId())) {
                if (entry.getValue().getMembers().size() == 0) {
                    throw new KDBizException(String.format(ResManager.loadKDString("请给行维中的“%s”选择维度成员。", "AdanalyticsRelationHelper_3", "epm-emr-business"), relationFieldBean.getNameString()));
                }
            }
        }
        // An empty column area is accepted only when the values are in the column and the value
        // area type is the column area; any other combination is rejected.
        if (newModelParam.getColMap().size() == 0) {
            if (!newModelParam.isValIsInCol() || FmoneyAreaTypeEnum.COLAREA.getIndex() != newModelParam.getValAreaType()) {
                throw new KDBizException(ResManager.loadKDString("列维不能为空，需保留至少一个字段。", "AdanalyticsRelationHelper_4", "epm-emr-business"));
            }
        }

        // The same member check as for rows is applied to column, page and hide fields, in that
        // order; the first failing field stops validation with the message naming its area.
        for (Map.Entry<Long, RelationModelParam.SelectedItem> entry : newModelParam.getColMap().entrySet()) {
            BizModelFieldBean relationFieldBean = (BizModelFieldBean) bizModelBean.getBizModelDim(entry.getKey());
            if (LongUtil.isvalidLong(relationFieldBean.getDimensionId())) {
                if (entry.getValue().getMembers().size() == 0) {
                    throw new KDBizException(String.format(ResManager.loadKDString("请给列维中的“%s”选择维度成员。", "AdanalyticsRelationHelper_5", "epm-emr-business"), relationFieldBean.getNameString()));
                }
            }
        }
        for (Map.Entry<Long, RelationModelParam.SelectedItem> entry : newModelParam.getPageMap().entrySet()) {
            BizModelFieldBean relationFieldBean = (BizModelFieldBean) bizModelBean.getBizModelDim(entry.getKey());
            if (LongUtil.isvalidLong(relationFieldBean.getDimensionId())) {
                if (entry.getValue().getMembers().size() == 0) {
                    throw new KDBizException(String.format(ResManager.loadKDString("请给页面维中的“%s”选择维度成员。", "AdanalyticsRelationHelper_7", "epm-emr-business"), relationFieldBean.getNameString()));
                }
            }
        }
        for (Map.Entry<Long, RelationModelParam.SelectedItem> entry : newModelParam.getHideMap().entrySet()) {
            BizModelFieldBean relationFieldBean = (BizModelFieldBean) bizModelBean.getBizModelDim(entry.getKey());
            if (LongUtil.isvalidLong(relationFieldBean.getDimensionId())) {
                if (entry.getValue().getMembers().size() == 0) {
                    throw new KDBizException(String.format(ResManager.loadKDString("请给隐藏维中的“%s”选择维度成员。", "AdanalyticsRelationHelper_8", "epm-emr-business"), relationFieldBean.getNameString()));
                }
            }
        }
        return newModelParam;

    }

    /**
     * Builds a fresh parameter from the requested one. Items of fields that have no dimension are
     * reused as the same objects, so the result shares them with the input.
     */
    public static RelationModelParam converToValiadRelationModelParam(HeadAreaDto headAreaDto, RelationModelParam relationModelParam) {

        RelationModelParam newRelationModelParam = new RelationModelParam();
        // The value list keeps, in requested order, only ids that are still value fields. Example:
        // requested [5, 9] with value field ids [9, 12] gives [9].
        List<BizModelFieldBean> fmoneyRelations = AdanalyticsModelHelper.getFmoneyRelationFileds(headAreaDto.getModelId(), headAreaDto.getBizModelId());
        List<Long> valList = new ArrayList<>(relationModelParam.getValList().size());
        List<Long> fmoneyRelationIds = fmoneyRelations.stream().map(m -> m.getId()).collect(Collectors.toList());
        for (Long val : relationModelParam.getValList()) {
            if (fmoneyRelationIds.contains(val)) {
                valList.add(val);
            }
        }
        // Each row entry whose field still exists is kept in its original order; for
        // dimension-backed fields the members are filtered through the member helper by dimension
        // number, otherwise the item passes unchanged. Entries whose field is gone are dropped.
        LinkedHashMap<Long, RelationModelParam.SelectedItem> rowMap = new LinkedHashMap<>(relationModelParam.getRowMap().size());
        for (Map.Entry<Long, RelationModelParam.SelectedItem> entry : relationModelParam.getRowMap().entrySet()) {
            Long relationId = entry.getKey();
            BizModelFieldBean relationFieldBean = AdanalyticsModelHelper.getRelationFiled(headAreaDto.getModelId(), headAreaDto.getBizModelId(), relationId);
            if (relationFieldBean == null) {
                continue;
            }
            DimensionBean dimensionBean = AdanalyticsModelHelper.getDimensionById(headAreaDto.getModelId(), relationFieldBean.getDimensionId());
            if (dimensionBean != null) {
                List<EmrDefaultDimMember> validMembeList = AdanalyticsMemberHelper.convertToVaildMembeList(headAreaDto.getModelId(), dimensionBean.getNumber(), entry.getValue().getMembers());
                rowMap.put(relationId, new RelationModelParam.SelectedItem(validMembeList));
            } else {
                rowMap.put(relationId, entry.getValue());
            }
        }
        newRelationModelParam.setRowMap(rowMap);

        // Column entries are normalized exactly like rows, keeping order and dropping fields the
        // model no longer has.
        LinkedHashMap<Long, RelationModelParam.SelectedItem> colMap = new LinkedHashMap<>(relationModelParam.getColMap().size());
        for (Map.Entry<Long, RelationModelParam.SelectedItem> entry : relationModelParam.getColMap().entrySet()) {
            Long relationId = entry.getKey();
            BizModelFieldBean relationFieldBean = AdanalyticsModelHelper.getRelationFiled(headAreaDto.getModelId(), headAreaDto.getBizModelId(), relationId);
            if (relationFieldBean == null) {
                continue;
            }
            DimensionBean dimensionBean = AdanalyticsModelHelper.getDimensionById(headAreaDto.getModelId(), relationFieldBean.getDimensionId());
            if (dimensionBean != null) {
                List<EmrDefaultDimMember> validMembeList = AdanalyticsMemberHelper.convertToVaildMembeList(headAreaDto.getModelId(), dimensionBean.getNumber(), entry.getValue().getMembers());
                colMap.put(relationId, new RelationModelParam.SelectedItem(validMembeList));
            } else {
                colMap.put(relationId, entry.getValue());
            }
        }
        newRelationModelParam.setColMap(colMap);

        // Page entries are normalized exactly like rows.
        LinkedHashMap<Long, RelationModelParam.SelectedItem> pageMap = new LinkedHashMap<>(relationModelParam.getPageMap().size());
        for (Map.Entry<Long, RelationModelParam.SelectedItem> entry : relationModelParam.getPageMap().entrySet()) {
            Long relationId = entry.getKey();
            BizModelFieldBean relationFieldBean = AdanalyticsModelHelper.getRelationFiled(headAreaDto.getModelId(), headAreaDto.getBizModelId(), relationId);
            if (relationFieldBean == null) {
                continue;
            }
            DimensionBean dimensionBean = AdanalyticsModelHelper.getDimensionById(headAreaDto.getModelId(), relationFieldBean.getDimensionId());
            if (dimensionBean != null) {
                List<EmrDefaultDimMember> validMembeList = AdanalyticsMemberHelper.convertToVaildMembeList(headAreaDto.getModelId(), dimensionBean.getNumber(), entry.getValue().getMembers());
                pageMap.put(relationId, new RelationModelParam.SelectedItem(validMembeList));
            } else {
                pageMap.put(relationId, entry.getValue());
            }
        }
        newRelationModelParam.setPageMap(pageMap);

        // The full field list of the business model, used below to place fields the request did
        // not mention.
        List<BizModelFieldBean> allBeans = AdanalyticsModelHelper.getRelationFileds(headAreaDto.getModelId(), headAreaDto.getBizModelId());

        LinkedHashMap<Long, RelationModelParam.SelectedItem> hideMap = new LinkedHashMap<>(relationModelParam.getHideMap().size());
        // Hide entries are normalized exactly like rows before the sweep below adds unplaced
        // fields.
        for (Map.Entry<Long, RelationModelParam.SelectedItem> entry : relationModelParam.getHideMap().entrySet()) {
            Long relationId = entry.getKey();
            BizModelFieldBean relationFieldBean = AdanalyticsModelHelper.getRelationFiled(headAreaDto.getModelId(), headAreaDto.getBizModelId(), relationId);
            if (relationFieldBean == null) {
                continue;
            }
            DimensionBean dimensionBean = AdanalyticsModelHelper.getDimensionById(headAreaDto.getModelId(), relationFieldBean.getDimensionId());
            if (dimensionBean != null) {
                List<EmrDefaultDimMember> validMembeList = AdanalyticsMemberHelper.convertToVaildMembeList(headAreaDto.getModelId(), dimensionBean.getNumber(), entry.getValue().getMembers());
                hideMap.put(relationId, new RelationModelParam.SelectedItem(validMembeList));
            } else {
                hideMap.put(relationId, entry.getValue());
            }
        }
        // Because value fields are skipped by id, a metric left out of the value list ends up in
        // no area at all.
        List<Long> allFmoneyIds = fmoneyRelations.stream().map(m -> m.getId()).collect(Collectors.toList());
        // Every model field not placed in row, column, page or hide, and not usable as a value,
        // goes to hide with its default selection. This means newly added fields show up as hidden.
        // An entry whose item is null counts as unplaced here.
        for (BizModelFieldBean relationFieldBean : allBeans) {
            if (rowMap.get(relationFieldBean.getId()) != null) {
                continue;
            }
            if (colMap.get(relationFieldBean.getId()) != null) {
                continue;
            }
            if (pageMap.get(relationFieldBean.getId()) != null) {
                continue;
            }
            if (hideMap.get(relationFieldBean.getId()) != null) {
                continue;
            }
            if (allFmoneyIds.contains(relationFieldBean.getId())) {
                continue;
            }
            // The cache is fetched again for each added field so its default members can be read.
            hideMap.put(relationFieldBean.getId(), getDefaultSelectedItem(EpbsModelCacheHelper.get(headAreaDto.getModelId()), headAreaDto.getBizModelId(), relationFieldBean));
        }
        newRelationModelParam.setHideMap(hideMap);

        newRelationModelParam.setValList(valList);
        // The column flag is copied as requested, and the area type is derived from the requested
        // type together with that flag.
        newRelationModelParam.setValIsInCol(relationModelParam.isValIsInCol());
        newRelationModelParam.setValAreaType(FmoneyAreaTypeEnum.getIndexByParam(relationModelParam.getValAreaType(), newRelationModelParam.isValIsInCol()));
        // The real value index is computed from the new parameter, so the value list, the area
        // maps, the column flag and the area type must all be set on it before this call.
        int realIndex = FmoneyAreaTypeEnum.getRealValIndex(relationModelParam.getValIndex(), newRelationModelParam);
        // The adjusted index replaces the requested one, so it matches the cleaned value list and
        // areas.
        newRelationModelParam.setValIndex(realIndex);
        // The filter result is carried over unchanged, without checks against the model.
        newRelationModelParam.setFiltersResult(relationModelParam.getFiltersResult());
        return newRelationModelParam;
    }


}

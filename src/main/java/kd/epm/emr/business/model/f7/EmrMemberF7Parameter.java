/*
 * Member selection parameter that points the inherited F7 and F8 behaviour at this module's forms
 * and custom-property forms. The constructors delegate to the superclass, and initBaseParam also
 * copies the dimension's show-view flag. filterEntityVersion narrows a set of member ids to those
 * valid for the entity version described by the inherited version bean. To do so it builds a
 * FilterOrgStructParam, hands it to EntityVersioningUtil, and then removes the rejected ids from
 * the caller's set in place.
 */
package kd.epm.emr.business.model.f7;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.emr.business.model.dimension.EntityVersioningUtil;
import kd.epm.emr.business.model.dimension.FilterOrgStructParam;
import kd.epm.epbs.business.model.f7.EntityVersionBean;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.YearMemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

import org.jetbrains.annotations.NotNull;

public class EmrMemberF7Parameter extends MemberF7Parameter {

  public EmrMemberF7Parameter() {
    super();
  }

  public EmrMemberF7Parameter(@NotNull Long modelId, @NotNull Long dimensionId) {
    super(modelId, dimensionId);
  }

  public EmrMemberF7Parameter(@NotNull Long modelId, @NotNull String dimensionNumber) {
    super(modelId, dimensionNumber);
  }

  public EmrMemberF7Parameter(@NotNull Long modelId, @NotNull DynamicObject dimension) {
    super(modelId, dimension);
  }

  @Override
  protected Set<Long> loadPermission() {
    // 判断用户维度权限，直接调用超类
    return super.loadPermission();
  }

  public String getCustomPropertyValueForm() {
    return "emr_propertydefinedvalue";
  }

  public String getCustomPropertyForm() {
    return "emr_propertydefined";
  }

  @Override
  protected void initBaseParam(@NotNull Long modelId, DynamicObject dimension) {
    // Base setup runs first; the show-view flag is then read from the dimension's isshowview
    // field, so dimension must not be null here.
    super.initBaseParam(modelId, dimension);
    // 视图
    setShowView(dimension.getBoolean("isshowview"));
  }

  @Override
  public String getF7FormId() {
    return "emr_memberf7";
  }

  @Override
  public String getF8FormId() {
    return "emr_memberf8";
  }

  public String getF8FloatFormId() {
    return "emr_memberf8_float";
  }

  public String getF8MappingFormId() {
    return "emr_memberf8_mapping";
  }

  @Override
  public String fields() {
    return super.fields();
  }

  /**
   * Changes ids in place; it returns without change when ids is null or empty, when no version
   * bean is set, or when the dimension is not an entity dimension.
   */
  protected void filterEntityVersion(Set<Long> ids) {
    if (ids == null || ids.isEmpty()) {
      return;
    }
    EntityVersionBean entityVersionBean = getEntityVersionBean();
    if (entityVersionBean == null) {
      return;
    }
    Long modelId = getModelId();
    Long dimensionId = getDimensionId();
    EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
    DimensionBean dimensionBean = modelCache.getDimensionById(dimensionId);
    if (dimensionBean.getDimType().getDimTypeEnum() != DimTypeEnum.Entity) {
      return;
    }
    // The scenario member may come back null and is passed on as is; only year and period are
    // required.
    MemberBean sceneMember = EpbsMemberCacheHelper.get(modelId, entityVersionBean.getSceneDimId()).getMember(entityVersionBean.getSceneMemberId());
    YearMemberBean yearMember = (YearMemberBean) EpbsMemberCacheHelper.get(modelId, entityVersionBean.getYearDimId()).getMember(entityVersionBean.getYearMemberId());
    MemberBean periodMember = EpbsMemberCacheHelper.get(modelId, entityVersionBean.getPeriodDimId()).getMember(entityVersionBean.getPeriodMemberId());
    if (yearMember == null || periodMember == null) {
      throw new KDBizException(ResManager.loadKDString("开启主体版本化，但是传入的财年或期间成员不存在。", "EmrMemberF7Parameter_1", "epm-emr-business", new Object[]{}));
    }
    FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId, getDimensionId(), sceneMember, yearMember, periodMember);
    // Child auto-deletion, which defaults to true, is turned off for this filter.
    filterOrgStructParam.setAutoDelChild(false);
    Set<Long> validIds = EntityVersioningUtil.filterEntityByVersion(filterOrgStructParam, ids);
    // Keeps only the ids found in the returned set; for example, ids {1,2,3} with validIds {2,3,4}
    // leave {2,3}.
    ids.removeIf(id -> !validIds.contains(id));
  }

}

/*
 * Carries the inputs for filtering an organization dimension's structure by entity version: the
 * model, the entity dimension, and the scenario, year and period members, plus switches that steer
 * the filtering. The members either come straight from the caller or are resolved from a
 * business-model domain by dimension type, through the model cache and the thread cache. Flags are
 * changed through setters after construction, some of them chainable. A sorted dictionary table
 * and an initial change record are built lazily and then kept on the instance.
 */
package kd.epm.emr.business.model.dimension;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.Date;

import kd.epm.emr.business.invest.changetype.ChangeTypeModel;
import kd.epm.emr.business.invest.changetype.InvChangeTypeHelper;
import kd.epm.emr.common.invest.InvChangeTypeEnum;
import kd.epm.emr.common.model.bean.EntityChangeRd;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.YearMemberBean;

/**
 * 描述：按照组织主体版本过滤组织结构信息的参数类
 */
public class FilterOrgStructParam {

  /**
   * Default for from; it is static but not final, so reassigning it changes the default for
   * instances built afterwards.
   */
  public static int FROM_COMMON = 1;

  /**
   * 模型ID
   */
  private long modelId;

  /**
   * 组织维度ID
   */
  private final long entityDimensionId;

  /**
   * 场景成员
   */
  private final MemberBean sceneMember;

  /**
   * 年
   */
  private final YearMemberBean yearMember;

  /**
   * 期间
   */
  private final MemberBean periodMember;

  /**
   * 来源：1=公共入口
   */
  private int from = FROM_COMMON;

  /**
   * 是否可以自动删除子级
   */
  private boolean autoDelChild = true;

  /**
   * 是否需要判断层级变更信息
   */
  private boolean checkStructInfo = true;

  /**
   * 是否开启分组字典
   */
  private boolean isOpenSortedDictionary = false;

  /**
   * Created on first read by getSortedDictionary and emptied whenever the dictionary switch is
   * set.
   */
  private Table<String, Long, EntityChangeRd> sortedDictionary;

  /**
   * 特殊的截止日期
   */
  private Date specialLastDate;

  /**
   * 是否强制版本化处理
   */
  private boolean isForced;

  /**
   * Volatile so the double-checked lock in getInitEntityChangeRd hands other threads a fully
   * assigned record.
   */
  private volatile EntityChangeRd initEntityChangeRd;

  /**
   * Takes the members as given; getKey writes "0" for a null scene or year.
   */
  public FilterOrgStructParam(long modelId, long entityDimensionId, MemberBean sceneMember, YearMemberBean yearMember, MemberBean periodMember) {
    this.modelId = modelId;
    this.entityDimensionId = entityDimensionId;
    this.sceneMember = sceneMember;
    this.yearMember = yearMember;
    this.periodMember = periodMember;
  }

  /**
   * Resolves the members from ids, using the domain's dimensions to find which dimension holds
   * each type; a type absent from the domain leaves its member null.
   */
  public FilterOrgStructParam(long modelId, long domainId, long entityDimensionId, long scenarioId, long yearId, long periodId) {
    this.modelId = modelId;
    this.entityDimensionId = entityDimensionId;
    // Scene, Year, Period
    EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
    BizModelDomainBean domainBean = emrModelCache.getBizModelDomainById(domainId);
    // Each stream keeps the first matching dimension in the domain's order, so a domain with two
    // year dimensions uses the one listed first.
    Long yearDimId = domainBean.getDimensions().stream().filter(dimId -> emrModelCache.getDimTypeByDimensionId(dimId).getDimTypeEnum() == DimTypeEnum.Year).findFirst().orElse(null);
    Long periodDimId = domainBean.getDimensions().stream().filter(dimId -> emrModelCache.getDimTypeByDimensionId(dimId).getDimTypeEnum() == DimTypeEnum.Period).findFirst().orElse(null);
    Long scenarioDimId = domainBean.getDimensions().stream().filter(dimId -> emrModelCache.getDimTypeByDimensionId(dimId).getDimTypeEnum() == DimTypeEnum.Scenario).findFirst().orElse(null);
    if (scenarioDimId != null) {
      this.sceneMember = EpbsThreadCache.findMemberBeanById(modelId, emrModelCache.getDimensionById(scenarioDimId).getNumber(), scenarioId);
    } else {
      this.sceneMember = null;
    }
    if (yearDimId != null) {
      this.yearMember = (YearMemberBean) EpbsThreadCache.findMemberBeanById(modelId, emrModelCache.getDimensionById(yearDimId).getNumber(), yearId);
    } else {
      this.yearMember = null;
    }
    if (periodDimId != null) {
      this.periodMember = EpbsThreadCache.findMemberBeanById(modelId, emrModelCache.getDimensionById(periodDimId).getNumber(), periodId);
    } else {
      this.periodMember = null;
    }
  }

  public long getModelId() {
    return modelId;
  }

  public void setModelId(long modelId) {
    this.modelId = modelId;
  }

  public int getFrom() {
    return from;
  }

  public void setFrom(int from) {
    this.from = from;
  }

  public boolean isAutoDelChild() {
    return autoDelChild;
  }

  public FilterOrgStructParam setAutoDelChild(boolean autoDelChild) {
    this.autoDelChild = autoDelChild;
    return this;
  }

  public boolean isCheckStructInfo() {
    return checkStructInfo;
  }

  public FilterOrgStructParam setCheckStructInfo(boolean checkStructInfo) {
    this.checkStructInfo = checkStructInfo;
    return this;
  }

  public boolean isOpenSortedDictionary() {
    return isOpenSortedDictionary;
  }

  /**
   * Switching either way empties any table already built, so old entries never survive a switch
   * change.
   */
  public void setOpenSortedDictionary(boolean openSortedDictionary) {
    isOpenSortedDictionary = openSortedDictionary;
    if (sortedDictionary != null) {
      sortedDictionary.clear();
    }
  }

  /**
   * Creates an empty table on the first call whether or not the switch is on; later calls return
   * that same instance.
   */
  public Table<String, Long, EntityChangeRd> getSortedDictionary() {
    if (sortedDictionary == null) {
      sortedDictionary = HashBasedTable.create();
    }
    return sortedDictionary;
  }

  public Date specialLastDate() {
    return specialLastDate;
  }

  public FilterOrgStructParam setSpecialLastDate(Date specialLastDate) {
    this.specialLastDate = specialLastDate;
    return this;
  }

  public boolean isForced() {
    return isForced;
  }

  public void setForced(boolean forced) {
    isForced = forced;
  }

  public MemberBean getSceneMember() {
    return sceneMember;
  }

  public YearMemberBean getYearMember() {
    return yearMember;
  }

  public MemberBean getPeriodMember() {
    return periodMember;
  }

  public Date getSpecialLastDate() {
    return specialLastDate;
  }

  public long getEntityDimensionId() {
    return entityDimensionId;
  }

  /**
   * Joins the model id, entity dimension id, scene id and year id with underscores, using "0" for
   * a null member; for example model 5, dimension 7, no scene and year 9 give "5_7_0_9". Period
   * and flags are not part of it, so params that differ only there share a key.
   */
  public String getKey() {
    return String.format("%s_%s_%s_%s", modelId, entityDimensionId, sceneMember == null ? "0" : sceneMember.getId(), yearMember == null ? "0" : yearMember.getId());
  }

  /**
   * Built on the first call and reused afterwards, so its date is the time of that first call.
   */
  public EntityChangeRd getInitEntityChangeRd() {
    if (initEntityChangeRd == null) {
      // The lock is the class object, so first calls on different instances also wait on each
      // other.
      synchronized (FilterOrgStructParam.class) {
        if (initEntityChangeRd == null) {
          // Takes the first change-type model of this model whose real change type equals the
          // initial-add code; if several match, the map's iteration order decides which one wins.
          ChangeTypeModel typeModel = InvChangeTypeHelper.getChangeTypeModels(modelId).values().stream()
              .filter(d -> InvChangeTypeEnum.initNewlyAdded.getCode().equals(d.getRealChangeType()))
              .findFirst()
              .orElse(null);
          // With no matching model, the record gets type id 0.
          initEntityChangeRd = new EntityChangeRd(typeModel == null ? 0L : typeModel.getId(), new Date());
        }
      }
    }
    return initEntityChangeRd;
  }
}

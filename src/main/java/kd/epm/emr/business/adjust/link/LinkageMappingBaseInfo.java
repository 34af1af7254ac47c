/*
 * Holds one linkage mapping's settings (identity, owning model and business model, status,
 * effective periods, and scenario, process and entity scopes), answers whether a given
 * year/period, process, scenario or entity falls within them, and turns them into display text or
 * into an "emr_linkmappingentity" DynamicObject. The isApply and isEffectivePeriod checks share
 * one convention: a missing or empty setting means no restriction and yields true. The
 * effective-period methods look up the year and period main dimensions through
 * AdjustMainDimProvider using modelId and bizModelId, so both ids must be set before these methods
 * are called.
 */
package kd.epm.emr.business.adjust.link;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.emr.business.adjust.helper.EffectiveYearPeriodUtils;
import kd.epm.emr.business.adjust.model.AdjustBizModelBean;
import kd.epm.emr.business.adjust.model.scope.DimensionVersionScope;
import kd.epm.emr.business.adjust.model.scope.FilterCondition;
import kd.epm.emr.business.adjust.provider.AdjustMainDimProvider;
import kd.epm.emr.common.adjust.enums.ApplyTypeEnum;
import kd.epm.emr.common.adjust.enums.YearScopeEnum;
import kd.epm.emr.common.model.cache.EmrMemberCache;
import kd.epm.emr.common.model.cache.EmrMemberCacheHelper;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.status.StatusEnum;
import kd.epm.epbs.common.member.f7.SelectedData;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;

public class LinkageMappingBaseInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private Long modelId;
    private Long bizModelId;
    private String number;
    private ILocaleString name;
    private String status;
    private String description;
    /**
     * Null or empty means every year and period is effective, per isEffectivePeriod.
     */
    private List<EffectivePeriod> effectivePeriods;
    /**
     * Null means every scenario applies; the same holds for processScope below.
     */
    private DimensionVersionScope scenarioScope;
    private DimensionVersionScope processScope;
    /**
     * Empty means every entity applies; otherwise each entry is matched only against calls for its
     * own dimension id, and all entries are flattened into one entry table when persisted.
     */
    private List<DimensionVersionScope> entityScopes;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public ILocaleString getName() {
        return name;
    }

    public void setName(ILocaleString name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public DimensionVersionScope getScenarioScope() {
        return scenarioScope;
    }

    public void setScenarioScope(DimensionVersionScope scenarioScope) {
        this.scenarioScope = scenarioScope;
    }

    public List<EffectivePeriod> getEffectivePeriods() {
        return effectivePeriods;
    }

    public void setEffectivePeriods(List<EffectivePeriod> effectivePeriods) {
        this.effectivePeriods = effectivePeriods;
    }

    public List<DimensionVersionScope> getEntityScopes() {
        return entityScopes;
    }

    public void setEntityScopes(List<DimensionVersionScope> entityScopes) {
        this.entityScopes = entityScopes;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public DimensionVersionScope getProcessScope() {
        return processScope;
    }

    public void setProcessScope(DimensionVersionScope processScope) {
        this.processScope = processScope;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Checks membership by building a "yearId#periodId" key and looking it up among the keys
     * EffectiveYearPeriodUtils derives from effectivePeriods. For example, yearId 2001 and
     * periodId 3001 give "2001#3001", and the result is true only if that string is among the
     * derived keys.
     */
    public Boolean isEffectivePeriod(Long yearId, Long periodId) {
        // With no period rules configured, every year/period counts as effective.
        if (effectivePeriods == null || effectivePeriods.isEmpty()) return true;
        // If IDUtils.isNull reports either id, the period cannot be checked, so it is treated as
        // effective rather than filtered out.
        if (IDUtils.isNull(yearId) || IDUtils.isNull(periodId)) return true;

        DimensionBean yearDim = AdjustMainDimProvider.getMainDimByDimType(modelId, bizModelId, DimTypeEnum.Year);
        DimensionBean periodDim = AdjustMainDimProvider.getMainDimByDimType(modelId, bizModelId, DimTypeEnum.Period);
        // A model without a main year or period dimension has nothing to match against, so it
        // falls back to true.
        if (yearDim == null || periodDim == null) return true;

        return EffectiveYearPeriodUtils.getEffectiveKeys(modelId,bizModelId, effectivePeriods)
                .contains(String.join("#", yearId.toString(), periodId.toString()));
    }

    /**
     * A null filter condition is passed to containsId, so only the id itself is tested against the
     * process scope.
     */
    public Boolean isApplyProcess(Long processId) {
        return getProcessScope() == null || getProcessScope().containsId(null, processId);
    }

    public Boolean isApplyScene(Long sceneId) {
        return getScenarioScope() == null || getScenarioScope().containsId(null, sceneId);
    }

    /**
     * True when no entity scopes exist; otherwise at least one scope must belong to the given
     * entity dimension and contain orgNumber under the filter condition.
     */
    public Boolean isApplyEntity(Long entityDimensionId, FilterCondition filterCondition, String orgNumber){
        return CollectionUtils.isEmpty(getEntityScopes()) || getEntityScopes().stream()
                .anyMatch(p -> p.getDimensionId() == entityDimensionId && p.containsNum(filterCondition, orgNumber));
    }

    /**
     * Builds one text segment per group of effective periods that share apply type, year scope and
     * year. Each segment is the apply-type name, the year name, the year-scope name, then either a
     * localized all-periods label or the period names run together, followed by ";". The final ";"
     * is then removed, so two groups give "A;B". Group order comes from a grouping map and need
     * not follow list order.
     */
    public String getEffectivePeriodPlainString(){
        StringBuilder periodTxt = new StringBuilder();
        if (effectivePeriods != null) {
            AdjustBizModelBean bizModelBean = AdjustMainDimProvider.getBizModelBean(modelId,bizModelId);
            // Member caches for the main year and period dimensions resolve ids to display names;
            // ids missing from a cache contribute empty text.
            EmrMemberCache yearMemberCache = EmrMemberCacheHelper.get(modelId, bizModelBean.getMainDimType2IdMap().get(DimTypeEnum.Year).getId());
            EmrMemberCache periodMemberCache = EmrMemberCacheHelper.get(modelId, bizModelBean.getMainDimType2IdMap().get(DimTypeEnum.Period).getId());
            // The grouping key puts an empty string in place of a year id of 0. As a result, rules
            // with no specific year group together under one key per apply type and year scope.
            effectivePeriods.stream().collect(Collectors.groupingBy(d -> String.join("#",
                            d.getApplyType().getType(), d.getYearScope().getType(), d.getEffectiveYearId() == 0 ? "" : d.getEffectiveYearId().toString())))
                    .forEach((k, v) -> {
                        ApplyTypeEnum applyType = v.get(0).getApplyType();
                        YearScopeEnum yearScope = v.get(0).getYearScope();
                        MemberBean yearBean = yearMemberCache.getMember(v.get(0).getEffectiveYearId());
                        periodTxt.append(applyType.getNameString());
                        periodTxt.append(yearBean == null ? "" : yearBean.getNameString());
                        periodTxt.append(yearScope.getNameString());
                        // Null and 0 period ids are dropped. A group left with no ids means the
                        // rule covers every period in the year.
                        List<Long> periods = v.stream().map(EffectivePeriod::getEffectivePeriodId).
                                filter(p -> p != null && p != 0L).collect(Collectors.toList());
                        if (periods.isEmpty()) {
                            periodTxt.append(ResManager.loadKDString("所有期间","EffectiveYearPeriodUtils_1",
                                    "epm-emr-business"));
                        } else {
                            periods.forEach((p) -> {
                                MemberBean periodBean = periodMemberCache.getMember(p);
                                periodTxt.append(periodBean == null ? "" : periodBean.getNameString());
                            });
                        }
                        periodTxt.append(";");
                    });
        }
        // Strips the separator after the last segment. An empty builder, from null periods, is
        // left untouched and returns "".
        if (periodTxt.length() > 0) {
            periodTxt.deleteCharAt(periodTxt.length() - 1);
        }
        return periodTxt.toString();
    }

    /**
     * Returns a new list each call. For Entity it concatenates the selected ranges of all entity
     * scopes; any other dimension type, or a null scope, yields an empty list.
     */
    public List<SelectedData> getDimensionMembers(DimTypeEnum dimTypeEnum){
        List<SelectedData> result = new ArrayList<>(16);
        if(dimTypeEnum == DimTypeEnum.Scenario){
            if(scenarioScope != null) {
                result.addAll(scenarioScope.getSelectRangeList());
            }
        }else if(dimTypeEnum == DimTypeEnum.Process){
            if(processScope != null) {
                result.addAll(processScope.getSelectRangeList());
            }
        }else if(dimTypeEnum == DimTypeEnum.Entity){
            if(entityScopes != null) {
                entityScopes.forEach(
                        entityScope -> result.addAll(entityScope.getSelectRangeList())
                );
            }
        }
        return result;
    }

    /**
     * Only builds a new in-memory object from the current fields; nothing here saves it. Each
     * selected range in the scenario, process and entity scopes becomes one entry row. Excluded
     * selections are stored as the EXCEPTION apply type and others as APPLICABLE, alongside the
     * member id and range scope.
     */
    public DynamicObject genDynamicObject(){
        DynamicObject linkMappingHead = BusinessDataServiceHelper.newDynamicObject("emr_linkmappingentity");
        linkMappingHead.set("id", this.getId());
        linkMappingHead.set("number", this.getNumber());
        linkMappingHead.set("name", this.getName());
        linkMappingHead.set("model", this.getModelId());
        linkMappingHead.set("bizmodel", this.getBizModelId());
        // A blank status is written as the ENABLE code, so new mappings default to enabled.
        linkMappingHead.set("status", StringUtils.isBlank(this.getStatus())?StatusEnum.ENABLE.getCode():this.getStatus());
        linkMappingHead.set("description", this.getDescription());
        // Modifier and modify time are stamped with the current request's user and the current
        // time on every call, not copied from stored values.
        linkMappingHead.set("modifier", RequestContext.getOrCreate().getCurrUserId());
        linkMappingHead.set("modifytime", new Date());

        if(this.getScenarioScope() != null) {
            DynamicObjectCollection scenarios = linkMappingHead.getDynamicObjectCollection("scenarios");
            for (SelectedData selectedData : this.getScenarioScope().getSelectRangeList()) {
                DynamicObject scenario = scenarios.addNew();
                //适用还是除外
                scenario.set("isexcept", selectedData.isExclude() ? ApplyTypeEnum.EXCEPTION.getType() :
                        ApplyTypeEnum.APPLICABLE.getType());
                scenario.set("scenariomeb", selectedData.getId());
                scenario.set("scenarioscope", selectedData.getScope());
            }
        }

        if(this.getEffectivePeriods() != null) {
            DynamicObjectCollection effective = linkMappingHead.getDynamicObjectCollection("effective");
            for (EffectivePeriod effectivePeriod : this.getEffectivePeriods()) {
                DynamicObject effectiveYear = effective.addNew();
                effectiveYear.set("effectiveyear", effectivePeriod.getEffectiveYearId());
                effectiveYear.set("effectiveperiod", effectivePeriod.getEffectivePeriodId());
                // A missing apply type on a period rule is written as APPLICABLE.
                effectiveYear.set("applytype", effectivePeriod.getApplyType() == null ? ApplyTypeEnum.APPLICABLE.getType() : effectivePeriod.getApplyType().getType());
                effectiveYear.set("yearscope", effectivePeriod.getYearScope().getType());
            }
        }

        if(this.getEntityScopes() != null) {
            DynamicObjectCollection applyentity = linkMappingHead.getDynamicObjectCollection("applyentity");
            // Entity scopes from different dimension versions are merged into the single
            // "applyentity" collection, one row per selected range.
            for (DimensionVersionScope rowData : this.getEntityScopes()) {
                for (SelectedData selectedData : rowData.getSelectRangeList()) {
                    DynamicObject scenario = applyentity.addNew();
                    //适用还是除外
                    scenario.set("entityisexcept", selectedData.isExclude() ? ApplyTypeEnum.EXCEPTION.getType() :
                            ApplyTypeEnum.APPLICABLE.getType());
                    scenario.set("entitymeb", selectedData.getId());
                    scenario.set("entityrange", selectedData.getScope());
                }
            }
        }

        if(this.getProcessScope() != null) {
            DynamicObjectCollection process = linkMappingHead.getDynamicObjectCollection("applyprocess");
            for (SelectedData selectedData : this.getProcessScope().getSelectRangeList()) {
                DynamicObject pro = process.addNew();
                //适用还是除外
                pro.set("isexceptpro", selectedData.isExclude() ? ApplyTypeEnum.EXCEPTION.getType() :
                        ApplyTypeEnum.APPLICABLE.getType());
                pro.set("processmeb", selectedData.getId());
                pro.set("proscope", selectedData.getScope());
            }
        }
        return linkMappingHead;
    }

    /**
     * Returns the name in the current locale, as resolved by ILocaleString.getLocaleValue.
     */
    public String getNameString(){
        return getName().getLocaleValue();
    }
}

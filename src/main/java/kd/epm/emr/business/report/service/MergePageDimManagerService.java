/*
 * Loads a template's merged page-dimension entries for one model and drops each entry whose
 * dimension number is in the given set of report-record dimensions. It also keeps the template's
 * number and name. Static helpers convert page-dimension entries into member-picker (F7)
 * parameters and results, and convert picker results back into dimension members.
 * getMemberF7Parameter builds a locked, multi-select picker scoped by the entry's member range and
 * views. pageDimToMultiF7ResultMap keys each entry's preselected members by its merge-page key.
 * The instance map and strings stay empty unless initData runs, which getInstance does right after
 * construction.
 */
package kd.epm.emr.business.report.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.cache.model.TemplateCacheHelper;
import kd.epm.emr.business.model.f7.EmrMemberF7Parameter;
import kd.epm.emr.business.report.helper.SpreadMemberHelper;
import kd.epm.emr.business.template.ITemplateModel;
import kd.epm.emr.business.template.ObjectConvertUtils;
import kd.epm.emr.business.template.helper.TemplateProcessHelper;
import kd.epm.emr.business.template.pagedim.IPageDimensionEntry;
import kd.epm.emr.common.model.cache.EmrMemberCache;
import kd.epm.emr.common.model.cache.EmrMemberCacheHelper;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.common.member.f7.SelectedData;
import kd.epm.epbs.common.model.IDimensionMember;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.IPropValue;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.PropBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsPropCache;
import kd.epm.epbs.common.model.cache.EpbsPropCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;

public class MergePageDimManagerService {


    private long modelId;
    private long templateId;
    /**
     * Keyed by merge-page key in insertion order; starts as an empty map and is replaced by the
     * template's map in initData.
     */
    private Map<String, IPageDimensionEntry> mergePageDimMap;
    /**
     * Must be non-null by the time initData reaches its filter, because contains is called on it
     * for every entry that has a dimension.
     */
    private Set<String> reportRecordDims;
    private String number;
    private String name;

    /**
     * Use this factory rather than the bare constructor, so the map, number and name are filled
     * from the cached template.
     */
    public static MergePageDimManagerService getInstance (long modelId, long templateId, Set<String> reportRecordDims) {
        MergePageDimManagerService service = new MergePageDimManagerService(modelId , templateId, reportRecordDims);
        service.initData();
        return service;
    }

    public MergePageDimManagerService(long modelId, long templateId, Set<String> reportRecordDims) {
        this.modelId = modelId;
        this.templateId = templateId;
        this.reportRecordDims = reportRecordDims;
        this.mergePageDimMap = new LinkedHashMap<>(16);
        // If initData exits early, getNumber and getName return these empty strings instead of
        // null.
        this.number = "";
        this.name = "";
    }

    /**
     * Returns early, leaving the empty defaults, when either id is null according to IDUtils or
     * the template is not in TemplateCacheHelper.
     */
    public void initData() {
        if (IDUtils.isNull(modelId) || IDUtils.isNull(templateId)) {
            return ;
        }
        ITemplateModel templateModel = TemplateCacheHelper.get(modelId, templateId);
        if (templateModel == null) {
            return ;
        }
        this.number = templateModel.getTemplateBaseInfo().getNumber();
        this.name = templateModel.getTemplateBaseInfo().getNameString();
        this.mergePageDimMap = templateModel.getSheetManager().getMergedPageEntries(modelId, true);
        // An entry is removed only when its dimension number is in reportRecordDims. Entries with
        // no dimension are kept. Special relation fields that isNewCreateField accepts are checked
        // first, so they are kept even when their dimension is in the set. For example, a plain
        // entry on dimension "Entity" with reportRecordDims {"Entity"} is removed.
        this.mergePageDimMap.entrySet().removeIf(e-> {
            IPageDimensionEntry v = e.getValue();
            if (v.getDimension() == null) {
                return false;
            }
            if (isSpecialRelationField(v) && TemplateProcessHelper.isNewCreateField(modelId, null, v.getBizModelNum(), v.getNumber())) {
                return false;
            }
            if (reportRecordDims.contains(v.getDimension().getNumber())) {
                return true;
            }
            return false;
        });
    }


    public Map<String, IPageDimensionEntry> getMergePageDimMap() {
        return mergePageDimMap;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    /**
     * For a special relation field, this returns the business-model dimension's name when both the
     * business model and that dimension resolve. Otherwise it falls back to the model dimension's
     * name, or "" when that is not found. The fallback needs a non-null dimension on the entry.
     */
    public static String getDimFieldName (IPageDimensionEntry entry, long modelId) {
        if (isSpecialRelationField(entry)) {
            String bizModelNum = entry.getBizModelNum();
            BizModelBean bizModelBean = EpbsModelCacheHelper.get(modelId).getBizModelByNum(bizModelNum);
            if (bizModelBean != null) {
                IBizModelDim bizModelDim = bizModelBean.getBizModelDim(entry.getNumber());
                if (bizModelDim != null) {
                    return bizModelDim.getNameString();
                }
            }
        }
        String name = "";
        DimensionBean dimensionBean = EpbsModelCacheHelper.get(modelId).getDimension(entry.getDimension().getNumber());
        if (dimensionBean != null) {
            name = dimensionBean.getNameString();
        }
        return name;
    }

    /**
     * Builds the cache key for a merge key's member list; a mergeKey of 5 gives "5|member_list",
     * and null gives "null|member_list".
     */
    public static String getMemberListKey (Object mergeKey) {
        return String.join("|", "" + mergeKey, "member_list");
    }


    /**
     * Converts the picker result into selected data, then delegates to the list-based overload.
     */
    public static MemberF7Parameter getMemberF7Parameter (IPageDimensionEntry entry, long modelId, MultiF7Result multiF7Result) {

        return getMemberF7Parameter(entry, modelId, SpreadMemberHelper.getF7SelectedData(multiF7Result));
    }


    /**
     * Binds the business model id only when the entry names a business model that the model cache
     * finds. It restricts choices through filters derived from the entry's member range and views,
     * and preselects members only when the list is non-empty. The picker is fixed to multi-select
     * with a locked range, permission checks and views enabled; the selection is kept on view
     * change, and custom, text and time properties are hidden.
     */
    public static MemberF7Parameter getMemberF7Parameter (IPageDimensionEntry entry, long modelId, List<SelectedData> selectedMembers) {
        EmrMemberF7Parameter f7Parameter = new EmrMemberF7Parameter(modelId, entry.getDimension().getNumber());
        List<QFilter> qFilters = new ArrayList<>(16);
        if (StringUtils.isNotEmpty(entry.getBizModelNum())) {
            BizModelBean bizModelBean = EpbsModelCacheHelper.get(modelId).getBizModelByNum(entry.getBizModelNum());
            if (bizModelBean != null) {
                f7Parameter.setBizModelId(bizModelBean.getId());
            }
        }

        QFilter qFilter = SpreadMemberHelper.getQFilterForMemberRangeItems(SpreadMemberHelper.getMemberRangeItems(modelId, entry.getDimension().getNumber(), entry.getMembers()));
        // A null filter means the member range yields no restriction, so only the view filters
        // added next apply.
        if (qFilter != null) {
            qFilters.add(qFilter);
        }
        List<Long> views = SpreadMemberHelper.getViewIdsFromMemberScope(modelId, entry.getDimension().getNumber(), entry.getMembers());
        SpreadMemberHelper.addViewQFilterForF7Param(f7Parameter, qFilters, views, false);
        if (CollectionUtils.isNotEmpty(selectedMembers)) {
            f7Parameter.setSelectedMembers(selectedMembers);
        }
        f7Parameter.setLockRangeSelect(true);
        f7Parameter.setEnableView(true);
        f7Parameter.setClearSelectWhenChangeView(false);
        f7Parameter.setReturnAllData(true);
        f7Parameter.setVerifyPermission(true);
        f7Parameter.setMultiSelect(true);
        f7Parameter.setShowCustomProperty(false);
        f7Parameter.setShowCustomPropertyColumn(false);
        f7Parameter.setShowTextAndTimeProp(false);
        return f7Parameter;
    }

    /**
     * True only for a relation field that also carries a non-empty business model number.
     */
    public static boolean isSpecialRelationField (IPageDimensionEntry entry) {
        return entry.isRelationField() && StringUtils.isNotEmpty(entry.getBizModelNum());
    }


    /**
     * When two entries produce the same merge-page key, the later entry's result replaces the
     * earlier one, which keeps its original position in the LinkedHashMap.
     */
    public static Map<String, MultiF7Result> pageDimToMultiF7ResultMap (List<IPageDimensionEntry> pageDimensionEntries, long modelId) {
        Map<String, MultiF7Result> resultMap = new LinkedHashMap<>(16);
        for (IPageDimensionEntry entry : pageDimensionEntries) {
            resultMap.put(getMergePageKey(modelId, entry), pageDimToMultiF7Result(entry, modelId));
        }
        return resultMap;
    }

    /**
     * Entries tied to a business model get a key from the model id and business model number.
     * Other entries get a key from their dimension number and entry number.
     */
    public static String getMergePageKey (long modelId, IPageDimensionEntry entry) {
        String mergePageKey ;
        if (StringUtils.isNotEmpty(entry.getBizModelNum())) {
            mergePageKey = TemplateProcessHelper.getMergePageKey(modelId, entry.getBizModelNum(), entry);
        } else {
            mergePageKey = TemplateProcessHelper.getMergePageKey(entry.getDimension().getNumber(), entry.getNumber(), null);
        }
        return mergePageKey;
    }



    /**
     * Uses the same condition as isSpecialRelationField before asking TemplateProcessHelper
     * whether the field is newly created; any other entry gives false.
     */
    public static boolean isCreateTypeField(long modelId, IPageDimensionEntry entry) {
        if (entry.isRelationField() && StringUtils.isNotEmpty(entry.getBizModelNum())) {
            return TemplateProcessHelper.isNewCreateField(modelId, null, entry.getBizModelNum(), entry.getNumber());
        }
        return false;
    }



    /**
     * The result carries only the selected member list built from the entry's stored members.
     */
    public static MultiF7Result pageDimToMultiF7Result (IPageDimensionEntry entry, long modelId) {
        MultiF7Result f7Result = new MultiF7Result(null);
        f7Result.setSelectedMemberList(getEpbsSelectedMembers(modelId, entry.getDimension().getNumber(), entry.getMembers()));
        return f7Result;
    }

    /**
     * Returns an immutable empty list for null or empty input; otherwise it resolves each member
     * against the model's member and property caches for the dimension. Members that cannot be
     * resolved are skipped, so the output can be shorter than the input.
     */
    public static List<EpbsSelectedMember> getEpbsSelectedMembers (long modelId, String dimNum, List<IDimensionMember> members) {
        if (CollectionUtils.isEmpty(members)) {
            return Collections.emptyList();
        }
        EmrMemberCache cache = EmrMemberCacheHelper.get(modelId, dimNum);
        EpbsPropCache propCache = EpbsPropCacheHelper.get(modelId, dimNum);
        List<EpbsSelectedMember> memberList = new ArrayList<>(members.size());
        for (IDimensionMember member : members) {
            EpbsSelectedMember selectedMember = new EpbsSelectedMember();
            // Dimension id, scope and view are copied before the member is resolved, whichever
            // branch it then takes.
            selectedMember.setDimId(cache.getDimensionId());
            selectedMember.setScope(member.getScope());
            selectedMember.setViewId(member.getViewId());
            Long id = member.getId();
            // Only type "2" members that carry a property value are treated as property-value
            // selections. A type "2" member without one falls through to the ordinary member
            // lookup below.
            if (null != member.getPropertyValue() && "2".equals(member.getType())) {
                Long propId = member.getPropertyValue().getPropId();
                PropBean prop ;
                if (IDUtils.isNotNull(propId) && (prop = propCache.getProp(propId))!= null) {
                    selectedMember.setType("2");
                    selectedMember.setPropId(prop.getId());
                    selectedMember.setPropType(prop.getPropType().getValue());
                    IPropValue propValue;
                    // If the id is null or the property has no such value, the entry is still
                    // added with its property id and type, but without id, number or name.
                    if (IDUtils.isNotNull(id) && (propValue = prop.getPropValue(id)) != null) {
                        selectedMember.setId(propValue.getId());
                        selectedMember.setNumber(propValue.getNumber());
                        selectedMember.setName(propValue.getNameString());
                    }
                    memberList.add(selectedMember);
                }
            } else {
                // Ordinary members that the cache does not find are dropped.
                MemberBean m = cache.getMember(id);
                if (m != null) {
                    selectedMember.setType("1");
                    selectedMember.setId(m.getId());
                    selectedMember.setNumber(m.getNumber());
                    selectedMember.setName(m.getNameString());
                    memberList.add(selectedMember);
                }

            }
        }
        return memberList;
    }

    /**
     * Always returns a new mutable list, which is empty for a null result or an empty selection.
     */
    public static List<IDimensionMember> getDimensionMembers (MultiF7Result multiF7Result) {
        List<IDimensionMember> memberList = new ArrayList<>(16);
        if (multiF7Result == null  || CollectionUtils.isEmpty(multiF7Result.getSelectedMemberList())) {
            return memberList;
        }
        multiF7Result.getSelectedMemberList().forEach(s-> {
            memberList.add(ObjectConvertUtils.selectedMem2DimMem(s));
        });
        return memberList;

    }
}

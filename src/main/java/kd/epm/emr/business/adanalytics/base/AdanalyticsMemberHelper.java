/*
 * Turns dimension member selections into EmrDefaultDimMember lists and display text, and looks up
 * default members, enum values and tree-ordered member lists through the EPBS member, model and
 * enum caches. Most lookups catch exceptions, log them and return null or an empty list rather
 * than throwing, so callers must check results. convertToMembeList fills in each member's view
 * number through AdanalyticsModelHelper.getViewById. getTreeSortMembers fetches the members of a
 * range and reorders them depth-first via the recursive createTreeListMember, which shares one
 * LinkedHashMap that records visit order and rejects repeated ids.
 */
package kd.epm.emr.business.adanalytics.base;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.emr.business.analysis.AnalysisGlobalHelper;
import kd.epm.emr.common.template.EmrDefaultDimMember;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.EnumBean;
import kd.epm.epbs.common.model.bean.EnumValueBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.EpbsEnumCache;
import kd.epm.epbs.common.model.cache.EpbsEnumCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.member.f7.SelectedMember;

public class AdanalyticsMemberHelper {
	private final static Log log = LogFactory.getLog(AdanalyticsMemberHelper.class);
	/**
	 * Separator placed between member texts by getDefaultMembersString, so the texts "A" and "B"
	 * become "A,B".
	 */
	public static final String SplitString = ",";

	
	/**
	 * A null list is treated as empty and yields an empty string. A member whose scope maps to
	 * ONLY contributes its plain name; any other scope is rendered through the localized pattern
	 * "%1$s的%2$s" with the member name and the range name. For example, members X with ONLY and Y
	 * with another range R give "X,Y的R" under the default pattern.
	 */
	public static String getDefaultMembersString(List<EmrDefaultDimMember> selectedMemberList) {

		if (selectedMemberList == null) {
			selectedMemberList = new ArrayList<>(1);
		}
		List<String> stringList = new ArrayList<>(selectedMemberList.size());
		for (int i = 0; i < selectedMemberList.size(); i++) {
			EmrDefaultDimMember selectedMember = selectedMemberList.get(i);
			RangeEnum rangeEnum = RangeEnum.getRangeByVal(selectedMember.getScope());

			if (rangeEnum != RangeEnum.ONLY) {
				stringList.add(String.format(ResManager.loadKDString("%1$s的%2$s", "AdanalyticsHelper_4", "epm-emr-business",
						new Object[0]), selectedMember.getName(), rangeEnum.getName()));
			} else {
				stringList.add(selectedMember.getName());
			}
		}
		return String.join(SplitString, stringList);
	}

	
	/**
	 * Any exception from the cache lookup is logged together with the dimension id and turns into
	 * a null result, so callers treat null as "no member cache".
	 */
	public static EpbsMemberCache getEpbsMemberCache(Long modelId, Long dimId) {
		EpbsMemberCache epbsMemberCache = null;
		try {
			epbsMemberCache = EpbsMemberCacheHelper.get(modelId, dimId);
		} catch (Exception ex) {
			log.error("emr getEpbsMemberCache fail" + dimId, ex);
		}
		return epbsMemberCache;
	}

	
	/**
	 * Null or empty input returns a new empty list; otherwise the given list itself is returned as
	 * is, and modelId and dimNumber do not affect the result.
	 */
	public static List<EmrDefaultDimMember> convertToVaildMembeList(Long modelId, String dimNumber,
																	List<EmrDefaultDimMember> selectedMembers) {
		List<EmrDefaultDimMember> valiadMemberList = new ArrayList<>(1);
		if (selectedMembers == null || selectedMembers.size() == 0) {
			return valiadMemberList;
		}
		return selectedMembers;
	}

	
	/**
	 * selectedMembers must be non-null because its size is read first. An empty list is returned
	 * when the member cache is unavailable. Selections whose id is not in the cache are skipped,
	 * so the result can be shorter than the input. The scope comes from the selection, the view
	 * number is empty when the view is not found, and the parent number is empty for a member
	 * without a parent.
	 */
	public static List<EmrDefaultDimMember> convertToMembeList(Long modelId, Long dimId,
															   List<SelectedMember> selectedMembers) {
		List<EmrDefaultDimMember> list = new ArrayList<>(selectedMembers.size());

		EpbsMemberCache epbsMemberCache = getEpbsMemberCache(modelId, dimId);
		if (epbsMemberCache == null) {
			return list;
		}
		for (SelectedMember selectedMember : selectedMembers) {
			MemberBean memberBean = epbsMemberCache.getMember(selectedMember.getId());
			if (memberBean == null) {
				continue;
			}
			ViewBean viewBean = AdanalyticsModelHelper.getViewById(modelId, memberBean.getViewId());

			EmrDefaultDimMember member = new EmrDefaultDimMember(memberBean.getId(),
					memberBean.getName().getLocaleValue(), memberBean.getNumber(), selectedMember.getScope(),
					memberBean.getViewId(),
					viewBean == null ? "" : viewBean.getNumber(),
					memberBean.getParent() == null ? "" : memberBean.getParent().getNumber()
			);
			list.add(member);
		}

		return list;
	}


	
	/**
	 * Returns at most one member, the default member for the field's dimension, with scope ONLY.
	 * The result is an empty list when the cache is null, an id is invalid, the dimension has no
	 * default view, the default-member lookup throws, or the dimension is not found. The default
	 * view is looked up by dimension id, but the default member is looked up by the relation
	 * field's id.
	 */
	public static List<EmrDefaultDimMember> getDeafultMemerber(EpbsModelCache epbsModelCache, Long bizModelId,
															   BizModelFieldBean relationFieldBean) {

		List<EmrDefaultDimMember> memberList = new ArrayList<>(1);
		if (epbsModelCache == null) {
			return memberList;
		}
		if (!LongUtil.isvalidLong(bizModelId)) {
			return memberList;
		}

		if (relationFieldBean == null) {
			return memberList;
		}

		if (!LongUtil.isvalidLong(relationFieldBean.getDimensionId())) {
			return memberList;
		}

		Long dimId = relationFieldBean.getDimensionId();
		// The default view gates the whole lookup; its number is also stored on the built member.
		ViewBean viewBean = epbsModelCache.getDefaultView(dimId);
		if (viewBean != null) {
			MemberBean memberBean = null;
			try {
				memberBean = epbsModelCache.getDefaultMember(bizModelId, relationFieldBean.getId());
			} catch (Exception ex) {
				log.error("emr getDefaultMember fail", ex);
			}
			if (memberBean != null) {
				// The dimension bean is only checked for presence; none of its data goes into the
				// member.
				DimensionBean dimensionBean = (DimensionBean) epbsModelCache.getDimensionById(dimId);
				if (dimensionBean != null) {
					EmrDefaultDimMember member = new EmrDefaultDimMember(memberBean.getId(),
							memberBean.getName().getLocaleValue(), memberBean.getNumber(), RangeEnum.ONLY.getIndex(),
							memberBean.getViewId(),
							viewBean == null ? "" : viewBean.getNumber(),
							memberBean.getParent() == null ? "" : memberBean.getParent().getNumber()
					);
					memberList.add(member);
				}
			}
		}

		return memberList;
	}


	
	/**
	 * Same flow as the relation-field overload, but the dimension id itself is passed as the
	 * second argument of getDefaultMember.
	 */
	public static List<EmrDefaultDimMember> getDeafultMemerber(EpbsModelCache epbsModelCache, Long bizModelId,
															   Long dimId) {

		List<EmrDefaultDimMember> memberList = new ArrayList<>(1);
		if (epbsModelCache == null) {
			return memberList;
		}
		if (!LongUtil.isvalidLong(bizModelId)) {
			return memberList;
		}

		if (!LongUtil.isvalidLong(dimId)) {
			return memberList;
		}
		ViewBean viewBean = epbsModelCache.getDefaultView(dimId);
		if (viewBean != null) {
			MemberBean memberBean = null;
			try {
				memberBean = epbsModelCache.getDefaultMember(bizModelId, dimId);
			} catch (Exception ex) {
				log.error("emr getDefaultMember fail", ex);
			}
			if (memberBean != null) {
				DimensionBean dimensionBean = (DimensionBean) epbsModelCache.getDimensionById(dimId);
				if (dimensionBean != null) {
					EmrDefaultDimMember member = new EmrDefaultDimMember(memberBean.getId(),
							memberBean.getName().getLocaleValue(), memberBean.getNumber(), RangeEnum.ONLY.getIndex(),
							memberBean.getViewId(),
							viewBean == null ? "" : viewBean.getNumber(),
							memberBean.getParent() == null ? "" : memberBean.getParent().getNumber()
					);
					memberList.add(member);
				}
			}
		}

		return memberList;
	}

	/**
	 * Looks the raw value up as a key in the map that AnalysisGlobalHelper builds for the field.
	 * Returns null for a null value or a missing key, and also for any exception, which is logged.
	 */
	public static EnumValueBean getEnumValueBean(BizModelFieldBean relationFieldBean, Object value) {
		EnumValueBean valueBean = null;
		try {
			if (value == null) {
				return valueBean;
			}
			Map<String, EnumValueBean> memberEnumValueBeanMap = AnalysisGlobalHelper.getMemberEnumValueBeanMap(relationFieldBean);
			valueBean = memberEnumValueBeanMap.get(value);
		} catch (Exception ex) {
			log.error("emr getEnumValueBean fail", ex);
		}
		return valueBean;
	}


	/**
	 * Each non-empty string is matched first against the enum's value map and then against its
	 * name map; strings that match neither are skipped. Output order follows the input, and
	 * duplicates are kept. If an exception occurs partway, it is logged and the values matched so
	 * far are returned.
	 */
	public static List<EnumValueBean> getEnumValueBeanList(BizModelFieldBean relationFieldBean, List<String> valueList) {
		List<EnumValueBean> list = new ArrayList<>(100);
		try {
			EpbsEnumCache enumCache = EpbsEnumCacheHelper.get(relationFieldBean.getModeId(), relationFieldBean.getEnumId());
			EnumBean enumBean = enumCache.getEnum();

			if (enumBean != null) {
				for (String value : valueList) {
					if (StringUtils.isNotEmpty(value)) {
						EnumValueBean enumValueBean = enumBean.getEnumValueBeanMap().get(value);
						if (enumValueBean == null) {
							enumValueBean = enumBean.getEnumValueBeanByNameMap().get(value);
						}
						if (enumValueBean != null) {
							list.add(enumValueBean);
						}
					}
				}
			}

		} catch (Exception ex) {
			log.error("emr getEnumValueBeanList fail", ex);
		}
		return list;
	}

	/**
	 * Returns the members of the range under memberId, reordered so that each member is followed
	 * by its descendants. Example: source [P, C1, G, C2], where C1 and C2 are children of P and G
	 * is a child of C1, gives P, C1, G, C2. A member whose parent is not in the source still
	 * appears when the outer loop reaches it.
	 */
	public static List<MemberBean> getTreeSortMembers(Long modelId, Long dimensionId, Long memberId, RangeEnum rangeEnum) {
		List<MemberBean> memberBeans = new ArrayList<>(1);
		EpbsMemberCache epbsMemberCache = getEpbsMemberCache(modelId, dimensionId);

		if (epbsMemberCache == null) {
			return memberBeans;
		}
		List<MemberBean> sourceMembers = epbsMemberCache.getMembers(memberId, rangeEnum);
		// Insertion order keeps the depth-first visit order, and the id key stops a member from
		// being added twice.
		Map<Long, MemberBean> memberMap = new LinkedHashMap<>(sourceMembers.size());
		for (MemberBean memberBean : sourceMembers) {
			createTreeListMember(sourceMembers, memberBean, memberMap);
		}

		return memberMap.values().stream().collect(Collectors.toList());
	}

	/**
	 * Pre-order recursion that stops on an empty source, a null member, or an id already in the
	 * map; the last check also prevents endless recursion on a parent cycle. Each call scans the
	 * whole source list for children, so cost grows with the square of the member count.
	 */
	protected static void createTreeListMember(List<MemberBean> sourceMembers, MemberBean curMember, Map<Long, MemberBean> memberMap) {
		if (sourceMembers.size() == 0) {
			return;
		}
		if (curMember == null) {
			return;
		}
		if (memberMap.get(curMember.getId()) != null) {
			return;
		}
		memberMap.put(curMember.getId(), curMember);
		// The equals call is made on the current id, so a child with a null parent id never
		// matches.
		List<MemberBean> childs = sourceMembers.stream().filter(m-> curMember.getId().equals(m.getParentId())).collect(Collectors.toList());
		for (MemberBean child : childs) {
			createTreeListMember(sourceMembers, child, memberMap);
		}
	}
}

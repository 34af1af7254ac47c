/*
 * Turns model-cache beans (business-model fields, dimension members, dimensions and business-model
 * domains) into display DTOs for the caller. Most methods resolve an EpbsModelCache with
 * EpbsModelCacheHelper.get(modelId), look up a business model, field or dimension in it, and pass
 * the bean to one of three shared converters: convertToFieldDisplayInfo, convertToDimMemberInfo or
 * convertToDimensionDisplayInfo. Single-member lookups return null on an invalid id or a failed
 * lookup instead of throwing. The one exception is the year/period offset method, which throws a
 * business exception for other dimension types. The class keeps no state apart from its logger.
 */
package kd.epm.emr.business.fidm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.epm.emr.business.adanalytics.base.AdanalyticsMemberHelper;
import kd.epm.emr.business.adanalytics.base.AdanalyticsModelHelper;
import kd.epm.emr.business.analysis.DataQueryHelper;
import kd.epm.emr.business.fidm.dto.DimDisplayInfo;
import kd.epm.emr.business.fidm.dto.FieldDisplayInfo;
import kd.epm.emr.business.fidm.dto.MemberDisplayInfo;
import kd.epm.emr.business.fidm.dto.MemberPermInput;
import kd.epm.emr.business.fidm.dto.ModelDomainDisplayInfo;
import kd.epm.emr.common.template.EmrDefaultDimMember;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.IDimensionMember;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.YearMemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.LongUtil;

public class FIDMFieldHelper {

	private static final Log log = LogFactory.getLog(FIDMFieldHelper.class);

	/**
	 * 获取业务模型关联字段列表
	 */
	public static List<FieldDisplayInfo> getFieldBeans(Long modelId, Long bizModelId) {

		// The capacity of 1 is only a sizing hint; this empty list is what callers get when the
		// business model has no related fields.
		List<FieldDisplayInfo> list = new ArrayList<>(1);

		List<BizModelFieldBean> fieldBeans = AdanalyticsModelHelper.getRelationFileds(modelId, bizModelId);

		if (fieldBeans.size() == 0) {
			return list;
		}
		// One DTO is produced per related field, in the order getRelationFileds returns them.
		for (BizModelFieldBean fieldBean : fieldBeans) {
			list.add(convertToFieldDisplayInfo(fieldBean));
		}

		return list;
	}

	/**
	 * Copies the scalar field properties one to one. membermodel and dimType are filled only when
	 * the field has a dimension bean with a dim type; otherwise they stay at the DTO's defaults.
	 */
	protected static FieldDisplayInfo convertToFieldDisplayInfo(BizModelFieldBean fieldBean) {
		FieldDisplayInfo fieldDisplayBean = new FieldDisplayInfo();

		fieldDisplayBean.setId(fieldBean.getId());
		fieldDisplayBean.setNumber(fieldBean.getNumber());
		fieldDisplayBean.setName(fieldBean.getNameString());
		fieldDisplayBean.setDataType(fieldBean.getDataType().getCode());
		fieldDisplayBean.setRelationType(fieldBean.getRelationType().getType());
		fieldDisplayBean.setDimensionId(fieldBean.getDimensionId());
		fieldDisplayBean.setDseq(fieldBean.getDseq());
		fieldDisplayBean.setDecimal(fieldBean.isDecimal());
		fieldDisplayBean.setMetric(fieldBean.isMetric());
		fieldDisplayBean.setViewBeanIds(fieldBean.getViewIds());

		if (fieldBean.getDimensionBean() != null && fieldBean.getDimensionBean().getDimType() != null) {
			fieldDisplayBean.setMembermodel(fieldBean.getDimensionBean().getDimType().getMemberTreemodel());
			fieldDisplayBean.setDimType(fieldBean.getDimensionBean().getDimType().getDimTypeEnum().getShortNumber());
		}

		return fieldDisplayBean;

	}

	/**
	 * 获取默认成员列表
	 */
	public static List<MemberDisplayInfo> getDefaultMembers(Long modelId, Long bizModelId) {

		List<MemberDisplayInfo> list = new ArrayList<>(100);
		List<BizModelFieldBean> fieldBeans = AdanalyticsModelHelper.getRelationFileds(modelId, bizModelId);

		if (fieldBeans.size() == 0) {
			return list;
		}
		// The cache is fetched once, before the loop, and reused for every field.
		EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);

		for (BizModelFieldBean fieldBean : fieldBeans) {

			MemberBean memberBean = null;
			// Only fields with a valid dimension id get a default-member lookup. For the others
			// memberBean stays null, the converter returns null, and the field is left out.
			if (LongUtil.isvalidLong(fieldBean.getDimensionId())) {
				// A failing cache lookup is logged and swallowed so that one bad field does not
				// abort the whole list; that field is simply omitted.
				try {
					memberBean = epbsModelCache.getDefaultMember(bizModelId, fieldBean.getId());
				} catch (Exception ex) {
					log.error("emr getDefaultMember fail", ex);
				}
			}
			MemberDisplayInfo dimMemberInfo = convertToDimMemberInfo(memberBean);

			// The result can have fewer entries than there are fields, so fieldId is what ties
			// each member back to its field.
			if (dimMemberInfo != null) {
				dimMemberInfo.setFieldId(fieldBean.getId());
				list.add(dimMemberInfo);
			}

		}

		return list;
	}

	/**
	 * Returns null for null input, which lets lookup methods pass a missing member straight
	 * through as a null result.
	 */
	public static MemberDisplayInfo convertToDimMemberInfo(MemberBean memberBean) {

		if (memberBean == null) {
			return null;
		}

		MemberDisplayInfo dimMemberInfo = new MemberDisplayInfo();
		dimMemberInfo.setId(memberBean.getId());
		dimMemberInfo.setNumber(memberBean.getNumber());
		dimMemberInfo.setName(memberBean.getNameString());
		dimMemberInfo.setViewId(memberBean.getViewId());

		return dimMemberInfo;
	}

	/**
	 * 获取成员
	 */
	public static MemberDisplayInfo getMemberById(Long modelId, Long dimensionId, Long memberId) {

		// Each of the three ids must pass isvalidLong; any failure returns null before a cache is
		// touched.
		if (!LongUtil.isvalidLong(modelId)) {
			return null;
		}
		if (!LongUtil.isvalidLong(dimensionId)) {
			return null;
		}

		if (!LongUtil.isvalidLong(memberId)) {
			return null;
		}

		EpbsMemberCache epbsMemberCache = AdanalyticsMemberHelper.getEpbsMemberCache(modelId, dimensionId);

		if (epbsMemberCache != null) {
			// getMember may find nothing, and that null also comes back as null from the
			// converter.
			return convertToDimMemberInfo(epbsMemberCache.getMember(memberId));
		}

		return null;
	}

	/**
	 * 获取成员
	 */
	public static MemberDisplayInfo getMemberByNumber(Long modelId, Long bizModelId, Long fieldId, String memberNumber) {

		if (!LongUtil.isvalidLong(modelId)) {
			return null;
		}
		if (!LongUtil.isvalidLong(fieldId)) {
			return null;
		}

		if (StringUtils.isEmpty(memberNumber)) {
			return null;
		}

		EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);

		IBizModelDim field = epbsModelCache.getBizModelById(bizModelId).getBizModelDim(fieldId);
		if (field == null) {
			return null;
		}

		// A field that is not backed by a dimension has no members to search, so the result is
		// null.
		if (field.getDimensionBean() == null) {
			return null;
		}

		// Matching on number ignores case and takes the first hit: "abc" finds a member numbered
		// "ABC". If nothing matches, orElse gives null, which converts to null.
		return convertToDimMemberInfo(field.getMembers().stream()
				.filter(m -> memberNumber.equalsIgnoreCase(m.getNumber()))
				.findFirst()
				.orElse(null));
	}

	/**
	 * 获取模型下所有业务域列表
	 */
	public static List<ModelDomainDisplayInfo> getModelDomains(Long modelId) {

		List<ModelDomainDisplayInfo> domainDisplayInfos = new ArrayList<>(100);
		EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
		List<BizModelDomainBean> list = epbsModelCache.getBizModelDomainCollection()
				.stream()
				.collect(Collectors.toList());

		for (BizModelDomainBean bizModelDomainBean : list) {
			ModelDomainDisplayInfo modelDomainDisplayInfo = new ModelDomainDisplayInfo();

			modelDomainDisplayInfo.setId(bizModelDomainBean.getId());
			modelDomainDisplayInfo.setNumber(bizModelDomainBean.getNumber());
			modelDomainDisplayInfo.setName(bizModelDomainBean.getNameString());

			// Capacity is sized from the domain's dimension set, but the entries come from
			// getDimViewMap, where each key is a dimension id and each value is its list of view
			// ids.
			List<DimDisplayInfo> dimensions = new ArrayList<>(bizModelDomainBean.getDimensions().size());
			for (Map.Entry<Long, List<Long>> dimension : bizModelDomainBean.getDimViewMap().entrySet()) {
				// Resolves the dimension bean by the map key and casts it to DimensionBean before
				// conversion. The view ids from the map value are then attached to the DTO.
				DimensionBean dimensionBean = (DimensionBean) EpbsModelCacheHelper.get(modelId).getDimensionById(dimension.getKey());
				DimDisplayInfo dimDisplayInfo = convertToDimensionDisplayInfo(dimensionBean);
				dimDisplayInfo.setViewBeanIds(dimension.getValue());
				dimensions.add(dimDisplayInfo);
			}
			modelDomainDisplayInfo.setDimensions(dimensions);
			domainDisplayInfos.add(modelDomainDisplayInfo);
		}

		return domainDisplayInfos;
	}

	/**
	 * 根据模型维度和业务模型维度获取关联维度列表
	 */
	public static List<FieldDisplayInfo> getMainFieldBeans(Long modelId, Long bizModelId) {

		// Returns only those related fields whose dimension belongs to the business model's
		// domain, ordered by the domain's dimension set. For example, with domain dimensions {A,
		// B, C} and related fields on A and C, the result has two entries.
		List<FieldDisplayInfo> valiadList = new ArrayList<>(100);

		EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
		BizModelBean bizModelBean = epbsModelCache.getBizModelById(bizModelId);

		List<BizModelFieldBean> fieldBeans = AdanalyticsModelHelper.getRelationFileds(modelId, bizModelId);

		BizModelDomainBean bizModelDomainBean = epbsModelCache.getBizModelDomainById(bizModelBean.getBizModelDomainId());

		Set<Long> dimensionIds = bizModelDomainBean.getDimensions();

		for (Long dimensionId : dimensionIds) {
			// Only the first related field for a dimension is taken; further fields on the same
			// dimension are ignored, and domain dimensions without any field are skipped.
			BizModelFieldBean find = fieldBeans.stream().filter(m -> m.getDimensionId().equals(dimensionId)).findFirst().orElse(null);
			if (find != null) {
				valiadList.add(convertToFieldDisplayInfo(find));
			}
		}

		return valiadList;
	}

	/**
	 * 获取模型维度
	 */
	public static List<DimDisplayInfo> getDimensions(Long modelId) {

		List<DimDisplayInfo> valiadList = new ArrayList<>(100);

		EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
		List<DimensionBean> dimensionBeans = epbsModelCache.getDimensionCollection()
				.stream()
				.collect(Collectors.toList());

		for (DimensionBean dimension : dimensionBeans) {
			valiadList.add(convertToDimensionDisplayInfo(dimension));
		}

		return valiadList;
	}

	/**
	 * Unlike convertToFieldDisplayInfo, this reads getDimType() without a null check, so callers
	 * must pass a dimension that has a dim type.
	 */
	protected static DimDisplayInfo convertToDimensionDisplayInfo(DimensionBean dimension) {
		DimDisplayInfo dimDisplayInfo = new DimDisplayInfo();
		dimDisplayInfo.setId(dimension.getId());
		dimDisplayInfo.setNumber(dimension.getNumber());
		dimDisplayInfo.setName(dimension.getNameString());
		dimDisplayInfo.setDseq(dimension.getDseq());
		dimDisplayInfo.setMembermodel(dimension.getDimType().getMemberTreemodel());
		dimDisplayInfo.setDimType(dimension.getDimType().getDimTypeEnum().getShortNumber());

		return dimDisplayInfo;
	}

	/**
	 * Resolves the field on the business model, has FIDMCalcHelper.convertToMembers turn the input
	 * members into EmrDefaultDimMember values, and lets DataQueryHelper resolve those to a set of
	 * member ids. An unknown business model yields an empty set.
	 */
	public static Set<Long> getDimSimpleItemByIds(MemberPermInput permInput) {

		EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(permInput.getModelId());
		BizModelBean bizModelBean = epbsModelCache.getBizModelById(permInput.getBizModelId());

		if (bizModelBean != null) {
			IBizModelDim bizModelDim = bizModelBean.getBizModelDim(permInput.getFieldId());
			List<EmrDefaultDimMember> emrMembers = FIDMCalcHelper.convertToMembers(permInput.getModelId(), bizModelDim, permInput.getMembers());
			Set<Long> memberIds = DataQueryHelper.getDimSimpleItemByIds(permInput.getModelId(), bizModelDim, emrMembers);
			return memberIds;
		}

		return new HashSet<>(1);
	}

	/**
	 * Shifts a member of a year or period dimension by offset. It returns null when any of the
	 * four ids is invalid, when the field has no dimension, or when the member is not found in
	 * that dimension's member cache.
	 */
	public static MemberDisplayInfo getYearOffsetAndNewPeriod(Long modelId, Long bizModelId, Long fieldId, Long memberId,
			int offset) {

		if (!LongUtil.isvalidLong(modelId)) {
			return null;
		}

		if (!LongUtil.isvalidLong(bizModelId)) {
			return null;
		}

		if (!LongUtil.isvalidLong(fieldId)) {
			return null;
		}
		if (!LongUtil.isvalidLong(memberId)) {
			return null;
		}

		EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);

		BizModelBean bizModelBean = epbsModelCache.getBizModelById(bizModelId);
		IBizModelDim bizModelDim = bizModelBean.getBizModelDim(fieldId);

		if (bizModelDim != null && bizModelDim.getDimensionBean() != null) {

			EpbsMemberCache epbsMemberCache = AdanalyticsMemberHelper.getEpbsMemberCache(modelId,
					bizModelDim.getDimensionId());
			MemberBean memberBean = epbsMemberCache.getMember(memberId);

			if (memberBean == null) {
				return null;
			}
			MemberBean result = null;

			// The branch is chosen by the dim type of the member's base member, reached through
			// its member cache, not by the field's own dimension type.
			if (memberBean
					.getBaseMemberBean()
					.getMemberCache()
					.getDimTypeBean()
					.getDimTypeEnum() == DimTypeEnum.Period) {
				// getYearOffsetAndNewPeriod returns a pair; only its second element, p2, is used
				// as the shifted period member.
				result = (MemberBean) epbsModelCache.getYearOffsetAndNewPeriod(memberBean, offset).p2;
			} else if (memberBean
					.getBaseMemberBean()
					.getMemberCache()
					.getDimTypeBean()
					.getDimTypeEnum() == DimTypeEnum.Year) {
				result = epbsModelCache.getYearOffsetMember((YearMemberBean) memberBean, offset);
			} else {
				// Any dimension other than Period or Year is rejected with a localized message
				// (key FIDMHelper_0) saying offsets are only allowed on fiscal year and period
				// dimensions.
				throw new KDBizException(ResManager.loadKDString("非财年期间维度不允许偏移。", "FIDMHelper_0", "epm-emr-business",
						new Object[0]));
			}

			return convertToDimMemberInfo(result);
		}

		return null;
	}

	/**
	 * Builds DTOs directly from the given members, carrying each member's scope as its range and
	 * storing dimId in the fieldId slot. A null or empty list gives an empty result, and null
	 * entries are skipped.
	 */
	public static List<MemberDisplayInfo> getMemberDisplayInfosByDimMember(Long dimId, List<EmrDefaultDimMember> dimMembers) {
		List<MemberDisplayInfo> memberRangeInfos = new ArrayList<>(1);
		if (CollectionUtils.isNotEmpty(dimMembers)) {
			for (IDimensionMember member : dimMembers) {
				if (member != null) {
					MemberDisplayInfo rangeInfo = new MemberDisplayInfo();
					rangeInfo.setFieldId(dimId);
					rangeInfo.setId(member.getId());
					rangeInfo.setName(member.getName());
					rangeInfo.setNumber(member.getNumber());
					rangeInfo.setRange(member.getScope());
					rangeInfo.setViewId(member.getViewId());
					memberRangeInfos.add(rangeInfo);
				}
			}
		}

		return memberRangeInfos;
	}

}

/*
 * Resolves dimension numbers by dimension type for a model, its business domains and its business
 * models, and finds a default-currency member for a main-dimension member. Model metadata is read
 * through EpbsModelCacheHelper and EmrModelCacheHelper. Nearly every lookup goes through
 * EpbsThreadCache.get with a list of key parts and a supplier that builds the value, so repeated
 * calls with the same arguments can reuse one result. getDimByDimType tries the domain lookup
 * first and falls back to the business-model lookup. Both getDefaultCurrency overloads fall back
 * to the member numbered "CNY" in the currency dimension when the main member carries no default
 * currency.
 */
package kd.epm.emr.business.report.helper;

import java.util.HashSet;
import java.util.Set;

import kd.epm.emr.business.bizstatus.model.SimpleDimMember;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;

/**
 * @ClassName DCLogicHelper
 * @Description 外币合并业务逻辑
 **/
public class DCLogicHelper {
	public static final String DC = "DC";
	public static final String CNY = "CNY";

	/**
	 * Tries the business domain first and reads the business model only when the domain yields no
	 * dimensions. The fallback asks for the underlying dimension numbers (isNeedDimNum true). The
	 * combined result is cached under its own key, separate from the two inner lookups.
	 */
	public static Set<String> getDimByDimType(long modelId, long bizDomainId, long bizModelId, DimTypeEnum dimTypeEnum) {
		return (Set<String>) EpbsThreadCache.get(modelId, bizModelId, bizDomainId, dimTypeEnum.getShortNumber(),
				"getDimByDimType", () -> {
					Set<String> dims = getDimsFromBizDomainId(modelId, bizDomainId, dimTypeEnum);
					if (CollectionUtils.isEmpty(dims)) {
						dims = getDimsFromBizModelId(modelId, bizModelId, dimTypeEnum, true);
					}
					return dims;
				});
	}

	public static Set<String> getDimsFromBizDomainId(long modelId, long bizDomainId, DimTypeEnum dimTypeEnum) {
		return (Set<String>) EpbsThreadCache.get(modelId, bizDomainId, dimTypeEnum.getShortNumber(),
				"getDimFromBizDomainId", () -> {
					Set<String> dims = new HashSet<>(16);
					// Collects the number of each dimension bean of the given type attached to the
					// domain; duplicates collapse in the set.
					EpbsModelCacheHelper.get(modelId).getBizModelDomainById(bizDomainId).getDimensionBeans(dimTypeEnum)
							.forEach(c -> dims.add(c.getNumber()));
					return dims;
				});
	}

	/**
	 * 根据维度类型获取业务模型对应的维度编码，有多个时取第一个
	 *
	 * @param modelId
	 * @param bizModelId
	 * @param dimTypeEnum
	 * @param isNeedDimNum
	 * @return
	 */
	public static String getDimNumByDimType(long modelId, long bizModelId, DimTypeEnum dimTypeEnum,
			boolean isNeedDimNum) {
		Set<String> dimNums = getDimsFromBizModelId(modelId, bizModelId, dimTypeEnum, isNeedDimNum);
		// The set is a HashSet, so "first" is whichever element its iteration yields, not a stable
		// order. An empty or null set gives null.
		return CollectionUtils.isNotEmpty(dimNums) ? dimNums.iterator().next() : null;
	}

	public static Set<String> getDimsFromBizModelId(long modelId, long bizModelId, DimTypeEnum dimTypeEnum,
			boolean isNeedDimNum) {
		return (Set<String>) EpbsThreadCache.get(modelId, bizModelId, dimTypeEnum.getShortNumber(), isNeedDimNum, () -> {
			Set<String> dims = new HashSet<>(16);
			EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId).getDimensionBeans(dimTypeEnum).forEach(d -> {
				// With isNeedDimNum the number of the underlying dimension bean is kept; otherwise
				// the number of the business model dimension entry itself is kept.
				dims.add(isNeedDimNum ? d.getDimensionBean().getNumber() : d.getNumber());
			});
			return dims;
		});
	}

	public static Set<String> getDimsByDimType(long modelId, DimTypeEnum dimTypeEnum) {
		// Reads every dimension of the type from EmrModelCacheHelper, keyed by the enum's value
		// plus "getEntityDims".
		return (Set<String>)EpbsThreadCache.get(modelId, dimTypeEnum.getValue(), "getEntityDims", () -> {
			Set<String> dims = new HashSet<>(16);
			EmrModelCacheHelper.get(modelId).getDimensionsByDimType(dimTypeEnum).forEach(d -> {
				dims.add(d.getNumber());
			});
			return dims;
		});
	}


    public static Set<String> getDimsByDimTypes(long modelId, DimTypeEnum... dimTypeEnum) {
        // Unions getDimsByDimType across the given types into a new set; with no types passed the
        // result is empty.
        Set<String> dims = new HashSet<>(16);
        for (DimTypeEnum dimType : dimTypeEnum) {
            dims.addAll(getDimsByDimType(modelId, dimType));
        }
        return dims;
    }

	public static boolean isYearPeriod(long modelId, String dimNum) {
		// True when dimNum is the number of any Year or Period dimension of the model.
		return getDimsByDimTypes(modelId, DimTypeEnum.Year, DimTypeEnum.Period).contains(dimNum);
	}

	public static SimpleDimMember getDefaultCurrency(long modelId, String dimNum, String viewNum, String number, String curDimNum) {
		return (SimpleDimMember)EpbsThreadCache.get(modelId, dimNum, viewNum, number, curDimNum, () -> {
			MemberBean memberBean = EpbsThreadCache.findMemberBeanByNum(modelId, dimNum, viewNum, number);
			SimpleDimMember sdm = null;
			if (memberBean != null) {
				// First branch: the member names its default currency by id. That id is resolved
				// in curDimNum and paired with the number of the currency member's own view. If
				// the member or its view is not found, the result stays null.
				Long defCurrency = memberBean.getBaseMemberBean().getDefcurrency();
				if (IDUtils.isNotNull(defCurrency)) {
					MemberBean currencyBean = EpbsThreadCache.findMemberBeanById(modelId, curDimNum, defCurrency);
					if (currencyBean != null) {
						ViewBean viewBean = EpbsThreadCache.findViewBeanById(modelId, currencyBean.getViewId());
						if (viewBean != null) {
							sdm = new SimpleDimMember(currencyBean.getNumber(), viewBean.getNumber(), curDimNum);
							sdm.setId(currencyBean.getId());
						}
					}
				} else {
					// Second branch: the member has no default currency, so the "CNY" member of
					// curDimNum's default view is used. A null result is also returned when the
					// first lookup finds no member.
					ViewBean defaultView = EpbsModelCacheHelper.get(modelId).getDefaultView(curDimNum);
					if (defaultView != null) {
						MemberBean bean = EpbsThreadCache.findMemberBeanByNum(modelId, curDimNum, defaultView.getId(), "CNY");
						if (bean != null) {
							sdm = new SimpleDimMember("CNY", defaultView.getNumber(), curDimNum);
							sdm.setId(bean.getId());
						}
					}
				}
			}
			return sdm;
		});
	}

	public static MemberBean getCurrencyBean(long modelId, String dimNum, String memNum) {
		return (MemberBean)EpbsThreadCache.get(modelId, dimNum, memNum, "getCurrencyBean", () -> {
			// Finds memNum in the default view of dimNum; the result is null when the dimension
			// has no default view or the member is absent.
			ViewBean defaultView = EpbsModelCacheHelper.get(modelId).getDefaultView(dimNum);
			MemberBean memberBean = null;
			if (defaultView != null) {
				memberBean = EpbsThreadCache.findMemberBeanByNum(modelId, dimNum, defaultView.getId(), memNum);
			}
			return memberBean;
		});
	}

	public static Long getDefaultCurrency(long modelId, MemberBean mainMemBean, String currencyDimNum) {
		Long currency = 0l;
		// The assignment inside the condition reads the member's default currency. Only when
		// IDUtils.isEmptyLong judges that value empty is the "CNY" member's id used. With a null
		// mainMemBean the result is 0. If the currency is empty and no CNY member exists, the
		// empty value read from the bean is returned as is.
		if (mainMemBean != null && IDUtils.isEmptyLong(currency = mainMemBean.getBaseMemberBean().getDefcurrency())) {
			MemberBean currencyBean = getCurrencyBean(modelId, currencyDimNum, "CNY");
			if (currencyBean != null) {
				currency = currencyBean.getId();
			}
		}
		return currency;
	}
}

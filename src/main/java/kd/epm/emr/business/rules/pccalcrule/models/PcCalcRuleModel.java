/*
 * Builds the working context for one rule run from the page parameters and the common execution
 * parameters. The constructor resolves the biz model from the model cache. init then picks the
 * year, period, entity and currency dimensions and the default currency of the entity member
 * chosen in the common parameters. getPcCalcRoute lazily turns the convert path into a cached map
 * from source to target dimension expressions, which the source and target combination methods
 * read, and it sets the target currency member as a side effect. getCommands hands this object to
 * the strategies from PcCalcStrategyFactory and collects what each returns.
 */
package kd.epm.emr.business.rules.pccalcrule.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.business.rules.pccalcrule.strategy.PcCalcStrategy;
import kd.epm.emr.business.rules.pccalcrule.strategy.PcCalcStrategyFactory;
import kd.epm.emr.business.rules.pccalcrule.utils.PcCalcRuleHelper;
import kd.epm.epbs.business.model.bizmodel.er.BizModelErInitHelper;
import kd.epm.epbs.business.rules.support.RuleExecParam;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.Pair;

/**
 * 外币折算规则 entity and utils
 */
public class PcCalcRuleModel {
	private final long modelId;
	private final long bizModelId;
	private final long ruleId;
	private long yearDimId;
	private long periodDimId;
	private long currencyDimId;
    private String yearDimNumber;
	private String periodDimNumber;
	private String currencyDimNumber;
	private String entityDimNumber;
	private final RuleExecParam.RuleExecCommonParam commonParam;
	private final PcCalcLogicPageVo pcCalcLogicPageVo;
	private final BizModelBean bizModelBean;
	/**
	 * Insertion-ordered set, so a repeated message is kept once, in the order it was first added;
	 * the getter returns this same set for callers to add to.
	 */
	private final Set<String> messageCollector = new LinkedHashSet<>();
	/**
	 * Stays null until the first getPcCalcRoute call, which fills it and then reuses it.
	 */
	private Map<String, String> before2AfterDimExpress;
	private String defCurrencyNumber;
	/**
	 * Set only inside getPcCalcRoute, so it is null until that method has run over a currency
	 * field.
	 */
	private Pair<String, String> targetCurrencyMember;

	public PcCalcRuleModel(long modelId, long ruleId, PcCalcLogicPageVo pcCalcLogicPageVo, RuleExecParam.RuleExecCommonParam commonParam) {
		this.modelId = modelId;
		this.ruleId = ruleId;
		// Unboxes the page model id, so a null id throws NullPointerException before any cache
		// lookup.
		long bizModelId = pcCalcLogicPageVo.getPcCalcModelId();
		this.bizModelId = bizModelId;
		this.pcCalcLogicPageVo = pcCalcLogicPageVo;
		this.commonParam = commonParam;
        this.bizModelBean = EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId);
		// Runs last because it reads the biz model bean, the page parameters and the model id set
		// above.
		init();
	}

	private void init() {
		BizModelDomainBean domainBean = getBizModelBean().getDomainBean();
		// Takes the first Year dimension of the domain; on an empty list get(0) throws, so the
		// domain must have one.
		Optional.of(domainBean.getDimensionBeans(DimTypeEnum.Year))
				.map(dimensionBeans -> dimensionBeans.get(0))
				.ifPresent(dimensionBean -> {
					this.yearDimNumber = dimensionBean.getNumber();
                    this.yearDimId = dimensionBean.getId();
				});
		Optional.of(domainBean.getDimensionBeans(DimTypeEnum.Period))
				.map(dimensionBeans -> dimensionBeans.get(0))
				.ifPresent(dimensionBean -> {
					this.periodDimNumber = dimensionBean.getNumber();
                    this.periodDimId = dimensionBean.getId();
                });
        // The entity dimension is the one whose id equals the page's entity dimension id; with no
        // match entityDimNumber stays null.
        domainBean.getDimensionBeans(DimTypeEnum.Entity).stream()
                .filter(dimensionBean -> dimensionBean.getId().equals(getPcCalcLogicPageVo().getPcEntityDimId()))
                .findFirst()
                .ifPresent(dimensionBean -> this.entityDimNumber = dimensionBean.getNumber());
        // The first field of Currency type wins and the loop stops; with none, currencyDimId stays
        // 0 and currencyDimNumber stays null.
        for (Long fieldId : pcCalcLogicPageVo.getPcConverFieldIds()) {
            if (bizModelBean.getBizModelDim(fieldId).getDimType() == DimTypeEnum.Currency) {
                IBizModelDim bizModelDim = bizModelBean.getBizModelDim(fieldId);
                this.currencyDimId = bizModelDim.getDimensionId();
                this.currencyDimNumber = bizModelDim.getDimensionBean().getNumber();
                break;
            }
        }
        // The default currency belongs to the entity member named in the common parameters;
        // getCommonParamMemberId throws if that dimension has no member there.
        this.defCurrencyNumber = EpbsMemberCacheHelper.get(getModelId(), entityDimNumber)
                .getMember(getCommonParamMemberId(entityDimNumber))
                .getDefCurrencyBean()
                .getNumber();
    }

	public long getModelId() {
		return modelId;
	}

	public long getBizModelId() {
		return bizModelId;
	}

	public BizModelBean getBizModelBean() {
		return bizModelBean;
	}

	public RuleExecParam.RuleExecCommonParam getCommonParam() {
		return commonParam;
	}

	public PcCalcLogicPageVo getPcCalcLogicPageVo() {
		return pcCalcLogicPageVo;
	}

    /**
     * Each strategy's handle result is cast unchecked to the caller's T, so a wrong T only fails
     * later, where an element is used.
     */
    public <T> List<T> getCommands() {
        return PcCalcStrategyFactory.getPcCalcStrategies(this).stream()
                .map(PcCalcStrategy::handle)
                .map(command -> (T) command).collect(Collectors.toList());
    }

	public boolean isMultiModel() {
        return bizModelBean.isMultiModel();
	}

    public boolean isMddx() {
        return bizModelBean.isMddx();
    }

	public List<String> getFieldNumbers(List<Long> pcCalcFieldIds) {
		return getFieldNumbers(pcCalcFieldIds, k -> k);
	}

    /**
     * Keeps input order but drops ids the biz model has no dimension for, and numbers the
     * formatter maps to null; for ids [1, 2, 3] with 2 unknown, two numbers come back.
     */
    public List<String> getFieldNumbers(List<Long> pcCalcFieldIds, Function<String, String> formatNumber) {
        return pcCalcFieldIds.stream().map(id ->
                        Optional.ofNullable(getBizModelBean().getBizModelDim(id))
                                .map(bizModelDim -> formatNumber.apply(bizModelDim.getNumber()))
                                .orElseGet(() -> null))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

	public Set<String> getMessageCollector() {
		return messageCollector;
	}

	public long getRuleId() {
		return ruleId;
	}

	public long getYearDimId() {
		return yearDimId;
	}

	public long getPeriodDimId() {
		return periodDimId;
	}

	public String getYearDimNumber() {
        return yearDimNumber;
    }

	public String getPeriodDimNumber() {
        return periodDimNumber;
	}

    public long getCurrencyDimId() {
        return currencyDimId;
    }

    public String getCurrencyDimNumber() {
		return currencyDimNumber;
	}

	public String getDefCurrencyNumber() {
		return defCurrencyNumber;
    }

    /**
     * Each origin entry (field id to member id) becomes the key "number@member" and the value
     * "number@target member", with the field number passed through convert. Example with identity
     * convert: field 10 numbered f1, origin member 100 numbered A, and a target resolving to
     * member 200 numbered B give f1@A -> f1@B. The map is built once with the first call's
     * convert; later calls return it unchanged whatever convert they pass.
     */
    public Map<String, String> getPcCalcRoute(Function<String, String> convert) {
        if (before2AfterDimExpress == null) {
            before2AfterDimExpress = new HashMap<>();
            PcConvertPathVo pcConvertPathVo = getPcCalcLogicPageVo().getPcConvertPathVo();
            if (pcConvertPathVo == null) {
                return before2AfterDimExpress;
            }
            Map<Long, Long> originCurrency = pcConvertPathVo.getOriginCurrency();
            Map<Long, String> targetCurrency = pcConvertPathVo.getTargetCurrency();
            originCurrency.forEach((fieldId, v) -> {
                IBizModelDim bizModelDim = getBizModelBean().getBizModelDim(fieldId);
                DimensionBean dimensionBean = bizModelDim.getDimensionBean();

                // A field without a dimension bean is skipped and adds no entry.
                if (dimensionBean == null) {
                    return;
                }
                // 原币成员转为number
                String memberNumber = getMemberNumber(dimensionBean, v);
                String beforeDimExpress = String.format("%s@%s", convert.apply(bizModelDim.getNumber()), memberNumber);
                long targetMemberId = getTargetMemberId(targetCurrency.get(fieldId), bizModelDim.getNumber());
                // For a Currency field, the converted number and the target member number are also
                // stored as the target currency member; with several such fields, the last one
                // iterated wins.
                if (bizModelDim.getDimType() == DimTypeEnum.Currency) {
                    setTargetCurrencyMember(Pair.onePair(convert.apply(bizModelDim.getNumber()), getMemberNumber(dimensionBean, targetMemberId)));
                }
                String afterDimExpress = String.format("%s@%s", convert.apply(bizModelDim.getNumber()), getMemberNumber(dimensionBean, targetMemberId));
                before2AfterDimExpress.put(beforeDimExpress, afterDimExpress);
            });
            return before2AfterDimExpress;
        }
        return before2AfterDimExpress;
	}

    /**
     * When PcCalcRuleHelper.getTargetIsAccording accepts the string, the member id comes from the
     * common parameters for this field number; otherwise PcCalcRuleHelper.getTargetMemberId
     * derives it from the string.
     */
    public long getTargetMemberId(String targetValueStr, String fieldNumber) {
        return PcCalcRuleHelper.getTargetIsAccording(targetValueStr) ?
				getCommonParamMemberId(fieldNumber) :
                PcCalcRuleHelper.getTargetMemberId(targetValueStr);
	}

	public Pair<String, String> getTargetCurrencyMember() {
		return targetCurrencyMember;
	}

	public void setTargetCurrencyMember(Pair<String, String> targetCurrencyMember) {
		this.targetCurrencyMember = targetCurrencyMember;
	}

	private String getMemberNumber(DimensionBean dimensionBean, Long memberId) {
        if (dimensionBean.getDimType().getDimTypeEnum() == DimTypeEnum.Currency) {
			MemberBean member = EpbsMemberCacheHelper.get(getModelId(), dimensionBean.getId())
					.getMember(memberId);
			// A Currency member numbered "DC" is replaced by the default currency number resolved
			// in init.
			if ("DC".equals(member.getNumber())) {
                return defCurrencyNumber;
            }
			return member.getNumber();
        }
		return EpbsMemberCacheHelper.get(getModelId(), dimensionBean.getId())
				.getMember(memberId)
				.getNumber();
	}

	public String modelExpress() {
		return PcCalcRuleHelper.atSign("model", this.getBizModelBean().getDataModelId() + "");
	}

    public List<String> getSourceDimCombination() {
        return getSourceDimCombination(s -> s);
    }

    /**
     * Returns the route keys, which String.format builds and which are never null. This method and
     * getTargetDimCombination iterate the same cached map, so the i-th source pairs with the i-th
     * target.
     */
    public List<String> getSourceDimCombination(Function<String, String> convert) {
        Map<String, String> pcCalcRoute = getPcCalcRoute(convert);
        if (MapUtils.isEmpty(pcCalcRoute)) {
			return new ArrayList<>();
		}
        List<String> source = new ArrayList<>();
        pcCalcRoute.forEach((k, v) -> {
			if (Objects.nonNull(k)) {
                source.add(k);
            }
        });
        return source;
	}

    public List<String> getTargetDimCombination() {
        return getTargetDimCombination(s -> s);
    }

    public List<String> getTargetDimCombination(Function<String, String> convert) {
        Map<String, String> pcCalcRoute = getPcCalcRoute(convert);
        if (MapUtils.isEmpty(pcCalcRoute)) {
			return new ArrayList<>();
        }
		List<String> target = new ArrayList<>();
        pcCalcRoute.forEach((k, v) -> {
			if (Objects.nonNull(v)) {
                target.add(v);
            }
        });
        return target;
	}

    public String getCommonParamMemberNumber(String dimNumber) {
        // Unlike getCommonParamMemberId, this uses the pair with no null check, so a dimension
        // without a member in the common parameters throws NullPointerException here.
        return getCommonParam().getDimMemberPair(dimNumber).p2;
    }

	public long getCommonParamMemberId(String dimNumber) {
		Pair<Long, String> dimMemberPair = getCommonParam().getDimMemberPair(dimNumber);
		// Fails with a localized message naming the dimension when the common parameters carry no
		// member for it.
		Objects.requireNonNull(dimMemberPair, ResManager.loadKDString("维度“%s”的成员没有指定。", "PcCalcRuleModel_1", "epm-emr-business", new Object[]{dimNumber}));
		return dimMemberPair.p1;
	}

	/**
	 * Unique fields of the biz model, each name passed through
	 * BizModelErInitHelper.convertFieldName, in the order RuleUtil returns them.
	 */
	public List<String> getUniqueFields() {
		return RuleUtil.getUniqueFields(getBizModelBean()).stream()
				.map(BizModelErInitHelper::convertFieldName)
				.collect(Collectors.toList());
	}
}

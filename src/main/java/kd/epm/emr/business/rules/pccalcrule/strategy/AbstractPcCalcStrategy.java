/*
 * Builds the computing command for a currency-translation rule and picks one of three shapes by
 * model type. handle validates the model and run parameters, then createCommand returns a list of
 * OLAP commands for MDDX models, a single OLAP command for multidimensional models, or a
 * RuleComputeVO job with a parameterised condition otherwise. Each builder first resolves the
 * exchange rate through getRate, which reads a per-thread cached map of scheme rates keyed by
 * "source|target" currency numbers, then asks the subclass for its expression; a null from either
 * yields a null command. Subclasses supply the expressions and job parameters, and rate problems
 * are added to the model's message collector rather than thrown.
 */
package kd.epm.emr.business.rules.pccalcrule.strategy;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.FelLambdaExpressionItem;
import kd.epm.emr.business.enums.ExchangeRateEnum;
import kd.epm.emr.business.exchangerate.ExchangeRateService;
import kd.epm.emr.business.rules.pccalcrule.models.PcCalcLogicEntiesPageVo;
import kd.epm.emr.business.rules.pccalcrule.models.PcCalcRuleModel;
import kd.epm.emr.business.rules.pccalcrule.utils.PcCalcRuleHelper;
import kd.epm.epbs.business.model.bizmodel.er.BizModelErInitHelper;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.business.olap.FacTabFieldDefEnum;
import kd.epm.epbs.business.rules.enums.FieldConditionEnum;
import kd.epm.epbs.business.rules.exception.RuleException;
import kd.epm.epbs.business.rules.models.RuleComputeVO;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.business.rules.support.scriptbuild.RuleScriptElementEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.Pair;

/**
 * 描述: 折算策略抽象类
 */
public abstract class AbstractPcCalcStrategy implements PcCalcStrategy {

    /**
     * 系统日志对象
     */
    protected static final Log LOG = LogFactory.getLog(PcCalcStrategy.class);

    /**
     * Rule model shared by all builders: it supplies the biz model, dimension ids and numbers, the
     * run's common parameters (dimension number mapped to a pair whose p2 is used as the filter
     * member), and the message collector that getRate writes to.
     */
    public final PcCalcRuleModel pcCalcRuleModel;
    /**
     * Page settings of the translation logic: rate scheme id, rate type code, optional precision,
     * scope dimensions and selected field ids, read by the builders and by getRate.
     */
    protected final PcCalcLogicEntiesPageVo pcCalcLogicEntiesPageVo;

    /**
     * Both arguments are stored as given; validate, run first by handle, dereferences the model's
     * biz model and parameters and the page's rate scheme id, so neither may be null.
     */
    public AbstractPcCalcStrategy(PcCalcRuleModel pcCalcRuleModel, PcCalcLogicEntiesPageVo pcCalcLogicEntiesPageVo) {
        this.pcCalcRuleModel = pcCalcRuleModel;
        this.pcCalcLogicEntiesPageVo = pcCalcLogicEntiesPageVo;
    }

    @Override
    public Object handle() {
        // validate must come before createCommand: the builders read the year and period members
        // from the common parameters and assume the rate scheme exists.
        validate();
        return createCommand();
    }

    /**
     * Throws KDBizException, naming the domain number, when the model has no year, period or
     * currency dimension (id 0), when the run parameters lack a year or period entry, or when the
     * rate scheme does not exist; the first failing check wins.
     */
    private void validate() {
        String number = pcCalcRuleModel.getBizModelBean().getDomainBean().getNumber();
        if (pcCalcRuleModel.getYearDimId() == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("当前模型【%s】不存在财年维度，请检查配置。", "AbstractPcCalcStrategy_2", "epm-emr-business", new Object[0]), number));
        }
        if (pcCalcRuleModel.getPeriodDimId() == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("当前模型【%s】不存在期间维度，请检查配置。", "AbstractPcCalcStrategy_3", "epm-emr-business", new Object[0]), number));
        }
        if (pcCalcRuleModel.getCurrencyDimId() == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("当前模型【%s】不存在币别维度，请检查配置。", "AbstractPcCalcStrategy_5", "epm-emr-business", new Object[0]), number));
        }
        // The scheme lookup is reached only when both the year and period entries are present; a
        // missing entry throws with the whole parameter object formatted into the message.
        if (pcCalcRuleModel.getCommonParam().getParams().containsKey(pcCalcRuleModel.getYearDimNumber()) && pcCalcRuleModel.getCommonParam().getParams().containsKey(pcCalcRuleModel.getPeriodDimNumber())) {
            if (!ExchangeRateService.existRateScheme(pcCalcLogicEntiesPageVo.getRateSchemeId())) {
                throw new KDBizException(String.format(ResManager.loadKDString("不存在指定汇率方案“%s”，请检查配置。", "AbstractPcCalcStrategy_8", "epm-emr-business", new Object[0]), pcCalcLogicEntiesPageVo.getRateSchemeId()));
            }
        } else {
            throw new KDBizException(String.format(ResManager.loadKDString("当前执行参数【%s】不存在财年或期间维度，请检查配置。", "AbstractPcCalcStrategy_4", "epm-emr-business", new Object[0]), pcCalcRuleModel.getCommonParam()));
        }
    }

    /**
     * The MDDX check comes first, so a model flagged both MDDX and multi-model gets the per-field
     * list form; a model that is neither falls to the ORM job.
     */
    private Object createCommand() {
        // mddx模型
        if (pcCalcRuleModel.isMddx()) {
            return getMddxOlapModelCommand();
        } else if (pcCalcRuleModel.isMultiModel()) {
            return getOlapModelCommand();
        } else {
            return getOrmModelCommand();
        }
    }

    /**
     * 构造多维模型计算指令
     */
    protected ComputingCommandInfo getOlapModelCommand() {
        // The rate value is only checked here; a null rate short-circuits to a null command, with
        // the reason already recorded by getRate.
        BigDecimal rate = getRate();
        if (rate == null) {
            LOG.warn("汇率未查询到，返回null指令");
            return null;
        }
        // Subclass hook; a null expression also means no command is produced.
        String expression = multiModelCommandRightExpression();

        if (expression == null) {
            return null;
        }
        // The left side is the target dimension combination joined by commas, e.g. [A, B] gives
        // "A,B".
        String left = String.join(",", pcCalcRuleModel.getTargetDimCombination());

        ComputingCommandInfo computingCommandInfo = new ComputingCommandInfo();

        List<DimensionFilterItem> filterItems = new ArrayList<>();
        // 当前期间
        pcCalcRuleModel.getCommonParam().getParams().forEach((k, v) -> {
            // Each run parameter except the currency one becomes a single-member filter on its
            // dimension number, pinning the command to the current year, period and any other
            // fixed member.
            if (k.equals(pcCalcRuleModel.getCurrencyDimNumber())) {
                return;
            }
            filterItems.add(new DimensionFilterItem(k, Collections.singletonList(v.p2)));
        });
        // 折算范围
        pcCalcLogicEntiesPageVo.getPcCalcScopeValue().forEach(ruleScopeDim -> {
            BizModelBean bizModelBean = pcCalcRuleModel.getBizModelBean();
            // Scope entries carry biz model dimension ids; an id the biz model does not resolve
            // aborts the whole build with KDBizException.
            IBizModelDim bizModelDim = bizModelBean.getBizModelDim(ruleScopeDim.getLongId());
            if (bizModelDim == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("折算范围中配置了无效字段，请检查折算规则配置。", "AbstractPcCalcStrategy_10", "epm-emr-business", new Object[0])));
            }
            Long dimensionId = bizModelDim.getDimensionId();
            String number = bizModelDim.getNumber();
            // Scope members come from PcCalcRuleHelper.getModelScopeMembers, resolved within the
            // model for that dimension's own id.
            filterItems.add(new DimensionFilterItem(number, PcCalcRuleHelper.getModelScopeMembers(pcCalcRuleModel.getModelId(), ruleScopeDim, dimensionId)));
        });
        // 折算字段
        List<String> fieldNumbers = pcCalcRuleModel.getFieldNumbers(pcCalcLogicEntiesPageVo.getPcCalcFieldIds());
        // The Metric filter is added only when fields are selected; with none, the command is not
        // restricted by metric.
        if (CollectionUtils.isNotEmpty(fieldNumbers)) {
            filterItems.add(new DimensionFilterItem("Metric", fieldNumbers));
        }
        computingCommandInfo.setFilter(filterItems);
        FelLambdaExpressionItem expressionItem = new FelLambdaExpressionItem();
        expressionItem.setExpressLeft(left);
        expressionItem.setExpression(expression);
        computingCommandInfo.getExpressionItems().add(expressionItem);
        // The single-command form targets the money field as main measure, unlike the MDDX form,
        // which uses each selected field.
        computingCommandInfo.setMainMeaName(FacTabFieldDefEnum.FIELD_MONEY.getField());
        return computingCommandInfo;
    }

    /**
     * 构造MDDX jobvo
     */
    protected List<ComputingCommandInfo> getMddxOlapModelCommand() {
        BigDecimal rate = getRate();
        if (rate == null) {
            LOG.warn("汇率未查询到，返回null指令");
            return null;
        }
        String expression = multiModelCommandRightExpression();

        if (expression == null) {
            return null;
        }
        String left = String.join(",", pcCalcRuleModel.getTargetDimCombination());

        List<ComputingCommandInfo> computingCommandInfos = new ArrayList<>();

        List<DimensionFilterItem> filterItems = new ArrayList<>();
        // 当前期间
        pcCalcRuleModel.getCommonParam().getParams().forEach((k, v) -> {
            if (k.equals(pcCalcRuleModel.getCurrencyDimNumber())) {
                return;
            }
            filterItems.add(new DimensionFilterItem(k, Collections.singletonList(v.p2)));
        });
        // 折算范围
        BizModelBean bizModelBean = pcCalcRuleModel.getBizModelBean();
        pcCalcLogicEntiesPageVo.getPcCalcScopeValue().forEach(ruleScopeDim -> {
            IBizModelDim bizModelDim = bizModelBean.getBizModelDim(ruleScopeDim.getLongId());
            if (bizModelDim == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("折算范围中配置了无效字段，请检查折算规则配置。", "AbstractPcCalcStrategy_10", "epm-emr-business", new Object[0])));
            }
            Long dimensionId = bizModelDim.getDimensionId();
            String number = bizModelDim.getNumber();
            filterItems.add(new DimensionFilterItem(number, PcCalcRuleHelper.getModelScopeMembers(pcCalcRuleModel.getModelId(), ruleScopeDim, dimensionId)));
        });
        // 折算字段
        List<String> fieldNumbers = pcCalcRuleModel.getFieldNumbers(pcCalcLogicEntiesPageVo.getPcCalcFieldIds());
        if (CollectionUtils.isNotEmpty(fieldNumbers)) {
            // One command per selected field, each with that field as main measure; all of them
            // share the same filterItems list instance, which carries no Metric filter in this
            // form.
            fieldNumbers.forEach(fieldNumber -> {
                ComputingCommandInfo computingCommandInfo = new ComputingCommandInfo();
                computingCommandInfo.setFilter(filterItems);
                FelLambdaExpressionItem expressionItem = new FelLambdaExpressionItem();
                expressionItem.setExpressLeft(left);
                expressionItem.setExpression(expression);
                computingCommandInfo.getExpressionItems().add(expressionItem);
                computingCommandInfo.setMainMeaName(fieldNumber);
                computingCommandInfos.add(computingCommandInfo);
            });
        } else {
            // With no selected fields a single command is built and no main measure name is set.
            ComputingCommandInfo computingCommandInfo = new ComputingCommandInfo();
            computingCommandInfo.setFilter(filterItems);
            FelLambdaExpressionItem expressionItem = new FelLambdaExpressionItem();
            expressionItem.setExpressLeft(left);
            expressionItem.setExpression(expression);
            computingCommandInfo.getExpressionItems().add(expressionItem);
            computingCommandInfos.add(computingCommandInfo);
        }

        return computingCommandInfos;
    }

    /**
     * 多模型右侧表达式
     * @return 右侧表达式
     */
    protected abstract String multiModelCommandRightExpression();

    /**
     * 构造传统模型 jobvo
     */
    protected RuleComputeVO getOrmModelCommand() {
        BigDecimal rate = getRate();
        if (rate == null) {
            LOG.warn("汇率未查询到，返回null指令");
            return null;
        }
        // jobVoExpress is the subclass's row expression; null means no job is built.
        String express = jobVoExpress();

        if (express == null) {
            return null;
        }
        RuleComputeVO ruleComputeVO = new RuleComputeVO();
        // ORM field names go through BizModelErInitHelper.convertFieldName for target dims,
        // metrics and condition fields; the later metric selection for cols compares unconverted
        // numbers.
        Function<String, String> convertFieldName = BizModelErInitHelper::convertFieldName;
        List<String> targetDimCombination = pcCalcRuleModel.getTargetDimCombination(convertFieldName);
        List<String> metricNumbers = pcCalcRuleModel.getFieldNumbers(pcCalcLogicEntiesPageVo.getPcCalcFieldIds(), convertFieldName);

        StringBuilder leftBuilder = new StringBuilder();
        // left builds the update target: "model@<data model id>," then year and period as
        // field@member pairs, then the metrics. For data model 7, year field Y at member A, period
        // field P at member B and metrics M1, M2 it becomes "model@7,Y@A,P@B,M1,M2"; year and
        // period follow the parameter map's iteration order.
        leftBuilder.append("model@").append(pcCalcRuleModel.getBizModelBean().getDataModelId()).append(",");

        // clearDataFilters gathers EPDMFilter conditions mirroring the job scope, including the
        // currency parameter and target currency, and is set on the VO as its condition EPDM
        // filters.
        List<EPDMFilter> clearDataFilters = new ArrayList<>(10);
        Set<String> cols = new HashSet<>(10);
        // condition is a parameterised clause; each "?" appended is matched by one
        // addConditionParamVO call in the same order in every branch below, since parameters are
        // positional.
        StringBuilder condition = new StringBuilder();
        pcCalcRuleModel.getCommonParam().getParams().forEach((k, v) -> {
            String conditionField = BizModelErInitHelper.convertFieldName(k);
            // The clear-data filter is added before the type check, so the currency parameter
            // stays in it even though it is skipped below.
            clearDataFilters.add(new EPDMFilter(conditionField, "in", v.p2));
            DimTypeEnum dimType = pcCalcRuleModel.getBizModelBean().getBizModelDim(k).getDimType();
            if (dimType == DimTypeEnum.Currency) {
                return;
            }
            // Year and period go into the update target rather than the clause; other fixed
            // dimensions become "field in (?)" with the member as one string parameter.
            if (dimType == DimTypeEnum.Year || dimType == DimTypeEnum.Period) {
                leftBuilder.append(conditionField).append("@").append((String) v.p2).append(",");
            } else {
                condition.append(conditionField).append(" in (?)").append(" and ");
                ruleComputeVO.addConditionParamVO(new RuleComputeVO.ConditionParamVO(DataType.StringType.getClass().getSimpleName(), v.p2));
            }
        });
        // Metrics come last, after the comma left by the last year or period pair.
        leftBuilder.append(String.join(",", metricNumbers));
        String left = leftBuilder.toString();

        // 币别
        Pair<String, String> targetCurrencyMember = pcCalcRuleModel.getTargetCurrencyMember();
        // The target currency filter uses pair p1 as the field and p2 as the value with "="; it is
        // skipped when the model has no target currency member.
        if (Objects.nonNull(targetCurrencyMember)) {
            clearDataFilters.add(new EPDMFilter(targetCurrencyMember.p1, "=", targetCurrencyMember.p2));
        }

        // 折算范围
        pcCalcLogicEntiesPageVo.getPcCalcScopeValue().forEach(ruleScopeDim -> {
            IBizModelDim bizModelDim = pcCalcRuleModel.getBizModelBean().getBizModelDim(ruleScopeDim.getLongId());
            String dataTypeName = PcCalcRuleHelper.getDataTypeName(bizModelDim);
            String conditionField = BizModelErInitHelper.convertFieldName(bizModelDim.getNumber());
            MDDimTypeEnum mdDimType = bizModelDim.getMdDimType();

            // Only plain and extended dimensions may scope an ORM job; any other type throws
            // RuleException.
            switch (mdDimType) {
                // 普通维度
                case NORMAL:
                    condition.append(conditionField);
                    List<String> scopeMembers = PcCalcRuleHelper.getModelScopeMembers(pcCalcRuleModel.getModelId(), ruleScopeDim, bizModelDim.getDimensionId());
                    StringJoiner prepareStatement = new StringJoiner(",");
                    // One placeholder and one string parameter per scope member; three members
                    // give "F in (?,?,?) and ".
                    for (String scopeMember : scopeMembers) {
                        prepareStatement.add("?");
                        ruleComputeVO.addConditionParamVO(new RuleComputeVO.ConditionParamVO(DataType.StringType.getClass().getSimpleName(), scopeMember));
                    }
                    condition.append(" in (").append(prepareStatement).append(")").append(" and ");
                    clearDataFilters.add(new EPDMFilter(conditionField, "in", scopeMembers));
                    break;
                case EXDEND:
                    StringBuilder fieldCondition = new StringBuilder();
                    // Maps each condition operator to its list of values for the extended field.
                    Map<String, List<String>> extendFieldMembers = PcCalcRuleHelper.getExtendFieldMembers(ruleScopeDim);

                    // in 条件按逗号拆成多个占位符，其他条件逐值拼接，各条件之间以 or 连接
                    extendFieldMembers.forEach((link, value) -> {
                        if (FieldConditionEnum.IN.getCondition().equals(link)) {
                            value.forEach(v -> {
                                // For the in operator each value is itself a comma list: "a,b"
                                // gives "F in (?,?)" with two parameters typed by dataTypeName,
                                // while the clear filter gets the values converted by
                                // RuleUtil.formatValueByDataType.
                                String[] split = v.split(",");
                                fieldCondition.append(conditionField).append(" ").append(link).append(" ").append("(").append(Arrays.stream(split).map(s -> "?").collect(Collectors.joining(","))).append(")").append(" or ");

                                List<Object> values = new ArrayList<>(split.length);
                                for (String singleValue : split) {
                                    ruleComputeVO.addConditionParamVO(new RuleComputeVO.ConditionParamVO(dataTypeName, singleValue));
                                    values.add(RuleUtil.formatValueByDataType(bizModelDim.getDataType().getCode(), singleValue));
                                }
                                clearDataFilters.add(new EPDMFilter(conditionField, link, values));
                            });
                        } else {
                            value.forEach(v -> {
                                // Any other operator takes one placeholder per value; ">" with
                                // values 5 and 9 gives "F > ? or F > ?", and the raw value goes to
                                // both the parameter and the clear filter.
                                fieldCondition.append(conditionField).append(" ").append(link).append(" ").append("?").append(" or ");
                                ruleComputeVO.addConditionParamVO(new RuleComputeVO.ConditionParamVO(dataTypeName, v));
                                clearDataFilters.add(new EPDMFilter(conditionField, link, v));
                            });
                        }
                    });
                    // Drops the last " or " and brackets the alternatives so they bind as one
                    // term; the examples above give "(F in (?,?) or F > ? or F > ?) and ", in map
                    // iteration order.
                    condition.append("(").append(fieldCondition.substring(0, fieldCondition.length() - " or ".length())).append(")").append(" and ");
                    break;
                default:
                    throw new RuleException(ResManager.loadKDString("不支持该类型“%s”字段作为范围条件。", "AbstractPcCalcStrategy_9", "epm-emr-business", mdDimType.getType()));
            }

        });
        // Strips the final " and " when a non-year, non-period, non-currency parameter or a
        // scope dimension has added a term. Otherwise the condition stays empty.
        ruleComputeVO.setCondition(condition.length() == 0 ? "" : condition.substring(0, condition.length() - " and ".length()));
        ruleComputeVO.setConditionEpdmFilters(clearDataFilters);

        RuleComputeVO.JobVO jobVo = new RuleComputeVO.JobVO();
        // The job targets the model and biz model by id with a default config; its dims are the
        // model's unique fields.
        jobVo.setModel(pcCalcRuleModel.getModelId());
        jobVo.setBizModel(pcCalcRuleModel.getBizModelId());
        jobVo.setConfig(new RuleComputeVO.ConfigVO());
        jobVo.setType("model");
        jobVo.setDims(pcCalcRuleModel.getUniqueFields());

        List<String> sourceDimCombination = pcCalcRuleModel.getSourceDimCombination(convertFieldName);
        sourceDimCombination.add(convertFieldName.apply(pcCalcRuleModel.getYearDimNumber()));
        sourceDimCombination.add(convertFieldName.apply(pcCalcRuleModel.getPeriodDimNumber()));
        // Selected metrics are matched by unconverted number; cols gets the converted names of
        // every non-metric field plus only the selected metrics, and because cols is a HashSet its
        // order does not follow the biz model.
        Set<String> pcCalcMetrics = new HashSet<>(pcCalcRuleModel.getFieldNumbers(pcCalcLogicEntiesPageVo.getPcCalcFieldIds()));
        pcCalcRuleModel.getBizModelBean().getBizModelDimCollection().forEach(bizModelFieldBean -> {
            if (bizModelFieldBean.isMetric()) {
                if (pcCalcMetrics.contains(bizModelFieldBean.getNumber())) {
                    cols.add(BizModelErInitHelper.convertFieldName(bizModelFieldBean.getNumber()));
                }
            } else {
                cols.add(BizModelErInitHelper.convertFieldName(bizModelFieldBean.getNumber()));
            }
        });
        jobVo.setCols(new ArrayList<>(cols));
        jobVo.setMetrics(metricNumbers);
        // The update script is the left target wrapped by the compute-expression script element.
        jobVo.setUpdate(RuleScriptElementEnum.SCRIPT_ELEMENT_COMPUTE_C_EXPRESSION.supplyScript(left));
        jobVo.setTable(pcCalcRuleModel.getBizModelBean().getCube());
        jobVo.setExpress(express);
        // Subclass parameters follow the express; the insert target is the converted target
        // dimension combination.
        jobVo.addParams(jobVoParams());
        jobVo.setInsertTarget(targetDimCombination);
        ruleComputeVO.addJobVO(jobVo);
        return ruleComputeVO;
    }

    /**
     * jobvo参数
     */
    protected abstract String[] jobVoParams();

    /**
     * jobvo表达式
     */
    protected abstract String jobVoExpress();

    /**
     * 缓存汇率配置数据
     */
    protected Map<String, RateVo> cacheRate() {
        // The cache key joins scheme id, year member id and period member id with "|", so calls in
        // the same thread with the same scheme, year and period reuse the stored map instead of
        // querying again.
        Pair<Long, String> yearPair = pcCalcRuleModel.getCommonParam().getDimMemberPair(pcCalcRuleModel.getYearDimNumber());
        Pair<Long, String> periodPair = pcCalcRuleModel.getCommonParam().getDimMemberPair(pcCalcRuleModel.getPeriodDimNumber());
        return (Map<String, RateVo>) ThreadCache.get(pcCalcLogicEntiesPageVo.getRateSchemeId() + "|" + yearPair.p1 + "|" + periodPair.p1, () -> {
            EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(pcCalcRuleModel.getModelId(), pcCalcRuleModel.getCurrencyDimId());
            DynamicObjectCollection exchangeRate = ExchangeRateService.queryExchangeRate(pcCalcLogicEntiesPageVo.getRateSchemeId(), yearPair.p1, periodPair.p1);
            Map<String, RateVo> map = new HashMap<>();
            // Each rate row becomes a RateVo of its six columns keyed "sourceNumber|targetNumber";
            // rows with a currency outside the currency dimension are dropped, and a later row for
            // the same pair replaces an earlier one.
            exchangeRate.forEach(dy -> {
                String key = source2TargetCurrency(dy, epbsMemberCache);
                if (key == null) {
                    return;
                }
                map.put(key, new RateVo(
                        dy.getBigDecimal("beginyear"),
                        dy.getBigDecimal("boyaveragerate"),
                        dy.getBigDecimal("boyuserdefinedrate"),
                        dy.getBigDecimal("periodend"),
                        dy.getBigDecimal("average"),
                        dy.getBigDecimal("userdefine")));
            });
            return map;
        });
    }

    /**
     * 获取配置汇率
     */
    protected BigDecimal getRate() {
        // pcRate is an ExchangeRateEnum code; an unknown code records a message and returns null,
        // and ONE gives 1 without touching the rate cache.
        ExchangeRateEnum enumByCode = ExchangeRateEnum.getEnumByCode(pcCalcLogicEntiesPageVo.getPcRate());
        if (enumByCode == null) {
            collectMessage(String.format(ResManager.loadKDString("汇率类型%s不存在", "AbstractPcCalcStrategy_6", "epm-emr-business", new Object[0]),
                    pcCalcLogicEntiesPageVo.getPcRate()));
            return null;
        } else if (enumByCode == ExchangeRateEnum.ONE) {
            return BigDecimal.ONE;
        }
        String path = this.getSource2TargetCurrencyFromConvertPath();
        // An unknown path falls back to an empty RateVo whose rates are all null, so a missing
        // pair and a pair lacking the chosen rate column both end in the same message and a null
        // return.
        BigDecimal rate = cacheRate().getOrDefault(path, new RateVo()).get(enumByCode);
        if (rate == null) {
            collectMessage(String.format(ResManager.loadKDString("汇率路径%s没有查询到对应汇率", "AbstractPcCalcStrategy_7", "epm-emr-business", new Object[0]), path));
        }
        return rate;
    }

    private void collectMessage(String message) {
        pcCalcRuleModel.getMessageCollector().add(message);
    }

    /**
     * 原币-目标币
     *
     * @return str
     */
    protected String getSource2TargetCurrencyFromConvertPath() {
        // Scans the convert path's origin map (dimension id to member id) for currency-type
        // dimensions; the number comes from the currency dimension's member cache, empty when the
        // id is unknown, and "DC" is replaced by the model's default currency number. If several
        // entries are currency dimensions, the last one iterated wins.
        Map<Long, Long> originCurrency = pcCalcRuleModel.getPcCalcLogicPageVo().getPcConvertPathVo().getOriginCurrency();
        String sourceCurrency = "";
        for (Map.Entry<Long, Long> entry : originCurrency.entrySet()) {
            if (pcCalcRuleModel.getBizModelBean().getBizModelDim(entry.getKey()).getDimType() == DimTypeEnum.Currency) {
                sourceCurrency = Optional.ofNullable(EpbsMemberCacheHelper.get(pcCalcRuleModel.getModelId(), pcCalcRuleModel.getCurrencyDimId()).getMember(entry.getValue())).map(BaseBean::getNumber).orElseGet(() -> "");
                if ("DC".equals(sourceCurrency)) {
                    sourceCurrency = pcCalcRuleModel.getDefCurrencyNumber();
                }
            }
        }
        String targetMemberNumber = "";
        // Target values are strings, resolved to a member id by getTargetMemberId with the
        // dimension number, then handled like the source.
        Map<Long, String> targetCurrency = pcCalcRuleModel.getPcCalcLogicPageVo().getPcConvertPathVo().getTargetCurrency();
        for (Map.Entry<Long, String> entry : targetCurrency.entrySet()) {
            IBizModelDim bizModelDim = pcCalcRuleModel.getBizModelBean().getBizModelDim(entry.getKey());
            if (bizModelDim.getDimType() == DimTypeEnum.Currency) {
                Long targetMemberId = pcCalcRuleModel.getTargetMemberId(entry.getValue(), bizModelDim.getNumber());
                targetMemberNumber = Optional.ofNullable(EpbsMemberCacheHelper.get(pcCalcRuleModel.getModelId(), pcCalcRuleModel.getCurrencyDimId()).getMember(targetMemberId)).map(BaseBean::getNumber).orElseGet(() -> "");
                if ("DC".equals(targetMemberNumber)) {
                    targetMemberNumber = pcCalcRuleModel.getDefCurrencyNumber();
                }
            }
        }
        // Same "source|target" shape that source2TargetCurrency builds for cache keys; source "DC"
        // with default currency CNY and target USD gives "CNY|USD", and a side with no currency
        // entry stays empty, as in "|USD".
        return sourceCurrency + "|" + targetMemberNumber;
    }

    /**
     * @return 源币到目标币的固定格式字符串，便于缓存键取值
     */
    private String source2TargetCurrency(DynamicObject dy, EpbsMemberCache epbsMemberCache) {
        // This key format must equal the one built by getSource2TargetCurrencyFromConvertPath, or
        // getRate never finds a rate.
        // Returns null when either currency is not a member of the model's currency dimension.
        BaseBean source = epbsMemberCache.getMember(dy.getLong("source_id"));
        BaseBean target = epbsMemberCache.getMember(dy.getLong("target_id"));
        if (source == null || target == null) {
            return null;
        }
        return source.getNumber() + "|" + target.getNumber();
    }

    /**
     * 获取左侧当前期间值 如：源维度组合,当前财年,当前期间
     *
     * @return str
     */
    protected String getCurrentYearAndPeriod(Function<String, String> convert, PcCalcRuleModel pcCalcRuleModel) {
        // Builds "source dims,year,period" with every dimension name passed through convert and
        // year and period paired with the current parameter member number by
        // PcCalcRuleHelper.atSign; it reads the pcCalcRuleModel argument, which shadows the field.
        StringJoiner joiner = new StringJoiner(",");
        joiner.add(String.join(",", pcCalcRuleModel.getSourceDimCombination(convert)));
        joiner.add(PcCalcRuleHelper.atSign(convert.apply(pcCalcRuleModel.getYearDimNumber()), pcCalcRuleModel.getCommonParamMemberNumber(pcCalcRuleModel.getYearDimNumber())));
        joiner.add(PcCalcRuleHelper.atSign(convert.apply(pcCalcRuleModel.getPeriodDimNumber()), pcCalcRuleModel.getCommonParamMemberNumber(pcCalcRuleModel.getPeriodDimNumber())));
        return joiner.toString();
    }

    /**
     * 获取左侧当前期间值 如：源维度组合,当前财年,当前期间
     *
     * @return str
     */
    protected String getCurrentYearAndPeriod(PcCalcRuleModel pcCalcRuleModel) {
        // Same as the converting overload but with raw dimension numbers, like those the OLAP
        // builders use.
        StringJoiner joiner = new StringJoiner(",");
        joiner.add(String.join(",", pcCalcRuleModel.getSourceDimCombination()));
        joiner.add(PcCalcRuleHelper.atSign(pcCalcRuleModel.getYearDimNumber(), pcCalcRuleModel.getCommonParamMemberNumber(pcCalcRuleModel.getYearDimNumber())));
        joiner.add(PcCalcRuleHelper.atSign(pcCalcRuleModel.getPeriodDimNumber(), pcCalcRuleModel.getCommonParamMemberNumber(pcCalcRuleModel.getPeriodDimNumber())));
        return joiner.toString();
    }

    /**
     * 当前期间计算，如果设置精度则添加ROUND
     *
     * @return str
     */
    protected String currentPeriodCalc() {
        // Calls getRate again rather than taking a rate; the rate is formatted by
        // BigDecimal.toString, so rate 6.5 gives "?*6.5" and with precision 2 "ROUND(?*6.5,2)".
        if (pcCalcLogicEntiesPageVo.getPrecision() == null) {
            return String.format("?*%s", getRate());
        } else {
            return String.format("ROUND(?*%s,%s)", getRate(), pcCalcLogicEntiesPageVo.getPrecision());
        }
    }

    /**
     * Holds the six rates of one source/target currency row; the no-argument form, with every rate
     * null, is getRate's fallback for an unknown pair.
     */
    protected static class RateVo {
        private BigDecimal beginyear;
        private BigDecimal boyaveragerate;
        private BigDecimal boyuserdefinedrate;
        private BigDecimal periodend;
        private BigDecimal average;
        private BigDecimal userdefine;

        public RateVo() {
        }

        public RateVo(BigDecimal beginyear, BigDecimal boyaveragerate, BigDecimal boyuserdefinedrate, BigDecimal periodend, BigDecimal average, BigDecimal userdefine) {
            this.beginyear = beginyear;
            this.boyaveragerate = boyaveragerate;
            this.boyuserdefinedrate = boyuserdefinedrate;
            this.periodend = periodend;
            this.average = average;
            this.userdefine = userdefine;
        }

        public BigDecimal getBeginyear() {
            return beginyear;
        }

        public BigDecimal getBoyaveragerate() {
            return boyaveragerate;
        }

        public BigDecimal getBoyuserdefinedrate() {
            return boyuserdefinedrate;
        }

        public BigDecimal getPeriodend() {
            return periodend;
        }

        public BigDecimal getAverage() {
            return average;
        }

        public BigDecimal getUserdefine() {
            return userdefine;
        }

        /**
         * Maps each rate type to its column; other types, such as ONE, give null, and getRate
         * returns for ONE before calling here.
         */
        public BigDecimal get(ExchangeRateEnum rateType) {
            switch (rateType) {
                case BEG_RATE:
                    return beginyear;
                case BEG_AVG_RATE:
                    return boyaveragerate;
                case BEG_CUS_RATE:
                    return boyuserdefinedrate;
                case END_RATE:
                    return periodend;
                case AVG_RATE:
                    return average;
                case CUS_RATE:
                    return userdefine;
                default:
                    return null;
            }
        }
    }

}

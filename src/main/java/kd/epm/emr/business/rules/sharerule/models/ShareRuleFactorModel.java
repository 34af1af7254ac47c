/*
 * Builds the factor side of a share rule. At construction it loads the factor definition, or for
 * average sharing the target model and its first target field. It then resolves the factor's
 * grouping fields, their scope filters, the links to source fields they group by and any
 * member-mapping relations, and for static factors it loads the factor rows. buildRequestFilters
 * merges execution parameters, execution conditions, factor scopes, source scopes and data-range
 * filters, rewriting mapped fields into "in" filters over target members and recording which
 * origin members were in scope. getNumeratorMap turns static factor rows, expanded over mapped
 * origin members when mappings exist, into per-group ratios of each value to the group total, with
 * configurable handling of negative and all-zero values. init must load the mapping maps before it
 * builds static rows, because filtering those rows reads the maps and fills the shared
 * origin-value map that expansion later reads.
 */
package kd.epm.emr.business.rules.sharerule.models;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.enums.ShareFactorAcceptObjectEnum;
import kd.epm.emr.business.enums.ShareFactorAllZeroValueHandleMethodEnum;
import kd.epm.emr.business.enums.ShareFactorNegativeValueHandleMethodEnum;
import kd.epm.emr.business.enums.ShareFactorTypeEnum;
import kd.epm.emr.business.enums.ShareFactorValueMethodEnum;
import kd.epm.emr.business.enums.ShareFactorValueTypeEnum;
import kd.epm.emr.business.enums.ShareRuleShareTypeEnum;
import kd.epm.emr.business.rules.mapping.helper.EmrMappingRelationServiceHelper;
import kd.epm.emr.business.rules.mapping.service.EmrMappingRelationService;
import kd.epm.emr.business.rules.sharerule.enums.ShareFactorAmortizeInputTypeEnum;
import kd.epm.emr.business.rules.sharerule.factory.ShareRuleFactorServiceFactory;
import kd.epm.emr.business.rules.sharerule.service.AbstractShareRuleFactorService;
import kd.epm.emr.business.rules.sharerule.sharefactor.ShareFactorHelper;
import kd.epm.emr.business.rules.sharerule.sharefactor.model.ShareFactorStaticEntryDataVO;
import kd.epm.emr.business.rules.sharerule.utils.ShareRuleHelper;
import kd.epm.emr.business.serviceHelper.model.EmrModelRequest;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.rules.support.RuleExecParam;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.common.constant.DimConstant;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.DataQueryGroupActionEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.NumberUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;

import org.jetbrains.annotations.NotNull;

/**
 * 共享规则-共享因子模型
 */
public class ShareRuleFactorModel {

    private static final Log LOG = LogFactory.getLog(ShareRuleFactorModel.class);

    /**
     * Shared rule context: supplies the page VOs, model id and execution parameters, and receives
     * this factor's model id during init.
     */
    private final ShareRuleBaseModel shareRuleBaseModel;

    /**
     * Model the factor reads from: the share target's model when sharing is average, otherwise the
     * bizmodel column of the factor record.
     */
    private long bizModelId;

    /**
     * Left null on the average path, so comparisons with STATIC or AMORTIZE are false there.
     */
    private ShareFactorTypeEnum type;

    /**
     * Assigned only when type is STATIC; stays null for every other factor type.
     */
    private List<ShareFactorStaticEntryDataVO> factorData;

    /**
     * 共享规则-指标的字段id
     * 0：代表不去取字段，就是1
     */
    private String metricNumber;
    /**
     * 0 means no metric field, and the measure key is used; -1 is set for static factors and maps
     * to the fixed name "value"; a positive id names a field of the factor model.
     */
    private long metricFieldId;

    /**
     * 共享因子-数据范围-分组字段
     */
    private List<String> groupBy;

    /**
     * True when the factor page chooses average sharing; getSumValue then counts each row as 1 and
     * no factor value column is added.
     */
    private boolean isAverage;

    /**
     * 共享因子-数据范围-字段过滤条件
     * key和groupBy是一致的，value是数据范围的过滤条件
     */
    private Map<String, Function<String, QFilter>> scopeCondition;

    /**
     * Loaded lazily by getBizModelBean; several methods read this field directly and rely on init
     * having loaded it.
     */
    private BizModelBean bizModelBean;

    /**
     * 因子值配置类型 百分比，自定义因子
     */
    private String valueType;


    /**
     * 维度分组依据字段
     * key：维度字段，value：维度字段引用
     */
    private Map<String, String> groupAccordingRefMap;

    /**
     * Factor field number to mapping relation id, in groupBy order, holding only mappings defined
     * on the factor model; a non-empty map switches getNumeratorMap to the mapping path.
     */
    private LinkedHashMap<String, Long> fieldMappingIdMap;

    /**
     * key:映射关系id
     */
    private Map<Long, Map<String, String>> mappingKeyMap;
    /**
     * Per mapped field, the origin members accepted by a request filter in buildRequestFilters;
     * null when no mapping is used. It only grows across calls and limits which origin members
     * dealNotExistsFactorButNeedShareOriginData expands.
     */
    private Map<String, Set<String>> allOriginValueMap;

    /**
     * 接收对象参数中不同字段的维度编码->接收对象，是从哪个接收对象参数找到的
     * 如公司维度使用的是接收公司参数的值，则此处存放的就是 公司维度编码->{接收公司参数Key}的映射，如：F7Base_Organization->PlanObj_Entity
     */
    private Map<String, String> fieldDimNumberAcceptParamMap;

    /**
     * Checked together with the AMORTIZE type in isAmortizeAssociateMetric to decide whether
     * amortize year and period columns exist.
     */
    private String amortizeInputType;

    /**
     * Data-range configuration from the factor record; when it is not blank, buildRequestFilters
     * appends its filters in step 4.
     */
    private String dataRangeJson;

    /**
     *
     * @param shareRuleBaseModel 共享规则数据
     */
    public ShareRuleFactorModel(ShareRuleBaseModel shareRuleBaseModel) {
        // Assigned before init because init reads the page VOs through this model and writes the
        // factor model id back into it.
        this.shareRuleBaseModel = shareRuleBaseModel;
        init();
    }

    /**
     * 初始化。
     * <p>
     *     1.共享因子的取数对象、因子类型、分组字段
     *     2.因子字段及因子上配置的字段过滤条件
     *     3.静态因子取值
     * </p>
     */
    private void init() {
        // Read before branching, but only the non-average branch uses it.
        Long shareFactorId = getShareRuleFactorPageVo().getShareFactorId();
        // The default 0 stays when average sharing has no target field, so getMetricNumber returns
        // the measure key.
        this.metricFieldId = 0L;
        String factorJson ="";
        // Average sharing takes the model and metric from the share target instead of loading a
        // factor record; type, valueType, amortizeInputType and dataRangeJson stay null.
        if (ShareRuleShareTypeEnum.AVERAGE.getCode().equals(getShareRuleFactorPageVo().getFactorShareType())) {
            this.isAverage = true;
            this.bizModelId = shareRuleBaseModel.getShareRuleTargetPageVo().getBizModelId();
            if (CollectionUtils.isNotEmpty(shareRuleBaseModel.getShareRuleTargetPageVo().getFieldIdList())) {
                this.metricFieldId = shareRuleBaseModel.getShareRuleTargetPageVo().getFieldIdList().get(0);
            }
        }else {
            DynamicObject factorDy = QueryServiceHelper.queryOne("emr_sharefactor_entity", "bizmodel,type,field,factor,valuetype,amortizeinputtype,datarange", new QFilter[]{new QFilter("id", "=", shareFactorId)});
            // A missing factor record stops the rule with a business exception naming the id.
            if (factorDy == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("因子[%s]不存在", "ShareRuleFactorModel_2", "epm-emr-business"), shareFactorId));
            }
            //获取共享因子取值模型id、因子类型、共享因子取数字段
            this.bizModelId = factorDy.getLong("bizmodel");
            this.type = ShareFactorTypeEnum.getEnumFromCode(factorDy.getString("type"));
            this.valueType = factorDy.getString("valuetype");
            this.amortizeInputType = factorDy.getString("amortizeinputtype");
            this.dataRangeJson = factorDy.getString("datarange");
            // Static factors keep the factor JSON and metric id -1; amortize factors keep the JSON
            // and read a real field; other types only need the field.
            if (type == ShareFactorTypeEnum.STATIC) {
                factorJson = factorDy.getString("factor");
                metricFieldId = -1L;
            } else if (type == ShareFactorTypeEnum.AMORTIZE) {
                factorJson = factorDy.getString("factor");
                metricFieldId = factorDy.getLong("field");
            } else {
                metricFieldId = factorDy.getLong("field");
            }
        }

        // Writes the resolved model id into the shared base model; getBizModelBean below needs
        // bizModelId to be set already.
        shareRuleBaseModel.setFactorBizModelId(this.bizModelId);
        BizModelBean bizModelBean = getBizModelBean();
        // Depends on metricFieldId from the branch above; a positive id must exist as a field in
        // the factor model.
        this.metricNumber = getMetricNumber(bizModelBean);
        this.groupBy = new ArrayList<>();
        this.scopeCondition = new HashMap<>();
        this.fieldDimNumberAcceptParamMap = new HashMap<>(16);
        this.groupAccordingRefMap = new LinkedHashMap<>(16);
        //共享因子的字段配置方式，包含依据根据字段，因子值范围，配置方式
        List<ShareRuleFactorFieldPageVo> factorFieldPageVos = getShareRuleFactorPageVo().getShareRuleFactorFieldPageVoList();
        BizModelBean sourceBizModelBean = shareRuleBaseModel.getSourceBizModelBean();
        this.fieldMappingIdMap = new LinkedHashMap<>(16);
        // Mapping relation ids defined on the factor model; a field's mapping is honoured only if
        // its id is in this set.
        DynamicObjectCollection emrMappings = QueryServiceHelper.query("emr_mapping_relation",
                "id",
                new QFilter("bizmodel", "=", bizModelBean.getId()).toArray());
        Set<Long> allMappingIds = emrMappings.stream()
                .map(mapping -> mapping.getLong("id"))
                .collect(Collectors.toSet());
        Set<Long> realUseMappingIds = new HashSet<>(4);
        // Each resolved factor field adds its number to groupBy in configuration order, which
        // fixes the column order used by getRowMeta and buildGroupKey.
        factorFieldPageVos.forEach(field -> {
            IBizModelDim bizModelDim = bizModelBean.getBizModelDim(field.getFieldId());
            // Unknown field ids are logged and skipped, so they add no group column, scope, link
            // to a source field or mapping.
            if (bizModelDim == null) {
                LOG.warn(String.format("field not found. bizModelId = [%d],id=[%d]", bizModelBean.getId(), field.getFieldId()));
                return;
            }
            String number = bizModelDim.getNumber();
            groupBy.add(number);
            ShareFactorScopeDim factorScopeDim = field.getCondRangeValue();
            if (factorScopeDim != null) {
                // A dimension field whose scope points to an accept-object parameter instead of
                // dimension members gets a deferred filter: getFunctionFilter later feeds it the
                // string part of that field's execution-parameter pair. The field is also recorded
                // so buildRequestFilters can require that the parameter is present.
                if (!IDUtils.isNull(bizModelDim.getDimensionId()) && factorScopeDim.getAcceptObject() != null && !ShareFactorAcceptObjectEnum.DIM_MEMBER.getCode().equals(factorScopeDim.getAcceptObject())) {
                    //fieldDimNumberAcceptParamMap 如果有数据，说明有对应的接收对象全局参数的过滤值，则过滤值不能使用编码->id的转换方法转换出来，需要使用全局参数中的成员来构造filter
                    fieldDimNumberAcceptParamMap.put(number, factorScopeDim.getAcceptObject());
                    scopeCondition.put(number, memberNum -> ShareRuleHelper.getCommonParamFilter(bizModelBean,number, memberNum, factorScopeDim.getAcceptObject()));
                } else {
                    // Any other scope becomes a fixed filter now; a null result adds no
                    // restriction and stores nothing.
                    QFilter qFilter = RuleUtil.buildFilter(bizModelDim, factorScopeDim, bizModelBean.isMultiModel());
                    if (qFilter != null) {
                        // Wrapped as a function that ignores its argument, so both kinds of scope
                        // share one call shape.
                        scopeCondition.put(number, k -> qFilter);
                    }

                }
            }
            Long originDimFieldId = field.getOriginDimFieldId();
            // Links the factor field to the source-model field it groups by;
            // buildGroupAccordingKey and step 3 of buildRequestFilters read this link.
            if (field.getGroupAccord()&&IDUtils.isNotNull(originDimFieldId)) {
                IBizModelDim originRefDim = sourceBizModelBean.getBizModelDim(originDimFieldId);
                // A missing source field is logged and ends processing of this field, so its
                // mapping setting below is never read.
                if (originRefDim == null) {
                    LOG.warn(String.format("field not found. bizModelId = [%d],id=[%d]", sourceBizModelBean.getId(), originDimFieldId));
                    return;
                }
                groupAccordingRefMap.put(number, originRefDim.getNumber());
            }

            // Only mapping-relation scopes whose mapping id belongs to the factor model are kept;
            // other mapping ids are ignored without a message.
            if (factorScopeDim != null && ShareFactorValueMethodEnum.MAPPING_RELATION.getCode().equals(factorScopeDim.getValueMethod())) {
                if (allMappingIds.contains(factorScopeDim.getMappingId())){
                    fieldMappingIdMap.put(number, factorScopeDim.getMappingId());
                    realUseMappingIds.add(factorScopeDim.getMappingId());
                }
            }
        });
        // Mapping details load in one batch only when some field uses a mapping; otherwise
        // mappingKeyMap and allOriginValueMap stay null, and the mapping branches below test
        // fieldMappingIdMap first.
        if (!realUseMappingIds.isEmpty()) {
            this.mappingKeyMap = EmrMappingRelationService.getBatchMappingKeyMap(realUseMappingIds, true);
            this.allOriginValueMap = new HashMap<>(4);
        }

        // Runs last because building custom static rows calls buildRequestFilters, which reads
        // mappingKeyMap and fills allOriginValueMap.
        if (type == ShareFactorTypeEnum.STATIC) {
            this.factorData = getShareFactorStaticEntryDataVOList(factorJson);
        }
    }

    /**
     * 获取因子数据源为静态
     * @param factorJson 因子数据的json串
     */
    @NotNull
    private List<ShareFactorStaticEntryDataVO> getShareFactorStaticEntryDataVOList(String factorJson){
        // Percent factors are parsed straight from the JSON with no scope filtering.
        if(ShareFactorValueTypeEnum.PERCENT.getCode().equals(valueType)){
            return ShareFactorHelper.getStaticFactorData(factorJson);
        }else{
            // Custom-value factors are filtered by the same conditions as data queries; a null
            // list means a mapped field has no in-scope member, so no row can qualify.
            List<QFilter> qFilters = buildRequestFilters();
            if(Objects.isNull(qFilters)){
                return new ArrayList<>();
            }
            Map<String, List<QFilter>> filterMap = qFilters.stream().collect(Collectors.groupingBy(QFilter::getProperty));
            // A column passes when every filter on its own field accepts its member value; columns
            // whose field has no filter always pass.
            Predicate<ShareFactorStaticEntryDataVO.ColData> isInScope = colData -> {
                if (filterMap.containsKey(colData.getNumber())) {
                    //判断因子取数取出来的编码、是否在执行条件、执行参数的数据范围内
                    BizModelBean bizModelBean = getBizModelBean();
                    return filterMap.get(colData.getNumber()).stream().allMatch(qFilter -> RuleUtil.isInScope(colData.getMemberVal(),qFilter,bizModelBean.getBizModelDim(colData.getNumber()).getDataType(),bizModelBean.isMultiModel()));

                }
                return true;

            };
            return ShareFactorHelper.getStaticSumFactorData(factorJson,groupBy,isInScope );
        }
    }

    /**
     * 获取因子取值模型
     */
    private BizModelBean getBizModelBean() {
        // Resolved once from the model cache by bizModelId and then reused.
        if (bizModelBean == null) {
            this.bizModelBean = EpbsModelCacheHelper.get(shareRuleBaseModel.getModelId()).getBizModelById(bizModelId);
        }
        return bizModelBean;
    }

    /**
     * 共享因子取值的方式页签的是否为平均分摊
     */
    public boolean isAverage() {
        return isAverage;
    }

    /**
     * 获取共享因子取数模型
     */
    public long getBizModelId() {
        return bizModelId;
    }

    /**
     * 获取共享因子类型
     */
    public ShareFactorTypeEnum getType() {
        return type;
    }

    /**
     * 获取共享因字段集合
     */
    public List<String> getGroupBy() {
        return groupBy;
    }

    /**
     * 获取分摊因子静态数据
     */
    public List<ShareFactorStaticEntryDataVO> getFactorData() {
        return factorData;
    }

    /**
     * 获取因子取数'指标字段'
     * <p>
     *     1.如果共享规则取值方式页签选择的是平均分摊，指标字段就是1，因此number取值【为随机值】即可
     *     2.共享因子取值方式罗列的静态因子<p><u>不需要从数据库把因子数据查到，直接获取即可</u></p>，此时fieldId不能为空，number也是<p><u>非空的</u></p>
     *     3.事项因子或者取数因子中，共享因子取数字段为手工配置为‘指标’，此处获取的是模型中的‘指标’字段
     * </p>
     */
    private String getMetricNumber(BizModelBean bizModelBean) {
        // The no-field case: the measure key is used, and getEmrModelRequest adds no sum column
        // for it.
        if(metricFieldId==0L){
            return DimConstant.MEASURE_KEY;
        }
        if (metricFieldId<0L) {
            return "value";
        }
        // Otherwise the field must exist in the factor model, and its number becomes the metric
        // column.
        return bizModelBean.getBizModelDim(metricFieldId).getNumber();
    }

    /**
     * 获取共享规则的基础信息
     */
    public ShareRuleBaseModel getShareRuleBaseModel() {
        return shareRuleBaseModel;
    }

    public ShareRuleFactorPageVo getShareRuleFactorPageVo() {
        return shareRuleBaseModel.getShareRuleFactorPageVo();
    }

    public String getValueType() {
        return valueType;
    }

    /**
     * 获取分组字段的数据范围
     * @return map的key-分组字段，value-字段数据范围的函数式表达
     */
    public Map<String, Function<String, QFilter>> getScopeCondition() {
        return scopeCondition;
    }

    /**
     * 生成共享因子分子的结果集的rowMeta
     */
    public RowMeta getRowMeta() {
        // Column order is each group field, followed by a "$mappingprefix_" twin of the same type
        // when the field is mapped; then "$factorValKey", the amortize year and period columns,
        // "$ratio" and "$groupKey". For groupBy [entity, account] with entity mapped on a
        // non-average, non-amortize factor this gives: entity, $mappingprefix_entity, account,
        // $factorValKey, $ratio, $groupKey.
        BizModelBean bizModelBean = getBizModelBean();
        List<String> fields = new ArrayList<>(groupBy.size());
        List<DataType> types = new ArrayList<>(groupBy.size());
        boolean isAmortizeAssociateMetric = isAmortizeAssociateMetric();
        String amortizeYearNumber = null;
        String amortizePeriodNumber = null;
        //字段列
        for (String field : groupBy) {
            fields.add(field);
            IBizModelDim bizModelDim = bizModelBean.getBizModelDim(field);
            DataType dataType = ShareRuleHelper.getDataType(bizModelDim);
            types.add(dataType);
            if (fieldMappingIdMap.containsKey(bizModelDim.getNumber())) {
                fields.add("$mappingprefix_" + field);
                types.add(dataType);
            }
            // Only Year and Period dimensions in groupBy supply the amortize column names; if
            // there are several of a kind, the last one wins.
            if (isAmortizeAssociateMetric){
                if (bizModelDim.getDimType() == DimTypeEnum.Year){
                    amortizeYearNumber = "$amortize_" + bizModelDim.getNumber();
                }else if (bizModelDim.getDimType() == DimTypeEnum.Period){
                    amortizePeriodNumber = "$amortize_" + bizModelDim.getNumber();
                }
            }
        }

        // Needed for non-average factors of any type other than AMORTIZE, and for amortize factors
        // linked to a metric.
        if (isNeedAddFactorDataField()){
            //因子数值列
            fields.add("$factorValKey");
            types.add(DataType.BigDecimalType);
        }
        if (isAmortizeAssociateMetric){
            //摊销年份配置
            fields.add(amortizeYearNumber);
            types.add(DataType.StringType);
            //摊销期间配置
            fields.add(amortizePeriodNumber);
            types.add(DataType.StringType);
        }
        //保存共享因子分子结果的字段列
        fields.add("$ratio");
        types.add(DataType.BigDecimalType);

        //groupKey 用于计算在因子不是静态时，需要求和的组合值，对于静态也要保存
        fields.add("$groupKey");
        types.add(DataType.StringType);
        return RowMetaFactory.createRowMeta(fields.toArray(new String[0]), types.toArray(new DataType[0]));
    }

    private boolean isAmortizeAssociateMetric(){
        return type == ShareFactorTypeEnum.AMORTIZE && ShareFactorAmortizeInputTypeEnum.ASSOCIATE_METRIC.getCode().equals(amortizeInputType);
    }

    /**
     * 共享因子求和字段名称，metric + 无特殊意思
     */
    public String sumMetricName() {
        // Must match the alias chosen in getEmrModelRequest: the measure key itself when there is
        // no metric field, otherwise RuleUtil's sum alias of the metric number.
        if(metricFieldId==0L){
            return metricNumber;
        }
        return RuleUtil.getSumFieldName(metricNumber);
    }

    /**
     * 获取因子的指标字段，一定不为空
     */
    public String getMetricNumber() {
        return metricNumber;
    }

    /**
     * 分摊因子最终的分子结果key：动态分组key，value：所有因子取数的分子结果
     * <p>
     *     因子数据1：0011501 110 10 100<br/>
     *     因子数据2：0011502 120 10 100<br/>
     *     因子数据3：0011601 210 10 200<br/>
     *     因子数据4：0011602 220 10 200<br/>
     *
     *     目标数据1：001 1 10 50<br/>
     *     目标数据2：002 1 20 100<br/>
     *
     *     返回值 {<br/>
     *         "001": { <br/>
     *             "0011501": 100, <br/>
     *             "0011502": 100, <br/>
     *         },<br/>
     *         "002": {<br/>
     *             "0011601": 200, <br/>
     *             "0011602": 200, <br/>
     *         }<br/>
     *     }
     * </p>
     */
    public Map<String, Map<String, BigDecimal>> getNumeratorMap(){
        // resultMap goes from group-according key to group key to value, and later to ratio;
        // totalMap holds each group-according key's sum, which is the denominator; dataMap holds
        // data key to factor value and is filled only on the mapping path.
        Map<String, Map<String, BigDecimal>>  resultMap = new HashMap<>(16);
        Map<String, BigDecimal> totalMap = new HashMap<>(16);
        Map<String, BigDecimal> dataMap = new HashMap<>(16);
        ShareRulePageVo pageVo = shareRuleBaseModel.getShareRulePageVo();
        String factorNegativeVal = pageVo.getFactorNegativeVal();
        String allZeroVal = pageVo.getFactorAllZeroVal();
        // Any usable mapping selects the path that re-keys factor rows from target members to
        // origin members.
        boolean isMappingShare = (fieldMappingIdMap != null && !fieldMappingIdMap.isEmpty());
        List<ShareMappingProcessDTO> processDTOList;
        if (isMappingShare) {
            processDTOList = dealMappingLogic(dataMap);
        }else{
            processDTOList = new ArrayList<>(16);

            // Without mappings each static row is wrapped as it is and keeps its own value.
            List<ShareFactorStaticEntryDataVO> factorDataList = getFactorData();
            if(CollectionUtils.isNotEmpty(factorDataList)){
                for(ShareFactorStaticEntryDataVO shareFactorStaticEntryDataVO : factorDataList){
                    processDTOList.add(new ShareMappingProcessDTO(shareFactorStaticEntryDataVO));
                }
            }
        }
        // Two passes are needed because a ratio can only be computed once the whole group's total
        // is known.
        processGroupCalculation(processDTOList, isMappingShare, resultMap, totalMap, dataMap);
        processFinalResult(resultMap, totalMap, factorNegativeVal, allZeroVal);
        return resultMap;
    }

    /**
     * Static-row variant: each column becomes a pair of dimension and ColData, formatted by
     * getFormattedValue, and the row becomes the source of its DTO; it relies on bizModelBean
     * having been loaded by init.
     */
    private List<ShareMappingProcessDTO> dealMappingLogic(Map<String, BigDecimal> dataMap){
        List<ShareFactorStaticEntryDataVO> factorData = getFactorData();
        if(CollectionUtils.isEmpty(factorData)){
            return Collections.emptyList();
        }
        return dealMappingLogicCommon(dataMap, factorData, dataVO -> dataVO.getColDataList().stream()
                .map(colData -> {
                    IBizModelDim dim = bizModelBean.getBizModelDim(colData.getNumber());
                    return new ColOrRow(dim, colData);
                })
                .collect(Collectors.toList()), (dim, source) -> getFormattedValue(dim, (ShareFactorStaticEntryDataVO.ColData) source), ShareMappingProcessDTO::setShareFactorStaticEntryDataVO);
    }

    /**
     * Dataset variant: each row contributes every given dimension except the metric; dimension
     * fields are formatted with String.valueOf, other fields by their data type. The row becomes
     * the DTO source, and the dataset's row meta is passed on so expansion builds rows.
     */
    public List<ShareMappingProcessDTO> dealMappingLogic(DataSet dataSet, List<IBizModelDim> bizModelDims, Map<String, BigDecimal> dataMap) {
        return dealMappingLogicCommon(dataMap, dataSet, row -> bizModelDims.stream()
                .filter(dim -> !dim.getNumber().equals(getMetricNumber()))
                .map(dim -> new ColOrRow(dim, row.get(dim.getNumber())))
                .collect(Collectors.toList()), (dim, source) -> IDUtils.isNotNull(dim.getDimensionId()) ? String.valueOf(source) : kd.epm.emr.business.rules.utils.RuleUtil.formatValue(dim.getDataType(), source, getBizModelBean().isMultiModel()), ShareMappingProcessDTO::setRow);
    }

    /**
     * For each item it builds a dataKey of every non-metric field as field|value, and a targetKey
     * of the mapped fields only. An item whose mapped value is not a target of its mapping is
     * dropped. Kept items store their value in dataMap under dataKey, are grouped by targetKey and
     * are then expanded to origin members. Example: mapping {A1→A, A2→A} and a row entity=A,
     * account=X, value 10 give dataKey "entity|A,account|X", targetKey "entity|A" and a dataMap
     * entry of 10.
     */
    private <T> List<ShareMappingProcessDTO> dealMappingLogicCommon(Map<String, BigDecimal> dataMap, Iterable<T> items, Function<T, List<ColOrRow>> getDimensions, BiFunction<IBizModelDim, Object, String> valueFormatter, BiConsumer<ShareMappingProcessDTO, T> setSource) {
        List<ShareMappingProcessDTO> rowList = new ArrayList<>(16);
        String sumMetricName = sumMetricName();
        String metricNumber = getMetricNumber();
        Map<String, Long> fieldmappingIdMap = getFieldMappingIdMap();

        // Without mapped fields the returned list stays empty.
        if (fieldmappingIdMap != null && !fieldmappingIdMap.isEmpty()) {
            Map<String, List<ShareMappingProcessDTO>> allTargetKeyDataVosMap = new HashMap<>(16);

            for (T item : items) {
                boolean isDataValid = true;
                StringBuilder targetKey = new StringBuilder();
                StringBuilder dataKey = new StringBuilder();
                List<ColOrRow> dims = getDimensions.apply(item);

                for (ColOrRow colOrRow : dims) {
                    IBizModelDim bizModelDim = colOrRow.getBizModelDim();
                    // The metric column holds the value and is not part of any key.
                    if (bizModelDim.getNumber().equals(metricNumber)) {
                        continue;
                    }
                    String value = valueFormatter.apply(bizModelDim, colOrRow.getSource());
                    Map<String, String> keyMap = mappingKeyMap.get(fieldmappingIdMap.get(bizModelDim.getNumber()));
                    if (keyMap != null) {
                        // Mapped factor values must be mapping targets; the raw value is appended
                        // untranslated because isMapping is false.
                        if (keyMap.containsValue(value)) {
                            appendToKey(targetKey, bizModelDim, keyMap, value, false);
                        }else{
                            isDataValid = false;
                        }
                        appendToKey(dataKey, bizModelDim, keyMap, value, false);
                    } else {
                        // Unmapped fields get no key map, so they enter only dataKey.
                        appendToKey(dataKey, bizModelDim, null, value, false);
                    }
                }
                // Drops the trailing comma left by appendToKey.
                if (dataKey.length() > 0) {
                    dataKey.deleteCharAt(dataKey.length() - 1);
                }
                String dataKeyStr = dataKey.toString();

                ShareMappingProcessDTO processDTO = new ShareMappingProcessDTO();
                processDTO.setDataKey(dataKeyStr);
                setSource.accept(processDTO, item);

                if (isDataValid) {
                    BigDecimal sumValue;
                    // Dataset rows read the summed metric, or 1 when averaging; static rows parse
                    // their stored value string.
                    if (item instanceof Row) {
                        sumValue = getSumValue((Row) item, sumMetricName);
                    } else if (item instanceof ShareFactorStaticEntryDataVO) {
                        sumValue= new BigDecimal(((ShareFactorStaticEntryDataVO) item).getValue());
                    } else {
                        throw new IllegalStateException("Unsupported item type");
                    }
                    // A repeated dataKey overwrites, so the last item's value is kept.
                    dataMap.put(dataKeyStr, sumValue);

                    if (targetKey.length() > 0) {
                        targetKey.deleteCharAt(targetKey.length() - 1);
                    }
                    // Items with the same mapped target members are collected together so each
                    // matching origin combination copies all of them.
                    allTargetKeyDataVosMap.computeIfAbsent(targetKey.toString(), k -> new ArrayList<>()).add(processDTO);
                }
            }
            // rowList receives only the expanded copies, not the original items.
            dealNotExistsFactorButNeedShareOriginData(rowList,mappingKeyMap, allTargetKeyDataVosMap, (items instanceof DataSet) ? ((DataSet) items).getRowMeta() : null);
            return rowList;
        }
        return rowList;
    }

    /**
     * 处理不存在因子数据但是还需要分摊的 的数据集
     * @param rowList 原始数据集
     * @param mappingKeyMap 所有映射关系
     * @param allTargetKeyDataVosMap 所有映射之后的目标成员组合
     */
    public void dealNotExistsFactorButNeedShareOriginData(List<ShareMappingProcessDTO> rowList, Map<Long, Map<String, String>> mappingKeyMap, Map<String, List<ShareMappingProcessDTO>> allTargetKeyDataVosMap,RowMeta rowMeta) {
        // For each mapped field, in fieldMappingIdMap order, it lists field|origin for every
        // origin key of the mapping, skipping origins missing from allOriginValueMap when that map
        // has entries for the field. It then takes the Cartesian product, translates each
        // combination to a target key and copies every item grouped under that key. Each copy
        // carries the origin values, a mappingKey equal to the source item's dataKey (used to read
        // its value from dataMap) and a null dataKey.
        List<List<String>> keySets = new ArrayList<>();
        fieldMappingIdMap.forEach((number,mappingId)->{
            Map<String, String> map = mappingKeyMap.get(mappingId);
            if(map!=null){
                keySets.add(map.keySet().stream().map(key->{
                    if (!allOriginValueMap.isEmpty()&&allOriginValueMap.containsKey(number)&&!allOriginValueMap.get(number).contains(key)){
                        return null;
                    }
                       return number+"|"+key;
                }).filter(Objects::nonNull).collect(Collectors.toList()));
            }
        });
        // Example: [entity|A1, entity|A2] and [product|P1] give "entity|A1,product|P1" and
        // "entity|A2,product|P1".
        List<String> originMappingCartesianList = calculateCartesianProduct(keySets);
        for (String originMappingKey : originMappingCartesianList) {
            String[] fieldValues = originMappingKey.split(",");
            if (fieldValues.length == 0) {
                continue;
            }
            // A copy is made only when the translated key equals a targetKey built in
            // dealMappingLogicCommon, including text and field order.
            String targetKey = getTargetKey(mappingKeyMap, fieldValues);
            List<ShareMappingProcessDTO> allProcessDTOList = allTargetKeyDataVosMap.get(targetKey);
            // Origin combinations whose targets have no factor item produce nothing.
            if(CollectionUtils.isEmpty(allProcessDTOList)){
                continue;
            }
            for (ShareMappingProcessDTO processDTO : allProcessDTOList) {
                ShareMappingProcessDTO newProcessDTO;
                // A null row meta means the items were static rows; otherwise dataset rows are
                // rebuilt with the same meta.
                if (rowMeta == null) {
                    newProcessDTO = new ShareMappingProcessDTO(createNewEntryDataVO(processDTO, originMappingKey,bizModelBean));
                } else {
                    newProcessDTO = new ShareMappingProcessDTO(createRow(rowMeta,processDTO.getRow(),bizModelBean,originMappingKey));
                }
                newProcessDTO.setMappingKey(processDTO.getDataKey());
                newProcessDTO.setDataKey(null);
                rowList.add(newProcessDTO);
            }

        }
    }

    /**
     * 获取目标关联映射的key
     * @param mappingKeyMap 所有映射关系
     * @param fieldValues 原始关联映射key
     */
    private String getTargetKey(Map<Long, Map<String, String>> mappingKeyMap,String[] fieldValues){
        // Turns "entity|A1,product|P1" into "entity|A,product|P" by looking up each origin value
        // in that field's mapping; parts without a '|' are dropped.
        return Arrays.stream(fieldValues).map(field -> {
            // Limit -1 keeps an empty value after the '|' instead of discarding it.
            String[] fieldValue = field.split("\\|",-1);
            if (fieldValue.length >= 2) {
                String fieldNumber = fieldValue[0];
                String value = fieldValue[1];
                IBizModelDim bizModelDim = bizModelBean.getBizModelDim(fieldNumber);
                return bizModelDim.getNumber() + "|" + mappingKeyMap.get(fieldMappingIdMap.get(bizModelDim.getNumber())).get(value);
            }
            return null;
        }).filter(Objects::nonNull).collect(Collectors.joining(","));
    }

    /**
     * 把key中的字段和字段值还原成正常的属性值格式
     * @param bizModelBean 共享规则的取值模型数据
     * @param originMappingKey 字段和字段值的key
     */
    private Map<String,Object> convertOriginValue(BizModelBean bizModelBean, String originMappingKey){
        Map<String,Object> fieldNumberValueMap = new HashMap<>();
        // Parses the same "field|value,field|value" key into field number to typed value; fields
        // missing from the factor model are skipped.
        if (originMappingKey != null && !originMappingKey.isEmpty()) {
            String[] dimFields = originMappingKey.split(",");
            for (String dimField : dimFields) {
                String[] fieldValue = dimField.split("\\|", -1);
                if (fieldValue.length >= 2) {
                    IBizModelDim bizModelDim = bizModelBean.getBizModelDim(fieldValue[0]);
                    if (bizModelDim != null) {
                        fieldNumberValueMap.put(fieldValue[0], convertSingleValue(bizModelDim.getDataType(), fieldValue[1]));
                    }
                }
            }
        }
        return fieldNumberValueMap;
    }

    /**
     * 创建一个新的行数据，用于映射过后的数据
     * @param rowMeta 行数据结构
     * @param row 映射的原始数据
     * @param bizModelBean 共享规则的取值模型数据
     * @param originMappingKey 字段和字段值的key
     */
    private Row createRow(RowMeta rowMeta,Row row,BizModelBean bizModelBean,String originMappingKey){
        // Every column of the source row is copied by name, except those named in the origin key,
        // which take the converted origin values.
        Field[] fields = rowMeta.getFields();
        Object[] values = new Object[fields.length];
        int i = 0;

        Map<String, Object> fieldNumberValueMap = convertOriginValue(bizModelBean,originMappingKey);
        for (Field field : fields) {
            values[i] = fieldNumberValueMap.getOrDefault(field.getName(), row.get(field.getName()));
            i++;
        }
        return RowFactory.createRow(rowMeta, values);
    }

    /**
     * 创建一个新的共享因子取值数据vo，用于映射过后的数据
     * @param originalData 映射的原始数据
     * @param originMappingKey 字段和字段值的key
     * @param bizModelBean 共享规则的取值模型数据
     */
    private ShareFactorStaticEntryDataVO createNewEntryDataVO(ShareMappingProcessDTO originalData, String originMappingKey, BizModelBean bizModelBean) {
        // Starts from the copy constructor and overwrites only the columns named in the origin
        // key.
        ShareFactorStaticEntryDataVO shareFactorStaticEntryDataVO = new ShareFactorStaticEntryDataVO(originalData.getShareFactorStaticEntryDataVO());
        Map<String, Object> fieldNumberValueMap = convertOriginValue(bizModelBean, originMappingKey);

        for (ShareFactorStaticEntryDataVO.ColData colData : shareFactorStaticEntryDataVO.getColDataList()) {
            if (fieldNumberValueMap.containsKey(colData.getNumber())) {
                Object convertedValue = fieldNumberValueMap.get(colData.getNumber());
                // Member columns have their id reset to -1 and take the origin member number;
                // other columns take the converted value.
                if (IDUtils.isNotNull(colData.getMemberId())) {
                    colData.setMemberId(-1L);
                    colData.setMemberNum(String.valueOf(convertedValue));
                } else {
                    colData.setVal(convertedValue);
                }
            }
        }
        return shareFactorStaticEntryDataVO;
    }

    /**
     * 转换单个值的类型
     * @param dataTypeEnum 字段的数据类型
     * @param originMappingKey 原始的key
     */
    private Object convertSingleValue(BizModelErDataTypeEnum dataTypeEnum, String originMappingKey) {
        // The conversion depends on the field's data type and on whether the factor model is
        // multi-model.
        return EmrMappingRelationServiceHelper.convertValue(dataTypeEnum, originMappingKey, getBizModelBean().isMultiModel());
    }

    private String getFormattedValue(IBizModelDim bizModelDim, ShareFactorStaticEntryDataVO.ColData colData) {
        // Dimension fields are keyed by member number and other fields by their value formatted
        // for the field's type, so keys from static rows and mapping entries compare as text.
        return IDUtils.isNotNull(bizModelDim.getDimensionId())
                ? colData.getMemberNum()
                : kd.epm.emr.business.rules.utils.RuleUtil.formatValue(bizModelDim.getDataType(), colData.getVal(), getBizModelBean().isMultiModel());
    }

    /**
     * Appends "number|value,"; with isMapping set and a key map the value is translated first, so
     * mapping {A1→A} turns A1 into A. Callers strip the final comma.
     */
    public void appendToKey(StringBuilder keyBuilder, IBizModelDim dim, Map<String, String> keyMap, String value, boolean isMapping) {
        keyBuilder.append(dim.getNumber()).append("|");
        keyBuilder.append(isMapping && keyMap != null ? keyMap.get(value) : value).append(",");
    }

    /**
     * Negative values are negated under ABSOLUTE, dropped under DROPOUT and kept otherwise. Each
     * value is added to its group's total and stored under its group key. If two items give the
     * same group key in one group, the later value replaces the earlier one in resultMap, while
     * both stay in the total.
     */
    private void processGroupCalculation(List<ShareMappingProcessDTO> dataList, boolean isMappingShare, Map<String, Map<String, BigDecimal>> resultMap, Map<String, BigDecimal> totalMap, Map<String, BigDecimal> dataMap) {
        String factorNegativeVal = shareRuleBaseModel.getShareRulePageVo().getFactorNegativeVal();
        for (ShareMappingProcessDTO dataVO : dataList) {
            ShareFactorStaticEntryDataVO shareFactorStaticEntryDataVO = dataVO.getShareFactorStaticEntryDataVO();
            // A null value means a mapped copy whose source item has no dataMap entry; it is
            // skipped.
            BigDecimal value = getProcessedValue(dataVO, isMappingShare, dataMap);
            if (value == null) {
                continue;
            }
            if (value.compareTo(BigDecimal.ZERO) < 0) {
                if (ShareFactorNegativeValueHandleMethodEnum.ABSOLUTE.getCode().equals(factorNegativeVal)) {
                    value = value.multiply(new BigDecimal("-1"));
                } else if (ShareFactorNegativeValueHandleMethodEnum.DROPOUT.getCode().equals(factorNegativeVal)) {
                    continue;
                }
            }
            Map<String, Object> col2Value = getColValueMap(shareFactorStaticEntryDataVO);
            String groupAccordingKey = buildGroupAccordingKey(col2Value);
            // Example: values 30 and 10 under "org|E01" give a total of 40.
            totalMap.merge(groupAccordingKey, value, BigDecimal::add);
            String groupKey = buildGroupKey(col2Value);
            resultMap.computeIfAbsent(groupAccordingKey, k -> new LinkedHashMap<>(16)).put(groupKey, value);
        }
    }

    private BigDecimal getProcessedValue(ShareMappingProcessDTO dataVO, boolean isMappingShare, Map<String, BigDecimal> dataMap) {
        BigDecimal value;
        if (isMappingShare) {
            // Mapped copies take the value of the item they were copied from, through mappingKey.
            value = dataMap.get(dataVO.getMappingKey());
            if (value == null) {
                return null;
            }
        } else {
            // Static values are parsed from text; a non-numeric string throws
            // NumberFormatException.
            value = new BigDecimal(dataVO.getShareFactorStaticEntryDataVO().getValue());
        }
        return value;
    }

    private Map<String, Object> getColValueMap(ShareFactorStaticEntryDataVO dataVO) {
        // When two columns share a number, the first one's value is kept.
        return dataVO.getColDataList().stream()
                .collect(Collectors.toMap(ShareFactorStaticEntryDataVO.ColData::getNumber, colData -> getFormattedValue(getBizModelBean().getBizModelDim(colData.getNumber()), colData), (v1, v2) -> v1));
    }

    private String buildGroupAccordingKey(Map<String, Object> col2Value) {
        // An empty link map puts every row into the group ""; otherwise the key is
        // source-field|value pairs joined by ',', e.g. {entity→org} with entity E01 gives
        // "org|E01".
        return groupAccordingRefMap.isEmpty() ? "" : groupAccordingRefMap.entrySet().stream().map(entry -> entry.getValue() + "|" + col2Value.get(entry.getKey())).collect(Collectors.joining(","));
    }

    private String buildGroupKey(Map<String, Object> col2Value) {
        // groupBy values joined by '|', with missing values as empty text, e.g. E01 and ACC1 give
        // "E01|ACC1".
        return getGroupBy().stream().map(col -> Objects.toString(col2Value.get(col), "")).collect(Collectors.joining("|"));
    }

    /**
     * Each value is divided by its group total to 15 decimals with HALF_UP, e.g. 30 and 10 with
     * total 40 give 0.75 and 0.25; factorNegativeVal is not read here because negatives were
     * handled earlier.
     */
    private void processFinalResult(Map<String, Map<String, BigDecimal>> resultMap, Map<String, BigDecimal> totalMap, String factorNegativeVal, String allZeroVal) {
        //处理分摊因子全为0的情况
        resultMap.replaceAll((groupKey, numerator) -> {
            // With a factor value column, the value is appended to each key with trailing zeros
            // stripped, e.g. "E01|ACC1" with 100.50 becomes "E01|ACC1|100.5"; if two keys collide,
            // the first is kept.
            Map<String, BigDecimal> newNumerator = isNeedAddFactorDataField() ?
                    numerator.entrySet().stream()
                            .collect(Collectors.toMap(
                                    e -> e.getKey() + "|" + e.getValue().stripTrailingZeros().toPlainString(),
                                    Map.Entry::getValue,
                                    (v1, v2) -> v1,
                                    LinkedHashMap::new))
                    : new LinkedHashMap<>(numerator);
            //各个表求和字段都为0
            boolean isAllZero = newNumerator.values().stream().allMatch(b -> b.compareTo(BigDecimal.ZERO) == 0);
            // An empty group also counts as all zero, because allMatch holds when there are no
            // elements.
            if (isAllZero) {
                return dealFactorAllZeroNumberator(allZeroVal, newNumerator);
            } else {
                // A total can be zero without every value being zero, e.g. 10 and -10 when
                // negatives are kept; such groups end up empty.
                BigDecimal denominator = totalMap.get(groupKey);
                if (denominator != null&&denominator.compareTo(BigDecimal.ZERO)!=0) {
                    newNumerator.replaceAll((k, v) -> v.divide(denominator, 15, RoundingMode.HALF_UP));
                } else {
                    dealDenominatorIsZero(resultMap, groupKey);
                    return new HashMap<>();
                }
            }
            return newNumerator;
        });
    }

    private static void dealDenominatorIsZero(Map<String, Map<String, BigDecimal>> resultMap, String groupKey) {
        // Logs the group key and stores an empty map; replaceAll then also stores the returned
        // empty map for the same key.
        LOG.warn(ResManager.loadKDString("分组key[%s]分母为0，因子计算结果为0。", "ShareRuleFactorModel_3", "epm-emr-business", groupKey));
        resultMap.put(groupKey, new HashMap<>());
    }

    public EmrModelRequest getEmrModelRequest() {
        // Queries the factor model grouped by all groupBy fields with ids ignored, and sums the
        // metric under the alias that sumMetricName returns.
        EmrModelRequest request = new EmrModelRequest(shareRuleBaseModel.getModelId(), bizModelId, true);
        LinkedHashSet<String> allFields = new LinkedHashSet<>(groupBy);
        request.buildSelectFieldByWhitelist(allFields);
        request.setGroup(String.join(",", groupBy));
        //没有指标字段，默认计算1
        if (!DimConstant.MEASURE_KEY.equals(metricNumber)) {
            BizDataModelRequest.SelectField sumField = new BizDataModelRequest.SelectField(metricNumber, RuleUtil.getSumFieldName(metricNumber));
            sumField.setFunc(DataQueryGroupActionEnum.SUM.name());
            request.getSelects().add(sumField);
        }

        List<QFilter> qFilters = buildRequestFilters();
        if(Objects.isNull(qFilters)){
            // Null when a mapped field has no in-scope member, so callers must expect null.
            return null;
        }
        request.setFilters(qFilters);
        request.setIgnoreId(true);
        return request;
    }

    /**
     * Builds the query filters in four steps and then converts mapped fields, returning null when
     * a mapped field keeps no target member. Steps 1 and 2 let the factor's own scope replace
     * parameter or condition filters on the same field; step 3 scopes linked fields from the
     * source side; step 4 adds the data range.
     */
    private List<QFilter> buildRequestFilters(){
        RuleExecParam.RuleExecCommonParam commonParam = shareRuleBaseModel.getCommonParam();

        //检测是否存在参数中没的接收对象全局参数
        if(commonParam!=null && fieldDimNumberAcceptParamMap!=null && !fieldDimNumberAcceptParamMap.isEmpty()){
            // Fails early when a field scoped by an accept-object parameter has no entry in the
            // execution parameters; the check is skipped when there are no common parameters.
            fieldDimNumberAcceptParamMap.forEach((key,value)->{
                if(!commonParam.getParams().containsKey(key)){
                    IBizModelDim bizModelDim = bizModelBean.getBizModelDim(key);
                    throw new KDBizException(ResManager.loadKDString("执行参数中没有指定%1$s维度的成员，无法根据“%2$s”找到接收对象。",
                            "ShareRuleFactorModel_8", "epm-emr-business",bizModelDim.getNameString(),ShareFactorAcceptObjectEnum.getByCode(value).getName()));
                }
            });
        }
        // Filters from execution parameters and execution conditions, built against the factor
        // model.
        List<QFilter> filters = ShareRuleHelper.buildCommonParamAndExecuteConditionFilters(bizModelBean, shareRuleBaseModel);
        //把同字段的数据范围进行处理，避免直接组合
        Map<String, List<QFilter>> filterMap = filters.stream()
                .collect(Collectors.groupingBy(QFilter::getProperty));
        Set<QFilter> finalTempFilters = new LinkedHashSet<>();
        //1、执行参数和执行条件中的过滤值
        filterMap.forEach((k, v) -> {
            if (!scopeCondition.containsKey(k)) {
                finalTempFilters.addAll(v);
            }
        });
        // 2、因子配置中的过滤值
        scopeCondition.forEach((k, v) -> {
            // Fields linked to a source field are left to step 3, which adds their scope together
            // with the source-side filters.
            if (!groupAccordingRefMap.containsKey(k)) {
                finalTempFilters.add(getFunctionFilter(k, v, commonParam));
            }
        });

        List<String> fieldsInParamAndExecuteCondition = filters.stream().map(QFilter::getProperty).collect(Collectors.toList());
        ShareRuleOriginPageVo shareRuleOriginPageVo = getShareRuleBaseModel().getShareRuleOriginPageVo();
        // Stored scope filters of the share source page, built on the source model and later
        // grouped by source field.
        List<QFilter> qFilters = ShareRuleHelper.buildFiltersByFieldScopeCondition(EpbsModelCacheHelper.get(getShareRuleBaseModel().getModelId())
                .getBizModelById(shareRuleOriginPageVo.getBizModelId()), shareRuleOriginPageVo);
        //根据过滤字段进行分组
        Map<String, List<QFilter>> qFilterMap = qFilters.stream()
                .collect(Collectors.groupingBy(QFilter::getProperty));
        // 3、因子配置中的分组依据字段的数据范围
        groupAccordingRefMap.forEach((factorField, sourceField) -> {
            // 3.1、因子配置中的分组依据字段的持久化配置数据范围
            if (scopeCondition.containsKey(factorField)) {
                finalTempFilters.add(getFunctionFilter(factorField, scopeCondition.get(factorField), commonParam));
            }
            // 3.2、共享源头里面的执行参数+执行条件-字段的数据范围
            if (fieldsInParamAndExecuteCondition.contains(sourceField)) {
                // Parameter or condition filters on the source field take precedence; the source
                // page's stored scope is used only when there are none.
                finalTempFilters.addAll(filterMap.get(sourceField));
            }else if (qFilterMap.containsKey(sourceField)) {
                // 3.3、共享源头里面持久化配置数据范围
                List<QFilter> copyFilters = getCopyFilters(factorField, sourceField, qFilterMap);
                // Source scope filters are copied under the factor field name, e.g. org in (E01)
                // becomes entity in (E01).
                finalTempFilters.addAll(copyFilters);
            }
        });

        //对于映射处理的值，做下转换
        Set<String> allFilterFields = new HashSet<>(16);
        List<QFilter> finalFilters = new ArrayList<>();
        for (QFilter filter : finalTempFilters) {
            String field = filter.getProperty();
            allFilterFields.add(field);
            // Filters on mapped fields are tested against origin members while factor data holds
            // target members, so they are rewritten.
            if (fieldMappingIdMap.containsKey(field)) {
                Long mappingId = fieldMappingIdMap.get(field);
                Map<String, String> mappingMap = mappingKeyMap.get(mappingId);
                // Keeps the targets of origin members that the filter accepts and records those
                // origins in allOriginValueMap; e.g. mapping {A1→A, A2→A, B1→B} with filter entity
                // in (A1) gives entity in (A) and records A1.
                Set<String> mappingValues = mappingMap.entrySet().stream()
                        .filter(entry -> {
                            boolean inScope = RuleUtil.isInScope(entry.getKey(), filter, bizModelBean.getBizModelDim(field).getDataType(), bizModelBean.isMultiModel());
                            if (inScope) {
                                allOriginValueMap.computeIfAbsent(field, k -> new HashSet<>()).add(entry.getKey());
                            }
                            return inScope;
                        })
                        .map(Map.Entry::getValue) // 获取映射后的值
                        .collect(Collectors.toSet()); // 收集到 Set 中

                // No accepted origin means no factor data can match, so the whole method returns
                // null.
                if (CollectionUtils.isEmpty(mappingValues)) {
                    return null;
                } else {
                    // The copy has its nested conditions cleared and becomes an "in" over the
                    // target set.
                    QFilter copy = filter.copy();
                    copy.getNests(false).clear();
                    copy.__setCP("in");
                    copy.__setValue(mappingValues);
                    finalFilters.add(copy);
                }
            } else {
                finalFilters.add(filter);
            }

        }

        // Mapped dimension fields that have no filter at all are still restricted to the targets
        // of their mapping.
        fieldMappingIdMap.forEach((field,mappingId)->{
            if(!allFilterFields.contains(field)){
                IBizModelDim bizModelDim = bizModelBean.getBizModelDim(field);
                Map<String, String> mappingMap = mappingKeyMap.get(fieldMappingIdMap.get(field));

                if(MapUtils.isNotEmpty(mappingMap) && IDUtils.isNotNull(bizModelDim.getDimensionId())){
                    QFilter valueQFilter = new QFilter(field, "in", new HashSet<>(mappingMap.values()));
                    finalFilters.add(valueQFilter);
                }
            }
        });
        // 4、数据范围过滤条件
        if (StringUtils.isNotBlank(dataRangeJson)) {
            // Data-range filters are appended after the mapping rewrite, so they are not
            // translated.
            List<QFilter> dataRangeFilters = ShareFactorHelper.buildDataRangeQFilters(dataRangeJson, bizModelBean, bizModelBean.isMultiModel());
            finalFilters.addAll(dataRangeFilters);
        }

      return finalFilters;
    }


    /**
     * 通过全局参数的值构造过滤条件
     * @param fieldNum 满足条件的字段
     * @param function 过滤值函数表达式
     * @param commonParam 全局参数配置
     */
    private static QFilter getFunctionFilter(String fieldNum, Function<String, QFilter> function, RuleExecParam.RuleExecCommonParam commonParam) {
        // Reads this field's execution-parameter pair; when there are no parameters or no entry,
        // the function receives an empty string.
        Pair<Long, String> commonMemberPair = null;
        if (commonParam != null) {
            commonMemberPair = commonParam.getParams().get(fieldNum);
        }
        return function.apply(commonMemberPair == null ? "" : commonMemberPair.p2);
    }

    /**
     * 获取共享源头里面的执行参数+执行条件-字段的和持久化配置数据范围
     * @param factorField 因子的字段
     * @param sourceField 原数据中的字段
     * @param qFilterMap 原数据中的字段和数据范围的配置
     */
    @NotNull
    private List<QFilter> getCopyFilters(String factorField, String sourceField, Map<String, List<QFilter>> qFilterMap) {
        // Both the filter and its nested conditions are renamed on copies, so the source filters
        // themselves are not edited.
        List<QFilter> sourceFilter = qFilterMap.get(sourceField);
        return sourceFilter.stream().map(filter -> {
            QFilter copy = filter.copy();
            // 直接修改属性
            copy.__setProperty(factorField);

            // 修改嵌套条件的属性
            copy.getNests(false).forEach(nest -> nest.getFilter().__setProperty(factorField));
            return copy;
        }).collect(Collectors.toList());
    }

    /**
     * 获取共享因子的字段及对应的维度分组依据字段
     * @return key：共享因子的字段，vlaue：分组依据字段的引用
     */
    public Map<String, String> getGroupAccordingRefMap() {
        return groupAccordingRefMap==null ? new HashMap<>(16) : groupAccordingRefMap;
    }

    /**
     * 当分摊因子全为0时，语义分为：不执行、全部均分。<br>
     *     注意：分子全为0所有数据会被过滤掉，因此影响最终的不执行和均摊的结果
     * @param allZeroVal 因子的全为0处理策略
     * @param numerator 因子取数的数据
     * @return 处理后的数据
     */
    public Map<String, BigDecimal> dealFactorAllZeroNumberator(String allZeroVal, Map<String, BigDecimal> numerator) {
        //不执行，全为0
        if (StringUtils.isEmpty(allZeroVal) || ShareFactorAllZeroValueHandleMethodEnum.NOTEXECUTE.getCode().equals(allZeroVal)) {
            // No strategy or NOTEXECUTE empties the group so nothing is shared; AVERAGE gives each
            // key 1/n, e.g. three keys each get 0.333333333333333; any other code returns the zero
            // values unchanged.
            numerator = new HashMap<>(0);
        } else if (ShareFactorAllZeroValueHandleMethodEnum.AVERAGE.getCode().equals(allZeroVal)) {
            //均摊
            if(!numerator.isEmpty()){
                BigDecimal value = BigDecimal.ONE.divide(new BigDecimal(numerator.size()), 15, RoundingMode.HALF_UP);
                numerator.replaceAll((k, v) -> value);
            }
        }
        return numerator;
    }

    public Map<String, Long> getFieldMappingIdMap() {
        return fieldMappingIdMap;
    }

    public Map<Long, Map<String, String>> getMappingKeyMap() {
        return mappingKeyMap;
    }


    public Map<String, Map<String, BigDecimal>> getAmortizeNumberatorMap() {
        // The factory picks a service for this model, and that service fetches the amortize
        // numerators.
        AbstractShareRuleFactorService factorService = ShareRuleFactorServiceFactory.getFactorService(this);
        return factorService.fetchNumeratorData();
    }

    public BigDecimal getSumValue(Row row,String sumMetricName) {
        // Average sharing counts each row as 1 whatever its metric.
        if (isAverage()){
            return BigDecimal.ONE;
        }
        // Reads the summed metric column named by the caller, normally sumMetricName.
        return NumberUtil.toBigDecimal(row.getBigDecimal(sumMetricName));
    }

    /**
     * Recursive product of the lists: no lists yields one empty combination, and an empty inner
     * list yields none. Example: [[a,b],[x,y]] gives "a,x", "a,y", "b,x" and "b,y".
     */
    public static List<String> calculateCartesianProduct(List<List<String>> sets) {
        if (sets.isEmpty()) {
            List<String> result = new ArrayList<>();
            result.add("");
            return result;
        }

        List<String> firstSet = sets.get(0);
        List<List<String>> remainingSets = sets.subList(1, sets.size());
        List<String> remainingProduct = calculateCartesianProduct(remainingSets);

        List<String> result = new ArrayList<>();
        for (String element : firstSet) {
            for (String combination : remainingProduct) {
                if (combination.isEmpty()) {
                    result.add(element);
                } else {
                    result.add(element + "," + combination);
                }
            }
        }

        return result;
    }

    /**
     * Maps positions in rowMeta to mapping ids for columns that are mapped factor fields; other
     * columns are skipped but still advance the index. The model bean comes from the emr model
     * cache, not from the field cached here.
     */
    public Map<Integer, Long> getFieldIndex2MappingIdMap(RowMeta rowMeta,Map<String, Long> fieldMappingIdMap) {
        Map<Integer, Long> index2MappingIdMap = new HashMap<>(16);
        BizModelBean bizModelBean = EmrModelCacheHelper.get(shareRuleBaseModel.getModelId()).getBizModelById(getBizModelId());
        int index = 0;
        for (Field field : rowMeta.getFields()) {
            IBizModelDim bizModelDim = bizModelBean.getBizModelDim(field.getName());
            if (bizModelDim != null) {
                Long mappingId = fieldMappingIdMap.get(bizModelDim.getNumber());
                if (IDUtils.isNotNull(mappingId)) {
                    index2MappingIdMap.put(index, mappingId);
                }
            }
            index++;
        }
        return index2MappingIdMap;
    }

    public boolean isNeedAddFactorDataField() {
        // && binds before ||, so this is true for non-average factors of any type except AMORTIZE,
        // and for amortize factors linked to a metric.
        return !isAverage && type != ShareFactorTypeEnum.AMORTIZE || isAmortizeAssociateMetric();
    }

    /**
     * One factor item moving through mapping and grouping: a dataset row or a static row, its
     * dataMap key and, for expanded copies, the key of the item whose value it reuses.
     */
    public static class ShareMappingProcessDTO{
        private String dataKey;
        private String mappingKey;
        private Row row;
        private ShareFactorStaticEntryDataVO shareFactorStaticEntryDataVO;

        public ShareMappingProcessDTO() {
        }

        public ShareMappingProcessDTO(Row row) {
            this.row = row;
        }

        public ShareMappingProcessDTO(ShareFactorStaticEntryDataVO shareFactorStaticEntryDataVO) {
            this.shareFactorStaticEntryDataVO = shareFactorStaticEntryDataVO;
        }

        public String getDataKey() {
            return dataKey;
        }

        public void setDataKey(String dataKey) {
            this.dataKey = dataKey;
        }

        public String getMappingKey() {
            return mappingKey;
        }

        public void setMappingKey(String mappingKey) {
            this.mappingKey = mappingKey;
        }

        public Row getRow() {
            return row;
        }

        public void setRow(Row row) {
            this.row = row;
        }

        public ShareFactorStaticEntryDataVO getShareFactorStaticEntryDataVO() {
            return shareFactorStaticEntryDataVO;
        }

        public void setShareFactorStaticEntryDataVO(ShareFactorStaticEntryDataVO shareFactorStaticEntryDataVO) {
            this.shareFactorStaticEntryDataVO = shareFactorStaticEntryDataVO;
        }
    }

    /**
     * Pairs a factor-model dimension with its raw value source: a ColData for static rows or the
     * cell value for dataset rows.
     */
    private static class ColOrRow {
        private final IBizModelDim bizModelDim;
        private final Object source;

        ColOrRow(IBizModelDim bizModelDim, Object source) {
            this.bizModelDim = bizModelDim;
            this.source = source;
        }

        public IBizModelDim getBizModelDim() {
            return bizModelDim;
        }

        public Object getSource() {
            return source;
        }
    }
}

/*
 * Turns the source-tab settings of a share rule into query descriptions for the source business
 * model and, optionally, for a linked reference model. The constructor reads the adjust ratio
 * once. After that, every method reads through the ShareRuleBaseModel it was given. getSqlBuilder,
 * getRdQueryComInfo and getEmrModelRequest each resolve the business model from
 * EpbsModelCacheHelper by model id. Each then layers trial-run conditions before data-range
 * conditions. getRdQueryComInfo also adds a join to the reference model, and
 * getRefModelEmrModelRequest and getSourceFieldJoinRefField describe that reference side,
 * returning null when no valid reference model id is set.
 */
package kd.epm.emr.business.rules.sharerule.models;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.rules.sharerule.utils.ShareRuleHelper;
import kd.epm.emr.business.serviceHelper.model.EmrModelRequest;
import kd.epm.epbs.business.model.bizmodel.er.BizModelErInitHelper;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.business.olap.SQLBuilder;
import kd.epm.epbs.business.relation.model.RdQueryComInfo;
import kd.epm.epbs.business.rules.models.RuleScopeDim;
import kd.epm.epbs.business.rules.support.RuleExecParam;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.common.constant.DimConstant;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBaseBizModelDim;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.NumberUtil;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 规则源模型定义
 */
public class ShareRuleSourceModel {

    /**
     * Used only to warn when a reference join condition names a field missing on either model.
     */
    private static final Log LOG = LogFactory.getLog(ShareRuleSourceModel.class);

    /**
     * Holds the rule configuration every getter reads through. It must carry a non-null origin
     * page vo, because the constructor dereferences it at once.
     */
    private final ShareRuleBaseModel shareRuleBaseModel;

    // 调节系数
    private BigDecimal adjustRatio = BigDecimal.ZERO;

    /**
     * A null or empty custom number leaves the adjust ratio at zero. Otherwise the text is
     * converted once with NumberUtil.toBigDecimal and kept for the object's lifetime.
     */
    public ShareRuleSourceModel(ShareRuleBaseModel shareRuleBaseModel) {
        this.shareRuleBaseModel = shareRuleBaseModel;
        String customNumber = shareRuleBaseModel.getShareRuleOriginPageVo().getCustomNumber();
        if (StringUtils.isNotEmpty(customNumber)){
            adjustRatio = NumberUtil.toBigDecimal(customNumber);
        }
    }

    /**
     * 获取规则源配置
     */
    public ShareRuleBaseModel getShareRuleBaseModel() {
        return shareRuleBaseModel;
    }

    public ShareRuleOriginPageVo getShareRuleOriginPageVo() {
        return getShareRuleBaseModel().getShareRuleOriginPageVo();
    }

    /**
     * 获取规则中的源模型id
     */
    public long getModelId() {
        return getShareRuleBaseModel().getModelId();
    }

    /**
     *  获取规则中的业务模型id
     */
    public Long getBizModelId() {
        return getShareRuleOriginPageVo().getBizModelId();
    }

    //关联模型id
    public Long getRefBizModelId(){
        return getShareRuleOriginPageVo().getRefBizModelId();
    }


    /**
     * 获取源数据填充值字段
     */
    public List<String> getMetricNumbers() {
        //源数据填充值字段
        List<Long> fieldIdList = getShareRuleOriginPageVo().getFieldIdList();
        BizModelBean bizModelBean = getShareRuleBaseModel().getSourceBizModelBean();
        // Maps each selected field id to its field number in the source business model bean,
        // keeping the configured order. The list is then passed to ShareRuleHelper, which appends
        // to it, so it must stay mutable.
        List<String> fieldNumbers = fieldIdList.stream()
                .map(filedId -> bizModelBean.getBizModelDim(filedId) //
                        .getNumber())
                .collect(Collectors.toList());

        //默认增加ori
        ShareRuleHelper.addDefaultMetricNumber(fieldNumbers);
        return fieldNumbers;
    }


    public BigDecimal getAdjustRatio() {
        return adjustRatio;
    }

    /**
     * 从规则源构建sqlbuilder，该sqlbuilder包含两个条件能力
     * 1. 试算对象条件
     * 2. 源模型数据范围
     * 注意: 返回的sqlbuilder 是没有关联模型信息的
     */
    public SQLBuilder getSqlBuilder() {
        // Unlike getMetricNumbers, this looks the business model up in the model cache by the
        // page's business model id, not through getSourceBizModelBean.
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(getShareRuleBaseModel().getModelId());
        BizModelBean bizModelBean = epbsModelCache.getBizModelById(getBizModelId());

        SQLBuilder sqlBuilder = new SQLBuilder(bizModelBean.getCube());
        sqlBuilder.setModelId(getModelId());

        //查询字段信息, 所有字段都返回
        List<String> allFields = bizModelBean.getBizModelDimCollection().stream().map(IBaseBizModelDim::getNumber).collect(Collectors.toList());
        // Selects every field of the business model, metrics included, and adds the single measure
        // key as the measure column.
        sqlBuilder.addSelectField(allFields.toArray(new String[0]));
        sqlBuilder.addMeasures(new String[] {DimConstant.MEASURE_KEY});

        //试算对象条件
        RuleExecParam.RuleExecCommonParam commonParam = shareRuleBaseModel.getCommonParam();
        if (commonParam != null) {
            // Each trial-run entry is keyed by dimension number and resolved to that dimension's
            // number in the cache. Its value pair.p2 is cast to String, so a non-String value
            // fails here with a ClassCastException.
            commonParam.getParams().forEach((dimNum, pair) -> {
                String number = epbsModelCache.getDimension(dimNum).getNumber();
                sqlBuilder.addFilter(number, new String[] {(String) pair.p2});
            });
        }

        //数据过滤范围
        List<ShareRuleOriginDataRangeVo> shareRuleDataRangeVoList = getShareRuleOriginPageVo().getShareRuleDataRangeVoList();
        shareRuleDataRangeVoList.forEach(shareRuleDataRangeVo -> {
            IBizModelDim bizModelDim = bizModelBean.getBizModelDim(shareRuleDataRangeVo.getFieldId());
            //判断是否已经存在了条件, 此处只以最先配置的条件中的条件tag为准
            String number = bizModelDim.getNumber();
            // Trial-run filters are added first, so they win over a data range on the same field.
            // For example, if the trial run fixes a dimension to member A and a range also covers
            // that dimension, only A is kept. Among ranges, only the first one per field applies.
            if (sqlBuilder.getFilter(number) == null) {
                sqlBuilder.addFilter(number, //
                        RuleUtil.getScopeMembers(getShareRuleBaseModel().getModelId(), //
                                bizModelDim.getDimensionId(), shareRuleDataRangeVo.getRangeValue()).toArray(new String[0]));
            }
        });

        //排除null数据和动态成员数据
        sqlBuilder.setExcludeNullData(true);
        sqlBuilder.setExcludeDynaData(true);
        return sqlBuilder;
    }


    /**
     * Builds the relational query used when a reference model may be joined. It follows the same
     * filter order as getSqlBuilder, then appends the join.
     */
    public RdQueryComInfo getRdQueryComInfo() {
        Long bizModelId = getShareRuleOriginPageVo().getBizModelId();
        RdQueryComInfo rdQueryComInfo = new RdQueryComInfo(getShareRuleBaseModel().getModelId(), bizModelId);

        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(getShareRuleBaseModel().getModelId());
        BizModelBean bizModelBean = epbsModelCache.getBizModelById(bizModelId);

        //查询字段信息, 所有字段都返回
        Set<String> allFields = bizModelBean.getBizModelDimCollection().stream().filter(bizModelDim1 -> !bizModelDim1.isMetric()).map(IBaseBizModelDim::getNumber).collect(Collectors.toSet());
        allFields.addAll(getMetricNumbers());
        allFields.addAll(getShareRuleBaseModel().getTargetRefSourceMetricFieldNumbers());
        rdQueryComInfo.setSelects(new ArrayList<>(allFields));

        //试算对象条件
        RuleExecParam.RuleExecCommonParam commonParam = shareRuleBaseModel.getCommonParam();
        if (commonParam != null) {
            commonParam.getParams().forEach((dimNum, pair) -> {
                String number = epbsModelCache.getDimension(dimNum).getNumber();
                // The trial-run value is passed as an Object here, without the String cast used in
                // getSqlBuilder.
                rdQueryComInfo.addFilter(number, new Object[] {pair.p2});
            });
        }

        //数据过滤范围
        List<ShareRuleOriginDataRangeVo> shareRuleDataRangeVoList = getShareRuleOriginPageVo().getShareRuleDataRangeVoList();
        for (ShareRuleOriginDataRangeVo shareRuleOriginDataRangeVo : shareRuleDataRangeVoList) {
            IBizModelDim bizModelDim = bizModelBean.getBizModelDim(shareRuleOriginDataRangeVo.getFieldId());
            //判断是否已经存在了条件, 此处只以最先配置的条件中的条件tag为准
            String number = bizModelDim.getNumber();
            // NORMAL dimensions get a member-list filter expanded by RuleUtil.getScopeMembers.
            // Other fields get an EPDM filter that is ANDed into the single custom filter, or
            // becomes it if none exists yet. The containsKey check looks only at the plain filter
            // map.
            if (bizModelDim.getMdDimType() == MDDimTypeEnum.NORMAL) {
                if (!rdQueryComInfo.getFilter().containsKey(number)) {
                    rdQueryComInfo.addFilter(number, //
                            RuleUtil.getScopeMembers(getShareRuleBaseModel().getModelId(), //
                                    bizModelDim.getDimensionId(), shareRuleOriginDataRangeVo.getRangeValue()).toArray(new Object[0]));
                }
            } else {
                if (!rdQueryComInfo.getFilter().containsKey(number)) {
                    if (rdQueryComInfo.getCustomFilter() == null) {
                        rdQueryComInfo.setCustomFilter(ShareRuleHelper.createEpdmFilter(number, shareRuleOriginDataRangeVo.getRangeValue()));
                    } else {
                        rdQueryComInfo.getCustomFilter().and(ShareRuleHelper.createEpdmFilter(number, shareRuleOriginDataRangeVo.getRangeValue()));
                    }
                }
            }
        }

        Long refBizModelId =shareRuleBaseModel.getShareRuleOriginPageVo().getRefBizModelId();
        // A null or non-positive reference model id means no join at all.
        if(refBizModelId!=null && refBizModelId>0L){

            BizModelBean refBizModelBean = epbsModelCache.getBizModelById(refBizModelId);
            // Both models must be multi-model, otherwise the query is refused with a
            // KDBizException.
            if (!bizModelBean.isMultiModel() || !refBizModelBean.isMultiModel()) {
                throw new KDBizException(ResManager.loadKDString("当前关联模型和源模型无法进行关联查询，请检查配置.", "ShareRuleSourceModel_1", "epm-emr-business"));
            }

            List<ShareRefDimFieldVO> refConditionValue = shareRuleBaseModel.getShareRuleOriginPageVo().getRefConditionValue();
            // An empty or null condition list leaves the query without a join filter.
            if(CollectionUtils.isNotEmpty(refConditionValue)){
                EPDMFilter joinFilter = new EPDMFilter();
                joinFilter.setJoinModelNumber(refBizModelBean.getNumber());
                joinFilter.setJoinTable(refBizModelBean.getCube());
                refConditionValue.forEach(shareRuleDataRangeVo -> {
                    IBizModelDim leftConditionMember = bizModelBean.getBizModelDim(shareRuleDataRangeVo.getBeanId());
                    IBizModelDim rightConditionMember = refBizModelBean.getBizModelDim(shareRuleDataRangeVo.getRefBeanId());
                    if(leftConditionMember!=null && rightConditionMember!=null){
                        // Only the first pair whose fields resolve on both sides defines the join
                        // equality, written as sourceCube.field = refCube.field. Because both
                        // models passed the multi-model check above, getConditionMemberNumber
                        // returns the plain field number here.
                        if(joinFilter.getField()==null){
                            joinFilter.setField(bizModelBean.getCube()+"."+getConditionMemberNumber(leftConditionMember, bizModelBean.isMultiModel()));
                            joinFilter.setQcp("=");
                            joinFilter.setValue(refBizModelBean.getCube() +"."+getConditionMemberNumber(rightConditionMember, refBizModelBean.isMultiModel()));
                        }
                        EPDMFilter customFilter = null;
                        //构造其他条件filter
                        if(rightConditionMember.getMdDimType()==MDDimTypeEnum.NORMAL){
                            if(shareRuleDataRangeVo.getRefMemberValue()!=null && CollectionUtils.isNotEmpty(shareRuleDataRangeVo.getRefMemberValue().getMembers())){
                                customFilter = new EPDMFilter(leftConditionMember.getNumber(),"=",shareRuleDataRangeVo.getRefMemberValue().getMembers().get(0).getNumber());

                            }
                        }else{
                            if(StringUtils.isNotEmpty(shareRuleDataRangeVo.getRefFieldText())){
                                customFilter= new EPDMFilter(leftConditionMember.getNumber(),"=",shareRuleDataRangeVo.getRefFieldText());
                            }
                        }
                        if(customFilter!=null){
                            if (rdQueryComInfo.getCustomFilter() == null) {
                                rdQueryComInfo.setCustomFilter(customFilter);
                            } else {
                                rdQueryComInfo.getCustomFilter().and(customFilter);
                            }
                        }
                        // Ends this lambda call only, so the warning below is logged just for
                        // pairs that could not be resolved.
                        return;
                    }
                    LOG.warn("leftConditionMember or rightConditionMember is Empty");

                });
                // The join filter is set only when at least one pair resolved both fields.
                if(joinFilter.getField()!=null){
                    rdQueryComInfo.setJoinFilter(Collections.singletonList(joinFilter));
                }
            }
        }
        return rdQueryComInfo;
    }

    /**
     * Multi-cube models use the field number as is. Other models pass it through
     * BizModelErInitHelper.convertFieldName.
     */
    private String getConditionMemberNumber(IBizModelDim conditionMember, boolean multiCube) {
        if (multiCube) {
            return conditionMember.getNumber();
        }
        return BizModelErInitHelper.convertFieldName(conditionMember.getNumber());
    }

    /**
     * Maps each reverse-storage dimension number to its selected value. Entries without a valid
     * member are dropped, and when a number repeats the first value wins.
     */
    public Map<String,String> getOffSetMapping(){
        List<RuleScopeDim> reverStorageValue = getShareRuleOriginPageVo().getReverStorageValue();
        return reverStorageValue.stream()
                .filter(RuleUtil::hasValidMember) //过滤掉没有选择成员的
                .collect(Collectors.toMap(RuleScopeDim::getNumber,RuleUtil::getValue,(v1, v2)-> v1));
    }



    /**
     * Builds the paged request for the source model data, with fields kept in insertion order.
     */
    public EmrModelRequest getEmrModelRequest() {
        Long bizModelId = getShareRuleOriginPageVo().getBizModelId();
        EmrModelRequest request = new EmrModelRequest(getShareRuleBaseModel().getModelId(), bizModelId, true);

        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(getShareRuleBaseModel().getModelId());
        BizModelBean bizModelBean = epbsModelCache.getBizModelById(bizModelId);

        //查询字段信息, 所有字段都返回, 使用 LinkedHashSet 保持字段的顺序
        Set<String> allFields = bizModelBean.getBizModelDimCollection().stream()
                .filter(bizModelDim -> !bizModelDim.isMetric())
                .map(IBaseBizModelDim::getNumber)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        //添加源数据填充值字段, 要保持顺序
        allFields.addAll(getMetricNumbers());
        allFields.addAll(getShareRuleBaseModel().getTargetRefSourceMetricFieldNumbers());
        // The measure key is removed so it is never sent as a select field, even when it appears
        // among the metric numbers.
        allFields.remove(DimConstant.MEASURE_KEY);

        List<BizDataModelRequest.SelectField> fields = request.buildSelectFieldByWhitelist(allFields);
        request.setSelects(fields);

        //过滤条件
        //1. 试算对象条件 2. 源模型数据范围
        request.setFilters(ShareRuleHelper.buildCommonParamAndExecuteConditionFilters(bizModelBean, shareRuleBaseModel));
        //3. 字段范围条件
        request.getFilters().addAll(ShareRuleHelper.buildFiltersByFieldScopeCondition(bizModelBean, getShareRuleOriginPageVo()));

        //指定分页大小
        request.getPager().setPageSize(shareRuleBaseModel.isDebug() ? 1000 : Integer.MAX_VALUE);
        return request;
    }


    /**
     * 关联源模型
     */
    public EmrModelRequest getRefModelEmrModelRequest() {
        // Returns null when the reference model id is invalid, so callers should check hasRefModel
        // or test for null.
        ShareRuleOriginPageVo shareRuleOriginPageVo = shareRuleBaseModel.getShareRuleOriginPageVo();

        Long refBizModelId = shareRuleOriginPageVo.getRefBizModelId();
        if (!LongUtil.isvalidLong(refBizModelId)) {
            return null;
        }

        List<ShareRefDimFieldVO> refConditionValue = shareRuleOriginPageVo.getRefConditionValue();

        BizModelBean refBizModelBean = EpbsModelCacheHelper.get(getModelId()).getBizModelById(refBizModelId);
        List<QFilter> filter = new ArrayList<>();
        // Builds one QFilter per join condition on the reference model. The condition list must be
        // non-null here, because it is iterated without the emptiness check used in
        // getRdQueryComInfo.
        refConditionValue.forEach(shareRefDimFieldVO ->
                filter.add(ShareRuleHelper.createFilter(refBizModelBean, shareRefDimFieldVO)));

        EmrModelRequest emrModelRequest = new EmrModelRequest(getModelId(), refBizModelId, true);
        emrModelRequest.setFilters(filter);
        // Selects every field of the reference model.
        emrModelRequest.setSelects(emrModelRequest.getAllSelectField());
        //指定分页大小
        emrModelRequest.getPager().setPageSize(Integer.MAX_VALUE);
        return emrModelRequest;
    }

    /**
     * 源模型字段与关联字段映射, key 为源字段编码
     */
    public Map<String, String> getSourceFieldJoinRefField() {
        // Returns null without a valid reference model id. Keys are source field numbers and
        // values are reference field numbers. Two conditions on the same source field make
        // Collectors.toMap throw IllegalStateException.
        ShareRuleOriginPageVo shareRuleOriginPageVo = shareRuleBaseModel.getShareRuleOriginPageVo();
        Long refBizModelId = shareRuleOriginPageVo.getRefBizModelId();
        if (!LongUtil.isvalidLong(refBizModelId)) {
            return null;
        }
        List<ShareRefDimFieldVO> refConditionValue = shareRuleOriginPageVo.getRefConditionValue();

        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(getModelId());
        BizModelBean bizModelBean = epbsModelCache.getBizModelById(getBizModelId());
        BizModelBean refBizModelBean = epbsModelCache.getBizModelById(getRefBizModelId());

        Map<String, String> sourceFieldMap = refConditionValue.stream().collect(
                Collectors.toMap(shareRefDimFieldVO -> getFieldNumber(shareRefDimFieldVO, bizModelBean),
                        shareRefDimFieldVO -> getRefFieldNumber(shareRefDimFieldVO, refBizModelBean)));

        return sourceFieldMap;
    }


    /**
     * 根据关联字段ID查询关联模型字段编码
     * @param shareRefDimFieldVO
     * @param refBizModelBean
     * @return
     */
    private String getRefFieldNumber(ShareRefDimFieldVO shareRefDimFieldVO, BizModelBean refBizModelBean){
        // Resolves the reference side of a join condition by its ref bean id in the reference
        // model.
        return  refBizModelBean.getBizModelDim(shareRefDimFieldVO.getRefBeanId()).getNumber();
    }

    /**
     * 根据字段ID查询字段编码
     * @param shareRefDimFieldVO
     * @param bizModelBean
     * @return
     */
    private String getFieldNumber(ShareRefDimFieldVO shareRefDimFieldVO, BizModelBean bizModelBean){
        // Resolves the source side of a join condition by its bean id in the source model.
        return bizModelBean.getBizModelDim(shareRefDimFieldVO.getBeanId()).getNumber();
    }


    /**
     * Uses the same validity test that makes getRefModelEmrModelRequest and
     * getSourceFieldJoinRefField return null.
     */
    public boolean hasRefModel(){
       return LongUtil.isvalidLong(getRefBizModelId());
    }


}

/*
 * Reports where the given dimension members are used by adjustment documents, as a
 * MemberRefResult. check reads the dimension from the model cache, and initQueryInfo sets the
 * header field, entry column and id set as instance fields, which checkDimMemberRef later reads.
 * check then queries matching emr_rptadjust headers grouped by business model. For each
 * consolidation business model that uses the dimension, checkDimMemberRef collects header and
 * entry-table hits as RefBeans. Any hit makes the result a failure listing all of them.
 */
package kd.epm.emr.business.adjust.helper;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.common.adjust.enums.AdjustLoadTypeEnum;
import kd.epm.emr.common.adjust.model.AdjustRouteBean;
import kd.epm.emr.common.adjust.model.row.IDynamicRow;
import kd.epm.epbs.business.model.memberref.IMemberRef;
import kd.epm.epbs.business.model.memberref.MemberRefResult;
import kd.epm.epbs.business.model.memberref.RefBean;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.RefBizTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.StringUtils;

public class AdjustDimMemberRef implements IMemberRef {
    /**
     * 是否需要检查单据头
     */
    private boolean isNeedCheckHead;
    /**
     * 是否需要检查分录
     */
    private boolean isNeedCheckDetail;

    /**
     * 单据头标识维度
     */
    private String headQueryDimField;

    /**
     * 分录标识维度
     */
    private String detailQueryDimField;

    /**
     * 被检查的成员id
     */
    private Set<Long> ids;

    private static final Log log = LogFactory.getLog(AdjustDimMemberRef.class);

    @Override
    public MemberRefResult check(long modelId, long dimensionId, List<Long> memberIds, boolean isPropValue) {
        // Checks on property values always succeed without querying anything.
        if (isPropValue) {
            // 属性不校验
            log.info("AdjustDimMemberRef#check: isPropValue");
            return MemberRefResult.success();
        }
        // 获取模型和维度
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        DimensionBean dimension = modelCache.getDimensionById(dimensionId);
        initQueryInfo(dimension,memberIds);

        // The header query runs only if emr_rptadjust has a property named headQueryDimField;
        // otherwise the map is empty and no header hits can be found.
        boolean containsKey = EntityMetadataCache.getDataEntityType("emr_rptadjust").getProperties().containsKey(headQueryDimField);

        // Header rows are grouped by bizmodel so each business model sees only its own documents.
        // A model with no rows gets null from the map, and checkDimMemberRef treats that as empty.
        Map<Long, List<IDynamicRow>> adjustDataMap = containsKey ? AdjustQueryServiceHelper.loadByStrategy(AdjustLoadTypeEnum.DataSetRow, "emr_rptadjust",
                        Sets.newHashSet("id", "number","bizmodel",headQueryDimField),
                        new QFilter("model", "=", modelId).and(headQueryDimField, "in", ids).toArray(), null)
                .stream().collect(Collectors.groupingBy(e -> e.getLong("bizmodel"))) : Collections.emptyMap();

        List<RefBean> hasRefList = new ArrayList<>(16);
        Map<Long, BizModelBean> bizModelMap = modelCache.getBizModelMap();
        for (Map.Entry<Long, BizModelBean> entry : bizModelMap.entrySet()) {
            Long bizModelId = entry.getKey();
            BizModelBean modelBean = entry.getValue();
            BizModelDomainBean domainBean = EpbsModelCacheHelper.get(modelId).getBizModelDomainById(modelBean.getBizModelDomainId());
            // Only business models in a consolidation domain are checked; a missing domain is
            // skipped too.
            if (domainBean == null || !domainBean.isConsolidation()) {
                continue;
            }
            List<RefBean> tempRef = null;
            // tempRef stays null unless the model is multi-and-not-ext and contains this
            // dimension, so other models add no hits.
            if (modelBean.isMultiAndNotExtModel() && modelBean.getDimensions().contains(dimensionId)) {
                tempRef = checkDimMemberRef(modelId, modelBean, adjustDataMap.get(bizModelId));
            }
            if (CollectionUtils.isNotEmpty(tempRef)) {
                hasRefList.addAll(tempRef);
            }
        }

        // The failure carries every hit from every qualifying business model.
        if (CollectionUtils.isNotEmpty(hasRefList)) {
            return MemberRefResult.fail(hasRefList);
        }
        return MemberRefResult.success();
    }


    /**
     * 初始化要查询的标识维度信息
     */
    private void initQueryInfo(DimensionBean dimension, List<Long> memberIds) {
        // Header checks apply to Scenario, Year, Period, Process and Currency dimensions and to
        // system dimensions; entry checks apply to every type except Process and Currency. For
        // example, Currency is checked on the header only, by the field "currency". Year is
        // checked on both, by "year" and by the converted entry column. Any other type uses the
        // header field "belongsubject".
        DimTypeEnum dimType = dimension.getDimType().getDimTypeEnum();
        // 单据头是否需要检查
        isNeedCheckHead = DimTypeEnum.Scenario == dimType
                || DimTypeEnum.Year == dimType
                || DimTypeEnum.Period == dimType
                || DimTypeEnum.Process == dimType
                || DimTypeEnum.Currency == dimType
                || dimension.isSysDimension();
        // 分录是否需要检查
        isNeedCheckDetail = DimTypeEnum.Process != dimType && DimTypeEnum.Currency != dimType;

        switch (dimType) {
            case Scenario:
                headQueryDimField = "scenario";
                break;
            case Year:
                headQueryDimField = "year";
                break;
            case Period:
                headQueryDimField = "period";
                break;
            case Process:
                headQueryDimField = "process";
                break;
            case Currency:
                headQueryDimField = "currency";
                break;
            default:
                headQueryDimField = "belongsubject";
                break;
        }
        // 分录表字段
        detailQueryDimField = AdjustDDLServiceHelper.convertFormName(dimension.getNumber());
        // The member ids are held as a set used by the "in" filters of both the header and the
        // entry queries.
        ids = new HashSet<>(memberIds);
    }

    /**
     * 校验维度下的维度成员是否有被引用
     *
     * @param modelId   模型ID
     * @param modelBean 业务模型
     */
    private List<RefBean> checkDimMemberRef(Long modelId, BizModelBean modelBean, List<IDynamicRow> objectList) {
        List<RefBean> refBeanList = new ArrayList<>(10);
        Set<String> tempSet = new HashSet<>(16);
        // 路由获取表单
        AdjustRouteBean routeBean = AdjustDDLServiceHelper.queryAdjustRouteBean(modelId, modelBean.getId());
        // Without a route the method returns at once, so the header rows are not examined either.
        if (routeBean == null) {
            return refBeanList;
        }

        if (isNeedCheckHead && CollectionUtils.isNotEmpty(objectList)) {
            for (IDynamicRow dynamicModel : objectList) {
                String adjustNumber = dynamicModel.getString("number");
                long memberId = dynamicModel.getLong(headQueryDimField);
                // The key joins the document number and the member id, so each document and member
                // pair is reported once across both the header and the entry checks.
                if (tempSet.add(adjustNumber + memberId)) {
                    refBeanList.add(getRefBean(adjustNumber, memberId));
                }
            }
        }

        // The entry check needs an entry form number and an entry entity with the column derived
        // from the dimension number; if either is missing, only header hits are returned.
        if (isNeedCheckDetail && StringUtils.isNotEmpty(routeBean.getEntryFormNum())
                && EntityMetadataCache.getDataEntityType(routeBean.getEntryFormNum()).getProperties().containsKey(detailQueryDimField)) {
            // 调整表通过过滤条件查
            List<IDynamicRow> detailData = AdjustQueryServiceHelper.loadByStrategy(AdjustLoadTypeEnum.DataSetRow, routeBean.getEntryFormNum(),
                    Sets.newHashSet("id", "adjust", "adjust.number", detailQueryDimField),
                    new QFilter("model", "=", modelId).and(detailQueryDimField, "in", ids).toArray(), null);
            for (IDynamicRow dynamicModel : detailData) {
                // The document number is read through the adjust reference of the entry row.
                String adjustNumber = dynamicModel.getString("adjust.number");
                long memberId = dynamicModel.getLong(detailQueryDimField);
                if (tempSet.add(adjustNumber + memberId)) {
                    refBeanList.add(getRefBean(adjustNumber, memberId));
                }
            }
        }


        return refBeanList;
    }

    private RefBean getRefBean(String adjustNumber, Long memberId) {
        // The message is the localized ADJUST type name followed by the document number, joined by
        // a space.
        List<String> bizMsg = new ArrayList<>(2);
        bizMsg.add(RefBizTypeEnum.ADJUST.getName().loadKDString());
        bizMsg.add(adjustNumber);
        return new RefBean(memberId, String.join(" ", bizMsg));
    }

    @Override
    public RefBizTypeEnum getMemberRefBizType() {
        // Marks every hit from this checker as an adjustment reference.
        return RefBizTypeEnum.ADJUST;
    }
}

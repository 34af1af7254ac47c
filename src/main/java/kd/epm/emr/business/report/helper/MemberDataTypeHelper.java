/*
 * Supplies per-model lookups over the business-model cache: dimension priority numbers, currency
 * and metric fields, field-to-dimension links and the dimension fields under data permission. The
 * list-building lookups run inside ThreadCache or EpbsThreadCache calls keyed by model, business
 * model and a method label. filterRows4EmrModelCUDRequest builds on getDimPermFields and
 * isNeedControlPerm. It gathers each permission field's distinct row values and asks
 * DimPermFactory which of them are writable under each view of that field. It then drops the rows
 * that hold a value found not writable.
 */
package kd.epm.emr.business.report.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.epm.emr.business.dataperm.EmrRefModelPermHandler;
import kd.epm.emr.business.serviceHelper.model.EmrModelCUDRequest;
import kd.epm.epbs.business.model.bizmodel.BizModelMemberServiceHelper;
import kd.epm.epbs.business.model.bizmodel.MemberDataType;
import kd.epm.epbs.business.permission.data.context.EpbsPermContext;
import kd.epm.epbs.business.permission.data.context.PermContext;
import kd.epm.epbs.business.permission.data.factory.DimPermFactory;
import kd.epm.epbs.business.permission.data.service.RelationalModelPermService;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.cache.permset.bean.RefModelPermBean;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.enums.MemberDataTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelCreateTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.LongUtil;

public class MemberDataTypeHelper {


    // 获取维度优先级
    public static List<String> getDimPrioritys(long modelId, String bizModelNum) {
        // Maps the business model's dimension-priority ids, in their stored order, to dimension
        // numbers, and skips ids with no dimension in the model cache. The model cache is fetched
        // through ThreadCache under "modelCache" plus the model id, before the EpbsThreadCache
        // supplier that uses it.
        EpbsModelCache epbsModelCache = ThreadCache.get("modelCache" + modelId, () -> EpbsModelCacheHelper.get(modelId));
        return EpbsThreadCache.get(modelId, bizModelNum, "getDimPrioritys", () -> {
            List<String> dimPrioritys = new ArrayList<>(16);
            epbsModelCache.getBizModelByNum(bizModelNum).getDimPriorityList().forEach(dimId -> {
                DimensionBean dimensionBean = epbsModelCache.getDimensionById(LongUtil.toLong(dimId));
                if (null != dimensionBean) {
                    dimPrioritys.add(dimensionBean.getNumber());
                }
            });
            return dimPrioritys;
        });
    }

    /**
     * Runs the same lookup as getMemberDataType and keeps only its enum.
     */
    public static MemberDataTypeEnum getCellDataType(long modelId, Map<String, String> dimMembers, String bizModelNum) {
        return getMemberDataType(modelId, dimMembers, bizModelNum).getMemberDataTypeEnum();
    }

    /**
     * Builds a new BizModelMemberServiceHelper on every call and resolves the data type from the
     * given dimension-to-member map.
     */
    public static MemberDataType getMemberDataType(long modelId, Map<String, String> dimMembers, String bizModelNum) {
        return new BizModelMemberServiceHelper(modelId, bizModelNum).getMemberDataType(dimMembers);
    }

    // 货币类型字段，可用来进行计算
    public static Set<String> getAmountFields(long modelId, String bizModelNum) {
        // Keeps only the metric fields whose data type is CURRENCY.
        return EpbsThreadCache.get(modelId, bizModelNum, "getAmountFields", () -> {
            Set<String> fields = new HashSet<>(16);
            EpbsModelCacheHelper.get(modelId).getBizModelByNum(bizModelNum).getMetricFields().forEach(metricField -> {
                if (BizModelErDataTypeEnum.CURRENCY == metricField.getDataType()) {
                    fields.add(metricField.getNumber());
                }
            });
            return fields;
        });
    }

    /**
     * The bean comes from RelationalModelPermService with the EMR handler and a context with no
     * permission type. In this EpbsThreadCache key the label goes first, unlike the calls above
     * that put the model id first.
     */
    public static RefModelPermBean<Set<String>> getRefModelPermBean(long modelId, long bizModelId) {
        return (RefModelPermBean) EpbsThreadCache.get("getRefModelPermBean", modelId, bizModelId, () -> {
            return  new RelationalModelPermService(new EmrRefModelPermHandler()).get(new EpbsPermContext(modelId, null), bizModelId);
        });
    }

    /**
     * Precondition: dim must be a BizModelFieldBean, or the cast throws ClassCastException. Only
     * fields created as NEW_FIELD are exempt from permission control.
     */
    public static boolean isNeedControlPerm(IBizModelDim dim) {
        return BizModelCreateTypeEnum.NEW_FIELD.getValue() != ((BizModelFieldBean) dim).getCreateType();
    }

    public static Set<String> getDimPermFields(String bizModelNum,long modelId){
        // The cached set is copied into a new HashSet, so callers can change the result without
        // touching what EpbsThreadCache holds.
        return new HashSet<String>(EpbsThreadCache.get("getDimPermFields", modelId, bizModelNum, () -> {
            Set<String> dimPermFields = new HashSet<>(16);
            EpbsModelCache modelCache =  EpbsModelCacheHelper.get(modelId);
            BizModelBean bizModelBean = modelCache.getBizModelByNum(bizModelNum);
            // A missing business model, or one that is not an extended multi-model, gets no
            // permission fields.
            if(bizModelBean == null || !bizModelBean.isExtMultiModel()){
                return dimPermFields ;
            }
            Collection<String> useful = modelCache.getAuthSet().getUsefulPermDim();
            // Example: fields a, b and c, with b created as NEW_FIELD, and useful dims {a, c, x}
            // give {a, c}. An empty useful collection yields an empty set.
            if(CollectionUtils.isNotEmpty(useful)) {
                bizModelBean.getBizModelDimCollection().forEach(dim -> {
                    if (isNeedControlPerm(dim)) {
                        dimPermFields.add(dim.getNumber());
                    }
                });
                dimPermFields.retainAll(useful);
            }
            return dimPermFields ;
        }));
    }

    /**
     * 获取字段与维度的匹配关系
     * @return Map<字段number,引用维度number>
     */
    public static Map<String,String> getField2DimMap(BizModelBean bizModelBean){
        Map<String,String> field2DimMap = new HashMap<>(16);
        if(bizModelBean != null) {
            bizModelBean.getBizModelDimCollection().forEach(d -> {
                // Fields with dimension id 0 or with no linked DimensionBean are left out, and a
                // null bean gives an empty map.
                if (d.getDimensionId() != 0 && d.getDimensionBean() != null) {
                    field2DimMap.put(d.getNumber(), d.getDimensionBean().getNumber());
                }
            });
        }
        return field2DimMap ;
    }


    public static Set<String> getMetricFieldsWithOutText(BizModelBean bizModelBean) {
        return getMetricFields(bizModelBean, true);
    }

    public static Set<String> getMetricFields(BizModelBean bizModelBean, boolean subText) {
        // With subText true, string-typed metrics are excluded, and metrics with no data type are
        // excluded either way. The key joins id, number and flag, so the two variants are cached
        // separately.
        return ThreadCache.get(String.join(",", "getMetricFields", String.valueOf(bizModelBean.getId()), bizModelBean.getNumber(), String.valueOf(subText)), () -> {
            Set<String> fields = new HashSet<>(16);
            bizModelBean.getBizModelDimCollection().forEach(m -> {
                if (m.isMetric() && null != m.getDataType() && !(subText && m.getDataType().isString())) {
                    fields.add(m.getNumber());
                }
            });
            return fields;
        });
    }
    /**
     * Replaces the request's rows in place, keeping only rows whose values on every checked
     * permission field are writable. Nothing happens unless the business model is an extended
     * multi-model with permission fields.
     */
    public static void filterRows4EmrModelCUDRequest(EmrModelCUDRequest emrModelCUDRequest){
        BizModelBean bizModel = emrModelCUDRequest.getBizModel();
        Set<String> dimPermFields = getDimPermFields(bizModel.getNumber() , emrModelCUDRequest.getModelId());
        if(bizModel.isExtMultiModel() && CollectionUtils.isNotEmpty(dimPermFields)) {
            Map<String, Set<String>> dimMemberMap = new HashMap(16);
            Map<String, List<Long>> dimViewMap = new HashMap(16);
            // Fields missing from the business model get no view list, so the check below skips
            // them and their values never filter rows.
            dimPermFields.forEach(f ->{
                IBizModelDim bizModelDim = bizModel.getBizModelDim(f);
                if(bizModelDim != null){
                dimViewMap.put(f, bizModelDim.getViewIds());
                }
            });

            // Collects, for each permission field, the distinct member numbers that appear across
            // all rows.
            emrModelCUDRequest.getRows().forEach(row ->
                    dimPermFields.forEach(field ->
                            dimMemberMap.computeIfAbsent(field, k -> new HashSet<>(16)).add(row.getString(field))
                    )
            );

            AtomicBoolean exitChange = new AtomicBoolean(false);
            AtomicBoolean isAdmin = new AtomicBoolean(false);
            // For each field, the writable members from each of its views are merged. A null from
            // DimPermFactory for any view sets isAdmin, which ends that field's loop and skips
            // every remaining field. Sets already narrowed for earlier fields still apply.
            dimMemberMap.forEach((k,  v)->{
                if(isAdmin.get()){
                    return;
                }
                List<Long> viewIds = dimViewMap.get(k);
                if(viewIds != null) {
                    Set<String> hasPermMems = new HashSet<>(16);
                    for (Long viewId : viewIds) {
                        PermContext ctx = new EpbsPermContext(emrModelCUDRequest.getModelId(), DataPermTypeEnum.WRITE);
                        ctx.setViewId(viewId);
                        Collection<String> membNums = DimPermFactory.getInstance().getMembNums(ctx, k, v);
                        if (membNums == null) {
                            isAdmin.set(true);
                            break;
                        }
                        hasPermMems.addAll(membNums);
                    }
                    // A count mismatch marks a change and replaces the field's set with the
                    // writable members. Example: values {A, B} with only A writable give 2 against
                    // 1, so the set becomes {A}.
                    if (!isAdmin.get() && v.size() != hasPermMems.size()) {
                        exitChange.set(true);
                        v.clear();
                        v.addAll(hasPermMems);
                    }
                }
            });
            // Rows are rebuilt only when some set shrank. A row is dropped when any field's value
            // is missing from that field's set, so in the example the rows holding B are removed.
            if(exitChange.get()){
                List<Row> hasPermRows = new ArrayList<>(emrModelCUDRequest.getRows().size());
                emrModelCUDRequest.getRows().forEach(row -> {
                    if(dimPermFields.stream().noneMatch(f -> {
                        Set<String> nums = dimMemberMap.get(f);
                        if(nums != null && !nums.contains(row.getString(f))){
                            return true;
                        }
                        return false;
                    })){
                        hasPermRows.add(row);
                    }
                });
                emrModelCUDRequest.setRows(hasPermRows);
            }
        }
    }
}

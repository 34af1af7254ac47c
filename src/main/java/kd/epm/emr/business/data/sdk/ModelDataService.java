/*
 * Implements the SDK query, upsert and delete operations on the data of one business model, chosen
 * by a model number and a business model number. Each public method first validates its parameter,
 * then resolves both numbers through EmrModelCacheHelper to their ids and passes them to
 * ModelDataHelper or EmrModelSaveServiceHelper. The upsert and delete paths attach a
 * TraceInfoParam, write an operation log and log the user name. A KDBizException becomes a
 * badRequest result and any other Throwable becomes an error result, so callers receive a result
 * object instead of an exception. Upsert validation rewrites dimension values in the incoming rows
 * in place before they are saved, and the warnings it returns turn a success into a partial
 * success.
 */
package kd.epm.emr.business.data.sdk;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.emr.business.data.ModelDataHelper;
import kd.epm.emr.business.dataadjust.DataAdjustHelper;
import kd.epm.emr.business.dataadjust.FieldInfo;
import kd.epm.emr.business.serviceHelper.EmrModelSaveServiceHelper;
import kd.epm.emr.business.serviceHelper.model.EmrModelCUDRequest;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.business.datatrace.model.TraceInfoParam;
import kd.epm.epbs.common.enums.EventTypeEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.enums.model.MemberStorageTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.sdk.epm.emr.model.EmrBaseParameter;
import kd.sdk.epm.emr.model.EmrDeleteParameter;
import kd.sdk.epm.emr.model.EmrQueryParameter;
import kd.sdk.epm.emr.model.EmrUpsertParameter;
import kd.sdk.epm.emr.service.data.IModelDataService;
import kd.sdk.epm.service.EpmData;
import kd.sdk.epm.service.EpmResult;
import kd.sdk.epm.service.PageResult;

/**
 * 提供对外体系模型的增删改查接口
 *
 */
public class ModelDataService implements IModelDataService {

    /**
     * Records every failed call together with its serialized parameter, plus success counts for
     * writes.
     */
    private static final Log log = LogFactory.getLog(ModelDataService.class);

    /**
     * String.split takes a regular expression, so the pipe must be escaped; otherwise a bare "|"
     * would split between every character.
     */
    private static final String MEMBER_SPLIT_SYMBOL = "\\|";

    /**
     * commonValidate has already checked that the model and business model lookups below resolve,
     * so their results are dereferenced without null checks.
     */
    @Override
    public EpmResult<PageResult> queryData(EmrQueryParameter parameter) {
        try {
            // 第一步：数据校验
            validateQueryParameter(parameter);
            // 第二步：数据查询
            EmrModelCache emrModelCache = EmrModelCacheHelper.get(parameter.getModelNumber());
            // The page size is an enum-like object, and only its numeric value is passed;
            // validateQueryParameter has already rejected a null page size.
            PageResult result = ModelDataHelper.queryModelDataForApi(
                    emrModelCache.getModel().getId(),
                    emrModelCache.getBizModelByNum(parameter.getBizModelNumber()).getId(),
                    parameter.getFilters(), parameter.getPage(), parameter.getPageSize().getValue());
            return EpmResult.success(result);
        } catch (KDBizException e) {
            // Validation and business failures keep their localized message, so the caller can see
            // which rule failed.
            log.error("sdk查询模型数据出错，parameter=" + JSONUtils.toString(parameter), e);
            return EpmResult.badRequest(e.getMessage());
        } catch (Throwable e) {
            // Catching Throwable also turns unexpected runtime errors into an error result instead
            // of letting them reach the SDK caller.
            log.error("sdk查询模型数据出错，parameter=" + JSONUtils.toString(parameter), e);
            return EpmResult.error(e.getMessage());
        }
    }

    @Override
    public EpmResult<Boolean> upsertData(EmrUpsertParameter parameter) {
        try {
            // 第一步：数据校验
            List<String> warnMsgList = validateUpsertParameter(parameter);
            // 第二步：数据入库
            EmrModelCache emrModelCache = EmrModelCacheHelper.get(parameter.getModelNumber());
            BizModelBean bizModelCache = emrModelCache.getBizModelByNum(parameter.getBizModelNumber());
            EmrModelCUDRequest request = new EmrModelCUDRequest(
                    emrModelCache.getModel().getId(),
                    bizModelCache.getId());
            request.setUnifiedRowMeta(false);
            // Each row is added as a map, and the order of the input is kept.
            parameter.getEpmData().forEach(epmRow -> request.add(epmRow.toMap()));
            // Tags the save with event type I2 and a fixed operation name, so SDK writes can be
            // told apart in the trace records.
            TraceInfoParam param = new TraceInfoParam(EventTypeEnum.I2);
            param.setOpName("sdk-upsertData");
            param.setOpDesc("sdk-upsertData");
            request.setTraceInfo(param);
            EmrModelSaveServiceHelper.upsert(request);
            String userName = RequestContext.getOrCreate().getUserName();
            if (CollectionUtils.isNotEmpty(warnMsgList)) {
                // The reported count is the number of rows minus the number of warnings, for
                // example 10 rows with 2 warnings gives 8.
                int size = parameter.getEpmData().size() - warnMsgList.size();
                OperationLogUtil.writeLog("emr_bizmodel", OperationTypeEnum.CUSTOM_SYNC, new MultiLangEnumBridge("数据模型“%1$s”，部分数据同步成功，更新数据量：%2$s条。", "ModelDataService_21", "epm-emr-business", new Object[]{parameter.getBizModelNumber(), size}));
                log.info(String.format("用户“%s”使用sdk更新数据接口，部分更新数据成功，更新数量：%s条", userName, size));
                // The save has already happened at this point; the warnings only change the result
                // to partSuccess, joined one per line.
                return EpmResult.partSuccess(true, String.join("\n", warnMsgList));
            } else {
                OperationLogUtil.writeLog("emr_bizmodel", OperationTypeEnum.CUSTOM_SYNC, new MultiLangEnumBridge("数据模型“%1$s”，数据同步成功，更新数据量：%2$s条。", "ModelDataService_23", "epm-emr-business", new Object[]{parameter.getBizModelNumber(), parameter.getEpmData().size()}));
                log.info(String.format("用户“%s”使用sdk更新数据接口，modelNumber=%s，bizModel=%s，更新数据成功，更新数量：%s条", userName, parameter.getModelNumber(), parameter.getBizModelNumber(), parameter.getEpmData().size()));
            }
            return EpmResult.success(true);
        } catch (KDBizException e) {
            log.error("sdk更新模型数据出错，parameter=" + JSONUtils.toString(parameter), e);
            return EpmResult.badRequest(e.getMessage());
        } catch (Throwable e) {
            log.error("sdk更新模型数据出错，parameter=" + JSONUtils.toString(parameter), e);
            // On failure the result carries false, to match the Boolean success value returned on
            // the normal path.
            return EpmResult.error(e.getMessage(), false);
        }
    }

    /**
     * 只支持简单删除，如where a = 1 and b = 2 and c = 3...
     * 不支持复杂嵌套删除，如 a = 1 or b = 2 or c = 3 or (a = 1 and b = 2 and c = 3)以及其他嵌套逻辑
     */
    @Override
    public EpmResult<Boolean> deleteData(EmrDeleteParameter parameter) {
        try {
            // 第一步：删除条件校验
            commonValidate(parameter);
            // Checked after commonValidate, so an empty filter list can never reach the delete and
            // remove data without a condition.
            if (CollectionUtils.isEmpty(parameter.getFilters())) {
                throw new KDBizException(ResManager.loadKDString("删除条件不能为空", "ModelDataService_17", "epm-emr-business", new Object[0]));
            }
            // 过滤是否有复杂嵌套条件
            parameter.getFilters().stream()
                    .filter(filter -> CollectionUtils.isNotEmpty(filter.getNests(false)))
                    .findAny()
                    .ifPresent(filter -> {
                        throw new KDBizException(ResManager.loadKDString("不支持复杂的嵌套删除条件", "ModelDataService_18", "epm-emr-business", new Object[0]));
                    });
            // 第二步：数据执行删除
            EmrModelCache emrModelCache = EmrModelCacheHelper.get(parameter.getModelNumber());
            BizModelBean bizModelCache = emrModelCache.getBizModelByNum(parameter.getBizModelNumber());
            // This constructor takes the filters as the delete condition; unlike upsert, no rows
            // are added.
            EmrModelCUDRequest request = new EmrModelCUDRequest(
                    emrModelCache.getModel().getId(),
                    bizModelCache.getId(),
                    parameter.getFilters());
            TraceInfoParam param = new TraceInfoParam(EventTypeEnum.I2);
            param.setOpName("sdk-deleteData");
            param.setOpDesc("sdk-deleteData");
            request.setTraceInfo(param);
            EmrModelSaveServiceHelper.delete(request);
            // The filters are logged through their string form, so the log shows the actual
            // condition used.
            OperationLogUtil.writeLog("emr_bizmodel", OperationTypeEnum.CUSTOM_DELETE, new MultiLangEnumBridge("数据模型“%1$s”，数据删除成功，删除条件“%2$s”。", "ModelDataService_22", "epm-emr-business", new Object[]{parameter.getBizModelNumber(), parameter.getFilters()}));
            log.info(String.format("用户“%s”使用sdk删除数据接口，modelNumber=%s，bizModel=%s，删除数据成功，删除条件：%s",
                    RequestContext.getOrCreate().getUserName(),
                    parameter.getModelNumber(),
                    parameter.getBizModelNumber(),
                    parameter.getFilters()));
            return EpmResult.success(true);
        } catch (KDBizException e) {
            log.error("sdk删除模型数据出错，parameter=" + JSONUtils.toString(parameter), e);
            // Unlike queryData, the badRequest here also carries false as its data.
            return EpmResult.badRequest(e.getMessage(), false);
        } catch (Throwable e) {
            log.error("sdk删除模型数据出错，parameter=" + JSONUtils.toString(parameter), e);
            return EpmResult.error(e.getMessage(), false);
        }
    }

    /**
     * Checks the shared parameters, row count, per-field values and row uniqueness, and throws a
     * KDBizException at the first hard error. Soft problems with dynamically calculated members
     * are collected as warnings instead. Rows are changed in place: dimension values are cut at
     * the first pipe.
     */
    private List<String> validateUpsertParameter(EmrUpsertParameter parameter) {
        commonValidate(parameter);
        if (parameter.getEpmData() == null || CollectionUtils.isEmpty(parameter.getEpmData().getData())) {
            throw new KDBizException(ResManager.loadKDString("数据不能为空", "ModelDataService_8", "epm-emr-business", new Object[0]));
        }
        // At most 1000 rows are allowed, so a batch of 1001 is rejected before any field is
        // examined.
        if (parameter.getEpmData().size() > 1000) {
            throw new KDBizException(ResManager.loadKDString("更新的数据量不能超过%1$s条，当前数值：%2$s", "ModelDataService_16", "epm-emr-business", new Object[]{1000, parameter.getEpmData().size()}));
        }
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(parameter.getModelNumber());
        BizModelBean bizModelCache = emrModelCache.getBizModelByNum(parameter.getBizModelNumber());
        List<FieldInfo> fields = DataAdjustHelper.getFields(emrModelCache.getModel().getId(), bizModelCache.getId());
        List<FieldInfo> uniqueFields = fields.stream().filter(FieldInfo::isUnique).collect(Collectors.toList());
        // A comma-joined list of the numbers of dynamic metric fields; it is blank when there are
        // none, which turns off the warning below.
        String dynmicMetric = fields.stream().filter(o -> o.isMetric() && o.isDynamic()).map(FieldInfo::getNumber).collect(Collectors.joining(","));
        // Maps each unique key to the 1-based index of the first row that produced it.
        Map<String, Integer> uniqueKeys = new HashMap<>(parameter.getEpmData().size());
        List<String> warnMsgList = new ArrayList<>(16);
        int index = 1;
        for (EpmData.Row row : parameter.getEpmData()) {
            for (FieldInfo field : fields) {
                // Assuming the false flag makes a missing field read as null, an absent field goes
                // through the same null handling as an explicit null.
                Object value = row.get(field.getNumber(), false);
                if (IDUtils.isNotNull(field.getDimId()) && value != null) {
                    // Only the part before the first pipe is kept and written back into the row,
                    // for example "M01|Sales" becomes "M01"; the checks below and the save both
                    // see "M01".
                    value = value.toString().split(MEMBER_SPLIT_SYMBOL)[0];
                    row.set(field.getNumber(), value);
                }
                // Runs after the trimming, so a unique field still holds a value here only if the
                // original value was present.
                if (field.isUnique() && value == null) {
                    throw new KDBizException(ResManager.loadKDString("第%1$s行数据唯一键组成字段的值为空：%2$s", "ModelDataService_10", "epm-emr-business", new Object[]{index, field.getNumber()}));
                }
                if (IDUtils.isNotNull(field.getDimId())) {
                    // The lookup also runs for a null value; a null member is an error only when a
                    // value was actually supplied.
                    MemberBean memberBean = DataAdjustHelper.getMemberBean(emrModelCache, bizModelCache.getId(), field.getNumber(), value);
                    if (value != null && memberBean == null) {
                        throw new KDBizException(ResManager.loadKDString("第%1$s行数据维度字段“%2$s”的成员值“%3$s”不存在", "ModelDataService_19", "epm-emr-business", new Object[]{index, field.getNumber(), value}));
                    }
                    // 多模型 且 维度字段顺带度量字段  且 维度类成员动态计算时 给warn提示
                    if (memberBean != null && bizModelCache.isMultiModel() && field.isDynamic() && StringUtils.isNotBlank(dynmicMetric)
                            && !MemberStorageTypeEnum.STORED.getValue().equals(memberBean.getStorageType())) {
                        warnMsgList.add(ResManager.loadKDString("第%1$s行数据维度组合是动态计算，动态计算的度量“%2$s”将不能保存到库了，数据行详情：%3$s", "ModelDataService_15", "epm-emr-business", new Object[]{index, dynmicMetric, row}));
                    }
                }
                // Non-unique fields may be null, and null values skip the type checks.
                if (value == null) {
                    continue;
                }
                switch (field.getType()) {
                    case ENUMTP:
                        // Enum values are compared by their string form against the allowed set.
                        if (!field.getEunmSets().contains(value.toString())) {
                            throw new KDBizException(ResManager.loadKDString("第%1$s行数据字段名为“%2$s”的枚举类型不存在成员“%3$s”", "ModelDataService_11", "epm-emr-business", new Object[]{index, field.getNumber(), value}));
                        }
                        break;
                    case STRING:
                        // A length limit applies only when it is positive; with a limit of 10, an
                        // 11-character value is rejected and a limit of 0 means unlimited.
                        if (field.getFieldLength() > 0 && value.toString().length() > field.getFieldLength()) {
                            throw new KDBizException(ResManager.loadKDString("第%1$s行数据字段名为“%2$s”的值“%3$s”字符串长度不能超过%4$s个字符", "ModelDataService_12", "epm-emr-business", new Object[]{index, field.getNumber(), value, field.getFieldLength()}));
                        }
                        break;
                    case DATETIME:
                        // Only an actual Date instance passes, so a date sent as text is rejected
                        // rather than parsed.
                        if (!(value instanceof Date)) {
                            throw new KDBizException(ResManager.loadKDString("第%1$s行数据字段名为“%2$s”的值“%3$s”类型是“%4$s”不是日期Date类型", "ModelDataService_13", "epm-emr-business", new Object[]{index, field.getNumber(), value, value.getClass().getName()}));
                        }
                        break;
                    default:
                        break;
                }
            }
            // Built from the normalized row, so "M01|A" and "M01|B" in the same unique field count
            // as duplicates.
            String uniqueKey = DataAdjustHelper.getDbDataKey(uniqueFields, row.toMap(), false);
            if (uniqueKeys.containsKey(uniqueKey)) {
                // Reports the earlier row first, for example "row 2 and row 5" when row 5 repeats
                // the key of row 2.
                throw new KDBizException(ResManager.loadKDString("第%1$s行与第%2$s行的数据重复，唯一键：%3$s", "ModelDataService_9", "epm-emr-business", new Object[]{uniqueKeys.get(uniqueKey), index, uniqueKey}));
            } else {
                uniqueKeys.put(uniqueKey, index);
            }
            index++;
        }
        return warnMsgList;
    }

    /**
     * Pages are 1-based, so a page of 0 or below is rejected.
     */
    private void validateQueryParameter(EmrQueryParameter parameter) {
        commonValidate(parameter);
        if (parameter.getPage() <= 0) {
            throw new KDBizException(ResManager.loadKDString("页码不能小于1：%s", "ModelDataService_20", "epm-emr-business", new Object[]{parameter.getPage()}));
        }
        if (parameter.getPageSize() == null) {
            throw new KDBizException(ResManager.loadKDString("分页大小不能为空", "ModelDataService_7", "epm-emr-business", new Object[0]));
        }
    }

    /**
     * The checks run in this order, because each cache lookup needs the non-blank numbers checked
     * before it. The first failure throws a KDBizException with a localized message.
     */
    private static void commonValidate(EmrBaseParameter parameter) {
        if (parameter == null) {
            throw new KDBizException(ResManager.loadKDString("参数不能为空", "ModelDataService_1", "epm-emr-business", new Object[0]));
        }
        if (StringUtils.isBlank(parameter.getModelNumber())) {
            throw new KDBizException(ResManager.loadKDString("模型编码不能为空", "ModelDataService_2", "epm-emr-business", new Object[0]));
        }
        if (StringUtils.isBlank(parameter.getBizModelNumber())) {
            throw new KDBizException(ResManager.loadKDString("业务模型编码不能为空", "ModelDataService_3", "epm-emr-business", new Object[0]));
        }
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(parameter.getModelNumber());
        if (emrModelCache == null) {
            throw new KDBizException(ResManager.loadKDString("体系编码不存在：%s", "ModelDataService_4", "epm-emr-business", new Object[]{parameter.getModelNumber()}));
        }
        BizModelBean bizModelCache = emrModelCache.getBizModelByNum(parameter.getBizModelNumber());
        if (bizModelCache == null) {
            throw new KDBizException(ResManager.loadKDString("模型编码不存在：%s", "ModelDataService_5", "epm-emr-business", new Object[]{parameter.getBizModelNumber()}));
        }
        // A business model that exists but is not enabled is rejected, so none of the three
        // operations can act on it.
        if (!bizModelCache.isEnable()) {
            throw new KDBizException(ResManager.loadKDString("模型编码未启用：%s", "ModelDataService_6", "epm-emr-business", new Object[]{parameter.getBizModelNumber()}));
        }
    }
}

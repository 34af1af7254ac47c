/*
 * Imports share factors from an exported package into a target model and domain. The payload is
 * unpacked to JSON, parsed, and checked for file type and a SHA-256 checksum; each factor is then
 * validated and turned into an unsaved emr_sharefactor_entity object. Numbers for data models,
 * fields, dimension members, enum values and period dimensions are resolved against the target
 * model cache, and the stored IDs are replaced with target IDs. A factor that fails validation is
 * recorded as a failure in the result and skipped. The rest are collected and saved in batches
 * after the loop, with static factors having their factor data rewritten, dynamic factors their
 * data range, and amortize factors their amortize settings and ratio entries.
 */
package kd.epm.emr.business.rules.transfer.imports;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.emr.business.enums.ShareFactorTypeEnum;
import kd.epm.emr.business.rules.sharerule.sharefactor.ShareFactorHelper;
import kd.epm.emr.business.rules.sharerule.sharefactor.model.ShareFactorStaticEntryDataVO;
import kd.epm.emr.common.model.transfer.ShareFactorAmortizeConfig;
import kd.epm.emr.common.model.transfer.ShareFactorBean;
import kd.epm.emr.common.model.transfer.ShareFactorDimFieldBean;
import kd.epm.emr.common.model.transfer.ShareFactorExportPackage;
import kd.epm.emr.common.model.transfer.ShareFactorImportResult;
import kd.epm.epbs.business.rules.models.RuleMember;
import kd.epm.epbs.business.rules.models.RuleScopeDim;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.status.StatusEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.EnumValueBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsEnumCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.DateTimeUtils;
import kd.epm.epbs.common.util.DynamicObjectUtils;
import kd.epm.epbs.common.util.GZIPUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;

/**
 * 分摊因子导入服务
 */
public class ShareFactorImportService {

    private static final Log LOG = LogFactory.getLog(ShareFactorImportService.class);

    /**
     * Must equal the package's file type; any other value stops the import before the checksum is
     * computed.
     */
    private static final String FILE_TYPE = "SHARE_FACTOR";
    /** 批量保存每批次大小 */
    private static final int BATCH_SIZE = 500;

    /**
     * 导入分摊因子
     *
     * @param fileData       压缩包 Base64
     * @param targetModelId  目标体系 ID
     * @param targetDomainId 目标业务模型 ID
     * @return 导入结果
     */
    public ShareFactorImportResult importFactors(String fileData, long targetModelId, long targetDomainId) {
        // The payload is unpacked into JSON; an empty result is treated as a damaged file and ends
        // the whole import, so no factor is attempted.
        String json = GZIPUtils.unZipAndBase64(fileData);
        if (StringUtils.isEmpty(json)) {
            throw new KDBizException(ResManager.loadKDString("导入文件格式错误或已损坏。", "ShareFactorImportService_1", "epm-emr-business", new Object[0]));
        }
        // 2. 解析导出包
        ShareFactorExportPackage exportPackage = JSONUtils.parse(json, ShareFactorExportPackage.class);
        // A parse that yields null gets the same error as an empty payload, so callers see one
        // message for both cases.
        if (exportPackage == null) {
            throw new KDBizException(ResManager.loadKDString("导入文件格式错误或已损坏。", "ShareFactorImportService_1", "epm-emr-business", new Object[0]));
        }
        // 3. 文件类型校验
        if (!FILE_TYPE.equals(exportPackage.getFileType())) {
            throw new KDBizException(ResManager.loadKDString("文件类型不匹配，请选择分摊因子导出文件（.dts）。", "ShareFactorImportService_2", "epm-emr-business", new Object[0]));
        }

        // 4. Checksum 校验
        String factorsJson = JSONUtils.toJson(exportPackage.getFactors());
        String idMappingsJson = JSONUtils.toJson(exportPackage.getIdMappings());
        String expectedChecksum = sha256Hex(factorsJson, idMappingsJson);
        if (!expectedChecksum.equals(exportPackage.getChecksum())) {
            throw new KDBizException(ResManager.loadKDString("文件完整性校验失败，数据可能已被篡改。", "ShareFactorImportService_3", "epm-emr-business", new Object[0]));
        }

        // 5. 获取目标模型缓存
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(targetModelId);
        // Only the model cache is looked up here; the target domain is checked per factor, against
        // each data model's domain.
        if (modelCache == null) {
            throw new KDBizException(ResManager.loadKDString("目标体系不存在。", "ShareFactorImportService_4", "epm-emr-business", new Object[0]));
        }

        // 7. 逐条校验 + 构建实体
        List<ShareFactorBean> factorBeans = exportPackage.getFactors();
        // This check runs after the checksum, so an empty factor list with a valid checksum still
        // ends in an error rather than an empty result.
        if (factorBeans == null || factorBeans.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("导入文件中无因子数据。", "ShareFactorImportService_5", "epm-emr-business", new Object[0]));
        }
        // The result gathers one success or failure entry per bean, keyed by factor number and
        // name.
        ShareFactorImportResult result = new ShareFactorImportResult();
        List<DynamicObject> toSave = new ArrayList<>();
        //逐条校验 + 构建实体，将可导入的因子收集到 toSave
        //遇到校验失败时，用 result.addFail() 记录失败，继续处理下一条
        for (ShareFactorBean bean : factorBeans) {
            // A business exception carries a message meant for the user and is recorded as it is;
            // any other exception is logged with its stack trace and recorded under a generic
            // system-error message, so one bad factor does not stop the loop.
            try {
                DynamicObject factorDy = validateAndBuild(bean, targetModelId, targetDomainId, modelCache);
                // Adding to toSave only after validateAndBuild returns means a bean that throws
                // part way leaves nothing half-built in the save list.
                toSave.add(factorDy);
                result.addSuccess(bean.getNumber(), bean.getName());
            } catch (KDBizException e) {
                result.addFail(bean.getNumber(), bean.getName(), e.getMessage());
            } catch (Exception e) {
                LOG.error("导入因子[" + bean.getNumber() + "]失败", e);
                result.addFail(bean.getNumber(), bean.getName(), ResManager.loadKDString("系统异常：%s", "ShareFactorImportService_6", "epm-emr-business", new Object[]{e.getMessage()}));
            }
        }

        // 8. 批量保存
        if (!toSave.isEmpty()) {
            batchSave(toSave);
        }
        return result;
    }

    /**
     * 校验单条因子并构建 DynamicObject
     *
     * @param bean           因子 Bean
     * @param targetModelId  目标体系 ID
     * @param targetDomainId 目标业务模型 ID
     * @param modelCache     模型缓存
     * @return 构建好的 DynamicObject（未保存）
     */
    private DynamicObject validateAndBuild(ShareFactorBean bean, long targetModelId, long targetDomainId, EpbsModelCache modelCache) {
        // 编码唯一性校验
        boolean exists = QueryServiceHelper.exists("emr_sharefactor_entity", new QFilter[]{new QFilter("model", "=", targetModelId), new QFilter("domain", "=", targetDomainId), new QFilter("number", "=", bean.getNumber())});
        // Only new factor numbers are accepted within the target model and domain. The query sees
        // stored rows only; factors built earlier in this same import are not yet saved at this
        // point.
        if (exists) {
            throw new KDBizException(String.format(ResManager.loadKDString("因子编码[%s]已存在，仅支持新增导入。", "ShareFactorImportService_7", "epm-emr-business", new Object[0]), bean.getNumber()));
        }

        // 解析数据模型
        String bizModelNumber = bean.getBizModelNumber();
        // The data model is looked up by number in the target cache; its target ID is what gets
        // stored in bizmodel.
        BizModelBean bizModel = modelCache.getBizModelByNum(bizModelNumber);
        if (bizModel == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("数据模型[%s]在目标环境不存在。", "ShareFactorImportService_8", "epm-emr-business", new Object[0]), bizModelNumber));
        }
        // A data model found in the target system must also belong to the chosen domain, else the
        // factor is rejected.
        if (bizModel.getBizModelDomainId().longValue() != targetDomainId) {
            throw new KDBizException(String.format(ResManager.loadKDString("数据模型[%s]不存在当前选择的业务模型，请检查数据。", "ShareFactorImportService_14", "epm-emr-business", new Object[0]), bizModelNumber));
        }
        long bizModelId = bizModel.getId();

        // 解析 field 字段（动态型分摊因子）
        String type = bean.getType();
        // Stays 0 for static and amortize factors and for a dynamic factor without a field number;
        // only a dynamic factor with a field number must resolve it, or the factor fails.
        long fieldId = 0L;
        if (ShareFactorTypeEnum.DYNAMIC.getCode().equals(type)) {
            String fieldNumber = bean.getFieldNumber();
            if (StringUtils.isNotEmpty(fieldNumber)) {
                IBizModelDim fieldDim = bizModel.getBizModelDim(fieldNumber);
                if (fieldDim == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("字段[%1$s]在数据模型[%2$s]中不存在。", "ShareFactorImportService_9", "epm-emr-business", new Object[0]), fieldNumber, bizModelNumber));
                }
                fieldId = fieldDim.getId();
            }
        }

        // 解析维度字段
        List<ShareFactorDimFieldBean> dimFieldBeans = bean.getDimFields();
        // Each entry holds three values in order: target field ID, target dimension ID and
        // sequence; the sequence is cast back to int when the child rows are built.
        List<long[]> resolvedDimFields = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(dimFieldBeans)) {
            for (ShareFactorDimFieldBean dfBean : dimFieldBeans) {
                // 1. 判断字段是否存在
                IBizModelDim dim = bizModel.getBizModelDim(dfBean.getBeanNumber());
                if (dim == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("字段[%1$s]在数据模型[%2$s]中不存在。", "ShareFactorImportService_9", "epm-emr-business", new Object[0]), dfBean.getBeanNumber(), bizModelNumber));
                }
                // 2. 判断字段类型是否一致
                if (StringUtils.isNotEmpty(dfBean.getDataType())) {
                    String targetDataType = dim.getDataType() != null ? dim.getDataType().getCode() : null;
                    if (!dfBean.getDataType().equals(targetDataType)) {
                        throw new KDBizException(String.format(ResManager.loadKDString("字段[%1$s]的类型不一致，源环境为[%2$s]，目标环境为[%3$s]。", "ShareFactorImportService_15", "epm-emr-business", new Object[0]), dfBean.getBeanNumber(), dfBean.getDataType(), targetDataType));
                    }
                }
                // 3. 判断字段长度是否不足
                if ((BizModelErDataTypeEnum.STRING.getCode().equals(dfBean.getDataType()) || BizModelErDataTypeEnum.NVARCHAR.getCode().equals(dfBean.getDataType()))
                        && dfBean.getFieldLength() > 0 && dim.getFieldSize() < dfBean.getFieldLength()) {
                    throw new KDBizException(String.format(ResManager.loadKDString("字段[%1$s]的长度不足，源环境为%2$d，目标环境为%3$d。", "ShareFactorImportService_16", "epm-emr-business", new Object[0]), dfBean.getBeanNumber(), dfBean.getFieldLength(), dim.getFieldSize()));
                }

                // Unlike the field itself, a dimension number that is empty or not found leaves
                // the dimension ID at 0 without an error.
                long dimensionId = 0L;
                if (StringUtils.isNotEmpty(dfBean.getDimensionNumber())) {
                    IBizModelDim dimObj = bizModel.getBizModelDim(dfBean.getDimensionNumber());
                    if (dimObj != null) {
                        dimensionId = dimObj.getId();
                    }
                }
                resolvedDimFields.add(new long[]{dim.getId(), dimensionId, dfBean.getSeq()});
            }
        }

        // 解析 factorData（静态型：ID 本地化）
        String factorData = bean.getFactorData();
        // Only static factors with non-empty factor data are rewritten; the factor text is stored
        // below for static factors only.
        if (ShareFactorTypeEnum.STATIC.getCode().equals(type) && StringUtils.isNotEmpty(factorData)) {
            factorData = restoreFactorData(factorData, bizModel, targetModelId);
        }

        // 构建 DynamicObject
        DynamicObject shareFactor = DynamicObjectUtils.newDynamicObject("emr_sharefactor_entity");
        shareFactor.set("model", targetModelId);
        shareFactor.set("domain", targetDomainId);
        shareFactor.set("number", bean.getNumber());
        shareFactor.set("name", bean.getName());
        shareFactor.set("bizmodel", bizModelId);
        shareFactor.set("type", type);
        shareFactor.set("field", fieldId);
        // Imported factors are always created enabled, whatever their state in the source.
        shareFactor.set("status", StatusEnum.ENABLE.getCode());

        // 静态因子特有字段
        if (ShareFactorTypeEnum.STATIC.getCode().equals(type)) {
            shareFactor.set("valuetype", bean.getValueType());
            shareFactor.set("maxcount", bean.getMaxcount());
            shareFactor.set("factor", factorData);
        }

        // 摊销因子特有字段
        if (ShareFactorTypeEnum.AMORTIZE.getCode().equals(type)) {
           // A missing amortize config leaves the amortize fields unset without failing the
           // factor.
           setAmortizeFields(shareFactor,bean.getAmortizeConfig(),bizModel);
        }

        // dataRangeJson（成员 Number → ID 转换）
        if (ShareFactorTypeEnum.DYNAMIC.getCode().equals(type)) {
            // The data range is rewritten and stored only when present; an empty range leaves
            // datarange unset.
            String dataRangeJson = bean.getDataRangeJson();
            if (StringUtils.isNotEmpty(dataRangeJson)) {
                dataRangeJson = restoreDataRange(dataRangeJson, bizModel);
                shareFactor.set("datarange", dataRangeJson);
            }
        }

        // 操作人信息
        DynamicObject user = ShareFactorHelper.getUser();
        shareFactor.set("creator", user);
        shareFactor.set("createtime", TimeServiceHelper.now());
        shareFactor.set("modifier", user);
        shareFactor.set("modifytime", TimeServiceHelper.now());

        // 维度字段子实体
        DynamicObjectCollection dimFieldCollection = (DynamicObjectCollection) shareFactor.get("emr_sharefactor_dimfield");
        // Existing rows are cleared so the child collection holds exactly the resolved dimension
        // fields, in the order given in the bean; if the entity has no such collection the
        // resolved fields are not stored.
        if (dimFieldCollection != null) {
            dimFieldCollection.clear();
            for (long[] resolved : resolvedDimFields) {
                DynamicObject dimField = new DynamicObject(dimFieldCollection.getDynamicObjectType());
                dimField.set("beanid", resolved[0]);
                dimField.set("dimensionid", resolved[1]);
                dimField.set("seq", (int) resolved[2]);
                dimFieldCollection.add(dimField);
            }
        }
        return shareFactor;
    }

    /**
     * 还原静态因子 factorData 中的 ID
     *
     * @param factorDataJson 原始 factorData JSON
     * @param bizModel       目标数据模型
     * @param modelId        目标体系 ID
     * @return 还原后的 factorData JSON
     */
    private String restoreFactorData(String factorDataJson, BizModelBean bizModel, long modelId) {
        // An empty parse result returns the input text unchanged, so an empty factor table passes
        // through as it is.
        List<ShareFactorStaticEntryDataVO> dataVOList = JSONUtils.parseArray(factorDataJson, ShareFactorStaticEntryDataVO.class);
        if (dataVOList == null || dataVOList.isEmpty()) {
            return factorDataJson;
        }
        for (ShareFactorStaticEntryDataVO vo : dataVOList) {
            List<ShareFactorStaticEntryDataVO.ColData> colDatas = vo.getColDataList();
            // Rows without columns and columns without a field number are skipped and keep their
            // values.
            if (colDatas == null) {
                continue;
            }
            for (ShareFactorStaticEntryDataVO.ColData colData : colDatas) {
                String fieldNumber = colData.getNumber();
                if (StringUtils.isEmpty(fieldNumber)) {
                    continue;
                }
                IBizModelDim dim = bizModel.getBizModelDim(fieldNumber);
                if (dim == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("字段[%1$s]在数据模型[%2$s]中不存在。", "ShareFactorImportService_9", "epm-emr-business", new Object[0]), fieldNumber, bizModel.getNumber()));
                }
                // 还原 beanId
                colData.setBeanId(dim.getId());

                // A field bound to a dimension is treated as a member column: its member number
                // must resolve in the target, preferring a non-shared member, and a missing member
                // fails the whole factor. This is stricter than restoreMemberId, which only logs
                // and skips.
                if (IDUtils.isNotNull(dim.getDimensionId())) {
                    // 成员型字段：查询成员验证存在性
                    String memberNum = colData.getMemberNum();
                    if (StringUtils.isNotEmpty(memberNum)) {
                        MemberBean member = dim.getMemberPreferNonShare(memberNum);
                        if (member == null) {
                            throw new KDBizException(String.format(ResManager.loadKDString("成员[%1$s]在维度[%2$s]中不存在。", "ShareFactorImportService_10", "epm-emr-business", new Object[0]), memberNum, fieldNumber));
                        }
                        colData.setMemberId(member.getId());
                    }
                } else {
                    // 普通字段：验证枚举值 / 日期值
                    BizModelErDataTypeEnum dataType = dim.getDataType();
                    Object val = colData.getVal();
                    String valStr = val != null ? val.toString() : "";
                    if (dataType == BizModelErDataTypeEnum.ENUMTP) {
                        // 枚举型：验证枚举值是否存在
                        if (StringUtils.isNotEmpty(valStr)) {
                            // Enum values are checked only when the field has an enum ID; the
                            // lookup uses the target model ID, so a value valid in the source but
                            // unknown in the target fails.
                            if (IDUtils.isNotNull(dim.getEnumId())) {
                                EnumValueBean enumBean = EpbsEnumCacheHelper.getEnumBean(modelId, dim.getEnumId(), valStr);
                                if (enumBean == null) {
                                    throw new KDBizException(String.format(ResManager.loadKDString("字段[%1$s]的枚举值[%2$s]无效。", "ShareFactorImportService_11", "epm-emr-business", new Object[0]), fieldNumber, valStr));
                                }
                            }
                        }
                    } else if (dataType == BizModelErDataTypeEnum.DATETIME) {
                        // 日期型：验证日期格式
                        if (StringUtils.isNotEmpty(valStr)) {

                            try {
                                // The parsed date is discarded and the value keeps its original
                                // text; any parse exception becomes a field-specific business
                                // error.
                                DateTimeUtils.parseDate(valStr);
                            } catch (Exception e) {
                                throw new KDBizException(String.format(ResManager.loadKDString("字段[%1$s]的日期值[%2$s]格式无效。", "ShareFactorImportService_12", "epm-emr-business", new Object[0]), fieldNumber, valStr));
                            }
                        }
                    }
                }
            }
        }
        // The whole list is serialized again, so the returned text carries the target field and
        // member IDs in place of the source ones.
        return JSONUtils.toJson(dataVOList);
    }

    /**
     * 还原动态因子 dataRangeJson 中的成员 ID
     *
     * @param dataRangeJson 原始 dataRangeJson
     * @param bizModel      目标数据模型
     * @return 还原后的 dataRangeJson
     */
    private String restoreDataRange(String dataRangeJson, BizModelBean bizModel) {
        // As with factor data, an empty parse result returns the original text.
        List<RuleScopeDim> scopes = JSONUtils.parseArray(dataRangeJson, RuleScopeDim.class);
        if (scopes == null || scopes.isEmpty()) {
            return dataRangeJson;
        }
        for (RuleScopeDim scopeDim : scopes) {
            // The field number falls back to the scope's own number; a scope with neither is
            // skipped and keeps its source ID.
            String fieldNumber = scopeDim.getFieldNumber();
            if (StringUtils.isEmpty(fieldNumber)) {
                fieldNumber = scopeDim.getNumber();
            }
            if (StringUtils.isEmpty(fieldNumber)) {
                continue;
            }
            IBizModelDim dim = bizModel.getBizModelDim(fieldNumber);
            if (dim == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("数据范围中的字段[%1$s]在目标数据模型[%2$s]中不存在。", "ShareFactorImportService_17", "epm-emr-business", new Object[0]), fieldNumber, bizModel.getNumber()));
            }
            // 还原字段 ID
            scopeDim.setId(String.valueOf(dim.getId()));

            // Member lists are rewritten only for dimension-bound fields: a scope on such a field
            // with members A and B and except C has all three looked up by number, while a scope
            // on a plain field keeps its members untouched.
            if (IDUtils.isNotNull(dim.getDimensionId())) {
                // 维度型字段：还原成员 ID
                for (RuleMember member : scopeDim.getMembers()) {
                    restoreMemberId(member, dim, fieldNumber);
                }
                for (RuleMember member : scopeDim.getExcepts()) {
                    restoreMemberId(member, dim, fieldNumber);
                }
            }
        }
        return JSONUtils.toJson(scopes);
    }

    /**
     * 还原单个成员的 ID
     *
     * @param member    成员对象
     * @param dim       维度字段
     * @param fieldNumber 字段编码（用于日志）
     */
    private void restoreMemberId(RuleMember member, IBizModelDim dim, String fieldNumber) {
        // A null member or one without a number is left as it is.
        if (member == null || StringUtils.isEmpty(member.getNumber())) {
            return;
        }
        MemberBean memberBean = dim.getMemberPreferNonShare(member.getNumber());
        if (memberBean == null) {
            // 成员不存在，跳过（不影响其他成员）
            LOG.warn("数据范围中的成员[%1$s]在字段[%2$s]的目标维度中不存在，已跳过", member.getNumber(), fieldNumber);
            // The skipped member keeps whatever ID it carried from the source, and the factor
            // still succeeds.
            return;
        }
        // Only a member found in the target gets its ID replaced, as the target member ID in
        // string form.
        member.setId(String.valueOf(memberBean.getId()));
    }

    /**
     * 设置摊销因子特有字段
     *
     * @param shareFactor 分摊因子 DynamicObject
     * @param config      摊销配置
     * @param bizModel    目标数据模型
     */
    private void setAmortizeFields(DynamicObject shareFactor, ShareFactorAmortizeConfig config, BizModelBean bizModel) {
        if (config == null) {
            return;
        }

        // These settings are copied as given; only the period dimension, period member and ratios
        // are mapped or converted.
        shareFactor.set("amortizemethod", config.getMethod());
        shareFactor.set("isspecstart", config.getIsSpecStart());
        shareFactor.set("specmethod", config.getSpecMethod());
        shareFactor.set("amortizenum", config.getAmortizeNum());
        shareFactor.set("amortizeinputtype", config.getAmortizeInputType());
        shareFactor.set("amortizemetricnumber", config.getAmortizeMetricNumber());

        // 期间维度：按 number 匹配目标环境维度，使用目标环境 ID
        if (StringUtils.isNotEmpty(config.getPeriodDimNumber())) {
            // The period dimension is matched by the number of the dimension behind each data
            // model field, not by field number, and the first match wins; with no match
            // perioddimid and periodmemberid stay unset without an error.
            Optional<IBizModelDim> periodDimOpt = bizModel.getBizModelDimCollection().stream()
                    .filter(e-> e.getDimensionBean() != null && Objects.equals(config.getPeriodDimNumber(), e.getDimensionBean().getNumber()))
                    .findFirst();
            if (periodDimOpt.isPresent()) {
               IBizModelDim periodDim = periodDimOpt.get();
                // The stored value is the target dimension ID, not the field ID.
                shareFactor.set("perioddimid", periodDim.getDimensionId());
                // 期间成员（验证存在性）
                if (StringUtils.isNotEmpty(config.getPeriodMemberNumber())) {
                    MemberBean member = periodDim.getMemberPreferNonShare(config.getPeriodMemberNumber());
                    // A period member that is not found is skipped silently, unlike member columns
                    // in static factor data.
                    if (member != null) {
                        shareFactor.set("periodmemberid", member.getId());
                    }
                }
            }
        }

        // 摊销比例子实体
        if (CollectionUtils.isNotEmpty(config.getRatioEntries())) {
            // Existing ratio rows are replaced by the config's entries, each ratio converted to
            // BigDecimal with its sequence kept; if the entity has no such collection the ratios
            // are not stored.
            DynamicObjectCollection ratioEntity = shareFactor.getDynamicObjectCollection("amortizeratioentity");
            if (ratioEntity != null) {
                ratioEntity.clear();
                for (ShareFactorAmortizeConfig.AmortizeRatioEntry entry : config.getRatioEntries()) {
                    DynamicObject ratioDy = new DynamicObject(ratioEntity.getDynamicObjectType());
                    ratioDy.set("ratio", new BigDecimal(entry.getRatio()));
                    ratioDy.set("seq", entry.getSeq());
                    ratioEntity.add(ratioDy);
                }
            }
        }
    }

    /**
     * 分批保存 DynamicObject
     *
     * @param toSave 待保存列表
     */
    private void batchSave(List<DynamicObject> toSave) {
        // Saves in slices of BATCH_SIZE: 1,201 entities give three saves covering indexes 0 to
        // 499, 500 to 999 and 1000 to 1200. Each slice is a view of toSave copied into an array
        // for the save call, and the batches are saved one after another.
        int total = toSave.size();
        for (int i = 0; i < total; i += BATCH_SIZE) {
            int end = Math.min(i + BATCH_SIZE, total);
            List<DynamicObject> batch = toSave.subList(i, end);
            SaveServiceHelper.save(batch.toArray(new DynamicObject[0]));
        }
    }

    /**
     * SHA-256 哈希
     *
     * @param parts 字符串片段
     * @return 十六进制哈希值
     */
    private String sha256Hex(String... parts) {
        // Parts are hashed in the order given, each as UTF-8 bytes with nothing between them, so
        // swapping the two arguments in importFactors yields a different digest.
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (String part : parts) {
                digest.update(part.getBytes(StandardCharsets.UTF_8));
            }
            byte[] hash = digest.digest();
            StringBuilder hexString = new StringBuilder();
            // Masking with 0xff turns the signed byte into 0 to 255 and %02x pads it to two
            // digits, so byte -1 gives ff and 10 gives 0a; the 32 digest bytes make 64 characters.
            for (byte b : hash) {
                hexString.append(String.format("%02x", b & 0xff));
            }
            return hexString.toString();
        } catch (Exception e) {
            LOG.error("SHA-256 计算失败", e);
            throw new KDBizException(ResManager.loadKDString("SHA-256 计算失败", "ShareFactorImportService_13", "epm-emr-business", new Object[0]));
        }
    }
}

/*
 * Loads the selected share factor records and turns each one into a ShareFactorBean, provided its
 * model and business model are still in the model cache. The beans are packed with an export
 * header into a GZIP-compressed, Base64-encoded JSON string. While converting, the private collect
 * methods record each business model, domain, dimension, member and field a factor refers to as an
 * id-to-number pair, deduplicated by id per kind. A SHA-256 checksum over the factors JSON
 * followed by the mappings JSON is stored in the package. The mapping lists are instance state
 * that is never cleared, so repeated export calls on one instance accumulate entries.
 */
package kd.epm.emr.business.rules.transfer.exports;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.enums.ShareFactorTypeEnum;
import kd.epm.emr.business.rules.sharerule.sharefactor.model.ShareFactorStaticEntryDataVO;
import kd.epm.emr.common.model.cache.EmrMemberCacheHelper;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.common.model.transfer.IdMappingItem;
import kd.epm.emr.common.model.transfer.IdMappings;
import kd.epm.emr.common.model.transfer.ShareFactorAmortizeConfig;
import kd.epm.emr.common.model.transfer.ShareFactorBean;
import kd.epm.emr.common.model.transfer.ShareFactorDimFieldBean;
import kd.epm.emr.common.model.transfer.ShareFactorExportPackage;
import kd.epm.epbs.business.rules.models.RuleMember;
import kd.epm.epbs.business.rules.models.RuleScopeDim;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.GZIPUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;

/**
 * 共享因子导出服务 - 将选中的共享因子导出为 .dts 格式
 * <p>
 * 负责将选中的共享因子导出为 GZIP+Base64 压缩格式的 .dts 文件，
 * 同时构建所有关联对象（业务模型、主题域、维度、成员、字段）的 ID 映射表，
 * 并通过 SHA-256 校验保证数据完整性。
 *
 */
public class ShareFactorExportService {

    /**
     * Used only to record the cause when the SHA-256 computation fails, just before the exception
     * is rethrown.
     */
    private static final Log LOG = LogFactory.getLog(ShareFactorExportService.class);

    /**
     * 导出文件版本号
     */
    private static final String VERSION = "1.0";

    /**
     * 文件类型标识
     */
    private static final String FILE_TYPE = "SHARE_FACTOR";

    /**
     * 日期时间格式化器
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    /**
     * 文件名日期格式化器
     */
    private static final DateTimeFormatter FILE_NAME_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    // IdMappings 构建用的列表
    private final List<IdMappingItem> bizModelMappings = new ArrayList<>();
    /**
     * Each list holds one IdMappingItem per distinct id of its kind, in the order first met while
     * converting factors; export hands these same list objects to IdMappings.
     */
    private final List<IdMappingItem> domainMappings = new ArrayList<>();
    private final List<IdMappingItem> dimensionMappings = new ArrayList<>();
    private final List<IdMappingItem> memberMappings = new ArrayList<>();
    private final List<IdMappingItem> fieldMappings = new ArrayList<>();

    // 去重用的 Set（防止同一 ID 重复添加）
    private final Set<String> collectedBizModelIds = new HashSet<>();
    /**
     * Each set holds the ids already added to the matching list, as decimal strings; Set.add
     * returning false stops a second entry, so an id shared by two factors appears once, with the
     * number from its first occurrence.
     */
    private final Set<String> collectedDomainIds = new HashSet<>();
    private final Set<String> collectedDimensionIds = new HashSet<>();
    private final Set<String> collectedMemberIds = new HashSet<>();
    private final Set<String> collectedFieldIds = new HashSet<>();

    /**
     * 执行导出流程
     *
     * @param selectedIds 选中的共享因子 ID 集合
     * @return .dts 文件的 Base64 字符串，空集合时返回 null
     */
    public String export(Set<Long> selectedIds) {
        // A null or empty selection returns null before any query runs, so callers must handle
        // null rather than expect an empty file.
        if (selectedIds == null || selectedIds.isEmpty()) {
            return null;
        }

        // ===== Phase 1: 加载共享因子实体 =====
        DynamicObject[] factorDys = BusinessDataServiceHelper.load(
                selectedIds.toArray(),
                EntityMetadataCache.getDataEntityType("emr_sharefactor_entity"));

        // ===== Phase 2: 转换为 ShareFactorBean 列表 =====
        List<ShareFactorBean> factorBeans = new ArrayList<>(factorDys.length);
        // Records are converted in the order load returns them. A null bean means the model or
        // business model was missing from the cache; such a factor is dropped from the file and
        // adds no mappings.
        for (DynamicObject dy : factorDys) {
            ShareFactorBean bean = this.convertToBean(dy);
            if (bean != null) {
                factorBeans.add(bean);
            }
        }

        // 若所有对象均因上下文校验失败而被跳过
        if (factorBeans.isEmpty()) {
            // If every record was dropped, or load returned none, the result is null, the same as
            // for an empty selection.
            return null;
        }

        // ===== Phase 3: 构建 IdMappings =====
        IdMappings idMappings = new IdMappings();
        // The collect methods already ran inside convertToBean, so the lists are complete here and
        // are handed over without copying.
        idMappings.setBizModel(this.bizModelMappings);
        idMappings.setDomain(this.domainMappings);
        idMappings.setDimension(this.dimensionMappings);
        idMappings.setMember(this.memberMappings);
        idMappings.setField(this.fieldMappings);

        // ===== Phase 4: 构建 ShareFactorExportPackage =====
        ShareFactorExportPackage exportPackage = new ShareFactorExportPackage();
        // The export time comes from the server's local clock, formatted to the second with no
        // zone.
        exportPackage.setFileType(FILE_TYPE);
        exportPackage.setExportVersion(VERSION);
        exportPackage.setExportTime(LocalDateTime.now().format(DATE_TIME_FORMATTER));
        exportPackage.setFactors(factorBeans);
        exportPackage.setIdMappings(idMappings);

        // 计算 SHA-256 校验（在序列化 exportPackage 之前，针对 factors + idMappings 的 JSON 进行）
        String factorsJson = JSONUtils.toJson(factorBeans);
        String idMappingsJson = JSONUtils.toJson(idMappings);
        // The two JSON strings are hashed back to back as UTF-8 bytes with no separator, so a
        // verifier must reproduce both serializations in this order.
        String checksum = sha256Hex(factorsJson, idMappingsJson);
        exportPackage.setChecksum(checksum);

        // ===== Phase 5: 序列化 + 压缩 + Base64 编码 =====
        String packageJson = JSONUtils.toJson(exportPackage);
        return GZIPUtils.zipAndBase64(packageJson);
    }

    /**
     * 生成导出文件名
     * <p>
     * 单条导出：{factor_number}_{timestamp}.dts
     * 多条导出：sharefactor_export_{timestamp}.dts
     *
     * @param selectedIds 选中的共享因子 ID 集合
     * @return 文件名
     */
    public String getExportFileName(Set<Long> selectedIds) {
        // The timestamp has 14 digits down to the second, so two exports of the same selection
        // within one second get the same name.
        String timestamp = LocalDateTime.now().format(FILE_NAME_FORMATTER);
        // Only a one-element selection looks up the factor number; with several ids, or when no
        // row matches the id, the generic prefix is used.
        if (selectedIds.size() == 1) {
            Long id = selectedIds.iterator().next();
            // 尝试获取 number 作为文件名前缀
            DynamicObjectCollection docs = QueryServiceHelper.query(
                    "emr_sharefactor_entity", "number",
                    new QFilter("id", "=", id).toArray());
            if (!docs.isEmpty()) {
                String number = docs.get(0).getString("number");
                return number + "_" + timestamp + ".dts";
            }
        }
        return "sharefactor_export_" + timestamp + ".dts";
    }


    /**
     * 将 DynamicObject 转换为 ShareFactorBean
     * <p>
     * 包含上下文校验：当 model_id 或 bizmodel_id 在缓存中不存在时返回 null
     *
     * @param dy 共享因子 DynamicObject
     * @return ShareFactorBean，或 null（上下文校验失败时）
     */
    private ShareFactorBean convertToBean(DynamicObject dy) {
        // 获取上下文信息
        long modelId = dy.getLong("model_id");
        // model_id picks the model cache and bizmodel_id the business model inside it; domain_id
        // is optional and is resolved only when IDUtils reports it non-null.
        long bizModelId = dy.getLong("bizmodel_id");
        long domainId = dy.getLong("domain_id");

        // 上下文校验：获取 EpbsModelCache
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        // Both lookups act as a context check. A missing model or business model returns null
        // before any mapping is collected, so skipped factors leave no entries behind.
        if (modelCache == null) {
            return null;
        }

        // 上下文校验：通过 bizModelId 获取 BizModelBean
        BizModelBean bizModel = modelCache.getBizModelById(bizModelId);
        if (bizModel == null) {
            return null;
        }

        // 构建 ShareFactorBean
        ShareFactorBean bean = new ShareFactorBean();
        // type is copied as stored and also selects which of the STATIC, DYNAMIC or AMORTIZE
        // blocks fill the bean; a type matching none gets only the common fields and the dimension
        // fields.
        bean.setNumber(dy.getString("number"));
        bean.setName(dy.getString("name"));
        bean.setType(dy.getString("type"));

        // 解析业务模型编码并收集 ID 映射
        bean.setBizModelNumber(bizModel.getNumber());
        // The business model mapping is recorded for every factor that passes the context check.
        collectBizModel(bizModelId, bizModel.getNumber());

        // 解析主题域编码并收集 ID 映射
        if (IDUtils.isNotNull(domainId)) {
            BizModelDomainBean domainBean = modelCache.getBizModelDomainById(domainId);
            if (domainBean != null) {
                bean.setDomainNumber(domainBean.getNumber());
                collectDomain(domainId, domainBean.getNumber());
            }
        }

        String type = dy.getString("type");

        // 静态因子（STATIC）字段提取
        if (ShareFactorTypeEnum.STATIC.getCode().equals(type)) {
            bean.setValueType(dy.getString("valuetype"));
            bean.setMaxcount(dy.getLong("maxcount"));

            // 解析 factor JSON 字段中的编码引用并收集 ID 映射
            String factorData = dy.getString("factor");
            bean.setFactorData(factorData);
            collectFactorDataMappings(factorData, bizModel);
        }

        // 动态因子（DYNAMIC）字段提取
        if (ShareFactorTypeEnum.DYNAMIC.getCode().equals(type)) {
            // 解析字段编码并收集 ID 映射
            long fieldId = dy.getLong("field_id");
            // A null field id, or one that is not a dimension of this business model, leaves
            // fieldNumber unset and records no field mapping.
            if (IDUtils.isNotNull(fieldId)) {
                IBizModelDim fieldDim = bizModel.getBizModelDim(fieldId);
                if (fieldDim != null) {
                    bean.setFieldNumber(fieldDim.getNumber());
                    collectField(fieldId, fieldDim.getNumber());
                }
            }

            // 解析 datarange JSON 字段中的编码引用并收集 ID 映射
            String dataRangeJson = dy.getString("datarange");
            // A null or empty datarange leaves dataRangeJson unset and skips parsing, so only
            // non-empty ranges are deserialized.
            if (dataRangeJson != null && !dataRangeJson.isEmpty()) {
                bean.setDataRangeJson(dataRangeJson);
                collectDataRangeMappings(dataRangeJson, bizModel);
            }
        }

        // 摊销因子（AMORTIZE）字段提取
        if (ShareFactorTypeEnum.AMORTIZE.getCode().equals(type)) {
            bean.setAmortizeConfig(buildAmortizeConfig(dy, bizModel));
        }

        // 维度字段子表数据提取
        bean.setDimFields(buildDimFields(dy, bizModel));

        return bean;
    }

    /**
     * 解析 factor JSON 字段中的编码引用并收集 IdMappings
     *
     * @param factorDataJson factor JSON 字符串
     * @param bizModel       业务模型缓存实例
     */
    private void collectFactorDataMappings(String factorDataJson, BizModelBean bizModel) {
        // Parses the static factor JSON into entries with column data. For every column whose
        // number names a dimension of the business model, the column's beanId is recorded as a
        // field mapping. If that dimension has a dimension id, the column's member id and number
        // are also recorded.
        if (factorDataJson == null || factorDataJson.isEmpty()) {
            return;
        }

        // 反序列化 factor JSON 为 ShareFactorStaticEntryDataVO 对象列表
        List<ShareFactorStaticEntryDataVO> dataVOList = JSONUtils.parseArray(factorDataJson,
                ShareFactorStaticEntryDataVO.class);
        if (dataVOList == null || dataVOList.isEmpty()) {
            return;
        }

        for (ShareFactorStaticEntryDataVO vo : dataVOList) {
            // 遍历每条记录的 colDataList 列表
            List<ShareFactorStaticEntryDataVO.ColData> colDatas = vo.getColDataList();
            if (colDatas == null) {
                continue;
            }

            for (ShareFactorStaticEntryDataVO.ColData colData : colDatas) {
                // 收集字段编码映射（编码在 colData.number 字段）
                String fieldNumber = colData.getNumber();
                if (fieldNumber != null && !fieldNumber.isEmpty()) {
                    // 通过编码获取字段维度 Bean
                    IBizModelDim dim = bizModel.getBizModelDim(fieldNumber);
                    // A column whose number is not a dimension of this business model is skipped
                    // entirely, member included.
                    if (dim == null) {
                        continue;
                    }
                    // 收集字段 ID 映射（ID 在 colData.beanId 字段）
                    Long beanId = colData.getBeanId();
                    // The field mapping uses the beanId stored in the JSON, not the id the cache
                    // holds for that dimension.
                    if (beanId != null && IDUtils.isNotNull(beanId)) {
                        collectField(beanId, fieldNumber);
                    }

                    // 若该字段有维度，收集成员编码映射
                    if (IDUtils.isNotNull(dim.getDimensionId())) {
                        // A member is recorded only when both its id and its number are present;
                        // if either is missing, the column still keeps its field mapping.
                        Long memberId = colData.getMemberId();
                        String memberNum = colData.getMemberNum();
                        if (memberId != null && IDUtils.isNotNull(memberId)
                                && memberNum != null && !memberNum.isEmpty()) {
                            collectMember(memberId, memberNum);
                        }
                    }
                }
            }
        }
    }

    /**
     * 构建摊销因子配置 DTO
     */
    private ShareFactorAmortizeConfig buildAmortizeConfig(DynamicObject dy, BizModelBean bizModel) {
        // Copies the amortize settings one by one, resolves the period dimension and period member
        // ids to numbers through the model and member caches, and expands the ratio rows.
        ShareFactorAmortizeConfig config = new ShareFactorAmortizeConfig();
        config.setMethod(dy.getString("amortizemethod"));
        config.setIsSpecStart(dy.getBoolean("isspecstart"));
        config.setSpecMethod(dy.getString("specmethod"));
        config.setAmortizeNum(dy.getInt("amortizenum"));
        config.setAmortizeInputType(dy.getString("amortizeinputtype"));
        config.setAmortizeMetricNumber(dy.getString("amortizemetricnumber"));

        // 解析期间维度编码并收集 ID 映射
        long periodDimId = dy.getLong("perioddimid");
        // The model id comes from the business model's own model cache, not from the factor's
        // model_id column.
        if (IDUtils.isNotNull(periodDimId)) {
            DimensionBean dimension = (DimensionBean) EmrModelCacheHelper.get(
                            ((ModelBean) bizModel.getModelCache().getModel()).getId())
                    .getDimensionById(periodDimId);
            if (dimension != null) {
                config.setPeriodDimNumber(dimension.getNumber());
                collectDimension(periodDimId, dimension.getNumber());
            }
        }

        // 解析期间成员编码并收集 ID 映射
        long periodMemberId = dy.getLong("periodmemberid");
        // The member cache is keyed by model and dimension, so a period member id with no period
        // dimension id is left unresolved and adds no mapping.
        if (IDUtils.isNotNull(periodMemberId) && IDUtils.isNotNull(periodDimId)) {
            MemberBean member = EmrMemberCacheHelper.get(
                            ((ModelBean) bizModel.getModelCache().getModel()).getId(), periodDimId)
                    .getMember(periodMemberId);
            if (member != null) {
                config.setPeriodMemberNumber(member.getNumber());
                collectMember(periodMemberId, member.getNumber());
            }
        }

        // 展开摊销比例子表
        DynamicObjectCollection ratioEntity = dy.getDynamicObjectCollection("amortizeratioentity");
        if (ratioEntity != null && !ratioEntity.isEmpty()) {
            List<ShareFactorAmortizeConfig.AmortizeRatioEntry> entries = new ArrayList<>(ratioEntity.size());
            for (DynamicObject ratioDy : ratioEntity) {
                // A null ratio is written as "0". toPlainString avoids exponent notation, so a
                // BigDecimal of 1E-2 is written as 0.01.
                String ratio = ratioDy.getBigDecimal("ratio") != null
                        ? ratioDy.getBigDecimal("ratio").toPlainString() : "0";
                int seq = ratioDy.getInt("seq");
                entries.add(new ShareFactorAmortizeConfig.AmortizeRatioEntry(ratio, seq));
            }
            config.setRatioEntries(entries);
        }

        return config;
    }

    /**
     * 构建维度字段子表 Beans，并收集 IdMappings
     */
    private List<ShareFactorDimFieldBean> buildDimFields(DynamicObject dy, BizModelBean bizModel) {
        // Returns an empty list rather than null when there are no dimension field rows, so the
        // bean always carries a list.
        DynamicObjectCollection dimFieldCollection = dy.getDynamicObjectCollection("emr_sharefactor_dimfield");
        if (dimFieldCollection == null || dimFieldCollection.isEmpty()) {
            return new ArrayList<>();
        }

        List<ShareFactorDimFieldBean> dimFields = new ArrayList<>(dimFieldCollection.size());
        for (DynamicObject dimFieldDy : dimFieldCollection) {
            // 字段的数据类型与长度从业务模型维度中补全。
            long beanId = dimFieldDy.getLong("beanid");
            long dimensionId = dimFieldDy.getLong("dimensionid");
            int seq = dimFieldDy.getInt("seq");

            // 跟踪共享因子所依赖的字段和维度。
            String beanNumber = null;
            String dimensionNumber = null;
            String dataType = null;
            int fieldLength = 0;
            // When beanid is not a dimension of the business model, the row is still exported with
            // null number and data type and a length of 0, and no field mapping is added.
            IBizModelDim dim = bizModel.getBizModelDim(beanId);
            if (dim != null) {
                beanNumber = dim.getNumber();
                dataType = dim.getDataType() != null ? dim.getDataType().getCode() : null;
                fieldLength = dim.getFieldSize();
                collectField(beanId, beanNumber);
            }
            // dimensionid is looked up among the business model's dimensions, like beanid, and is
            // recorded as a dimension mapping only when found.
            if (IDUtils.isNotNull(dimensionId)) {
                IBizModelDim dimObj = bizModel.getBizModelDim(dimensionId);
                if (dimObj != null) {
                    dimensionNumber = dimObj.getNumber();
                    collectDimension(dimensionId, dimensionNumber);
                }
            }

            dimFields.add(new ShareFactorDimFieldBean(beanNumber, dimensionNumber, seq, dataType, fieldLength));
        }
        return dimFields;
    }

    /**
     * 解析 datarange JSON 字段中的编码引用并收集 IdMappings
     *
     * @param dataRangeJson datarange JSON 字符串
     * @param bizModel      业务模型缓存实例
     */
    private void collectDataRangeMappings(String dataRangeJson, BizModelBean bizModel) {
        // 反序列化 datarange JSON 为 RuleScopeDim 对象列表
        List<RuleScopeDim> scopes = JSONUtils.parseArray(dataRangeJson, RuleScopeDim.class);
        // Each scope names its field by fieldNumber, falling back to number when that is empty; a
        // name matching no dimension of the business model skips the scope.
        if (scopes == null || scopes.isEmpty()) {
            return;
        }

        for (RuleScopeDim scopeDim : scopes) {
            // 收集字段维度编码映射
            String fieldNumber = scopeDim.getFieldNumber();
            if (fieldNumber == null || fieldNumber.isEmpty()) {
                fieldNumber = scopeDim.getNumber();
            }
            if (fieldNumber == null || fieldNumber.isEmpty()) {
                continue;
            }

            IBizModelDim dim = bizModel.getBizModelDim(fieldNumber);
            if (dim == null) {
                continue;
            }
            // The field mapping uses the dimension id from the cache, unlike the static path,
            // which uses the beanId stored in the JSON.
            collectField(dim.getId(), fieldNumber);

            // 收集成员编码映射
            if (IDUtils.isNotNull(dim.getDimensionId())) {
                // Both included and excepted members go into the same member list. Their ids are
                // strings in the rule and are parsed to long, so a non-numeric id throws
                // NumberFormatException and ends the export.
                for (RuleMember member : scopeDim.getMembers()) {
                    if (member.getId() != null && !member.getId().isEmpty()
                            && member.getNumber() != null && !member.getNumber().isEmpty()) {
                        collectMember(Long.parseLong(member.getId()), member.getNumber());
                    }
                }
                for (RuleMember member : scopeDim.getExcepts()) {
                    if (member.getId() != null && !member.getId().isEmpty()
                            && member.getNumber() != null && !member.getNumber().isEmpty()) {
                        collectMember(Long.parseLong(member.getId()), member.getNumber());
                    }
                }
            }
        }
    }

    /**
     * 收集业务模型 ID 映射
     */
    private void collectBizModel(long id, String number) {
        // The id is keyed as a decimal string, which serves both the dedupe set and the mapping
        // item; only the first number seen for an id is kept.
        String idStr = String.valueOf(id);
        if (this.collectedBizModelIds.add(idStr)) {
            this.bizModelMappings.add(new IdMappingItem(idStr, number));
        }
    }

    /**
     * 收集主题域 ID 映射
     */
    private void collectDomain(long id, String number) {
        // Same first-wins dedupe as for business models, applied to domain ids.
        String idStr = String.valueOf(id);
        if (this.collectedDomainIds.add(idStr)) {
            this.domainMappings.add(new IdMappingItem(idStr, number));
        }
    }

    /**
     * 收集维度 ID 映射
     */
    private void collectDimension(long id, String number) {
        // Fed both by the amortize period dimension and by the dimension field rows, so an id used
        // in both places is stored once.
        String idStr = String.valueOf(id);
        if (this.collectedDimensionIds.add(idStr)) {
            this.dimensionMappings.add(new IdMappingItem(idStr, number));
        }
    }

    /**
     * 收集成员 ID 映射
     */
    private void collectMember(long id, String number) {
        // Members from static columns, data ranges and amortize periods share this one list and
        // its dedupe set.
        String idStr = String.valueOf(id);
        if (this.collectedMemberIds.add(idStr)) {
            this.memberMappings.add(new IdMappingItem(idStr, number));
        }
    }

    /**
     * 收集字段 ID 映射
     */
    private void collectField(long id, String number) {
        // Static columns, dynamic fields, data ranges and dimension field rows all feed this list;
        // whichever source reaches an id first decides its number.
        String idStr = String.valueOf(id);
        if (this.collectedFieldIds.add(idStr)) {
            this.fieldMappings.add(new IdMappingItem(idStr, number));
        }
    }

    /**
     * 计算多个字符串的 SHA-256 哈希值（十六进制格式）
     *
     * @param parts 待哈希的字符串片段
     * @return 64 字符的十六进制 SHA-256 哈希值
     */
    private String sha256Hex(String... parts) {
        // Feeds each part into one digest in order, then writes each of the 32 result bytes as two
        // lowercase hex digits, giving 64 characters.
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (String part : parts) {
                digest.update(part.getBytes(StandardCharsets.UTF_8));
            }
            byte[] hash = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte b : hash) {
                // Masking with 0xff maps a negative byte into 0 to 255, so byte -1 prints as ff
                // and byte 10 as 0a.
                hexString.append(String.format("%02x", b & 0xff));
            }
            return hexString.toString();
        } catch (Exception e) {
            // Any failure is logged with its cause and rethrown as a KDBizException with a
            // localized message, which stops the export.
            LOG.error("SHA-256 计算失败", e);
            throw new KDBizException(ResManager.loadKDString("SHA-256 计算失败",
                    "ShareFactorExportService_1", "epm-emr-business"));
        }
    }
}

/*
 * Checks an uploaded template package against a target model before import. It gunzips and parses
 * the JSON package and loads the target model cache. It then fills a TemplateImportPackage with
 * number-to-id maps for business domains, dimensions, views, properties, business models, fields
 * and members. The checks run in a fixed order: referenced custom properties, then business model
 * snapshots, then each template's member quotes, because later checks read maps that earlier steps
 * fill. The first mismatch ends the run with a KDBizException carrying a localized message; on
 * success the filled package is returned for the import step.
 */
package kd.epm.emr.business.template.importexport.impor;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.emr.business.template.importexport.dto.BizModelDimSnapshotData;
import kd.epm.emr.business.template.importexport.dto.BizModelSnapshotData;
import kd.epm.emr.business.template.importexport.dto.TemplateExportPackage;
import kd.epm.emr.business.template.importexport.dto.TemplateImportPackage;
import kd.epm.emr.business.template.importexport.dto.TemplateMainData;
import kd.epm.emr.business.template.importexport.dto.TemplateMemberQuoteData;
import kd.epm.emr.business.template.quote.QuoteTypeEnum;
import kd.epm.emr.common.template.importexport.TemplateImportExportConstant;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBaseBizModelDim;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.PropBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsPropCache;
import kd.epm.epbs.common.model.cache.EpbsPropCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.ThrowableHelper;

/**
 * 模板导入校验器
 * 负责解压、反序列化、依赖校验、主数据匹配
 *
 */
public class TemplateImportValidator implements TemplateImportExportConstant {

    /**
     * Shared Jackson mapper, used only to read the decompressed package JSON into
     * TemplateExportPackage.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Runs the whole check for one uploaded file and returns the import context. The order
     * matters. The domain map must exist before templates are checked. Snapshot validation fills
     * the per-model field maps that field quotes are checked against. The dimension context must
     * be built before view, property and member quotes are resolved. Any failure surfaces as a
     * KDBizException, and no partial package is returned.
     */
    public TemplateImportPackage validate(String fileName, byte[] fileBytes, long modelId) {
        // 1. 解压反序列化
        TemplateExportPackage exportPkg = parseExportPackage(fileName, fileBytes);

        // 2. 加载目标体系缓存
        EpbsModelCache modelCache = loadModelCache(modelId);

        // 3. 初始化导入上下文
        TemplateImportPackage importPkg = new TemplateImportPackage(fileName, exportPkg.getTemplates());

        // 4. 构建基础映射上下文
        buildBaseContext(modelCache, importPkg);

        // 4.1 校验包内引用的维度自定义属性是否存在于目标体系
        validateTemplateExportPackage(modelId,exportPkg);

        // 5. 解析数据模型快照
        Map<String, BizModelSnapshotData> snapshots = resolveBizModelSnapshots(exportPkg);

        // 6. 对比与校验数据模型
        validateBizModelSnapshots(snapshots, modelCache, importPkg);

        // 7. 构建维度上下文
        buildDimensionContext(modelId, modelCache, importPkg);

        // 8. 校验每个模板
        for (TemplateMainData template : exportPkg.getTemplates()) {
            // Templates are checked in package order, and the first bad template or quote stops
            // the loop, so later templates are never examined.
            validateTemplate(template, modelId, modelCache, importPkg);
        }

        // The returned package holds every id mapping gathered above, including the member ids
        // collected per dimension while quotes were resolved.
        return importPkg;
    }

    /**
     * Checks every dimension-to-property pair that the package says it refers to against the
     * target's property cache. It does nothing when IDUtils rejects the model id, when the package
     * is null, or when the pair map is empty. For example, an entry mapping one dimension number
     * to two property numbers triggers two lookups. The first property missing from the cache, or
     * a cache that is absent or empty, raises an error naming both numbers.
     */
    private void validateTemplateExportPackage(Long modelId,TemplateExportPackage exportPkg) {
        if (!IDUtils.isNotNull(modelId) || exportPkg == null || !MapUtils.isNotEmpty(exportPkg.getRefDimProperties())) {
            return;
        }
        exportPkg.getRefDimProperties().forEach((dimNumber, propNumbers) -> {
            // The property cache is fetched once per dimension, outside the inner loop, and the
            // null check below covers dimensions that have no cache in the target.
            EpbsPropCache propCache = EpbsPropCacheHelper.get(modelId.longValue(), dimNumber);
            propNumbers.forEach(propNumber -> {
                if (propCache == null || CollectionUtils.isEmpty(propCache.getProps()) || propCache.getProp(propNumber) == null) {
                    throw new KDBizException(ResManager.loadKDString("目标体系中编码为%1$s的维度不存在编码为%2$s的自定义属性。","TemplateImportValidator_25", "epm-emr-business", dimNumber, propNumber));
                }
            });
        });
    }

    // ==================== 前置解压 ====================

    private TemplateExportPackage parseExportPackage(String fileName, byte[] fileBytes) {
        // Gunzips the bytes and maps the JSON onto TemplateExportPackage. Bytes that are not gzip,
        // or JSON that does not fit the class, raise IOException, which is turned into a
        // file-content error carrying the original message. A package without templates is
        // rejected as well, since there would be nothing to import.
        try {
            byte[] jsonBytes = gzipDecompress(fileBytes);
            TemplateExportPackage pkg = MAPPER.readValue(jsonBytes, TemplateExportPackage.class);
            if (pkg.getTemplates() == null || pkg.getTemplates().isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("文件【%s】中未包含任何模板数据", "TemplateImportValidator_1",
                        "epm-emr-business", fileName));
            }
            return pkg;
        } catch (IOException e) {
            throw new KDBizException(ResManager.loadKDString("文件【%1$s】内容不合法：%2$s", "TemplateImportValidator_2",
                    "epm-emr-business", fileName, e.getMessage()));
        }
    }

    /**
     * Fetches the target model cache by id. A missing cache stops the import at once, because
     * every later step reads from it.
     */
    private EpbsModelCache loadModelCache(long modelId) {
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        if (modelCache == null) {
            throw new KDBizException(ResManager.loadKDString("目标体系不存在，ID=%s", "TemplateImportValidator_3",
                    "epm-emr-business", Long.valueOf(modelId)));
        }
        return modelCache;
    }

    // ==================== 上下文构建 ====================

    private void buildBaseContext(EpbsModelCache modelCache, TemplateImportPackage importPkg) {
        // Maps each business domain number to its id, and if two domains share a number the later
        // put wins. validateTemplate relies on this map, so it must be filled before templates are
        // checked.
        modelCache.getBizModelDomainCollection().forEach(e ->
                importPkg.getBizDomainCodeToId().put(e.getNumber(), e.getId()));
    }

    /**
     * Fills three lookups for each target dimension: dimension number to id, dimension number to a
     * view-number map, and dimension number to a property-number map. Every dimension gets a view
     * map, possibly empty. A property map is added only when the property cache has entries, so a
     * property quote on a dimension without properties fails in validateProp. LinkedHashMap keeps
     * the cache's iteration order.
     */
    private void buildDimensionContext(long modelId, EpbsModelCache modelCache, TemplateImportPackage importPkg) {
        Collection<DimensionBean> targetDims = modelCache.getDimensionCollection();
        for (DimensionBean dim : targetDims) {
            String dimNumber = dim.getNumber();
            importPkg.getDimCodeToId().put(dimNumber, dim.getId());

            // 构建视图映射 (viewNumber -> viewId)
            Map<String, Long> viewMap = new LinkedHashMap<>();
            // A null view collection leaves an empty map, so the dimension still gets an entry in
            // viewCodeToId.
            Collection<ViewBean> views = modelCache.getViewCollectionByDim(dim.getId());
            if (views != null) {
                views.forEach(v -> viewMap.put(v.getNumber(), v.getId()));
            }
            importPkg.getViewCodeToId().put(dimNumber, viewMap);

            // 构建属性映射 (propNumber -> propId)
            EpbsPropCache propCache = EpbsPropCacheHelper.get(modelId, dimNumber);
            if (propCache != null && CollectionUtils.isNotEmpty(propCache.getProps())) {
                Map<String, Long> propMap = new LinkedHashMap<>();
                propCache.getProps().forEach(p -> propMap.put(p.getNumber(), p.getId()));
                importPkg.getDimPropCodeToId().put(dimNumber, propMap);
            }
        }
    }

    // ==================== 数据模型快照 ====================

    /** 解析导入包中的数据模型快照列表 */
    private Map<String, BizModelSnapshotData> resolveBizModelSnapshots(TemplateExportPackage exportPkg) {
        // Snapshots are optional in the package. An absent map becomes an empty one, so
        // validateBizModelSnapshots can return early without a null check.
        if (exportPkg.getBizModelSnapshots() != null) {
            return exportPkg.getBizModelSnapshots();
        }
        return Collections.emptyMap();
    }

    /**
     * Matches each snapshot to the target business model with the same number and validates it.
     * Validation also records each matched model's field map, which validateField later depends
     * on. When there are no snapshots, no field maps are recorded.
     */
    private void validateBizModelSnapshots(Map<String, BizModelSnapshotData> snapshots,
                                           EpbsModelCache modelCache, TemplateImportPackage importPkg) {
        if (snapshots.isEmpty()) return;
        for (BizModelSnapshotData snapshot : snapshots.values()) {
            BizModelBean targetBm = findBizModel(modelCache, snapshot.getNumber());
            if (targetBm == null) {
                throw new KDBizException(ResManager.loadKDString("导入模板的数据模型编码【%s】在目标体系下不存在。", "TemplateImportValidator_4",
                        "epm-emr-business", snapshot.getNumber()));
            }
            validateBizModelSnapshot(snapshot, targetBm, modelCache, importPkg);
        }
    }

    /**
     * Any exception from the cache lookup is treated as not found and becomes null, so the caller
     * reports a missing model with its own message.
     */
    private BizModelBean findBizModel(EpbsModelCache modelCache, String number) {
        try {
            return modelCache.getBizModelByNum(number);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Checks the model structure first, then the dimension counts (which also record extra target
     * dimensions), then each dimension's details. A failure at any stage stops the rest.
     */
    private void validateBizModelSnapshot(BizModelSnapshotData snapshot, BizModelBean targetBm,
                                          EpbsModelCache modelCache, TemplateImportPackage importPkg) {
        validateModelStructure(snapshot, targetBm);
        validateDimCountAndCollectExtras(snapshot, targetBm, importPkg);
        validateDimDetails(snapshot, targetBm, modelCache, importPkg);
    }

    /** 校验模型类型和扩展多维标志 */
    private void validateModelStructure(BizModelSnapshotData snapshot, BizModelBean targetBm) {
        // The target type's enum value string is compared with the snapshot's stored string. A
        // null target type equals only a null snapshot type.
        String targetModelType = targetBm.getBizModelType() != null ? targetBm.getBizModelType().getValue() : null;
        if (!Objects.equals(snapshot.getModelType(), targetModelType)) {
            throw new KDBizException(ResManager.loadKDString("导入模板的数据模型编码【%1$s】与目标体系的数据模型【%2$s】的模型类型不一致。", "TemplateImportValidator_5",
                    "epm-emr-business", snapshot.getNumber(), targetBm.getNumber()));
        }
        if (snapshot.isExtMulti() != targetBm.isExtMulti()) {
            throw new KDBizException(ResManager.loadKDString("导入模板的数据模型编码【%1$s】与目标体系的数据模型【%2$s】的拓展多维标志不一致。", "TemplateImportValidator_6",
                    "epm-emr-business", snapshot.getNumber(), targetBm.getNumber()));
        }
    }

    /** 校验维度/字段个数，收集目标多余维度 */
    private void validateDimCountAndCollectExtras(BizModelSnapshotData snapshot, BizModelBean targetBm,
                                                  TemplateImportPackage importPkg) {
        Collection<IBizModelDim> targetDims = targetBm.getBizModelDimCollection();
        List<BizModelDimSnapshotData> srcDims = snapshot.getDims();
        // Null dimension lists count as zero. The source may have fewer dimensions than the
        // target, but never more.
        int srcSize = srcDims == null ? 0 : srcDims.size();
        int targetSize = targetDims == null ? 0 : targetDims.size();

        if (srcSize > targetSize) {
            throw new KDBizException(ResManager.loadKDString("导入模板的数据模型编码【%1$s】在目标体系的数据模型【%2$s】下维度或字段个数多于目标。", "TemplateImportValidator_7",
                    "epm-emr-business", snapshot.getNumber(), targetBm.getNumber()));
        }

        // 收集目标多余维度/字段编码（源包中不存在的）
        if (targetSize > srcSize && targetDims != null) {
            // Records the target dimension numbers that the source does not mention, keyed by the
            // target model id. For example, source {A, B} against target {A, B, C, D} gives {C,
            // D}. Nothing is recorded when the sizes are equal. A source number that is absent
            // from the target is not caught here but in validateDimDetails.
            Set<String> srcDimNumbers = srcDims == null ? Collections.emptySet()
                    : srcDims.stream().map(BizModelDimSnapshotData::getNumber).collect(Collectors.toSet());
            Set<String> extraDims = targetDims.stream()
                    .map(IBaseBizModelDim::getNumber)
                    .filter(number -> !srcDimNumbers.contains(number))
                    .collect(Collectors.toSet());
            importPkg.getExtraBizModelDims().put(targetBm.getId(), extraDims);
        }
    }

    /** 校验每个维度/字段的详细属性 */
    private void validateDimDetails(BizModelSnapshotData snapshot, BizModelBean targetBm,
                                    EpbsModelCache modelCache, TemplateImportPackage importPkg) {
        Collection<IBizModelDim> targetDims = targetBm.getBizModelDimCollection();
        // When two target dimensions share a number, the first one is kept, so Collectors.toMap
        // does not throw on duplicate keys.
        Map<String, IBizModelDim> targetDimMap = targetDims.stream()
                .collect(Collectors.toMap(IBaseBizModelDim::getNumber, d -> d, (a, b) -> a));

        // Field mappings are collected before the empty-source check, so a snapshot with no
        // dimensions still registers every target field for validateField.
        collectFieldMappings(targetBm, targetDimMap, importPkg);

        List<BizModelDimSnapshotData> srcDims = snapshot.getDims();
        if (CollectionUtils.isEmpty(srcDims)) return;

        for (BizModelDimSnapshotData srcDim : srcDims) {
            // Each source dimension must exist in the target by number. The count check alone
            // cannot catch a differently named dimension when the sizes match.
            IBizModelDim targetDim = targetDimMap.get(srcDim.getNumber());
            if (targetDim == null) {
                throw new KDBizException(ResManager.loadKDString("导入模板的维度或字段【%1$s】在目标体系的数据模型【%2$s】下不存在。", "TemplateImportValidator_8",
                        "epm-emr-business", srcDim.getNumber(), targetBm.getNumber()));
            }
            validateDimSnapshot(srcDim, targetDim, targetBm, modelCache);
        }
    }

    private void collectFieldMappings(BizModelBean targetBm, Map<String, IBizModelDim> targetDimMap,
                                      TemplateImportPackage importPkg) {
        // Only the first snapshot seen for a model number fills its field map; later snapshots
        // with the same number leave it unchanged.
        if (importPkg.getBizModelFieldCodeToId().containsKey(targetBm.getNumber())) return;
        Map<String, Long> fieldNumberIdMap = new HashMap<>();
        targetDimMap.forEach((number, dim) -> fieldNumberIdMap.put(number, dim.getId()));
        importPkg.getBizModelFieldCodeToId().put(targetBm.getNumber(), fieldNumberIdMap);
    }

    private void validateDimSnapshot(BizModelDimSnapshotData srcDim, IBizModelDim targetDim,
                                     BizModelBean targetBm, EpbsModelCache modelCache) {
        // Data types are compared by enum name against the snapshot's string. The metric and
        // must-input checks below treat a null target value as false.
        String targetDataType = targetDim.getDataType() != null ? targetDim.getDataType().name() : null;
        if (!Objects.equals(srcDim.getDataType(), targetDataType)) {
            throw new KDBizException(ResManager.loadKDString("导入模板的维度或字段【%1$s】在目标体系的数据模型【%2$s】下数据类型不一致。", "TemplateImportValidator_9",
                    "epm-emr-business", srcDim.getNumber(), targetBm.getNumber()));
        }
        boolean targetIsMetric = Boolean.TRUE.equals(targetDim.isMetric());
        if (srcDim.isMetric() != targetIsMetric) {
            throw new KDBizException(ResManager.loadKDString("导入模板的维度或字段【%1$s】在目标体系的数据模型【%2$s】下度量属性不一致。", "TemplateImportValidator_10",
                    "epm-emr-business", srcDim.getNumber(), targetBm.getNumber()));
        }
        boolean targetMustInput = Boolean.TRUE.equals(targetDim.getMustInput());
        if (srcDim.isMustInput() != targetMustInput) {
            throw new KDBizException(ResManager.loadKDString("导入模板的维度或字段【%1$s】在目标体系的数据模型【%2$s】下必录属性不一致。", "TemplateImportValidator_11",
                    "epm-emr-business", srcDim.getNumber(), targetBm.getNumber()));
        }
        // The linked dimension is compared by number. A target field without a dimension id (null
        // or 0) resolves to null, so it matches only a source entry that has no dimension number.
        String targetDimNumber = resolveTargetDimNumber(targetDim, modelCache);
        if (!Objects.equals(srcDim.getDimNumber(), targetDimNumber)) {
            throw new KDBizException(ResManager.loadKDString("导入模板的维度或字段【%1$s】在目标体系的数据模型【%2$s】下关联维度不一致。", "TemplateImportValidator_12",
                    "epm-emr-business", srcDim.getNumber(), targetBm.getNumber()));
        }
        // View ids are turned into view numbers through the model cache, and ids whose view is not
        // found are dropped.
        Set<String> targetViewNumbers = targetDim.getViewIds().stream()
                .map(id -> {
                    ViewBean v = modelCache.getViewById(id);
                    return v != null ? v.getNumber() : null;
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        // Views are checked only when the source lists some, and then the two sets must be equal,
        // so a target with an extra or a missing view fails. A source with no views accepts
        // whatever views the target has.
        if (CollectionUtils.isNotEmpty(srcDim.getViewNumbers())
                && !srcDim.getViewNumbers().equals(Sets.newHashSet(targetViewNumbers))) {
            throw new KDBizException(ResManager.loadKDString("导入模板的维度或字段【%1$s】在目标体系的数据模型【%2$s】下关联视图不一致。", "TemplateImportValidator_13",
                    "epm-emr-business", srcDim.getNumber(), targetBm.getNumber()));
        }
    }

    /**
     * Returns the number of the dimension the target field links to. It returns null when the
     * field has no dimension id, when the lookup throws, or when the lookup finds nothing.
     */
    private String resolveTargetDimNumber(IBizModelDim targetDim, EpbsModelCache modelCache) {
        if (targetDim.getDimensionId() != null && targetDim.getDimensionId() != 0L) {
            try {
                DimensionBean dimBean = modelCache.getDimensionById(targetDim.getDimensionId());
                return dimBean != null ? dimBean.getNumber() : null;
            } catch (Exception ignore) {
                return null;
            }
        }
        return null;
    }

    // ==================== 模板校验 ====================

    private void validateTemplate(TemplateMainData template, long modelId,
                                  EpbsModelCache modelCache, TemplateImportPackage importPkg) {
        // A template must name a business domain, and that number must be in the map built from
        // the target's domains.
        if (template.getBizDomainNumber() == null) {
            throw new KDBizException(ResManager.loadKDString("导入模板缺少业务域编码。", "TemplateImportValidator_14",
                    "epm-emr-business", new Object[0]));
        }
        if (!importPkg.getBizDomainCodeToId().containsKey(template.getBizDomainNumber())) {
            throw new KDBizException(ResManager.loadKDString("导入模板的业务域编码【%s】在目标体系下不存在。", "TemplateImportValidator_15",
                    "epm-emr-business", template.getBizDomainNumber()));
        }
        // Templates without member quotes pass once the domain check succeeds.
        if (CollectionUtils.isNotEmpty(template.getMemberQuotes())) {
            for (TemplateMemberQuoteData q : template.getMemberQuotes()) {
                validateMemberQuote(q, template.getNumber(), modelId, modelCache, importPkg);
            }
        }
    }

    /**
     * Dispatches on the quote type. Every quote that has a model number gets its business model id
     * resolved first. Field quotes are checked only against the model's field map. Other quotes
     * with a dimension number have their view, property and member checked in that order. A quote
     * without a dimension number passes after the model lookup.
     */
    private void validateMemberQuote(TemplateMemberQuoteData q, String templateNumber,
                                     long modelId, EpbsModelCache modelCache,
                                     TemplateImportPackage importPkg) {
        // 1. 解析数据模型
        resolveBizModel(q, modelCache, importPkg);

        // 2. 字段模式：跳过维度/视图/属性校验
        if (QuoteTypeEnum.FIELD.getValue().equals(q.getType())) {
            validateField(q, importPkg);
            return;
        }

        String dimNumber = q.getDimNumber();
        if (dimNumber == null) return;

        // 3. 其他模式：校验维度/视图/属性/成员
        validateView(q, dimNumber, importPkg);
        validateProp(q, dimNumber, importPkg);
        resolveMember(q, dimNumber, modelId, modelCache, importPkg);
    }

    /** 字段模式校验：fieldNumber 是否在 bizModelFieldCodeToId[bizModelNumber] 中 */
    private void validateField(TemplateMemberQuoteData q, TemplateImportPackage importPkg) {
        String fieldNumber = q.getFieldNumber();
        // Quotes missing a field number or a model number are not checked. Field maps exist only
        // for models that had a snapshot, so a field quote on a model without a snapshot is
        // reported as missing.
        if (fieldNumber == null || q.getBizModelNumber() == null) return;
        Map<String, Long> fieldMap = importPkg.getBizModelFieldCodeToId().get(q.getBizModelNumber());
        if (fieldMap != null && fieldMap.containsKey(fieldNumber)) return;
        throw new KDBizException(ResManager.loadKDString("导入模板的数据模型【%1$s】的字段编码【%2$s】在目标体系中不存在。", "TemplateImportValidator_16",
                "epm-emr-business", q.getBizModelNumber(), fieldNumber));
    }

    private void resolveBizModel(TemplateMemberQuoteData q, EpbsModelCache modelCache,
                                 TemplateImportPackage importPkg) {
        String bizModelNumber = q.getBizModelNumber();
        // Each model number is looked up once, and later quotes reuse the stored id.
        if (bizModelNumber == null || importPkg.getBizModelCodeToId().containsKey(bizModelNumber)) {
            return;
        }
        // Any exception, whether from the lookup or from reading the id of its result, is reported
        // as the same not-found error.
        try {
            BizModelBean bm = modelCache.getBizModelByNum(bizModelNumber);
            importPkg.getBizModelCodeToId().put(bizModelNumber, bm.getId());
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("导入模板的数据模型编码【%s】在目标体系中不存在。", "TemplateImportValidator_17",
                    "epm-emr-business", bizModelNumber));
        }
    }

    private void validateView(TemplateMemberQuoteData q, String dimNumber,
                              TemplateImportPackage importPkg) {
        String viewNumber = q.getViewNumber();
        // No view number means no view check. An unknown dimension number has no view map, so it
        // is reported the same way as an unknown view.
        if (viewNumber == null) return;
        Map<String, Long> viewMap = importPkg.getViewCodeToId().get(dimNumber);
        if (viewMap != null && viewMap.containsKey(viewNumber)) return;
        throw new KDBizException(ResManager.loadKDString("导入模板的维度或字段编码【%1$s】关联的视图编码【%2$s】在目标体系中不存在。", "TemplateImportValidator_18",
                "epm-emr-business", dimNumber, viewNumber));
    }

    private void validateProp(TemplateMemberQuoteData q, String dimNumber,
                              TemplateImportPackage importPkg) {
        String propNumber = q.getPropNumber();
        // No property number means no check. A dimension without properties has no map, so any
        // property number on it fails.
        if (propNumber == null) return;
        Map<String, Long> propMap = importPkg.getDimPropCodeToId().get(dimNumber);
        if (propMap != null && propMap.containsKey(propNumber)) return;
        throw new KDBizException(ResManager.loadKDString("导入模板的维度或字段编码【%1$s】关联的属性编码【%2$s】在目标体系中不存在。", "TemplateImportValidator_19",
                "epm-emr-business", dimNumber, propNumber));
    }

    /**
     * For property quotes, memberNumber holds a property value and propNumber names the property,
     * and the pair is looked up in the property cache; the check is skipped if the dimension
     * number is unknown. For all other quote types, the member must exist in the target dimension,
     * within the quoted view when one is given. Its id is then stored under the dimension number
     * in memberCodeToId for the import step.
     */
    private void resolveMember(TemplateMemberQuoteData q, String dimNumber, long modelId,
                               EpbsModelCache modelCache, TemplateImportPackage importPkg) {
        // 属性类型：校验属性值是否存在
        if (QuoteTypeEnum.PROPERTY.getValue().equals(q.getType())) {
            // 校验 propValue：memberNumber 是属性值，propNumber 是属性编码
            if (q.getMemberNumber() != null && q.getPropNumber() != null) {
                // 先获取维度 id
                Long dimId = importPkg.getDimCodeToId().get(dimNumber);
                if (dimId != null) {
                    // 再获取属性缓存
                    PropBean propBean = EpbsPropCacheHelper.get(modelId, dimId.longValue()).getProp(q.getPropNumber());
                    if (propBean == null || propBean.getPropValue(q.getMemberNumber()) == null) {
                        throw new KDBizException(ResManager.loadKDString("导入模板的维度【%1$s】属性【%2$s】的属性值【%3$s】在目标体系中不存在。", "TemplateImportValidator_20",
                                "epm-emr-business", dimNumber, q.getPropNumber(), q.getMemberNumber()));
                    }
                }
            }
            return;
        }

        // 成员/公式类型：校验成员是否存在
        String memberNumber = q.getMemberNumber();
        if (memberNumber == null) return;

        Long dimId = importPkg.getDimCodeToId().get(dimNumber);
        // Unlike the property branch, an unknown dimension here is an error.
        if (dimId == null) {
            throw new KDBizException(ResManager.loadKDString("导入模板的维度编码【%s】在目标体系中不存在。", "TemplateImportValidator_21",
                    "epm-emr-business", dimNumber));
        }

        try {
            EpbsMemberCache memberCache = EpbsMemberCacheHelper.get(modelId, dimId.longValue());
            Long viewId = resolveViewId(q, dimNumber, importPkg);
            MemberBean member = findMember(memberCache, memberNumber, viewId);
            if (member == null) {
                throw new KDBizException(ResManager.loadKDString("导入模板的维度成员【%1$s】在目标体系的数据模型【%2$s】维度【%3$s】下不存在。", "TemplateImportValidator_22",
                        "epm-emr-business", memberNumber, q.getBizModelNumber(), dimNumber));
            }
            // Members are grouped by dimension number. A repeated member number in the same
            // dimension keeps the last id found.
            importPkg.getMemberCodeToId()
                    .computeIfAbsent(dimNumber, k -> new LinkedHashMap<>())
                    .put(memberNumber, member.getId());
        } catch (KDBizException e) {
            // The not-found error raised above is rethrown unchanged, so the generic branch below
            // does not wrap it as a validation failure.
            throw e;
        } catch (Exception e) {
            // Any other exception, for example one from the member cache, is reported with a
            // condensed message from ThrowableHelper.
            String errorMsg = ThrowableHelper.generatekernelMessageInfo(e, 30);
            throw new KDBizException(ResManager.loadKDString("导入模板的维度成员【%1$s】在目标体系的数据模型【%2$s】维度【%3$s】校验失败：%4$s", "TemplateImportValidator_23",
                    "epm-emr-business", memberNumber, q.getBizModelNumber(), dimNumber, errorMsg));
        }
    }

    private Long resolveViewId(TemplateMemberQuoteData q, String dimNumber,
                               TemplateImportPackage importPkg) {
        // Returns null when the quote has no view number. An unknown view number has already
        // failed in validateView, which runs earlier for the same quote.
        if (q.getViewNumber() == null) return null;
        Map<String, Long> viewMap = importPkg.getViewCodeToId().get(dimNumber);
        return viewMap != null ? viewMap.get(q.getViewNumber()) : null;
    }

    private MemberBean findMember(EpbsMemberCache memberCache, String memberNumber, Long viewId) {
        // With a view id, the member is looked up inside that view; without one, the cache's
        // lookup for dimensions without views is used.
        return viewId != null
                ? memberCache.getMember(viewId, memberNumber)
                : memberCache.getMemberOnlyForNotHasViewDim(memberNumber);
    }

    // ==================== 压缩工具 ====================

    private byte[] gzipDecompress(byte[] data) throws IOException {
        // Null or empty input is returned as it is and handed to Jackson unchanged.
        if (data == null || data.length == 0) {
            return data;
        }
        // Try-with-resources closes all three streams even when reading fails. A non-gzip header
        // makes GZIPInputStream throw IOException, which parseExportPackage turns into a content
        // error.
        try (ByteArrayInputStream bais = new ByteArrayInputStream(data);
             GZIPInputStream gzis = new GZIPInputStream(bais);
             ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            byte[] buf = new byte[8192];
            int len;
            // Copies chunks until read returns -1 at the end of the stream. Each write uses len
            // because a read may fill only part of the buffer.
            while ((len = gzis.read(buf)) != -1) {
                baos.write(buf, 0, len);
            }
            return baos.toByteArray();
        }
    }
}

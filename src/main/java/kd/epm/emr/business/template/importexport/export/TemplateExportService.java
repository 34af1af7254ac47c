/*
 * Exports report templates of one model as GZIP-compressed JSON, uploads each file to the
 * temporary file cache, and returns a map from download URL to file name. export loads the
 * template header rows and all sheet rows up front, then writes either one package per template
 * (exportSplit) or a single streamed package for all templates (exportMerge). Both paths turn
 * stored database IDs into numbers through the model cache: member quotes become
 * TemplateMemberQuoteData, referenced business models become BizModelSnapshotData, and sheet JSON
 * is scanned for dimension-to-property references. The stopped flag is shared with stop(), which
 * may be called from another thread; it is checked before each template and never reset.
 */
package kd.epm.emr.business.template.importexport.export;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.IntConsumer;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.report.export.service.FileNameGeneratorService;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.TemplateModelJSONUtil;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.importexport.dto.BizModelDimSnapshotData;
import kd.epm.emr.business.template.importexport.dto.BizModelSnapshotData;
import kd.epm.emr.business.template.importexport.dto.TemplateExportPackage;
import kd.epm.emr.business.template.importexport.dto.TemplateMainData;
import kd.epm.emr.business.template.importexport.dto.TemplateMemberQuoteData;
import kd.epm.emr.business.template.importexport.dto.TemplateSheetData;
import kd.epm.emr.business.template.quote.QuoteTypeEnum;
import kd.epm.emr.common.template.importexport.TemplateImportExportConstant;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.IPropValue;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.model.bean.PropBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsPropCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 报表模板导出服务
 * <p>
 * 支持两种导出格式：
 * <ul>
 *   <li>分别导出：每个模板单独一个 JSON 文件</li>
 *   <li>合并导出：所有模板合并为一个 JSON 文件</li>
 * </ul>
 * <p>
 * 导出文件经 GZIP 压缩后通过 TempFileCache.saveAsUrl() 写入文件服务并返回 URL。
 */
public class TemplateExportService implements TemplateImportExportConstant {

    private static final WatchLogger log = EpbsLogFactory.getWatchLogInstance(true, TemplateExportService.class);

    /**
     * 唯一 ObjectMapper 实例，全局复用以降低序列化开销。
     * mapper 为线程安全，可跨线程共享。
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * 中断标志，由外部线程停止导出任务时置为 true
     */
    private final AtomicBoolean stopped = new AtomicBoolean(false);

    /**
     * 请求停止导出任务
     * <p>
     * 由外部线程调用，导出循环下一次迭代时将检测到标志并优雅退出。
     */
    public void stop() {
        // The flag is never cleared, so after stop() any later export on this same instance exits
        // at its first check: split mode returns an empty map, and merge mode still uploads a
        // package with an empty templates array.
        stopped.set(true);
    }

    /**
     * 导出报表模板
     *
     * @param templateIds      要导出的模板ID列表
     * @param modelId          模型ID
     * @param mergeMode        true=合并导出，false=分别导出
     * @param progressCallback 进度回调函数，取值 0~99（0% ~ 99%）
     * @return fileUrls: Map(url -> fileName)
     */
    public Map<String, String> export(List<Long> templateIds,
                                      long modelId,
                                      boolean mergeMode,
                                      IntConsumer progressCallback) {
        // Rejects a null or empty ID list before any query runs, so both export paths can assume
        // total is at least 1 when they divide by it.
        if (CollectionUtils.isEmpty(templateIds)) {
            throw new KDBizException(ResManager.loadKDString("请选择模板。", "TemplateExportService_1", "epm-emr-business", new Object[0]));
        }

        // This cache is used for every ID-to-number lookup below, so all output numbers come from
        // this one model.
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);

        // 批量预加载所有模板主数据和 Sheet 数据，避免循环内逐条 N+1 查询
        String mainFields = "id,number,name,templatetype,businessdomain.id,businessdomain.number";
        // Header fields only, one row per template. The two export paths key these rows by id with
        // Collectors.toMap, which throws IllegalStateException if two rows share an id.
        DynamicObjectCollection mainDyos = QueryServiceHelper.query(
                "emr_templateentity", mainFields,
                new QFilter("id", "in", templateIds).toArray());

        // 提前查 SheetMap（两种导出模式都需要传入）
        Map<Long, List<TemplateSheetData>> sheetMap = buildSheetMap(templateIds);

        // Both branches get the same preloaded rows and sheets. They differ in where the quotes
        // come from: one query per template in split mode, one query per batch of 100 in merge
        // mode.
        if (mergeMode) {
            return exportMerge(templateIds, mainDyos, modelCache, sheetMap, progressCallback);
        } else {
            return exportSplit(templateIds, mainDyos, modelCache, sheetMap, progressCallback);
        }
    }

    // ==================== 分别导出模式 ====================

    /**
     * 分别导出模式：每个模板单独一个 JSON 文件
     * <p>
     * 每个模板都携带自己的业务模型快照（bizModelSnapshots）和维度属性（refDimProperties）
     */
    private Map<String, String> exportSplit(List<Long> templateIds,
                                            DynamicObjectCollection mainDyos,
                                            EpbsModelCache modelCache,
                                            Map<Long, List<TemplateSheetData>> sheetMap,
                                            IntConsumer progressCallback) {

        // 将预加载的 mainDyos 转成 Map，按 id 快速查找
        Map<Long, DynamicObject> mainDyoMap = mainDyos.stream()
                .collect(Collectors.toMap(d -> d.getLong("id"), d -> d));

        // HashMap, so iterating the returned URLs does not follow the order of templateIds.
        Map<String, String> fileUrls = new HashMap<>();

        int total = templateIds.size();

        // Loops over the requested IDs rather than the query rows. An ID with no header row is
        // skipped without error and without a progress report.
        for (int i = 0; i < total; i++) {
            // 检测中断标志：外部线程调用 stop() 后，本次迭代开始时优雅退出
            if (stopped.get()) {
                // Breaking returns the files already uploaded, so a stopped split export yields a
                // partial map instead of an exception.
                break;
            }
            Long templateId = templateIds.get(i);
            DynamicObject mainDyo = mainDyoMap.get(templateId);
            if (mainDyo != null) {
                TemplateMainData mainData = buildMainData(mainDyo, modelCache, sheetMap);
                // These numbers are collected only from this template's quotes, so each file holds
                // snapshots for just the business models it references.
                Set<String> bizModelNumbers = extractBizModelNumbers(mainData.getMemberQuotes());
                // 构建本模板的业务模型快照
                Map<String, BizModelSnapshotData> snapshotMap =
                        buildBizModelSnapshotMap(bizModelNumbers, modelCache);
                // 构建本模板的维度属性快照
                Map<String, Set<String>> dimProps = new HashMap<>();
                // The map is freshly made for each template, so property references never leak
                // from one file into another.
                buildRefDimProperties(dimProps, sheetMap.get(mainDyo.getLong("id")));

                TemplateExportPackage pkg = new TemplateExportPackage();
                pkg.setVersion("1.0");
                pkg.setBizModelSnapshots(snapshotMap);
                pkg.setRefDimProperties(dimProps);
                pkg.setTemplates(new ArrayList<>());
                pkg.getTemplates().add(mainData);

                // The date part has second precision, so templates exported within the same second
                // share it. The generator service is what distinguishes the names.
                String fileName = new FileNameGeneratorService().generateUniqueName(mainDyo.getString("number") + "_" + mainDyo.getString("name") + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".json");
                try {
                    // The whole package is serialised in memory before compression, unlike merge
                    // mode, which streams.
                    byte[] jsonBytes = MAPPER.writeValueAsBytes(pkg);

                    byte[] bytes = gzipCompress(jsonBytes);

                    String url = uploadToFileService(bytes, fileName);
                    fileUrls.put(url, fileName);
                } catch (IOException e) {
                    String tplNumber = mainDyo.getString("number");
                    log.error("TemplateExportService#exportSplit[" + tplNumber + "]fail", e);
                    // Any serialisation, compression or upload failure aborts the whole export,
                    // and files already uploaded are not returned.
                    throw new KDBizException(ResManager.loadKDString("导出模板【%1$s】失败：%2$s", "TemplateExportService_2", "epm-emr-business", new Object[]{tplNumber, e.getMessage()}));
                }
                // 每个模板处理完后上报进度（最高 99%）
                int percent = (int) ((i + 1) * 100.0 / total);
                // Example: for 3 templates the reports are 33, 66, then 100 capped to 99. The
                // caller is left to report 100 when it finishes.
                progressCallback.accept(Math.min(percent, 99));
            }
        }

        return fileUrls;
    }

    // ==================== 合并导出模式 ====================

    /**
     * 合并导出模式：所有模板合并为一个 JSON 文件
     * <p>
     * 顶层只有一份 bizModelSnapshots 和 refDimProperties，全量导出：
     * 在遍历所有模板写入 JSON 时同步收集业务模型编码，
     * 遍历结束后一次性查询并写入，无需提前调用 buildMemberQuoteDataList。
     */
    private Map<String, String> exportMerge(List<Long> templateIds,
                                            DynamicObjectCollection mainDyos,
                                            EpbsModelCache modelCache,
                                            Map<Long, List<TemplateSheetData>> sheetMap,
                                            IntConsumer progressCallback) {


        // Every merged file name is this localised prefix plus a timestamp, so there is one file
        // per call.
        String mergeFilePrefix = ResManager.loadKDString("报表模板导出_", "TemplateExportService_3", "epm-emr-business", new Object[0]);
        // 将预加载的 mainDyos 转成 Map，按 id 快速查找
        Map<Long, DynamicObject> mainDyoMap = mainDyos.stream()
                .collect(Collectors.toMap(d -> d.getLong("id"), d -> d));

        String fileName = mergeFilePrefix + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".json";

        // The generator writes into an in-memory buffer. Templates are streamed into it one at a
        // time, but the full JSON still sits in memory before compression.
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             JsonGenerator gen = MAPPER.getFactory().createGenerator(baos, JsonEncoding.UTF8)) {


            // ===== 遍历写入所有模板，同步收集业务模型编码和构建维度属性引用 =====
            Set<String> allBizModelNumbers = new HashSet<>();
            // Shared across all batches, so sheets from every template add property numbers into
            // one set per dimension.
            Map<String, Set<String>> dimProps = new HashMap<>(16);

            gen.writeStartObject();
            gen.writeStringField("version", "1.0");
            // Templates are written first. Snapshots and property references depend on all of
            // them, so they are appended after the array is closed.
            gen.writeArrayFieldStart("templates");
            int total = templateIds.size();
            int batchSize = 100;
            // Example: 250 IDs give the batches [0,100), [100,200) and [200,250). Each batch costs
            // one member-quote query instead of one per template.
            for (int batchStart = 0; batchStart < total; batchStart += batchSize) {
                // 检测中断标志：外部线程调用 stop() 后，本批次开始时优雅退出
                if (stopped.get()) {
                    // Breaking still falls through to the writes below, so a stopped merge uploads
                    // a valid but partial package.
                    break;
                }
                int batchEnd = Math.min(batchStart + batchSize, total);
                List<Long> batchIds = templateIds.subList(batchStart, batchEnd);

                // 批量构建本批次的关联数据（只覆盖 batchIds 中的模板）
                Map<Long, List<TemplateMemberQuoteData>> batchQuoteMap = buildMemberQuoteDataMap(batchIds, modelCache);

                for (int i = batchStart; i < batchEnd; i++) {
                    // Checked again for each template so a stop takes effect in the middle of a
                    // batch too, not only between batches.
                    if (stopped.get()) {
                        break;
                    }
                    Long templateId = templateIds.get(i);
                    DynamicObject mainDyo = mainDyoMap.get(templateId);
                    if (mainDyo != null) {
                        // An empty list, not null, is passed on for templates with no quotes. That
                        // keeps buildMainDataWithCachedQuotes from running a query for each
                        // template.
                        List<TemplateMemberQuoteData> quotes = batchQuoteMap.getOrDefault(templateId, Collections.emptyList());

                        // Only the number is kept, and the set removes repeats anyway, so
                        // distinct() only trims the stream.
                        quotes.stream().filter(q -> q.getBizModelNumber() != null).distinct()
                                .forEach(q -> allBizModelNumbers.add(q.getBizModelNumber()));

                        TemplateMainData mainData = buildMainDataWithCachedQuotes(mainDyo, modelCache, sheetMap, quotes);
                        gen.writeObject(mainData);
                        buildRefDimProperties(dimProps, sheetMap.get(mainDyo.getLong("id")));
                        // Pushes this template's JSON into the buffer before the next one is
                        // built.
                        gen.flush();
                        // Progress is counted by overall index i, not position in the batch.
                        // Example: with 250 templates, i=149 reports 60.
                        int percent = (int) ((i + 1) * 100.0 / total);
                        progressCallback.accept(Math.min(percent, 99));
                    }
                }

                // 释放本批次关联数据，帮助 GC
                batchQuoteMap.clear();
            }
            gen.writeEndArray();
            // Built from a HashSet, so the order of snapshot entries in the merged file is
            // unspecified.
            gen.writeObjectField("bizModelSnapshots", buildBizModelSnapshotMap(allBizModelNumbers, modelCache));
            gen.writeObjectField("refDimProperties", dimProps);
            gen.writeEndObject();
            // Closing the generator flushes its remaining buffered bytes into baos, so this must
            // come before toByteArray. The second close from try-with-resources does nothing.
            gen.close();

            byte[] compressedBytes = gzipCompress(baos.toByteArray());

            String url = uploadToFileService(compressedBytes, fileName);
            Map<String, String> result = new HashMap<>(16);
            result.put(url, fileName);
            return result;
        } catch (IOException e) {
            log.error("TemplateExportService#exportMerge", e);
            // Only I/O errors are wrapped here. KDBizException from the lookups passes through
            // unchanged.
            throw new KDBizException(ResManager.loadKDString("合并导出报表模板失败：%1$s", "TemplateExportService_4", "epm-emr-business", new Object[]{e.getMessage()}));
        }
    }

    /**
     * 从 Sheet 数据中提取属性引用（dim → prop 集合）
     * <p>
     * 快速检查：Sheet 数据字符串中不含 "tp":"Property" 标记则跳过解析。
     *
     * @param refDimProperties 累积的维度属性引用结果
     * @param sheets           Sheet 数据列表
     */
    private void buildRefDimProperties(Map<String, Set<String>> refDimProperties, List<TemplateSheetData> sheets) {
        // 快速检查关键字：避免对不含属性引用的 Sheet 进行昂贵的 JSON 解析
        String quickCheckStr = String.format("\"%s\":\"%s\"", "tp", "Property");

        // Every sheet is read, including ones with no data; blank data counts as no references.
        for (TemplateSheetData sheet : sheets) {
            String sheetData = sheet.getSheetData();
             // Data stored with the "#gzip#" prefix is decompressed by ObjectSerialUtil; anything
             // else is used as is.
             String jsonStr = StringUtils.isBlank(sheetData)?null:(sheetData.startsWith("#gzip#") ?ObjectSerialUtil.uncompress4GZip(sheetData):sheetData);
            // 字符串级快速判断：不含属性引用标记则跳过，避免 JSON 解析开销
            if (jsonStr == null || !jsonStr.contains(quickCheckStr)) {
                // The marker is matched exactly with no spaces around the colon. Sheets whose JSON
                // is formatted differently are skipped even if they hold property references.
                continue;
            }

            // Full parse happens only for sheets that passed the string check.
            ISheetManager sm = TemplateModelJSONUtil.parseSheetManager(jsonStr);
            for (IDataAreaSetting dsa : sm.getAreaRanges()) {
                // Merges into the caller's map: property numbers under the same dimension number
                // from different areas or sheets are unioned, so repeats collapse.
                dsa.getRefDimProperties().forEach(
                        (dimNum, propNums) -> refDimProperties.computeIfAbsent(dimNum, k -> new HashSet<>())
                                .addAll(propNums));
            }
        }
    }

    // ==================== 构建方法 ====================

    /**
     * 构建模板主数据（含 Sheet 列表和成员引用）
     */
    private TemplateMainData buildMainData(DynamicObject mainDyo,
                                           EpbsModelCache modelCache,
                                           Map<Long, List<TemplateSheetData>> sheetMap) {
        // Passing null makes the next method run its own member-quote query for this single
        // template.
        return buildMainDataWithCachedQuotes(mainDyo, modelCache, sheetMap, null);
    }

    /**
     * 构建模板主数据
     * <p>
     * memberQuotes 从预传入的 cachedMemberQuotes 获取；若未传入则单独查询（适用于分别导出场景）。
     */
    private TemplateMainData buildMainDataWithCachedQuotes(DynamicObject mainDyo,
                                                            EpbsModelCache modelCache,
                                                            Map<Long, List<TemplateSheetData>> sheetMap,
                                                            List<TemplateMemberQuoteData> cachedMemberQuotes) {
        TemplateMainData data = new TemplateMainData();
        data.setNumber(mainDyo.getString("number"));
        data.setTemplateType(mainDyo.getString("templatetype"));
        // Dotted field read from the joined business domain of the header query.
        data.setBizDomainNumber(mainDyo.getString("businessdomain.number"));

        // 多语言名称
        Object nameObj = mainDyo.get("name");
        Map<String, String> nameI18n = new LinkedHashMap<>();
        // Every language entry of a localised name is copied in the order ILocaleString yields it.
        if (nameObj instanceof ILocaleString) {
            ILocaleString ls = (ILocaleString) nameObj;
            for (Map.Entry<String, String> entry : ls.entrySet()) {
                nameI18n.put(entry.getKey(), entry.getValue());
            }
        } else if (nameObj != null) {
            // A plain value is stored under the zh_CN key, so the name map is never missing a
            // language key when a name exists.
            nameI18n.put("zh_CN", nameObj.toString());
        }
        // A null name leaves this map empty rather than null.
        data.setNameI18n(nameI18n);

        // Sheet 数据（来自预加载的 sheetMap）
        long tplId = mainDyo.getLong("id");
        // Templates without sheet rows get an empty list, so serialisation writes [] instead of
        // null.
        data.setSheets(sheetMap.getOrDefault(tplId, Collections.emptyList()));

        // 成员引用数据：优先使用预传入的批量结果，否则单独查询
        data.setMemberQuotes(cachedMemberQuotes != null
                ? cachedMemberQuotes
                : buildMemberQuoteDataList(mainDyo.getLong("id"), modelCache));

        return data;
    }

    /**
     * 从成员引用数据中提取去重的业务模型编码
     */
    private Set<String> extractBizModelNumbers(List<TemplateMemberQuoteData> memberQuotes) {
        // Null or empty input gives a new, modifiable empty set.
        if (CollectionUtils.isEmpty(memberQuotes)) {
            return new LinkedHashSet<>();
        }
        // LinkedHashSet keeps first-seen order and drops repeats and nulls, so snapshot order in a
        // split file follows quote order.
        return memberQuotes.stream()
                .map(TemplateMemberQuoteData::getBizModelNumber)
                .filter(Objects::nonNull)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * 构建业务模型快照映射表
     * <p>
     * 将多个模板的 bizModelNumbers 一次性转换为快照数据
     */
    private Map<String, BizModelSnapshotData> buildBizModelSnapshotMap(Set<String> bizModelNumbers,
                                                                        EpbsModelCache modelCache) {
        Map<String, BizModelSnapshotData> snapshotMap = new LinkedHashMap<>();
        // Null or empty input yields an empty map, which is still written as the bizModelSnapshots
        // field.
        if (CollectionUtils.isEmpty(bizModelNumbers)) {
            return snapshotMap;
        }

        for (String bmNumber : bizModelNumbers) {
            try {
                // Numbers not found in the model cache are skipped, so the snapshot map can have
                // fewer entries than were requested.
                BizModelBean bm = modelCache.getBizModelByNum(bmNumber);
                if (bm == null) {
                    continue;
                }

                List<BizModelDimSnapshotData> dimList = new ArrayList<>(16);
                for (IBizModelDim dim : bm.getBizModelDimCollection()) {
                    BizModelDimSnapshotData d = new BizModelDimSnapshotData();
                    d.setNumber(dim.getNumber());
                    // Enum-valued properties are stored by their enum name, and null stays null.
                    d.setDataType(dim.getDataType() != null ? dim.getDataType().name() : null);
                    // TRUE.equals turns a null Boolean into false instead of failing on unboxing.
                    d.setMetric(java.lang.Boolean.TRUE.equals(dim.isMetric()));
                    d.setMustInput(java.lang.Boolean.TRUE.equals(dim.getMustInput()));
                    d.setMdDimType(dim.getMdDimType() != null ? dim.getMdDimType().name() : null);
                    // 维度编码
                    if (IDUtils.isNotNull(dim.getDimensionId())) {
                        DimensionBean dimBean = (DimensionBean) modelCache.getDimensionById(dim.getDimensionId());
                        if (dimBean != null) {
                            d.setDimNumber(dimBean.getNumber());
                        }
                    }
                    // 维度关联的视图编码列表
                    List<Long> viewIds = dim.getViewIds();
                    if (CollectionUtils.isNotEmpty(viewIds)) {
                        // A set, so view numbers repeat only once and have no set order; IDs with
                        // no view in the cache are dropped.
                        Set<String> viewNumbers = new java.util.HashSet<>();
                        for (Long vid : viewIds) {
                            ViewBean view = modelCache.getViewById(vid);
                            if (view != null) {
                                viewNumbers.add(view.getNumber());
                            }
                        }
                        d.setViewNumbers(viewNumbers);
                    }

                    dimList.add(d);
                }

                // Keyed by the bean's own number, not the requested string.
                snapshotMap.put(bm.getNumber(),
                        new BizModelSnapshotData(
                                bm.getNumber(),
                                bm.getBizModelType() != null ? bm.getBizModelType().getValue() : null,
                                bm.isExtMulti(),
                                dimList));
            } catch (Exception e) {
                // Any failure while reading one business model stops the whole export, with that
                // model's number in the message.
                log.error("TemplateExportService#buildBizModelSnapshots[" + bmNumber + "]", e);
                throw new KDBizException(ResManager.loadKDString("导出报表模板构建业务模型快照失败【%1$s】：%2$s", "TemplateExportService_5", "epm-emr-business", new Object[]{bmNumber, e.getMessage()}));
            }
        }

        return snapshotMap;
    }



    /**
     * 批量查询所有模板的 Sheet 数据，按模板 ID 分组
     *
     * @param templateIds 要查询的模板 ID 列表
     * @return 模板ID → Sheet 列表的映射
     */
    private Map<Long, List<TemplateSheetData>> buildSheetMap(List<Long> templateIds) {
        // Selecting entry fields makes the query return one row per sheet entry. Each row repeats
        // the template id and is grouped under it below.
        DynamicObjectCollection sheetDyos = QueryServiceHelper.query(
                "emr_templateentity",
                "id,sheetentry.sheetname,sheetentry.sheettype,sheetentry.sheetdata,sheetentry.sheetspreadjson,sheetentry.sheetparams,sheetentry.seq",
                new QFilter("id", "in", templateIds).toArray());

        // Sized at twice the ID count to avoid rehashing while grouping.
        Map<Long, List<TemplateSheetData>> sheetMap = new HashMap<>(templateIds.size() * 2);
        for (DynamicObject row : sheetDyos) {
            long tplId = row.getLong("id");
            TemplateSheetData sd = new TemplateSheetData();
            sd.setSheetName(row.getString("sheetentry.sheetname"));
            sd.setSheetType(row.getString("sheetentry.sheettype"));
            sd.setSheetParams(row.getString("sheetentry.sheetparams"));
            sd.setSeq(row.getInt("sheetentry.seq"));
            // 原样读取，不做序列化/反序列化，直接透传字符串
            sd.setSheetData(row.getString("sheetentry.sheetdata"));
            sd.setSpreadJson(row.getString("sheetentry.sheetspreadjson"));
            // Sheets are appended in the order the query returns them; seq is carried so their
            // order can be restored.
            sheetMap.computeIfAbsent(tplId, k -> new ArrayList<>()).add(sd);
        }
        return sheetMap;
    }

    /**
     * 查询单个模板的成员引用数据
     *
     * @param templateId 模板ID
     * @return 成员引用数据列表
     */
    private List<TemplateMemberQuoteData> buildMemberQuoteDataList(long templateId, EpbsModelCache modelCache) {
        // Reuses the batch method with one ID. The default covers a template that has no quote
        // rows.
        return buildMemberQuoteDataMap(Collections.singletonList(templateId), modelCache)
                .getOrDefault(templateId, Collections.emptyList());
    }

    /**
     * 批量查询模板的成员引用数据，将各 ID 转换为编码，并按模板 ID 分组
     *
     * @param templateIds 要构建数据的模板ID列表
     * @return 模板ID → 成员引用数据列表的映射
     */
    private Map<Long, List<TemplateMemberQuoteData>> buildMemberQuoteDataMap(List<Long> templateIds,
                                                                             EpbsModelCache modelCache) {
        Map<Long, List<TemplateMemberQuoteData>> map = new HashMap<>(templateIds.size() * 2);
        // Null or empty input returns the empty map without querying.
        if (CollectionUtils.isEmpty(templateIds)) {
            return map;
        }

        String fields = "template,bizmodel,dimension,view,member,type,usetype,range,datarange,fieldid,property,filtercondition,dseq";
        QFilter filter = new QFilter("template", "in", templateIds);

        // Sorting by template then dseq makes each template's list come out in dseq order, because
        // rows are appended in query order.
        DynamicObjectCollection allRows = QueryServiceHelper.query("emr_tplmemberquote", fields, filter.toArray(), "template,dseq");
        if (allRows == null || allRows.isEmpty()) {
            return map;
        }

        // 模型ID，用于属性编码和成员编码查询
        long modelId = ((ModelBean) modelCache.getModel()).getId();

        for (DynamicObject dyo : allRows) {
            long tplId = dyo.getLong("template");

            TemplateMemberQuoteData qd = new TemplateMemberQuoteData();
            qd.setType(dyo.getString("type"));
            qd.setUseType(dyo.getString("usetype"));
            qd.setRange(dyo.getString("range"));
            qd.setDataRange(dyo.getString("datarange"));
            qd.setFilterCondition(dyo.getString("filtercondition"));
            qd.setDseq(dyo.getInt("dseq"));

            // 业务模型 ID → 编码
            BizModelBean bm = modelCache.getBizModelById(dyo.getLong("bizmodel"));
            // An unknown business model leaves bizModelNumber null. Such quotes are then left out
            // of snapshot collection, and their field ID is not resolved.
            if (bm != null) {
                qd.setBizModelNumber(bm.getNumber());
            }

            // 维度/视图ID → 编码（使用 EpbsModelCache 直接查询）
            long dimId = dyo.getLong("dimension");
            long propId = dyo.getLong("property");
            // Zero means no dimension, which skips dimension, view and member lookups for this
            // row.
            if (dimId != 0) {
                try {
                    // Any exception from these lookups, including one from a missing bean, is
                    // logged and rethrown as KDBizException naming the dimension ID.
                    DimensionBean dim = (DimensionBean) modelCache.getDimensionById(dimId);
                    qd.setDimNumber(dim.getNumber());

                    // 视图编码（若有）
                    long viewId = dyo.getLong("view");
                    if (viewId != 0) {
                        ViewBean view = modelCache.getViewById(viewId);
                        qd.setViewNumber(view.getNumber());
                    }
                } catch (Exception e) {
                    log.error("查询维度或视图编码失败[" + dimId + "]", e);
                    throw new KDBizException(ResManager.loadKDString("导出报表模板查询维度或视图编码失败【%1$s】：%2$s", "TemplateExportService_7", "epm-emr-business", new Object[]{dimId, e.getMessage()}));
                }

                // 成员ID → 编码
                long memberId = dyo.getLong("member");
                // A zero member ID leaves memberNumber unset.
                if (memberId != 0) {
                    // 属性引用（type="Property"）：成员实际是属性值，需从属性枚举中取编码
                    if (QuoteTypeEnum.PROPERTY.getValue().equals(qd.getType()) && propId != 0) {
                        // 通过属性ID获取属性定义，再用成员ID(属性值ID)取属性值编码
                        PropBean propBean = EpbsPropCacheHelper.get(modelId, dimId).getProp(propId);
                        if (propBean != null) {
                            IPropValue pv = propBean.getPropValue(memberId);
                            if (pv != null) {
                                qd.setMemberNumber(pv.getNumber());
                            }
                        }
                    } else {
                        // 普通成员引用：通过成员ID直接获取编码
                        MemberBean mb = EpbsThreadCache.findMemberBeanById(modelId, qd.getDimNumber(), memberId);
                        if (mb != null) {
                            qd.setMemberNumber(mb.getNumber());
                        }
                    }
                }
            }

            // 字段ID → 字段编码（如有）
            long fieldId = dyo.getLong("fieldid");
            // Field IDs are resolved only through the business model. When bm is null the field
            // number stays unset instead of raising an error.
            if (fieldId != 0) {
                if (null != bm) {
                    IBizModelDim bmd = bm.getBizModelDim(fieldId);
                    // A field ID the business model does not define aborts the export.
                    if (bmd == null) {
                        log.error("查询业务模型字段编码失败[" + fieldId + "]");
                        throw new KDBizException(ResManager.loadKDString("导出报表模板查询业务模型字段编码失败【%1$s】：%2$s", "TemplateExportService_8", "epm-emr-business", new Object[]{fieldId}));
                    } else {
                        qd.setFieldNumber(bmd.getNumber());
                    }
                }
            }

            // 属性引用
            if (propId != 0 && dimId != 0) {
                PropBean propBean = EpbsPropCacheHelper.get(modelId, dimId).getProp(propId);
                // Unlike a missing property value, a missing property definition aborts the
                // export.
                if (propBean == null) {
                    log.error("查询属性编码失败[" + propId + "]");
                    throw new KDBizException(ResManager.loadKDString("导出报表模板查询属性编码失败【%1$s】：%2$s", "TemplateExportService_9", "epm-emr-business", new Object[]{propId}));
                }

                qd.setPropNumber(propBean.getNumber());
            }

            // Only templates that have at least one quote row get a key, which is why callers use
            // getOrDefault.
            map.computeIfAbsent(tplId, k -> new ArrayList<>(16)).add(qd);
        }
        return map;
    }

    // ==================== 工具方法 ====================

    /**
     * 通过文件服务上传数据并返回 URL
     * <p>
     * 使用 TempFileCache.saveAsUrl() 写入临时文件缓存，有效期 20 分钟。
     *
     * @param data     文件字节数据
     * @param fileName 导出文件名
     * @return 文件服务返回的 URL
     */
    private String uploadToFileService(byte[] data, String fileName) throws IOException {
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // 20 × 60 = 1200 seconds, after which the cached file and its URL are no longer guaranteed
        // to exist.
        int timeoutSeconds = 20 * 60;
        return cache.saveAsUrl(fileName, data, timeoutSeconds);
    }



    /**
     * GZIP 压缩，返回压缩后的 byte[]
     * <p>
     * 用于导出时压缩 JSON 数据；空数据原样返回。
     *
     */
    private byte[] gzipCompress(byte[] data) throws IOException {
        // Null or empty input is returned unchanged, not wrapped in a GZIP header, so an empty
        // result is not valid GZIP.
        if (data == null || data.length == 0) {
            return data;
        }
        try (java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream()) {
            try (java.util.zip.GZIPOutputStream gzos = new java.util.zip.GZIPOutputStream(baos)) {
                gzos.write(data);
                // finish writes the GZIP trailer; the inner stream is closed before toByteArray so
                // the output is complete.
                gzos.finish();
            }
            return baos.toByteArray();
        }
    }
}

/*
 * Imports a template package into a target model, turning each template into a saved template
 * entity plus member-quote records. doImport takes a distributed lock per model and hands off to
 * doImportInternal. That method rejects numbers that already exist in the model, then builds
 * entities whose sheet data has its property-value ids remapped against the target model's
 * property cache, and builds quotes by resolving codes through the package's code-to-id maps. The
 * entities, the quotes and the viewpoint updates from handleExtraDimOrFields are then written
 * inside one TXUtils.required callback. Unresolvable ids become 0, but a missing business domain
 * aborts the whole import.
 */
package kd.epm.emr.business.template.importexport.impor;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.template.TemplateModelJSONUtil;
import kd.epm.emr.business.template.importexport.dto.TemplateImportPackage;
import kd.epm.emr.business.template.importexport.dto.TemplateImportResult;
import kd.epm.emr.business.template.importexport.dto.TemplateMainData;
import kd.epm.emr.business.template.importexport.dto.TemplateMemberQuoteData;
import kd.epm.emr.business.template.importexport.dto.TemplateSheetData;
import kd.epm.emr.business.template.quote.QuoteTypeEnum;
import kd.epm.emr.business.template.quote.TemplateMemberQuote;
import kd.epm.emr.business.template.service.impl.TemplateMemberQuoteServiceImpl;
import kd.epm.emr.business.template.service.impl.TemplateServiceImpl;
import kd.epm.emr.common.template.importexport.TemplateImportExportConstant;
import kd.epm.epbs.common.enums.status.StatusEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.IPropValue;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.PropBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsPropCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.TXUtils;

/**
 * 模板导入服务.
 *
 */
public class TemplateImportService implements TemplateImportExportConstant {

    private static final WatchLogger log = EpbsLogFactory.getWatchLogInstance(true, TemplateImportService.class);

    /**
     * 将导入包持久化到目标模型.
     *
     * @param pkg          导入包
     * @param modelId      目标模型 id
     * @param catalogId    目标目录 id
     * @return 导入结果（成功/失败）
     */
    public TemplateImportResult doImport(TemplateImportPackage pkg, long modelId, long catalogId) {
        // An empty or null package returns a failure result instead of throwing, and it does so
        // before any lock is taken.
        if (pkg == null || CollectionUtils.isEmpty(pkg.getTemplates())) {
            return TemplateImportResult.fail(pkg != null ? pkg.getFileName() : "",
                    ResManager.loadKDString("导入包为空", "TemplateImportService_10",
                            "epm-emr-business", new Object[0]));
        }

        // 获取锁
        DLock dLock = DLock.create(String.format("emr_templateImport_model_%d", modelId),"emr template import");
        // tryLock does not wait, so a second import into the same model fails at once with an
        // exception. The key embeds modelId, so imports into different models use different locks.
        if (!dLock.tryLock()) {
            throw new KDBizException(ResManager.loadKDString("当前体系正在执行模板导入，请稍后再试。",
                    "TemplateImportService_1", "epm-emr-business", new Object[0]));
        }
        // The finally block releases the lock even when doImportInternal throws, for example on a
        // duplicate number or an invalid business domain.
        try {
            return doImportInternal(pkg, modelId, catalogId);
        } finally{
            dLock.unlock();
        }
    }

    /**
     * 模板导入.
     * @param pkg 导入包
     * @param modelId 模型 id
     * @param catalogId 目录 id
     * @return TemplateImportResult
     */
    private TemplateImportResult doImportInternal(TemplateImportPackage pkg, long modelId, long catalogId) {
        // Null numbers are dropped so the IN query holds only real codes; the loop below skips
        // those templates anyway.
        List<String> numbers = pkg.getTemplates().stream()
                .map(t -> t.getNumber())
                .filter(n -> n != null)
                .collect(Collectors.toList());
        // A single query checks every package number against the target model instead of querying
        // once per template.
        Set<String> existingNumbers = queryExistingNumbers(numbers, modelId);

        // The entity type is taken from a throwaway new object so that every template built below
        // shares one type.
        DynamicObjectType tplType = (DynamicObjectType)
                BusinessDataServiceHelper.newDynamicObject("emr_templateentity").getDataEntityType();
        List<DynamicObject> toSave = new ArrayList<>(16);
        List<TemplateMemberQuote> allQuotes = new ArrayList<>(16);
        // 记录 number -> 新 templateId，供后续更新视点
        Map<String, Long> templateIdMap = new HashMap<>(16);
        int successCount = 0;

        int index = 0;
        int size = pkg.getTemplates().size();
        // Ids are generated in bulk, one per template, including templates later skipped. The
        // index advances before the null-number check so ids[i] stays aligned with template i.
        // With three templates where the second has no number, the first gets ids[0], the third
        // gets ids[2], and ids[1] goes unused.
        long[] ids = GlobalIdUtil.genGlobalLongIds(size);
        // A second array supplies the group id, so each new template gets a group id of its own
        // next to its entity id.
        long[] groups = GlobalIdUtil.genGlobalLongIds(size);
        for (TemplateMainData template : pkg.getTemplates()) {
            long tplId = ids[index];
            long groupId = groups[index];
            index ++;

            if (template.getNumber() == null) {
                continue;
            }
            // One number already present in the model aborts the whole import. Nothing has been
            // saved yet, because saving happens only after the loop.
            if (existingNumbers.contains(template.getNumber())) {
                throw new KDBizException(ResManager.loadKDString("导入的模板【%s】编码重复。",
                        "TemplateImportService_2", "epm-emr-business", new Object[]{template.getNumber()}));
            }

            // The business domain is resolved by code through the package map. A missing map or an
            // unmapped code leaves null, and the check below turns that into an exception.
            Long bizDomainId = null;
            if (template.getBizDomainNumber() != null && pkg.getBizDomainCodeToId() != null) {
                bizDomainId = pkg.getBizDomainCodeToId().get(template.getBizDomainNumber());
            }

            if (IDUtils.isNull(bizDomainId)) {
                throw new KDBizException(ResManager.loadKDString("模板【%s】的业务域已失效，请重新导入。",
                        "TemplateImportService_3", "epm-emr-business", new Object[]{template.getNumber()}));
            }

            DynamicObject tplDyo = buildTemplateDynamicObject(tplType, template, modelId, bizDomainId, catalogId, tplId, groupId);
            toSave.add(tplDyo);

            // This reads back the id assigned from tplId, so the quotes can reference the template
            // before it is saved.
            long newTemplateId = tplDyo.getLong("id");
            // Only the values of this map are used later, as the set of templates whose viewpoints
            // are updated.
            templateIdMap.put(template.getNumber(), newTemplateId);

            List<TemplateMemberQuote> quotes = buildMemberQuotes(template, newTemplateId, modelId, pkg);
            allQuotes.addAll(quotes);
            // The count covers only templates actually built; templates skipped for a null number
            // are not counted.
            successCount++;
        }

        // When every template was skipped, nothing is written and a success result with a count of
        // 0 is returned.
        if (!toSave.isEmpty()) {
            // Templates are saved before the quotes that reference their ids, and the viewpoint
            // update runs last, all inside the same TXUtils.required callback.
            TXUtils.required(tx -> {
                SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
                if (!allQuotes.isEmpty()) {
                    TemplateMemberQuoteServiceImpl.getInstance().saveTemplateMemberQuote("emr_tplmemberquote", allQuotes);
                }

                // 更新新增的维度和字段
                handleExtraDimOrFields(pkg, templateIdMap, modelId);
            });
        }
        return TemplateImportResult.success(pkg.getFileName(), successCount);
    }

    /**
     * 构建模板动态对象.
     * @param tplType DynamicObjectType
     * @param template TemplateMainData
     * @param modelId 模型 id
     * @param bizDomainId 业务域 id
     * @param catalogId 目录 id
     * @param tplId 新模板 id
     * @param groupId 新模板分组 id
     * @return TemplateEntity
     */
    private DynamicObject buildTemplateDynamicObject(DynamicObjectType tplType, TemplateMainData template,
                                                     long modelId, Long bizDomainId, long catalogId, long tplId, long groupId) {
        // Every new template starts enabled at version 1, created by the current user with the
        // current time as its effective date.
        DynamicObject dyo = new DynamicObject(tplType);
        dyo.set("number", template.getNumber());
        dyo.set("model", modelId);
        dyo.set("templatetype", template.getTemplateType());
        dyo.set("templatecatalog", catalogId);
        dyo.set("status", StatusEnum.ENABLE.getCode());
        dyo.set("creator", RequestContext.get().getCurrUserId());
        dyo.set("effectivedate", new Date());
        dyo.set("versionnumber", 1);
        // The id is set explicitly from the pre-generated array rather than assigned at save time,
        // so it is known in advance.
        dyo.set("id", tplId);
        dyo.set("group", groupId);

        // 名称(多语言)
        if (template.getNameI18n() != null && !template.getNameI18n().isEmpty()) {
            // The name is copied language by language into a LocaleString; when the package has no
            // names, the name field stays unset.
            LocaleString ls = new LocaleString();
            for (Map.Entry<String, String> entry : template.getNameI18n().entrySet()) {
                ls.put(entry.getKey(), entry.getValue());
            }
            dyo.set("name", ls);
        }
        if (IDUtils.isNotNull(bizDomainId)) {
            dyo.set("businessdomain", bizDomainId);
        }

        // 构建 Sheet 分录，并修正 Sheet 数据中的属性值 id
        if (CollectionUtils.isNotEmpty(template.getSheets())) {
            DynamicObjectCollection sheetColl = dyo.getDynamicObjectCollection("sheetentry");
            for (TemplateSheetData sheet : template.getSheets()) {
                // Each sheet becomes a new sheetentry row in package order, and its seq is copied
                // from the data rather than recomputed.
                DynamicObject sheetDyo = sheetColl.addNew();
                sheetDyo.set("sheettype", sheet.getSheetType());
                sheetDyo.set("sheetname", sheet.getSheetName());
                sheetDyo.set("sheetparams", sheet.getSheetParams());
                sheetDyo.set("seq", sheet.getSeq());
                if (sheet.getSheetData() != null) {
                    // The callback maps a property value from the package, given as a property
                    // number and value number within a dimension, to that value's id in the target
                    // model. Its null return marks a value that cannot be resolved. The second
                    // element of the returned tuple is what gets stored as the sheet data.
                    sheetDyo.set("sheetdata", TemplateModelJSONUtil.correctIdValuesInSheetData(
                            sheet.getSheetData(), (pv, dimId) -> {
                                // A dimId of 0 means the dimension could not be resolved, so no
                                // property lookup is attempted.
                                if (pv.getPropNum() == null || pv.getNumber() == null || dimId == 0) {
                                    return null;
                                }
                                // The lookup goes through the target model's property cache for
                                // that dimension, first by property number and then by value
                                // number.
                                PropBean propBean = EpbsPropCacheHelper.get(modelId, dimId)
                                        .getProp(pv.getPropNum());
                                if (propBean == null) {
                                    return null;
                                }
                                IPropValue newPv = propBean.getPropValue(pv.getNumber());
                                return newPv != null ? newPv.getId() : null;
                            }).p2);
                }
                // Spread JSON is optional, and the column is left unset when the package carries
                // none.
                if (sheet.getSpreadJson() != null) {
                    sheetDyo.set("sheetspreadjson", sheet.getSpreadJson());
                }
            }
        }

        return dyo;
    }

    /**
     * 构建 TemplateMemberQuote 对象列表.
     * @param template TemplateMainData
     * @param templateId 模板 id
     * @param modelId 模型 id
     * @param pkg TemplateImportPackage
     * @return List(TemplateMemberQuote)
     */
    private List<TemplateMemberQuote> buildMemberQuotes(TemplateMainData template, long templateId,
                                                        long modelId, TemplateImportPackage pkg) {
        List<TemplateMemberQuote> result = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(template.getMemberQuotes())) {
            return result;
        }
        for (TemplateMemberQuoteData qd : template.getMemberQuotes()) {
            // resolveId yields 0 for a missing code, a missing map or an unmapped code, so these
            // ids never come back null.
            long bizModelId = resolveId(qd.getBizModelNumber(), pkg.getBizModelCodeToId());
            long dimId = resolveId(qd.getDimNumber(), pkg.getDimCodeToId());

            // 视图
            long viewId = 0;
            // Views are looked up in two levels, first by dimension number and then by view
            // number, and 0 stays when either level is missing.
            if (qd.getViewNumber() != null && qd.getDimNumber() != null && pkg.getViewCodeToId() != null
                    && pkg.getViewCodeToId().get(qd.getDimNumber()) != null) {
                    Long vid = pkg.getViewCodeToId().get(qd.getDimNumber()).get(qd.getViewNumber());
                    viewId = vid != null ? vid : 0;
            }
            // 成员
            long memberId = 0;
            // For property-type quotes the member number names a property value and is resolved
            // through the property cache. For example, with property P1, value V1 and dimId 100,
            // memberId becomes the id of V1 under P1 in dimension 100. Every other type looks the
            // member up in the package's member map for its dimension.
            if (QuoteTypeEnum.PROPERTY.getValue().equals(qd.getType())
                    && qd.getMemberNumber() != null && qd.getPropNumber() != null && dimId != 0) {
                PropBean propBean = EpbsPropCacheHelper.get(modelId, dimId).getProp(qd.getPropNumber());
                if (propBean != null) {
                    IPropValue pv = propBean.getPropValue(qd.getMemberNumber());
                    memberId = pv != null ? pv.getId() : 0;
                }
            } else if (qd.getMemberNumber() != null && pkg.getMemberCodeToId() != null
                    && qd.getDimNumber() != null && pkg.getMemberCodeToId().get(qd.getDimNumber()) != null) {
                    Long mid = pkg.getMemberCodeToId().get(qd.getDimNumber()).get(qd.getMemberNumber());
                    memberId = mid != null ? mid : 0;
            }
            // 字段
            long fieldId = resolveId(qd.getFieldNumber(),
                    pkg.getBizModelFieldCodeToId().get(qd.getBizModelNumber()));

            // propId is resolved whatever the quote type, so a property quote carries both the
            // value id in memberId and the property id in propId.
            long propId = 0;
            if (qd.getPropNumber() != null && dimId != 0) {
                PropBean propBean = EpbsPropCacheHelper.get(modelId, dimId).getProp(qd.getPropNumber());
                if (propBean != null) {
                    propId = propBean.getId();
                }
            }

            // All resolved ids go into the quote, with 0 standing for anything unresolved; type,
            // use type, ranges, dseq and the filter condition are copied from the package as they
            // are.
            TemplateMemberQuote quote = new TemplateMemberQuote(
                    modelId, templateId,
                    bizModelId, dimId, memberId,
                    qd.getType(), qd.getUseType(), qd.getRange(),
                    viewId, qd.getDseq(), qd.getDataRange(),
                    fieldId, propId, qd.getFilterCondition());
            result.add(quote);
        }
        return result;
    }

    /**
     * 查询模型下已存在的模板编码
     * @param numbers 模板编码列表
     * @param modelId 模型 id
     * @return Set(String)
     */
    private Set<String> queryExistingNumbers(List<String> numbers, long modelId) {
        // An empty list returns at once so that no IN query is issued with no values.
        if (CollectionUtils.isEmpty(numbers)) {
            return new HashSet<>();
        }
        // Only the number column is fetched, and the model filter means the same numbers in other
        // models do not count as duplicates.
        DynamicObjectCollection rows = QueryServiceHelper.query("emr_templateentity", "number",
                new QFilter("number", "in", numbers)
                        .and("model", "=", modelId)
                        .toArray());
        Set<String> result = new HashSet<>(rows.size()*2);
        for (DynamicObject row : rows) {
            result.add(row.getString("number"));
        }
        return result;
    }

    /**
     * Returns 0 for a null code, a null map, a missing entry, or an id that IDUtils treats as
     * null, so callers only have to compare against 0.
     */
    private long resolveId(String code, Map<String, Long> codeToId) {
        if (code == null || codeToId == null) {
            return 0;
        }
        Long id = codeToId.get(code);
        return id != null && IDUtils.isNotNull(id) ? id : 0;
    }


    /**
     * 导入维度和字段.
     * @param pkg TemplateImportPackage
     * @param templateIdMap 模板编码 -> 新模板 id
     * @param modelId 模型 id
     */
    public void handleExtraDimOrFields(TemplateImportPackage pkg, Map<String, Long> templateIdMap, long modelId) {
        // Nothing happens when the package has no extra business-model dimensions or when no
        // template was imported.
        if (pkg == null
                || MapUtils.isEmpty(pkg.getExtraBizModelDims())
                || MapUtils.isEmpty(templateIdMap)) {
            return;
        }

        // The model cache is fetched once and then reused for every business model in the package.
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        for (Map.Entry<Long, Set<String>> entry : pkg.getExtraBizModelDims().entrySet()) {
            Map<BaseBean, Tuple<Long, Long>> dimAndMember =
                    new HashMap<>(16);

            // updateViewpoint runs for every entry, even when dimAndMember stays empty, as it does
            // for a non-multidimensional model or when no dimension has a default member. Each
            // call covers all the newly imported template ids.
            Long bizModelId = entry.getKey();
            BizModelBean bizModelBean = modelCache.getBizModelById(bizModelId);
            // 只有多维模型，才有维度
            if (bizModelBean.isMultiModel() && CollectionUtils.isNotEmpty(entry.getValue())) {
                // Only dimensions named in this set that also have a non-null dimension id are
                // taken into account.
                Set<String> extraDimNums = entry.getValue();
                Collection<IBizModelDim> bizModelDimCollection = bizModelBean.getBizModelDimCollection();
                for (IBizModelDim bizModelDim : bizModelDimCollection) {
                    if (!extraDimNums.contains(bizModelDim.getNumber())
                            || IDUtils.isNull(bizModelDim.getDimensionId())) {
                        continue;
                    }
                    // 设置为维度默认成员
                    MemberBean defaultMember = bizModelDim.getDefaultMember();
                    // A dimension without a default member is left out of the map, so its
                    // viewpoint is not set here.
                    if (defaultMember != null) {
                        // The tuple pairs the default member's id with its view id and is keyed by
                        // the dimension bean.
                        Tuple<Long, Long> node = Tuple.create(defaultMember.getId(), defaultMember.getViewId());
                        dimAndMember.put(bizModelDim.getDimensionBean(), node);
                    }
                }
            }

            // 更新视点
            TemplateServiceImpl.getInstance(null)
                    .updateViewpoint("emr_templateentity", "emr_tplmemberquote",
                            modelId, bizModelId, dimAndMember, Sets.newHashSet(templateIdMap.values()));
        }
    }




}

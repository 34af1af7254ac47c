/*
 * Caches template models per model id and template id in the account's template cache. get loads
 * one template through a template service on a miss. batchGet serves hits from the cache and loads
 * all misses with one query on emr_templateentity, then lets the service complete the models and
 * caches each one. The invalidate methods remove the same keys that get and batchGet write.
 */
package kd.epm.emr.business.cache.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.cache.factory.EmrCacheGenFactory;
import kd.epm.emr.business.template.ITemplateModel;
import kd.epm.emr.business.template.model.EmrTemplateInfo;
import kd.epm.emr.business.template.model.TemplateInfo;
import kd.epm.emr.business.template.service.ITemplateService;
import kd.epm.emr.business.template.service.impl.TemplateMemberServiceImpl;
import kd.epm.emr.business.template.service.impl.TemplateServiceImpl;
import kd.epm.epbs.common.cache.ICache;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;

public class TemplateCacheHelper {

    protected static final String TEMPLATE_CACHE_PREFIX = "TemplateCacheHelper_";

    private static String getCacheKey(Long modelId, Long templateId) {
        // Model 7 and template 42 give TemplateCacheHelper_7_42, so a template is cached
        // separately under each model id.
        return TEMPLATE_CACHE_PREFIX + modelId + "_" + templateId;
    }

    public static ITemplateModel get(Long modelId, Long templateId) {
        return (ITemplateModel) EmrCacheGenFactory.getTemplateCache().getOrLoad(getCacheKey(modelId, templateId),
                () -> {
                    ITemplateModel templateModel = getTemplateService(modelId).getTemplateModel(
                            EmrTemplateInfo.class.getName(), templateId);
                    return templateModel;
                });
    }

    public static Map<Long, ITemplateModel> batchGet(Long modelId, Set<Long> templateIds) {

        // A null model id or no template ids returns a new empty map without touching the cache.
        if (IDUtils.isNull(modelId) || CollectionUtils.isEmpty(templateIds)) {
            return new HashMap<>(16);
        }

        ICache cache = EmrCacheGenFactory.getTemplateCache();
        Map<Long, ITemplateModel> templateModels = new HashMap<>(templateIds.size());
        Set<Long> notCached = new HashSet<>(templateIds.size());


        for (Long templateId : templateIds) {
            Object obj;
            // The instanceof test also treats a null lookup as a miss.
            if ((obj = cache.getIfPresent(getCacheKey(modelId, templateId))) instanceof ITemplateModel) {
                templateModels.put(templateId, (ITemplateModel) obj);
            } else {
                notCached.add(templateId);
            }
        }
        if (CollectionUtils.isNotEmpty(notCached)) {
            // The query fields are the union of the base and big field lists, joined with commas;
            // the set drops duplicates.
            Set<String> selects = new HashSet<>(TemplateInfo.baseFields);//手工拼的查询字段
            selects.addAll(TemplateInfo.BigFields);

            DynamicObjectCollection col = QueryServiceHelper.query("emr_templateentity", String.join(",", selects),
                    new QFilter[] { new QFilter("id", "in", notCached) });

            // Rows become template infos through genModel(e, false). The service then builds full
            // models from them, fetching sub-table data as the comment below notes.
            List<TemplateInfo> templateInfos = (List) col.stream().map(e -> new EmrTemplateInfo().genModel(e, false))
                    .collect(Collectors.toList());

            // 查询子表数据
            for (ITemplateModel templateModel : getTemplateService(modelId).getTemplateModels(templateInfos)) {
                // The cache and the result map are keyed by the id read back from the model, so a
                // requested id with no row stays absent from the result.
                long templateId = templateModel.getTemplateBaseInfo().getId();
                cache.put(getCacheKey(modelId, templateId), templateModel);
                templateModels.put(templateId, templateModel);
            }
        }

        return templateModels;
    }

    public static void invalidateCache(Long modelId, Long templateId) {
        EmrCacheGenFactory.getTemplateCache().invalidateByKeys(new String[] { getCacheKey(modelId, templateId) });
    }

    public static void batchInvalidateCache(Long modelId, Set<Long> templateIds) {
        if (CollectionUtils.isNotEmpty(templateIds)) {
            String[] cacheKeys = templateIds.stream().map(e -> getCacheKey(modelId, e)).toArray(String[]::new);
            EmrCacheGenFactory.getTemplateCache().invalidateByKeys(cacheKeys);
        }
    }

    private static ITemplateService getTemplateService(Long modelId) {
        // For each call, builds a member service bound to the model id and passes it to
        // TemplateServiceImpl.getInstance.
        return TemplateServiceImpl.getInstance(new InnerTemplateMemberService(modelId));
    }

    private static class InnerTemplateMemberService extends TemplateMemberServiceImpl {

        public InnerTemplateMemberService(Long modelId) {
            super(modelId);
        }
    }
}

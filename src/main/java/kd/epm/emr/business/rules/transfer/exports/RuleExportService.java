/*
 * Turns a set of selected rule ids into one gzip-compressed, Base64-encoded export string. export
 * loads the rule records and converts each one to a RuleBean. It then passes every bean to an
 * IdCollector, which walks models, logics, scope dimensions, expressions, factors and members and
 * sorts each id it finds into a typed set. The collector resolves those ids to numbers, either
 * through the model and member caches or through batch queries, and returns them as IdMappings. A
 * SHA-256 digest of the rules JSON and the mappings JSON is stored in the package, and the whole
 * package is then serialized, compressed and encoded.
 */
package kd.epm.emr.business.rules.transfer.exports;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.rules.utils.RuleSaveHelper;
import kd.epm.emr.common.model.cache.EmrMemberCache;
import kd.epm.emr.common.model.cache.EmrMemberCacheHelper;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.common.model.transfer.IdMappingItem;
import kd.epm.emr.common.model.transfer.IdMappings;
import kd.epm.emr.common.model.transfer.RuleExportPackage;
import kd.epm.emr.common.rules.RuleErrorCode;
import kd.epm.epbs.business.rules.models.RuleBean;
import kd.epm.epbs.business.rules.models.RuleExpressionItem;
import kd.epm.epbs.business.rules.models.RuleFactor;
import kd.epm.epbs.business.rules.models.RuleLogic;
import kd.epm.epbs.business.rules.models.RuleMember;
import kd.epm.epbs.business.rules.models.RuleScopeDim;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.util.GZIPUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.Pair;

/**
 * 计算规则导出服务
 */
public class RuleExportService {

    public static final Log LOG = LogFactory.getLog(RuleExportService.class);
    /**
     * Written into each package as its export version.
     */
    private static final String VERSION = "1.0";
    /**
     * Local time to whole seconds with no zone or offset, so the value reads the same as the
     * server clock.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    /**
     * 导出
     *
     * @param selectedIds 选中的规则ID列表
     * @return 导出数据的base64字符串，未选中规则时返回null
     */
    public String export(Set<Long> selectedIds) {

        // Nothing is loaded or built for a null or empty selection; callers must handle the null
        // result.
        if (selectedIds == null || selectedIds.isEmpty()) {
            return null;
        }

        // 1. 加载规则数据并转为RuleBean
        DynamicObject[] ruleDys = BusinessDataServiceHelper.load(selectedIds.toArray(),
                EntityMetadataCache.getDataEntityType("emr_rule_entity"));
        // Beans keep the order returned by the load, and the same list feeds both the package and
        // the checksum.
        List<RuleBean> ruleBeans = new ArrayList<>(ruleDys.length);
        for (DynamicObject dy : ruleDys) {
            RuleBean ruleBean = RuleSaveHelper.fromDynamicObject(dy);
            ruleBeans.add(ruleBean);
        }

        // 2. 一次性遍历所有规则，收集所有ID
        IdCollector collector = new IdCollector();
        // Order matters: collect adds a rule's model id before walking its logics, and dimension
        // checks only use the models gathered so far. An id in an earlier rule that belongs only
        // to a later rule's model is therefore filed as a field or factor, not as a dimension.
        for (RuleBean ruleBean : ruleBeans) {
            collector.collect(ruleBean);
        }

        // 3. 构建idMappings（包含所有需要的ID映射）
        IdMappings idMappings = collector.buildIdMappings();

        // 4. 构建导出包
        RuleExportPackage exportPackage = new RuleExportPackage();
        exportPackage.setFileType("RULE");
        exportPackage.setExportVersion(VERSION);
        exportPackage.setExportTime(LocalDateTime.now().format(DATE_TIME_FORMATTER));
        // The package holds its own copy of the list, separate from the ruleBeans used for the
        // digest.
        exportPackage.setRules(new ArrayList<>(ruleBeans));
        exportPackage.setIdMappings(idMappings);

        // 5. 计算SHA-256摘要
        String rulesJson = JSONUtils.toJson(ruleBeans);
        String idMappingsJson = JSONUtils.toJson(idMappings);
        String Checksum = sha256Hex(rulesJson, idMappingsJson);
        exportPackage.setChecksum(Checksum);

        // 6. 序列化整体完整导出数据，分别执行压缩和base64转码
        String packageJson = JSONUtils.toJson(exportPackage);
        // Serializes the whole package, checksum included, then compresses and Base64-encodes it.
        return GZIPUtils.zipAndBase64(packageJson);
    }

    /**
     * 对多段内容计算SHA-256摘要
     *
     * @param parts 待计算摘要的字符串内容
     * @return SHA-256摘要的Hex值
     */
    private String sha256Hex(String... parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Parts are hashed as one UTF-8 byte stream in argument order, so swapping them
            // changes the digest. A null part throws inside the try and ends up as the checksum
            // error below.
            for (String part : parts) {
                digest.update(part.getBytes(StandardCharsets.UTF_8));
            }
            byte[] hash = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte b : hash) {
                // The mask turns the signed byte into 0–255 and %02x pads it to two lowercase hex
                // digits; a byte of -1 gives "ff" and 10 gives "0a". The 32-byte hash therefore
                // yields 64 characters.
                hexString.append(String.format("%02x", b & 0xff));
            }
            return hexString.toString();
        } catch (Exception e) {
            LOG.error("SHA-256 计算失败", e);
            throw new KDBizException(RuleErrorCode.EXPORTRULE_CHECKSUM_FAIL.create(), new Object[0]);
        }
    }

    /**
     * ID收集器：收集规则中引用的所有ID
     */
    private static class IdCollector {
        /**
         * Every set is a LinkedHashSet, so repeats across rules are dropped and ids keep the order
         * they were first seen in. The mapping lists are built in that same order.
         */
        private final Set<Long> modelIds = new LinkedHashSet<>();
        private final Set<String> bizModelIds = new LinkedHashSet<>();
        private final Set<String> domainIds = new LinkedHashSet<>();
        private final Set<String> dimensionIds = new LinkedHashSet<>();
        private final Set<String> memberIds = new LinkedHashSet<>();
        private final Set<String> fieldIds = new LinkedHashSet<>();
        private final Set<String> categoryIds = new LinkedHashSet<>();
        private final Set<Long> templateIds = new LinkedHashSet<>();
        private final Set<String> factorIds = new LinkedHashSet<>();

        void collect(RuleBean ruleBean) {
            // A model id that is not a number throws NumberFormatException here, outside any
            // catch, and the whole export fails.
            if (ruleBean.getModelId() != null && !ruleBean.getModelId().isEmpty()) {
                modelIds.add(Long.parseLong(ruleBean.getModelId()));
            }
            // The rule's model id is also stored as a biz model id, so it gets an entry in the biz
            // model mapping.
            collectIfPresent(bizModelIds, ruleBean.getModelId());
            collectIfPresent(domainIds, ruleBean.getDomainId());
            collectIfPresent(categoryIds, ruleBean.getCategoryId());
            if (ruleBean.getTemplates() != null) {
                // Only the first element of each template pair is collected.
                for (Pair<Long, Long> template : ruleBean.getTemplates()) {
                    if (template.p1 != null) {
                        templateIds.add(template.p1);
                    }
                }
            }
            if (ruleBean.getLogics() != null) {
                for (RuleLogic logic : ruleBean.getLogics()) {
                    collectLogic(logic, ruleBean.getModelId());
                }
            }
        }

        private void collectLogic(RuleLogic logic, String defaultModelId) {
            // The logic's owning value is treated as a biz model id.
            if (logic.getLogicBelong() != null) {
                collectIfPresent(bizModelIds, logic.getLogicBelong().getValue());
            }
            if (logic.getScope() != null) {
                for (RuleScopeDim scopeDim : logic.getScope()) {
                    collectScopeDim(scopeDim, defaultModelId);
                }
            }
            if (logic.getExpressions() != null) {
                for (RuleExpressionItem expression : logic.getExpressions()) {
                    collectExpression(expression);
                }
            }
        }

        private void collectScopeDim(RuleScopeDim scopeDim, String defaultModelId) {
            if (scopeDim == null) {
                return;
            }
            // 判断id是维度还是字段
            String id = scopeDim.getId();
            // An id counts as a dimension if the cache of any model collected so far resolves it;
            // otherwise it goes to fieldIds. With no models collected, every id becomes a field.
            if (id != null && !id.isEmpty()) {
                boolean isDimension = false;
                // 尝试从模型缓存中判断是否是维度
                for (Long modelId : modelIds) {
                    if (isDimensionId(id, modelId)) {
                        isDimension = true;
                        break;
                    }
                }
                if (isDimension) {
                    collectIfPresent(dimensionIds, id);
                } else {
                    collectIfPresent(fieldIds, id); // 字段ID也在fields映射中
                }
            }
            // Included members and excepted members both go into the same memberIds set.
            if (scopeDim.getMembers() != null) {
                for (RuleMember member : scopeDim.getMembers()) {
                    collectMember(member);
                }
            }
            if (scopeDim.getExcepts() != null) {
                for (RuleMember member : scopeDim.getExcepts()) {
                    collectMember(member);
                }
            }
        }

        private void collectExpression(RuleExpressionItem expression) {
            if (expression == null) {
                return;
            }
            if (expression.getModel() != null) {
                collectIfPresent(bizModelIds, expression.getModel().getId());
            }
            if (expression.getRuleFactors() != null) {
                for (RuleFactor factor : expression.getRuleFactors()) {
                    collectFactor(factor);
                }
            }
        }

        private void collectFactor(RuleFactor factor) {
            if (factor == null) {
                return;
            }
            if (factor.getId() != null && !factor.getId().isEmpty()) {
                // 判断id是维度还是因子
                String id = factor.getId();
                boolean isDimension = false;
                for (Long modelId : modelIds) {
                    if (isDimensionId(id, modelId)) {
                        isDimension = true;
                        break;
                    }
                }
                if (isDimension) {
                    collectIfPresent(dimensionIds, id);
                } else {
                    // An id that is not a dimension is taken as a factor and later looked up in
                    // the shared factor table.
                    factorIds.add(id);
                }
            }
            if (factor.getMembers() != null) {
                for (RuleMember member : factor.getMembers()) {
                    collectMember(member);
                }
            }
        }

        private void collectMember(RuleMember member) {
            // Null members and members with a null or empty id are skipped without error.
            if (member == null || member.getId() == null || member.getId().isEmpty()) {
                return;
            }
            memberIds.add(member.getId());
        }

        private static void collectIfPresent(Set<String> set, String value) {
            if (value != null && !value.isEmpty()) {
                set.add(value);
            }
        }

        /**
         * 判断ID是否是维度ID
         */
        private static boolean isDimensionId(String idStr, long modelId) {
            // Only a thrown exception, from a non-numeric id or from the cache lookup, gives
            // false. The looked-up value is never inspected, so a lookup that returns without
            // throwing counts as a dimension.
            try {
                long id = Long.parseLong(idStr);
                // 能从模型缓存中取到维度即视为维度ID
                EmrModelCache cache = EmrModelCacheHelper.get(modelId);
                cache.getDimensionById(id);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * 构建idMappings（一次性构建所有映射）
         */
        IdMappings buildIdMappings() {
            // Biz models, dimensions, members and fields are resolved one id at a time through
            // caches, while domains, categories, templates and factors each use one batch query.
            // Any id that resolves to no number is left out of the mappings.
            IdMappings mappings = new IdMappings();

            // 业务模型映射
            for (String id : bizModelIds) {
                String number = getBizModelNumber(id);
                if (number != null) {
                    mappings.getBizModel().add(new IdMappingItem(id, number));
                }
            }

            // 业务领域映射
            if (!domainIds.isEmpty()) {
                // Only ids found in the domain table come back, so unknown domain ids are left out
                // of the mappings.
                mappings.getDomain().addAll(batchQueryDomainNumbers(domainIds));
            }

            // 维度映射
            for (String id : dimensionIds) {
                String number = getDimensionNumber(id);
                if (number != null) {
                    mappings.getDimension().add(new IdMappingItem(id, number));
                }
            }

            // 成员映射
            for (String id : memberIds) {
                String number = getMemberNumber(id);
                if (number != null) {
                    mappings.getMember().add(new IdMappingItem(id, number));
                }
            }

            // 字段映射
            for (String id : fieldIds) {
                String number = getFieldNumber(id);
                if (number != null) {
                    mappings.getField().add(new IdMappingItem(id, number));
                }
            }

            // 规则类别映射
            if (!categoryIds.isEmpty()) {
                mappings.getCategory().addAll(batchQueryCategoryNumbers(categoryIds));
            }

            // 模板映射
            if (!templateIds.isEmpty()) {
                mappings.getTemplate().addAll(batchQueryTemplateNumbers(templateIds));
            }

            // 因子映射
            if (!factorIds.isEmpty()) {
                mappings.getFactor().addAll(batchQueryFactorNumbers(factorIds));
            }

            return mappings;
        }

        /**
         * 获取业务模型编码
         */
        private String getBizModelNumber(String id) {
            // Models are tried in collection order and the first one whose cache gives a bean
            // wins. If getBizModelById returns null, getNumber throws, the inner catch swallows it
            // and the next model is tried. A non-numeric id falls to the outer catch and gives
            // null.
            try {
                long bizModelId = Long.parseLong(id);
                // 尝试从所有模型缓存中查找
                for (Long modelId : modelIds) {
                    try {
                        EmrModelCache cache = EmrModelCacheHelper.get(modelId);
                        BizModelBean bizModelBean = cache.getBizModelById(bizModelId);
                        return bizModelBean.getNumber();
                    } catch (Exception ignored) {
                    }
                }
                return null;
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * 获取维度编码
         */
        private String getDimensionNumber(String id) {
            try {
                long dimId = Long.parseLong(id);
                // 尝试从所有模型缓存中查找
                for (Long modelId : modelIds) {
                    try {
                        EmrModelCache cache = EmrModelCacheHelper.get(modelId);
                        // The cast and the number read sit inside the inner try, so a missing or
                        // unexpected entry just moves on to the next model.
                        DimensionBean dimBean = (DimensionBean) cache.getDimensionById(dimId);
                        return dimBean.getNumber();
                    } catch (Exception ignored) {
                    }
                }
                return null;
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * 获取成员编码
         */
        private String getMemberNumber(String id) {
            try {
                long memberId = Long.parseLong(id);
                // 尝试从所有模型的所有维度缓存中查找
                for (Long modelId : modelIds) {
                    EmrModelCache modelCache = EmrModelCacheHelper.get(modelId);
                    // Searches every dimension of every collected model and stops at the first
                    // member cache that holds the id.
                    for (Object dimObj : modelCache.getDimensionCollection()) {
                        DimensionBean dim = (DimensionBean) dimObj;
                        try {
                            EmrMemberCache memberCache = EmrMemberCacheHelper.get(modelId, dim.getId());
                            MemberBean member = memberCache.getMember(memberId);
                            if (member != null) {
                                // 编码格式：维度编码|视图编码|成员编码
                                String dimNumber = dim.getNumber();
                                ViewBean view = modelCache.getViewById(member.getViewId());
                                String viewNumber = view != null ? view.getNumber() : "";
                                // If the dimension number is ENT and the member number is M01 but
                                // the view is not found, the result is "ENT||M01", with an empty
                                // middle part.
                                return dimNumber + "|" + viewNumber + "|" + member.getNumber();
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
                return null;
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * 获取字段编码
         */
        private String getFieldNumber(String id) {
            try {
                long fieldId = Long.parseLong(id);
                for (Long modelId : modelIds) {
                    try {
                        EmrModelCache cache = EmrModelCacheHelper.get(modelId);
                        for (Object bizModelObj : cache.getBizModelCollection()) {
                            BizModelBean bizModel = (BizModelBean) bizModelObj;
                            // The first biz model, within the first model, that contains the field
                            // decides the biz model prefix of the result.
                            IBizModelDim field = bizModel.getBizModelDim(fieldId);
                            if (field != null) {
                                // 编码格式：业务模型编码|字段编码
                                return bizModel.getNumber() + "|" + field.getNumber();
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
                return null;
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * 批量查询业务领域编码
         */
        private List<IdMappingItem> batchQueryDomainNumbers(Set<String> domainIds) {
            if (domainIds == null || domainIds.isEmpty()) {
                return Collections.emptyList();
            }
            // Every id is parsed as a long before the query, and a non-numeric id throws here,
            // uncaught.
            Set<Long> ids = domainIds.stream().map(Long::parseLong).collect(Collectors.toSet());
            DynamicObjectCollection docs = QueryServiceHelper.query("emr_businessdomain",
                    "id,number", new QFilter("id", "in", ids).toArray());
            List<IdMappingItem> items = new ArrayList<>(docs.size());
            for (DynamicObject doc : docs) {
                // Keys are rebuilt from the stored long, so they follow that number's decimal
                // form.
                items.add(new IdMappingItem(String.valueOf(doc.getLong("id")), doc.getString("number")));
            }
            return items;
        }

        /**
         * 批量查询规则类别编码
         */
        private List<IdMappingItem> batchQueryCategoryNumbers(Set<String> categoryIds) {
            if (categoryIds == null || categoryIds.isEmpty()) {
                return Collections.emptyList();
            }
            Set<Long> ids = categoryIds.stream().map(Long::parseLong).collect(Collectors.toSet());
            // Same pattern as the domain query: one IN query, with ids that have no row left out.
            DynamicObjectCollection docs = QueryServiceHelper.query("emr_rule_category",
                    "id,number", new QFilter("id", "in", ids).toArray());
            List<IdMappingItem> items = new ArrayList<>(docs.size());
            for (DynamicObject doc : docs) {
                items.add(new IdMappingItem(String.valueOf(doc.getLong("id")), doc.getString("number")));
            }
            return items;
        }

        /**
         * 批量查询模板编码
         */
        private List<IdMappingItem> batchQueryTemplateNumbers(Set<Long> templateIds) {
            if (templateIds == null || templateIds.isEmpty()) {
                return Collections.emptyList();
            }
            // Template ids are already Long, so they go to the filter without parsing.
            DynamicObjectCollection docs = QueryServiceHelper.query("emr_templateentity",
                    "id,number,group", new QFilter("id", "in", templateIds).toArray());
            List<IdMappingItem> items = new ArrayList<>(docs.size());
            for (DynamicObject doc : docs) {
                items.add(new IdMappingItem(String.valueOf(doc.getLong("id")), doc.getString("number")));
            }
            return items;
        }

        /**
         * 批量查询因子编码
         */
        private List<IdMappingItem> batchQueryFactorNumbers(Set<String> factorIds) {
            if (factorIds == null || factorIds.isEmpty()) {
                return Collections.emptyList();
            }
            Set<Long> ids = factorIds.stream().map(Long::parseLong).collect(Collectors.toSet());
            // Factor ids are every non-dimension factor id collected, and ids with no row in the
            // shared factor table get no mapping.
            DynamicObjectCollection docs = QueryServiceHelper.query("emr_sharefactor_entity",
                    "id,number", new QFilter("id", "in", ids).toArray());
            List<IdMappingItem> items = new ArrayList<>(docs.size());
            for (DynamicObject doc : docs) {
                items.add(new IdMappingItem(String.valueOf(doc.getLong("id")), doc.getString("number")));
            }
            return items;
        }
    }
}

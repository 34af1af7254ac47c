/*
 * Imports allocation (share) rules from an exported package into a target model, domain and
 * category. importRules unzips and Base64-decodes the payload, parses it into a RuleExportPackage,
 * and checks its file type and SHA-256 checksum. It then maps the ids listed in the package's id
 * mappings to target ids by looking up business numbers in the target model cache and in queried
 * tables. Every unresolved number is collected and thrown as one error before any rule is written.
 * After that, each rule is rewritten with new ids and target properties and then either inserted
 * or written over the existing rule with the same number; failures for single rules go into a
 * ShareRuleImportResult instead of stopping the batch. The targetModelCache field is set inside
 * resolveIds and read by the resolvers it calls, so those resolvers depend on that call order.
 */
package kd.epm.emr.business.rules.transfer.imports;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.rules.sharerule.models.ShareRulePageVo;
import kd.epm.emr.business.rules.sharerule.utils.ShareRuleHelper;
import kd.epm.emr.business.rules.utils.RuleImportHelper;
import kd.epm.emr.business.rules.utils.RuleSaveHelper;
import kd.epm.emr.common.enums.ExportFileTypeEnum;
import kd.epm.emr.common.model.cache.EmrMemberCache;
import kd.epm.emr.common.model.cache.EmrMemberCacheHelper;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.common.model.transfer.IdMappingItem;
import kd.epm.emr.common.model.transfer.IdMappings;
import kd.epm.emr.common.model.transfer.RuleExportPackage;
import kd.epm.emr.common.rules.RuleErrorCode;
import kd.epm.epbs.business.rules.models.RuleBean;
import kd.epm.epbs.business.rules.models.RuleLogic;
import kd.epm.epbs.common.enums.ImportEnum;
import kd.epm.epbs.common.enums.RuleStatusEnum;
import kd.epm.epbs.common.enums.RuleTypeEnum;
import kd.epm.epbs.common.enums.status.StatusEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.GZIPUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 分摊规则导入服务
 */
public class ShareRuleImportService {

    /**
     * Records each failure of a single rule with its stack trace; the user-facing message goes
     * into the result separately.
     */
    private static final Log LOG = LogFactory.getLog(ShareRuleImportService.class);
    /**
     * Model cache of the target model, assigned at the start of resolveIds and then read by the
     * data model, dimension, member, field and mapping resolvers. It is null until resolveIds
     * runs, and each import replaces it, so an instance holds the cache of its most recent import.
     */
    private EmrModelCache targetModelCache;

    /**
     * 导入分摊规则
     */
    public ShareRuleImportResult  importRules(String fileData, long targetModelId, long targetDomainId,
                                String targetCategoryId, ImportEnum importMode ){
        // 1. 解压缩 + JSON 解析
        String json = GZIPUtils.unZipAndBase64(fileData);
        // fileData is expected to be Base64 text of gzipped JSON; if parsing yields null, validate
        // rejects the package.
        RuleExportPackage pkg = JSONUtils.parse(json, RuleExportPackage.class);

        // 2. 校验
        validate(pkg);

        // 3. 解析 ID 映射
        Map<Long, Long> oldNewIdMap = resolveIds(pkg.getIdMappings(), targetModelId, targetDomainId);

        // 4. 检查规则编码冲突
        List<RuleBean> ruleBeans = pkg.getRules();
        // One query fetches the target's existing share rules whose numbers appear in the package,
        // keyed by number, so the loop can choose between insert and overwrite without a query per
        // rule.
        Map<String, DynamicObject> existingRuleMap = queryExistingRules(ruleBeans, targetModelId, targetDomainId);

        // 5. 逐条导入
        ShareRuleImportResult result = new ShareRuleImportResult();
        // Each rule runs in its own try block: an exception during id replacement, preparation or
        // saving is logged and added as a failure message, and the loop continues, so rules
        // already saved stay saved when a later one fails.
        for (RuleBean ruleBean : ruleBeans) {
            try {
                String ruleNumber = ruleBean.getNumber();
                boolean exists = existingRuleMap.containsKey(ruleNumber);

                // In new-only mode, a number already present in the target is reported as a
                // failure and the rule is skipped without changes.
                if (exists && ImportEnum.IMPORTTYPE_NEW.equals(importMode)) {
                    String msg = String.format(RuleErrorCode.IMPORTSHARERULE_EXISTNUMBER
                            .create(ruleNumber).getMessage());
                    result.addFailedMessage(msg);
                    continue;
                }

                // ID 替换
                replaceLogicIds(ruleBean, oldNewIdMap);

                // 设置目标环境属性
                prepareRuleBean(ruleBean, targetModelId, targetDomainId, targetCategoryId, oldNewIdMap);

                // By this point the logic scripts carry target ids and the logic ids are cleared.
                // In overwrite mode the bean takes the existing row's id and sequence, so
                // updateOneRule replaces that row in place and keeps its position in the list.
                if (exists && ImportEnum.IMPORTTYPE_ADDANDUPADTA.equals(importMode)) {
                    // 覆盖模式 - 直接更新，保持原有 sequence 不变
                    DynamicObject existingRule = existingRuleMap.get(ruleNumber);
                    ruleBean.setId(String.valueOf(existingRule.getLong("id")));
                    // 保持原有顺序号
                    ruleBean.setSequence(existingRule.getInt("sequence"));
                    RuleSaveHelper.updateOneRule(ruleBean, true);
                    result.incrementUpdate();
                    result.addSuccessNumber(ruleNumber);
                } else {
                    // 追加模式或不存在 - 新增
                    ruleBean.setId(null);
                    RuleSaveHelper.saveOneRule(ruleBean);
                    result.incrementAdd();
                    result.addSuccessNumber(ruleNumber);
                }
            } catch (Exception e) {
                LOG.error("分摊规则导入失败: " + ruleBean.getNumber(), e);
                // The message is prefixed with the rule number so the caller can tell which rule
                // failed.
                result.addFailedMessage(ruleBean.getNumber() + ": " + e.getMessage());
            }
        }
        // The result carries the add and update counts, the numbers saved and the failure
        // messages.
        return result;
    }

    /**
     * 准备规则 Bean 属性
     */
    private void prepareRuleBean(RuleBean ruleBean, long targetModelId, long targetDomainId,
                                  String targetCategoryId, Map<Long, Long> oldNewIdMap) {
        // 设置目标环境
        ruleBean.setModelId(String.valueOf(targetModelId));
        // Model, domain and category always come from the import target, never from the package.
        ruleBean.setDomainId(String.valueOf(targetDomainId));
        ruleBean.setCategoryId(targetCategoryId);

        // 重置运行态
        ruleBean.setRuleType(RuleTypeEnum.CONFIG_SHARE.getValue());
        // Rule type is forced to share, the source type is marked as imported, and the rule is
        // enabled whatever its state in the package.
        ruleBean.setSourceType(String.valueOf(RuleStatusEnum.RuleSourceTypeEnum.IMPORT.getValue()));
        ruleBean.setStatus(RuleStatusEnum.ENABLE.getStatus());

        // 转换报表模板ID（旧→新）
        if (ruleBean.getTemplates() != null && !ruleBean.getTemplates().isEmpty()) {
            // Builds a new list rather than editing the package's pairs in place.
            List<Pair<Long, Long>> newTemplates = new ArrayList<>(ruleBean.getTemplates().size());
            for (Pair<Long, Long> template : ruleBean.getTemplates()) {
                // Only the first element of each pair is remapped, and ids with no entry keep
                // their old value instead of being dropped. For example, (100, 5) with 100→900 in
                // the map becomes (900, 5); with no entry it stays (100, 5).
                Long newTemplateId = oldNewIdMap.getOrDefault(template.p1, template.p1);
                newTemplates.add(Pair.onePair(newTemplateId, template.p2));
            }
            ruleBean.setTemplates(newTemplates);
        } else {
            // A null or empty template list becomes an empty list, so the saved bean never carries
            // null templates.
            ruleBean.setTemplates(new ArrayList<>());
        }

        // 清空规则逻辑ID
        if (ruleBean.getLogics() != null) {
            for (RuleLogic logic : ruleBean.getLogics()) {
                // Clearing each logic id makes the logics save as new records. The committed
                // expressions are dropped and each logic is marked saved-but-unsubmitted and
                // enabled, so only the draft script expression carries over.
                logic.setId(null);
                logic.setCommitScriptExpression(null);
                logic.setCommitJsExpression(null);
                logic.setDisplayStatus(RuleStatusEnum.RuleLogicStatusEnum.SaveUnSubmit);
                logic.setIsEnable(true);
            }
        }
    }

    /**
     * 校验导入包
     */
    private void validate(RuleExportPackage pkg) {
        if (pkg == null) {
            // A null package is reported with the checksum error code, the same code used when the
            // checksum differs.
            throw new KDBizException(RuleErrorCode.IMPORTSHARERULE_CHECKSUM_MISMATCH.create(), new Object[0]);
        }

        // 文件类型校验
        if (!ExportFileTypeEnum.SHARE_RULE.getCode().equals(pkg.getFileType())) {
            // The file type must equal the share-rule export code, so packages of other kinds are
            // rejected before any lookups run.
            throw new KDBizException(RuleErrorCode.IMPORTSHARERULE_FILETYPE_MISMATCH.create(), new Object[0]);
        }

        // 校验和校验
        String rulesJson = JSONUtils.toJson(pkg.getRules());
        String idMappingsJson = JSONUtils.toJson(pkg.getIdMappings());
        // The checksum is recomputed by serializing the rules and the id mappings back to JSON and
        // hashing them in that order. It matches only if this serialization reproduces the exact
        // text that produced the stored checksum.
        String calculatedChecksum = sha256Hex(rulesJson, idMappingsJson);
        // The comparison is exact and case-sensitive against lowercase hex.
        if (!calculatedChecksum.equals(pkg.getChecksum())) {
            throw new KDBizException(RuleErrorCode.IMPORTSHARERULE_CHECKSUM_MISMATCH.create(), new Object[0]);
        }
    }

    /**
     * 计算 SHA-256 Hex
     */
    private String sha256Hex(String... parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (String part : parts) {
                // Parts are fed in sequence into one digest, so the hash equals that of their
                // UTF-8 concatenation; swapping the argument order changes the result.
                digest.update(part.getBytes(StandardCharsets.UTF_8));
            }
            byte[] hash = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte b : hash) {
                // b & 0xff turns the signed byte into 0–255 before formatting. For example, byte
                // -1 becomes 255 and prints "ff", and byte 10 prints "0a"; the 32 digest bytes
                // yield 64 hex characters.
                String hex = String.format("%02x", b & 0xff);
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (Exception e) {
            // Any failure here, such as the algorithm being unavailable, surfaces as a checksum
            // mismatch error.
            throw new KDBizException(RuleErrorCode.IMPORTSHARERULE_CHECKSUM_MISMATCH.create(), new Object[0]);
        }
    }

    /**
     * 解析 ID 映射表
     */
    private Map<Long, Long> resolveIds(IdMappings idMappings, long targetModelId, long targetDomainId) {
        // All resolvers write into this one map from exported id to target id, so ids of different
        // kinds share one key space, and a later resolver overwrites an earlier entry with the
        // same old id.
        Map<Long, Long> oldNewIdMap = new HashMap<>();
        // Readable problem texts are gathered here instead of thrown one by one, so a single
        // attempt reports every missing item.
        List<String> missing = new ArrayList<>();

        // 初始化模型缓存
        targetModelCache = EmrModelCacheHelper.get(targetModelId);

        // 1. 数据模型维度 (BIZMODEL)
        resolveBizModelIds(idMappings.getBizModel(), targetModelId, oldNewIdMap, missing);

        // 2. 一级业务领域 (DOMAIN)
        resolveDomainIds(idMappings.getDomain(), oldNewIdMap, missing);

        // 3. 维度 (DIMENSION)
        resolveDimensionIds(idMappings.getDimension(), targetModelId, oldNewIdMap, missing);

        // 4. 成员 (MEMBER)
        resolveMemberIds(idMappings.getMember(), targetModelId, oldNewIdMap, missing);

        // 5. 字段 (FIELD)
        resolveFieldIds(idMappings.getField(), targetModelId, oldNewIdMap, missing);

        // 6. 规则分类 (CATEGORY)
        resolveCategoryIds(idMappings.getCategory(), targetModelId, targetDomainId, oldNewIdMap, missing);

        // 7. 分摊因子 (FACTOR)
        resolveFactorIds(idMappings.getFactor(), targetModelId, targetDomainId, oldNewIdMap, missing);

        // 8. 映射关系 (MAPPING)
        resolveMappingIds(idMappings.getMapping(), targetModelId, oldNewIdMap, missing);

        // 9. 报表模板 (TEMPLATE)
        resolveTemplateIds(idMappings.getTemplate(), targetModelId, oldNewIdMap, missing);

        // 如果有缺失项，一次性抛出
        if (!missing.isEmpty()) {
            // This throws before any rule is saved, so an incomplete mapping aborts the whole
            // import.
            String missingStr = String.join(", ", missing);
            throw new KDBizException(
                    RuleErrorCode.IMPORTSHARERULE_IDMAPPING_MISSING.create(missingStr), new Object[0]);
        }

        return oldNewIdMap;
    }

    /**
     * 解析数据模型 ID
     */
    private void resolveBizModelIds(List<IdMappingItem> items, long targetModelId,
                                     Map<Long, Long> map, List<String> missing) {
        // An absent or empty list is skipped; each resolver below starts with the same guard.
        if (CollectionUtils.isEmpty(items)) {
            return;
        }

        for (IdMappingItem item : items) {
            try {
                // The data model is looked up by number in the target cache. A model that exists
                // but is disabled is reported as not enabled and left unmapped.
                BizModelBean bizModel = targetModelCache.getBizModelByNum(item.getNumber());
                if (bizModel != null) {
                    if (!bizModel.isEnable()) {
                        missing.add(ResManager.loadKDString("数据模型[%s]未启用", "ShareRuleImportService_18", "epm-emr-business", new Object[]{item.getNumber()}));
                        continue;
                    }
                    // item.getId() holds the exported id as text; it is parsed to long to serve as
                    // the map key.
                    map.put(Long.parseLong(item.getId()), bizModel.getId());
                } else {
                    missing.add(ResManager.loadKDString("数据模型[%s]不存在", "ShareRuleImportService_1", "epm-emr-business", new Object[]{item.getNumber()}));
                }
            } catch (Exception e) {
                // Any exception from the lookup or from parsing the id is reported as the model
                // not existing.
                missing.add(ResManager.loadKDString("数据模型[%s]不存在", "ShareRuleImportService_1", "epm-emr-business", new Object[]{item.getNumber()}));
            }
        }
    }

    /**
     * 解析一级业务领域 ID
     */
    private void resolveDomainIds(List<IdMappingItem> items, Map<Long, Long> map, List<String> missing) {
        if (CollectionUtils.isEmpty(items)) {
            return;
        }

        for (IdMappingItem item : items) {
            // Domains are queried from emr_businessdomain by number alone, with no model filter,
            // and the first row returned is used. There is no try block here, so a query or id
            // parse error propagates out of importRules.
            DynamicObjectCollection docs = QueryServiceHelper.query("emr_businessdomain", "id",
                    new QFilter("number", "=", item.getNumber()).toArray());
            if (!docs.isEmpty()) {
                map.put(Long.parseLong(item.getId()), docs.get(0).getLong("id"));
            } else {
                missing.add(ResManager.loadKDString("业务模型[%s]不存在", "ShareRuleImportService_2", "epm-emr-business", new Object[]{item.getNumber()}));
            }
        }
    }

    /**
     * 解析维度 ID
     */
    private void resolveDimensionIds(List<IdMappingItem> items, long targetModelId,
                                      Map<Long, Long> map, List<String> missing) {
        if (CollectionUtils.isEmpty(items)) {
            return;
        }

        for (IdMappingItem item : items) {
            try {
                // Found by number in the target model cache; any lookup exception is reported as
                // the dimension not existing.
                DimensionBean dim = targetModelCache.getDimension(item.getNumber());
                if (dim != null) {
                    map.put(Long.parseLong(item.getId()), dim.getId());
                } else {
                    missing.add(ResManager.loadKDString("维度[%s]不存在", "ShareRuleImportService_3", "epm-emr-business", new Object[]{item.getNumber()}));
                }
            } catch (Exception e) {
                missing.add(ResManager.loadKDString("维度[%s]不存在", "ShareRuleImportService_3", "epm-emr-business", new Object[]{item.getNumber()}));
            }
        }
    }

    /**
     * 解析成员 ID - 使用现有 EmrMemberCache
     */
    private void resolveMemberIds(List<IdMappingItem> items, long targetModelId,
                                   Map<Long, Long> map, List<String> missing) {
        if (CollectionUtils.isEmpty(items)) {
            return;
        }

        EmrModelCache cache = targetModelCache;

        for (IdMappingItem item : items) {
            try {
                // 解析 number: dimNumber|viewNumber|memberNumber
                String[] parts = item.getNumber().split("\\|");
                if (parts.length < 3) {
                    missing.add(ResManager.loadKDString("成员编码格式错误: %s", "ShareRuleImportService_4", "epm-emr-business", new Object[]{item.getNumber()}));
                    continue;
                }

                String dimNumber = parts[0];
                String viewNumber = parts[1];
                String memberNumber = parts[2];

                // 获取维度
                DimensionBean dim = cache.getDimension(dimNumber);
                if (dim == null) {
                    missing.add(ResManager.loadKDString("成员[%1$s]对应的维度[%2$s]不存在", "ShareRuleImportService_5", "epm-emr-business", new Object[]{memberNumber, dimNumber}));
                    continue;
                }

                // 获取视图
                ViewBean view = cache.getView(dim.getId(), viewNumber);
                if (view == null) {
                    missing.add(ResManager.loadKDString("成员[%1$s]对应的视图[%2$s]在维度[%3$s]下不存在", "ShareRuleImportService_6", "epm-emr-business", new Object[]{memberNumber, viewNumber, dimNumber}));
                    continue;
                }

                // 通过 EmrMemberCache 获取成员
                EmrMemberCache memberCache = EmrMemberCacheHelper.get(targetModelId, dim.getId());
                MemberBean foundMember = memberCache.getMember(view.getId(), memberNumber);
                if (foundMember != null) {
                    map.put(Long.parseLong(item.getId()), foundMember.getId());
                } else {
                    missing.add(ResManager.loadKDString("成员[%1$s]在维度[%2$s]视图[%3$s]下不存在", "ShareRuleImportService_7", "epm-emr-business", new Object[]{memberNumber, dimNumber, viewNumber}));
                }
            } catch (Exception e) {
                // Any other exception, such as a null number or an id that cannot be parsed, is
                // reported as a member resolution failure.
                missing.add(ResManager.loadKDString("成员解析失败: %s", "ShareRuleImportService_8", "epm-emr-business", new Object[]{item.getNumber()}));
            }
        }
    }

    /**
     * 解析字段 ID
     */
    private void resolveFieldIds(List<IdMappingItem> items, long targetModelId,
                                  Map<Long, Long> map, List<String> missing) {
        if (CollectionUtils.isEmpty(items)) {
            return;
        }

        for (IdMappingItem item : items) {
            try {
                // The number has the form bizModelNumber|fieldNumber. For example, "M1|F1" finds
                // data model M1 in the cache and then field F1 on it, and the field's id becomes
                // the mapped value.
                String[] parts = item.getNumber().split("\\|");
                if (parts.length < 2) {
                    missing.add(ResManager.loadKDString("字段编码格式错误: %s", "ShareRuleImportService_9", "epm-emr-business", new Object[]{item.getNumber()}));
                    continue;
                }
                String bizModelNumber = parts[0];
                String fieldNumber = parts[1];

                BizModelBean bizModel = targetModelCache.getBizModelByNum(bizModelNumber);
                if (bizModel == null) {
                    missing.add(ResManager.loadKDString("字段[%1$s]对应的数据模型[%2$s]不存在", "ShareRuleImportService_10", "epm-emr-business", new Object[]{fieldNumber, bizModelNumber}));
                    continue;
                }

                IBizModelDim field = bizModel.getBizModelDim(fieldNumber);
                if (field != null) {
                    map.put(Long.parseLong(item.getId()), field.getId());
                } else {
                    missing.add(ResManager.loadKDString("字段[%1$s]在数据模型[%2$s]下不存在", "ShareRuleImportService_11", "epm-emr-business", new Object[]{fieldNumber, bizModelNumber}));
                }
            } catch (Exception e) {
                missing.add(ResManager.loadKDString("字段解析失败: %s", "ShareRuleImportService_12", "epm-emr-business", new Object[]{item.getNumber()}));
            }
        }
    }

    /**
     * 解析规则分类 ID
     */
    private void resolveCategoryIds(List<IdMappingItem> items, long targetModelId,
                                     long targetDomainId, Map<Long, Long> map, List<String> missing) {
        if (CollectionUtils.isEmpty(items)) {
            return;
        }

        for (IdMappingItem item : items) {
            // Matches categories by number whose model is 0 or the target model and whose domain
            // is 0 or the target domain. When several rows match, the first row returned is used.
            DynamicObjectCollection docs = QueryServiceHelper.query("emr_rule_category", "id",
                    new QFilter("number", "=", item.getNumber())
                            .and("model", "in", new Object[]{0L, targetModelId})
                            .and("domain", "in", new Object[]{0L, targetDomainId})
                            .toArray());
            if (!docs.isEmpty()) {
                map.put(Long.parseLong(item.getId()), docs.get(0).getLong("id"));
            } else {
                missing.add(ResManager.loadKDString("规则分类[%s]不存在", "ShareRuleImportService_13", "epm-emr-business", new Object[]{item.getNumber()}));
            }
        }
    }

    /**
     * 解析分摊因子 ID
     */
    private void resolveFactorIds(List<IdMappingItem> items, long targetModelId,
                                   long targetDomainId, Map<Long, Long> map, List<String> missing) {
        if (CollectionUtils.isEmpty(items)) {
            return;
        }

        for (IdMappingItem item : items) {
            // Factors must belong to exactly the target model and domain. A factor that is found
            // but whose status is not the enable code is reported and left unmapped.
            DynamicObjectCollection docs = QueryServiceHelper.query("emr_sharefactor_entity", "id,status",
                    new QFilter("number", "=", item.getNumber())
                            .and("model", "=", targetModelId)
                            .and("domain", "=", targetDomainId)
                            .toArray());
            if (!docs.isEmpty()) {
                DynamicObject factor = docs.get(0);
                if (!StatusEnum.ENABLE.getCode().equals(factor.getString("status"))) {
                    missing.add(ResManager.loadKDString("分摊因子[%s]未启用", "ShareRuleImportService_19", "epm-emr-business", new Object[]{item.getNumber()}));
                    continue;
                }
                map.put(Long.parseLong(item.getId()), factor.getLong("id"));
            } else {
                missing.add(ResManager.loadKDString("分摊因子[%s]不存在", "ShareRuleImportService_14", "epm-emr-business", new Object[]{item.getNumber()}));
            }
        }
    }

    /**
     * 解析映射关系 ID
     */
    private void resolveMappingIds(List<IdMappingItem> items, long targetModelId,
                                    Map<Long, Long> map, List<String> missing) {
        if (CollectionUtils.isEmpty(items)) {
            return;
        }

        for (IdMappingItem item : items) {
            // The number has the form bizModelNumber|mappingNumber. The data model is resolved
            // through the cache first, and its id scopes the relation query. There is no try block
            // here, so exceptions propagate.
            String[] parts = item.getNumber().split("\\|");
            if (parts.length < 2) {
                missing.add(ResManager.loadKDString("映射关系编码格式错误: %s", "ShareRuleImportService_15", "epm-emr-business", new Object[]{item.getNumber()}));
                continue;
            }
            String bizModelNumber = parts[0];
            String mappingNumber = parts[1];

            BizModelBean bizModel = targetModelCache.getBizModelByNum(bizModelNumber);
            if (bizModel == null) {
                missing.add(ResManager.loadKDString("映射关系[%1$s]对应的数据模型[%2$s]不存在", "ShareRuleImportService_16", "epm-emr-business", new Object[]{mappingNumber, bizModelNumber}));
                continue;
            }

            DynamicObjectCollection docs = QueryServiceHelper.query("emr_mapping_relation", "id,status",
                    new QFilter("number", "=", mappingNumber)
                            .and("bizmodel", "=", bizModel.getId())
                            .toArray());
            if (!docs.isEmpty()) {
                DynamicObject mapping = docs.get(0);
                // Only enabled relations are mapped; a disabled one is reported with both numbers.
                if (!StatusEnum.ENABLE.getCode().equals(mapping.getString("status"))) {
                    missing.add(ResManager.loadKDString("映射关系[%1$s]在数据模型[%2$s]下未启用", "ShareRuleImportService_20", "epm-emr-business", new Object[]{mappingNumber, bizModelNumber}));
                    continue;
                }
                map.put(Long.parseLong(item.getId()), mapping.getLong("id"));
            } else {
                missing.add(ResManager.loadKDString("映射关系[%1$s]在数据模型[%2$s]下不存在", "ShareRuleImportService_17", "epm-emr-business", new Object[]{mappingNumber, bizModelNumber}));
            }
        }
    }

    /**
     * 解析报表模板 ID
     */
    private void resolveTemplateIds(List<IdMappingItem> items, long targetModelId,
                                     Map<Long, Long> map, List<String> missing) {
        if (CollectionUtils.isEmpty(items)) {
            return;
        }

        // Distinct numbers are collected so that a single IN query fetches all matching templates
        // of the target model.
        Set<String> numbers = new HashSet<>(items.size());
        for (IdMappingItem item : items) {
            numbers.add(item.getNumber());
        }

        DynamicObjectCollection docs = QueryServiceHelper.query("emr_templateentity", "id,number",
                new QFilter("number", "in", numbers).and("model", "=", targetModelId).toArray());

        Map<String, Long> numberToIdMap = new HashMap<>(docs.size());
        for (DynamicObject doc : docs) {
            // If the target holds several templates with the same number, the last row read wins.
            numberToIdMap.put(doc.getString("number"), doc.getLong("id"));
        }

        // Each item is checked separately, so repeated items with the same number all map to the
        // same target id.
        for (IdMappingItem item : items) {
            Long newId = numberToIdMap.get(item.getNumber());
            if (newId != null) {
                map.put(Long.parseLong(item.getId()), newId);
            } else {
                missing.add(ResManager.loadKDString("报表模板[%s]不存在", "ShareRuleImportService_21", "epm-emr-business", new Object[]{item.getNumber()}));
            }
        }
    }

    /**
     * 替换规则逻辑中的 ID
     */
    private void replaceLogicIds(RuleBean ruleBean, Map<Long, Long> oldNewIdMap) {
        if (ruleBean.getLogics() == null) {
            return;
        }

        // The helper is obtained with a null argument and rewrites ids inside the parsed page
        // structure using oldNewIdMap.
        RuleImportHelper helper = RuleImportHelper.getInstance(null);
        for (RuleLogic logic : ruleBean.getLogics()) {
            // 解析分摊规则脚本获取 pageVo
            String expression = logic.getScriptExpression();
            // Only a non-empty script that parses into a page object is rewritten; otherwise the
            // expression stays as it was.
            if (StringUtils.isNotEmpty(expression)) {
                ShareRulePageVo pageVo = ShareRuleHelper.parseShareRulePageVo(expression);

                if (pageVo != null) {
                    // 使用 RuleImportHelper 替换 ID
                    expression = helper.replaceId(pageVo, oldNewIdMap);
                    logic.setScriptExpression(expression);
                }
            }
            // The committed expression is cleared for every logic, including those without a
            // script, so committed text holding source ids is not carried into the target.
            logic.setCommitScriptExpression(null);
        }
    }

    /**
     * 查询已存在的规则
     */
    private Map<String, DynamicObject> queryExistingRules(List<RuleBean> ruleBeans,
                                                           long targetModelId, long targetDomainId) {
        // Numbers are taken from the package rules in order; repeats are passed through unchanged.
        List<String> numbers = new ArrayList<>(ruleBeans.size());
        for (RuleBean ruleBean : ruleBeans) {
            numbers.add(ruleBean.getNumber());
        }

        // Only share-type rules in the target model and domain count as existing, so a rule with
        // the same number but a different type or domain leads to an insert.
        DynamicObjectCollection docs = QueryServiceHelper.query("emr_rule_entity",
                "id,number,sequence",
                new QFilter("model", "=", targetModelId)
                        .and("domain", "=", targetDomainId)
                        .and("ruletype", "=", RuleTypeEnum.CONFIG_SHARE.getValue())
                        .and("number", "in", numbers)
                        .toArray());

        Map<String, DynamicObject> map = new HashMap<>(docs.size());
        for (DynamicObject doc : docs) {
            // Keyed by number; if several rows share a number, the last row read is kept.
            map.put(doc.getString("number"), doc);
        }
        return map;
    }

}

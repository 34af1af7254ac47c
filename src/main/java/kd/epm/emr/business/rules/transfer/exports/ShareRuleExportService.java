/*
 * Exports the selected share rules as one compressed text package that holds the rules and a table
 * mapping every referenced internal ID to a business number. export loads each rule record and
 * copies the per-logic expressions from the record's entry rows into the RuleBean logics. It then
 * passes every bean to a single ShareRuleIdCollector, which parses the share-rule page JSON in
 * each expression and gathers biz model, dimension, member, field, category, factor, mapping and
 * template IDs, plus the biz model or factor that owns each field or mapping. buildIdMappings
 * reads that shared state, so it must run after all collect calls; it resolves numbers through the
 * model cache and database queries. export then strips logic IDs and commit expressions, hashes
 * the rules and mappings with SHA-256, and returns the package JSON gzipped and Base64-encoded.
 */
package kd.epm.emr.business.rules.transfer.exports;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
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
import kd.epm.emr.business.enums.ShareRuleShareTypeEnum;
import kd.epm.emr.business.rules.sharerule.models.ShareFactorScopeDim;
import kd.epm.emr.business.rules.sharerule.models.ShareRefDimFieldVO;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleFactorFieldPageVo;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleFactorPageVo;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleOriginDataRangeVo;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleOriginPageVo;
import kd.epm.emr.business.rules.sharerule.models.ShareRulePageVo;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleTargetCondtionExpressPageVo;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleTargetPageVo;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleTargetStoragePageVo;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleTargetValueVo;
import kd.epm.emr.business.rules.sharerule.utils.ShareRuleHelper;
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
import kd.epm.epbs.business.rules.models.RuleMember;
import kd.epm.epbs.business.rules.models.RuleScopeDim;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.GZIPUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.Pair;

/**
 * Share Rule 导出服务
 * 将规则导出为带校验和的 Base64 Gzip 字符串
 */
public class ShareRuleExportService {

    private static final Log LOG = LogFactory.getLog(ShareRuleExportService.class);

    /**
     * Written unchanged into every package as its export format version.
     */
    private static final String VERSION = "1.0";
    /**
     * The export time uses local wall-clock time with seconds precision and no zone offset.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    /**
     * 导出 Share Rule
     *
     * @param selectedIds Share Rule ID 集合
     * @return Base64 Gzip 字符串
     */
    public String export(Set<Long> selectedIds) {
        // A null or empty selection returns null, not an empty package, so callers must handle a
        // null result.
        if (selectedIds == null || selectedIds.isEmpty()) {
            return null;
        }

        // 1. 加载规则主数据
        DynamicObject[] ruleDys = BusinessDataServiceHelper.load(selectedIds.toArray(),
                EntityMetadataCache.getDataEntityType("emr_rule_entity"));

        // The list holds one RuleBean per loaded record and is sized to the loaded record count.
        List<RuleBean> ruleBeans = new ArrayList<>(ruleDys.length);

        for (DynamicObject dy : ruleDys) {
            RuleBean ruleBean = RuleSaveHelper.fromDynamicObject(dy);

            // 2. 从 entryentity 读取表达式字段
            DynamicObjectCollection logicDys = dy.getDynamicObjectCollection("entryentity");
            List<RuleLogic> logics = ruleBean.getLogics();
            // Logic beans and entry rows are paired by index, up to the shorter of the two lists.
            // With 3 logics and 2 rows, the third logic keeps whatever expressions
            // fromDynamicObject gave it.
            for (int i = 0; i < logics.size() && i < logicDys.size(); i++) {
                // The script and the commit script are both set before collection. This way IDs
                // that appear only in the commit expression still get entries in the mappings.
                logics.get(i).setScriptExpression(
                        logicDys.get(i).getString("segment_expression"));
                logics.get(i).setCommitScriptExpression(
                        logicDys.get(i).getString("segment_commitexpression"));
            }

            ruleBeans.add(ruleBean);
        }

        // 3. 收集所有需要映射的 ID 并构建 IdMappings
        ShareRuleIdCollector collector = new ShareRuleIdCollector();
        // All rules share one collector, so an ID used by several rules is deduplicated and mapped
        // only once.
        for (RuleBean ruleBean : ruleBeans) {
            collector.collect(ruleBean);
        }
        // Called once, after every rule has been collected, because it resolves numbers from the
        // accumulated sets and ownership maps.
        IdMappings idMappings = collector.buildIdMappings();

        // 4. 清除 logic ID / commitScript / commitJs
        for (RuleBean ruleBean : ruleBeans) {
            // This runs after collection, so the commit expression has already contributed its
            // IDs. Clearing it now, with the logic ID and commit JS, keeps them out of both the
            // written package and the checksum input.
            if (ruleBean.getLogics() != null) {
                for (RuleLogic logic : ruleBean.getLogics()) {
                    logic.setId(null);
                    logic.setCommitScriptExpression(null);
                    logic.setCommitJsExpression(null);
                }
            }
        }

        // 5. 构造导出包（checksum 基于规则数据和 idMappings 计算）
        RuleExportPackage exportPackage = new RuleExportPackage();
        exportPackage.setFileType(ExportFileTypeEnum.SHARE_RULE.getCode());
        exportPackage.setExportVersion(VERSION);
        exportPackage.setExportTime(LocalDateTime.now().format(DATE_TIME_FORMATTER));
        // The package gets a new list that holds the same, already-cleared bean objects. The JSON
        // hashed below and the JSON written in the package therefore describe identical beans.
        exportPackage.setRules(new ArrayList<>(ruleBeans));
        exportPackage.setIdMappings(idMappings);

        // 6. 计算校验和（包含 rules 和 idMappings）
        String rulesJson = JSONUtils.toJson(ruleBeans);
        // The checksum covers only the rules and the ID mappings. File type, version and export
        // time are not hashed, so the time stamp does not affect it.
        String idMappingsJson = JSONUtils.toJson(idMappings);
        String checksum = sha256Hex(rulesJson, idMappingsJson);
        // The checksum is set after hashing, so it is never part of its own input.
        exportPackage.setChecksum(checksum);

        // 7. Gzip + Base64 编码
        String packageJson = JSONUtils.toJson(exportPackage);
        // The whole package, checksum included, is serialized to JSON, then gzipped and
        // Base64-encoded in one GZIPUtils call.
        return GZIPUtils.zipAndBase64(packageJson);
    }

    /**
     * 计算多个字符串的 SHA-256 哈希值并返回十六进制字符串
     */
    private String sha256Hex(String... parts) {
        // Each part is fed to the same digest in turn, so their UTF-8 bytes are hashed back to
        // back. This equals hashing the concatenated string rulesJson followed by idMappingsJson.
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (String part : parts) {
                digest.update(part.getBytes(StandardCharsets.UTF_8));
            }
            byte[] hash = digest.digest();
            StringBuilder hexString = new StringBuilder();
            // Masking with 0xff turns the signed byte into 0..255, and %02x pads it to two
            // lowercase hex digits. For example, byte -1 becomes "ff" and byte 10 becomes "0a", so
            // the 32-byte hash gives 64 characters.
            for (byte b : hash) {
                hexString.append(String.format("%02x", b & 0xff));
            }
            return hexString.toString();
        } catch (Exception e) {
            // Any failure, including a null part, is logged and rethrown as a business exception
            // carrying the checksum error code, which aborts the whole export.
            LOG.error("SHA-256 计算失败", e);
            throw new KDBizException(RuleErrorCode.EXPORTSHARERULE_CHECKSUM_FAIL.create());
        }
    }

    /**
     * Share Rule ID 收集器
     * 遍历 RuleBean 中的 ScriptExpression，递归收集所有需要映射的 ID
     */
    private static class ShareRuleIdCollector {
        /**
         * modelId and domainId keep the value from the most recent rule that carries one. A value
         * of 0 means none was seen, and buildIdMappings skips the domain query in that case.
         */
        private long modelId;
        private long domainId;

        // 使用 LinkedHashSet 保证顺序，去重
        private final Set<String> bizModelIds = new LinkedHashSet<>();
        /**
         * Dimension IDs come only from rule-level scope dims and reference dimension IDs, never
         * from panel fields; they are resolved through getDimensionById.
         */
        private final Set<String> dimensionIds = new LinkedHashSet<>();
        private final Set<String> memberIds = new LinkedHashSet<>();
        /**
         * Panel field IDs come from every part of the page. Some arrive with a known owning biz
         * model, stored in fieldToBizModelMap; others arrive only with a factor, stored in
         * fieldToFactorMap.
         */
        private final Set<String> fieldIds = new LinkedHashSet<>();

        /**
         * Built from the first non-empty modelId and never replaced. While it is null, every
         * lookup that uses it throws, and the catch blocks turn that into a skipped entry.
         */
        private EmrModelCache modelCache;

        // 缓存 MemberCache，避免重复获取
        private final Map<Long, EmrMemberCache> memberCacheMap = new HashMap<>();

        /**
         * Member caches are memoized per dimension ID, using the modelId current at the first
         * request. Each dimension's cache is therefore fetched at most once across all member
         * lookups.
         */
        private EmrMemberCache getMemberCache(long dimId) {
            return memberCacheMap.computeIfAbsent(dimId, k ->
                    EmrMemberCacheHelper.get(modelId, k));
        }

        /**
         * Unlike the model-cache sets above, category and factor IDs are resolved by batch
         * database queries.
         */
        private final Set<String> categoryIds = new LinkedHashSet<>();
        private final Set<String> factorIds = new LinkedHashSet<>();
        /**
         * mappingIds never contains the 0 sentinel. templateIds holds Longs taken directly from
         * the rule's template pairs, so they need no parsing.
         */
        private final Set<String> mappingIds = new LinkedHashSet<>();
        private final Set<Long> templateIds = new LinkedHashSet<>();

        // 维度成员面板 fieldId → 所属 bizModelId（构建 ID 映射时使用 fieldToBizModelMap 精确定位）
        private final Map<String, Long> fieldToBizModelMap = new HashMap<>();

        // mappingId → bizModelId（用于 getMappingNumber 构建到 field 层级）
        private final Map<String, Long> mappingToBizModelMap = new HashMap<>();

        // mappingId → factorId（用于查询映射所属的 bizModel）
        private final Map<String, Long> mappingToFactorMap = new HashMap<>();

        // fieldId → factorId（用于查询数据来源所属的 bizModel）
        private final Map<String, Long> fieldToFactorMap = new HashMap<>();

        /**
         * 从解析后的 RuleBean 收集所有 ID
         */
        void collect(RuleBean ruleBean) {
            // 提取 modelId（用于构建 EmrModelCache）
            if (ruleBean.getModelId() != null && !ruleBean.getModelId().isEmpty()) {
                // Long.parseLong throws NumberFormatException for a non-numeric modelId, and that
                // exception propagates out of export.
                this.modelId = Long.parseLong(ruleBean.getModelId());
                if (this.modelCache == null) {
                    this.modelCache = EmrModelCacheHelper.get(this.modelId);
                }
            }
            // 提取 domainId（用于查询 emr_businessdomain）
            if (ruleBean.getDomainId() != null && !ruleBean.getDomainId().isEmpty()) {
                this.domainId = Long.parseLong(ruleBean.getDomainId());
            }

            // 收集规则自身的 ID
            collectIfPresent(bizModelIds, ruleBean.getModelId());
            collectIfPresent(categoryIds, ruleBean.getCategoryId());

            // 收集 templateIds
            if (ruleBean.getTemplates() != null) {
                // Only the first element of each template pair is collected as a template ID; the
                // second element is not mapped.
                for (Pair<Long, Long> template : ruleBean.getTemplates()) {
                    if (template.p1 != null) {
                        templateIds.add(template.p1);
                    }
                }
            }

            // 遍历计算表达式
            if (ruleBean.getLogics() != null) {
                for (RuleLogic logic : ruleBean.getLogics()) {
                    collectLogic(logic);
                }
            }
        }

        /**
         * 收集单个 RuleLogic 中的所有 ID
         */
        private void collectLogic(RuleLogic logic) {
            // 解析并收集 ShareRulePageVo ScriptExpression 中的 ID
            String expression = logic.getScriptExpression();
            // A blank expression or a null parse result contributes nothing. Script and commit
            // expressions feed the same sets, so their IDs merge and deduplicate.
            if (expression != null && !expression.isEmpty()) {
                ShareRulePageVo pageVo = ShareRuleHelper.parseShareRulePageVo(expression);
                if (pageVo != null) {
                    collectShareRulePageVo(pageVo);
                }
            }

            // 同样解析并收集 CommitScriptExpression
            String commitExpression = logic.getCommitScriptExpression();
            if (commitExpression != null && !commitExpression.isEmpty()) {
                ShareRulePageVo commitPageVo = ShareRuleHelper.parseShareRulePageVo(commitExpression);
                if (commitPageVo != null) {
                    collectShareRulePageVo(commitPageVo);
                }
            }
        }

        /**
         * 收集 ShareRulePageVo 中的所有 ID
         */
        private void collectShareRulePageVo(ShareRulePageVo pageVo) {
            // importRuleId
            if (pageVo.getImportRuleId() != null) {
                // The import rule ID is collected as a panel field with no owning biz model.
                // getFieldNumber therefore finds it by scanning all biz models.
                collectIfPresent(fieldIds, String.valueOf(pageVo.getImportRuleId()));
            }

            // executeCondValue — 属于规则维度（维度+成员），不是面板字段
            collectScopeDimListAsDimension(pageVo.getExecuteCondValue());

            // origin / target 的 bizModelId，供 factor 字段定位所属模型
            Long originBizModelId = pageVo.getShareRuleOriginPageVo() != null
                    ? pageVo.getShareRuleOriginPageVo().getBizModelId() : null;
            // Origin and target biz model IDs are read up front because collectFactor attributes
            // factor fields to them. Origin dim fields go to the origin model, and fields of
            // non-share-factor types go to the target model.
            Long targetBizModelId = pageVo.getShareRuleTargetPageVo() != null
                    ? pageVo.getShareRuleTargetPageVo().getBizModelId() : null;

            // 数据来源 (origin)
            collectOrigin(pageVo.getShareRuleOriginPageVo());

            // 分享因子 (factor) — collectFactor 内部也会在收集 ID 的同时记录 fieldId→factorId 映射
            collectFactor(pageVo.getShareRuleFactorPageVO(), originBizModelId, targetBizModelId);

            // 匹配条件 (target)
            collectTarget(pageVo.getShareRuleTargetPageVo());
        }

        /**
         * 收集数据来源 (origin) 中的所有 ID
         */
        private void collectOrigin(ShareRuleOriginPageVo origin) {
            // Field ownership depends on call order, because the first non-null biz model recorded
            // for a field wins. Origin runs before factor and target, so a field listed by both
            // origin and target keeps the origin model.
            if (origin == null) return;

            // origin 的 bizModelId
            Long bizModelId = origin.getBizModelId();
            if (bizModelId != null) {
                collectIfPresent(bizModelIds, String.valueOf(bizModelId));
            }

            // fieldIdList
            if (CollectionUtils.isNotEmpty(origin.getFieldIdList())) {
                for (Long fieldId : origin.getFieldIdList()) {
                    // If the origin bizModelId is null, these fields are recorded without an owner
                    // and resolved later by scanning all biz models.
                    collectField(String.valueOf(fieldId), bizModelId);
                }
            }

            // reverStorageValue
            collectScopeDimList(origin.getReverStorageValue(), bizModelId);

            // shareRuleDataRangeVoList
            if (CollectionUtils.isNotEmpty(origin.getShareRuleDataRangeVoList())) {
                for (ShareRuleOriginDataRangeVo rangeVo : origin.getShareRuleDataRangeVoList()) {
                    // rangeVo.fieldId 属于 origin biz model
                    if (rangeVo.getFieldId() != null) {
                        collectField(String.valueOf(rangeVo.getFieldId()), bizModelId);
                    }
                    // rangeVo.rangeValue
                    if (rangeVo.getRangeValue() != null) {
                        collectScopeDim(rangeVo.getRangeValue(), bizModelId);
                    }
                }
            }

            // refBizModelId（参考模型）
            Long refBizModelId = origin.getRefBizModelId();
            if (refBizModelId != null) {
                collectIfPresent(bizModelIds, String.valueOf(refBizModelId));
            }

            // refConditionValue — beanId 属于 origin biz model，refBeanId 属于 refBizModelId
            if (CollectionUtils.isNotEmpty(origin.getRefConditionValue())) {
                for (ShareRefDimFieldVO refField : origin.getRefConditionValue()) {
                    // beanId: origin biz model 的数据行
                    if (refField.getBeanId() != null) {
                        collectField(String.valueOf(refField.getBeanId()), bizModelId);
                    }
                    // refBeanId: refBizModelId 的数据行
                    if (refField.getRefBeanId() != null) {
                        // When refBizModelId is null, the reference field and reference member
                        // scope are recorded without an owner.
                        collectField(String.valueOf(refField.getRefBeanId()), refBizModelId);
                    }
                    // refDimensionId: 规则维度
                    if (refField.getRefDimensionId() != null) {
                        collectIfPresent(dimensionIds, String.valueOf(refField.getRefDimensionId()));
                    }
                    // refMemberValue: refBizModelId 的成员
                    if (refField.getRefMemberValue() != null) {
                        collectScopeDim(refField.getRefMemberValue(), refBizModelId);
                    }
                }
            }
        }

        /**
         * 收集分享因子 (factor) 中的所有 ID
         */
        private void collectFactor(ShareRuleFactorPageVo factor, Long originBizModelId, Long targetBizModelId) {
            if (factor == null) return;

            Long shareFactorId = factor.getShareFactorId();
            if (shareFactorId != null) {
                factorIds.add(String.valueOf(shareFactorId));
            }

            String factorShareType = factor.getFactorShareType();
            // The share type decides who owns factor fields. For the share-factor type, field and
            // scope-dim IDs belong to the factor's own biz model, which is known only after the
            // factor query in buildIdMappings, so they are recorded against shareFactorId. For any
            // other type they are attributed to the target biz model.
            boolean isShareFactor = ShareRuleShareTypeEnum.SHARE_FACTOR.getCode().equals(factorShareType);

            if (CollectionUtils.isNotEmpty(factor.getShareRuleFactorFieldPageVoList())) {
                for (ShareRuleFactorFieldPageVo fieldVo : factor.getShareRuleFactorFieldPageVoList()) {
                    if (fieldVo.getFieldId() != null) {
                        String fieldIdStr = String.valueOf(fieldVo.getFieldId());
                        if (isShareFactor) {
                            // 因子预导入: fieldId 属于因子 bizModelId
                            fieldIds.add(fieldIdStr);
                            if (shareFactorId != null) {
                                // A later put for the same field overwrites this one, so when a
                                // field appears under several factors, the last factor seen owns
                                // it.
                                fieldToFactorMap.put(fieldIdStr, shareFactorId);
                            }
                        } else {
                            collectField(fieldIdStr, targetBizModelId);
                        }
                    }
                    // condRangeValue — ShareFactorScopeDim
                    if (fieldVo.getCondRangeValue() != null) {
                        if (isShareFactor) {
                            // 因子预导入: 规则维度在因子的 bizModelId 下
                            collectScopeDimForFactor(fieldVo.getCondRangeValue(), shareFactorId);
                        } else {
                            collectScopeDim(fieldVo.getCondRangeValue(), targetBizModelId);
                        }
                        // mappingId 自身是 ID，需单独收集，后续在 buildIdMappings 中解析 bizModel
                        // 注意: 0 是 "无映射" 哨兵值，不需要解析
                        ShareFactorScopeDim factorScopeDim = fieldVo.getCondRangeValue();
                        // The null check must come first, because comparing with 0L unboxes the
                        // Long.
                        if (factorScopeDim.getMappingId() != null && factorScopeDim.getMappingId() != 0L) {
                            String mappingIdStr = String.valueOf(factorScopeDim.getMappingId());
                            mappingIds.add(mappingIdStr);
                            // 记录 mappingId → factorId 映射
                            if (shareFactorId != null) {
                                // As with fields, the last factor seen for a given mapping ID
                                // replaces earlier ones.
                                mappingToFactorMap.put(mappingIdStr, shareFactorId);
                            }
                        }
                    }
                    // originDimFieldId: 属于 origin biz model
                    if (fieldVo.getOriginDimFieldId() != null) {
                        // Origin dim fields are attributed to the origin biz model whatever the
                        // share type.
                        collectField(String.valueOf(fieldVo.getOriginDimFieldId()), originBizModelId);
                    }
                }
            }
        }

        /**
         * 收集因子预导入的规则维度（ShareFactorScopeDim）
         * 因子预导入时，规则维度在因子的 bizModelId 下，维度本身是面板字段 ID
         */
        private void collectScopeDimForFactor(RuleScopeDim scopeDim, Long factorId) {
            // The same "0" and "null" filter as collectField applies. The ID goes into fieldIds
            // with the factor as its owner instead of a biz model, while members and excepts are
            // collected as in the other scope-dim collectors.
            if (scopeDim == null) return;
            // id 作为面板字段 ID 收集
            String id = scopeDim.getId();
            if (id != null && !id.isEmpty() && !"0".equals(id) && !"null".equals(id)) {
                fieldIds.add(id);
                if (factorId != null) {
                    fieldToFactorMap.put(id, factorId);
                }
            }
            // members + excepts 的成员 ID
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

        /**
         * 收集匹配条件 (target) 中的所有 ID
         */
        private void collectTarget(ShareRuleTargetPageVo target) {
            // This runs after origin and factor collection, so a field already recorded with a biz
            // model by those steps does not get the target model.
            if (target == null) return;

            Long bizModelId = target.getBizModelId();
            if (bizModelId != null) {
                collectIfPresent(bizModelIds, String.valueOf(bizModelId));
            }

            // fieldIdList
            if (CollectionUtils.isNotEmpty(target.getFieldIdList())) {
                for (Long fieldId : target.getFieldIdList()) {
                    collectField(String.valueOf(fieldId), bizModelId);
                }
            }

            // shareRuleStoragePageVoList
            collectStoragePageVoList(target.getShareRuleStoragePageVoList(), bizModelId);

            // noHitFactorStoragePageVoList — 未命中因子
            collectStoragePageVoList(target.getNoHitFactorStoragePageVoList(), bizModelId);
        }

        /**
         * 收集 ShareRuleTargetStoragePageVo 列表中的所有 ID
         */
        private void collectStoragePageVoList(List<ShareRuleTargetStoragePageVo> storageList, Long bizModelId) {
            // Null or empty lists are ignored, and a storage entry without a value object
            // contributes only its fieldId.
            if (CollectionUtils.isEmpty(storageList)) return;

            for (ShareRuleTargetStoragePageVo storage : storageList) {
                // storage.fieldId — 表头面板字段
                if (storage.getFieldId() != null) {
                    collectField(String.valueOf(storage.getFieldId()), bizModelId);
                }

                ShareRuleTargetValueVo valueVo = storage.getMemberValueValue();
                if (valueVo == null) continue;

                // targetDimFieldId — 作为 field 收集
                if (valueVo.getTargetDimFieldId() != null) {
                    collectField(String.valueOf(valueVo.getTargetDimFieldId()), bizModelId);
                }

                // importSettingId — 优先归属 importSettingBizModelId，否则归属 target bizModel
                if (valueVo.getImportSettingId() != null) {
                    // For example, with an importSettingBizModelId of 9 and a target model of 4,
                    // the import setting ID is owned by 9. When importSettingBizModelId is null,
                    // it is owned by 4.
                    Long importBizModelId = valueVo.getImportSettingBizModelId() != null
                            ? valueVo.getImportSettingBizModelId() : bizModelId;
                    collectField(String.valueOf(valueVo.getImportSettingId()), importBizModelId);
                }

                // importSettingBizModelId 作为 bizModel 收集
                if (valueVo.getImportSettingBizModelId() != null) {
                    collectIfPresent(bizModelIds, String.valueOf(valueVo.getImportSettingBizModelId()));
                }

                // memberValueValue.members + excepts
                if (valueVo.getMemberValueValue() != null) {
                    collectScopeDim(valueVo.getMemberValueValue(), bizModelId);
                }

                // conditionExpressVoList — 表达式条件
                if (CollectionUtils.isNotEmpty(valueVo.getConditionExpressVoList())) {
                    for (ShareRuleTargetCondtionExpressPageVo condExpress : valueVo.getConditionExpressVoList()) {
                        // originConditionValue
                        collectScopeDimList(condExpress.getOriginConditionValue(), bizModelId);
                        // factorConditionValue
                        collectScopeDimList(condExpress.getFactorConditionValue(), bizModelId);
                        // targetMemberValue
                        if (condExpress.getTargetMemberValue() != null) {
                            collectScopeDim(condExpress.getTargetMemberValue(), bizModelId);
                        }
                    }
                }
            }
        }

        /**
         * 收集 RuleScopeDim 列表（面板字段+成员）
         */
        private void collectScopeDimList(List<RuleScopeDim> scopeDimList, Long bizModelId) {
            if (CollectionUtils.isEmpty(scopeDimList)) return;
            for (RuleScopeDim scopeDim : scopeDimList) {
                collectScopeDim(scopeDim, bizModelId);
            }
        }

        /**
         * 收集 RuleScopeDim 列表，作为维度+成员处理（不作为面板字段）
         * 用于 executeCondValue 等规则维度
         */
        private void collectScopeDimListAsDimension(List<RuleScopeDim> scopeDimList) {
            // executeCondValue entries carry dimension IDs, so they go to dimensionIds rather than
            // through collectField.
            if (CollectionUtils.isEmpty(scopeDimList)) return;
            for (RuleScopeDim scopeDim : scopeDimList) {
                collectScopeDimAsDimension(scopeDim);
            }
        }

        /**
         * 收集单个 RuleScopeDim（作为维度+成员，不作为面板字段）
         * 用于规则维度（executeCondValue）
         */
        private void collectScopeDimAsDimension(RuleScopeDim scopeDim) {
            if (scopeDim == null) return;
            // id 是维度 ID，添加到 dimensionIds
            String id = scopeDim.getId();
            // The strings "0" and "null" count as absent IDs, matching collectIfPresent and
            // collectField.
            if (id != null && !id.isEmpty() && !"0".equals(id) && !"null".equals(id)) {
                dimensionIds.add(id);
            }
            // members + excepts 的成员 ID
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

        /**
         * 收集单个 RuleScopeDim（作为面板字段+成员）
         * 用于 rangeValue、memberValueValue、条件表达式等
         */
        private void collectScopeDim(RuleScopeDim scopeDim, Long bizModelId) {
            if (scopeDim == null) return;
            // id 是面板字段 ID，添加到 fieldIds
            String id = scopeDim.getId();
            // Only null and empty are checked here, because collectField itself filters "0" and
            // "null".
            if (id != null && !id.isEmpty()) {
                collectField(id, bizModelId);
            }
            // members + excepts 的成员 ID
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

        /**
         * 收集 fieldId，避免重复，并记录 fieldId 所属的 bizModelId（首次出现时记录）。
         * bizModelId 可以为 null（如 factor 字段在解析时无法获取 bizModelId），
         * 此时在 buildIdMappings() 阶段通过 EmrModelCache 遍历查询。
         */
        private void collectField(String fieldId, Long bizModelId) {
            // Example: a fieldId of "0" or "null" is ignored. "101" seen first with biz model 5
            // and later with 7 stays mapped to 5. "101" seen first with a null model and later
            // with 7 maps to 7.
            if (fieldId == null || fieldId.isEmpty() || "0".equals(fieldId) || "null".equals(fieldId)) return;
            fieldIds.add(fieldId);
            if (bizModelId != null && !fieldToBizModelMap.containsKey(fieldId)) {
                fieldToBizModelMap.put(fieldId, bizModelId);
            }
        }

        /**
         * 收集 RuleMember 的 ID
         */
        private void collectMember(RuleMember member) {
            // Member IDs are stored without their dimension; getMemberNumber finds the dimension
            // later by scanning all dimensions.
            if (member == null || member.getId() == null || member.getId().isEmpty()) return;
            memberIds.add(member.getId());
        }

        /**
         * 仅当值不为空时才添加到集合
         */
        private static void collectIfPresent(Set<String> set, String value) {
            // The strings "0" and "null" are treated as absent, so those placeholder IDs never
            // reach the mappings.
            if (value != null && !value.isEmpty() && !"0".equals(value) && !"null".equals(value)) {
                set.add(value);
            }
        }

        /**
         * 构建最终的 IdMappings 对象
         */
        IdMappings buildIdMappings() {
            // Biz models, dimensions, members and fields are resolved from the model cache;
            // domain, categories, factors, templates and mappings use database queries. Mappings
            // come last because they read mappingToBizModelMap, which is filled in the factor
            // section. An ID whose number cannot be resolved is left out without any report.
            IdMappings mappings = new IdMappings();

            // BizModel: 从模型缓存获取 number
            for (String id : bizModelIds) {
                String number = getBizModelNumber(id);
                if (number != null) {
                    mappings.getBizModel().add(new IdMappingItem(id, number));
                }
            }

            // Domain: 查询 emr_businessdomain number
            if (domainId != 0L) {
                // The query matches a single domain ID, and finding no row simply adds no domain
                // entry.
                DynamicObjectCollection domainDocs = QueryServiceHelper.query(
                        "emr_businessdomain",
                        "id,number",
                        new QFilter("id", "=", domainId).toArray()
                );
                for (DynamicObject doc : domainDocs) {
                    mappings.getDomain().add(new IdMappingItem(
                            String.valueOf(doc.getLong("id")), doc.getString("number")));
                }
            }

            // Dimension
            for (String id : dimensionIds) {
                String number = getDimensionNumber(id);
                if (number != null) {
                    mappings.getDimension().add(new IdMappingItem(id, number));
                }
            }

            // Member — 格式 DimNumber|ViewNumber|MemberNumber
            for (String id : memberIds) {
                String number = getMemberNumber(id);
                if (number != null) {
                    mappings.getMember().add(new IdMappingItem(id, number));
                }
            }

            // Field — 格式 BizModelNumber|FieldNumber
            for (String id : fieldIds) {
                String number = getFieldNumber(id);
                if (number != null) {
                    mappings.getField().add(new IdMappingItem(id, number));
                }
            }

            // CATEGORY: 批量查询 emr_rule_category number
            if (!categoryIds.isEmpty()) {
                mappings.getCategory().addAll(batchQueryNumbers("emr_rule_category", categoryIds));
            }

            // FACTOR: 批量查询 emr_sharefactor_entity number，
            // 同时查询因子所在的 bizModel，填充 mappingToBizModelMap 和 fieldToBizModelMap
            if (!factorIds.isEmpty()) {
                mappings.getFactor().addAll(batchQueryNumbers("emr_sharefactor_entity", factorIds));

                // 一次批量查询因子所在的 bizModel
                Set<Long> longFactorIds = factorIds.stream()
                        .map(Long::parseLong).collect(Collectors.toSet());
                DynamicObjectCollection factorDocs = QueryServiceHelper.query(
                        "emr_sharefactor_entity", "id,bizmodel.id",
                        new QFilter("id", "in", longFactorIds).toArray());
                Map<Long, Long> factorIdToBizModelId = new HashMap<>(factorDocs.size());
                for (DynamicObject doc : factorDocs) {
                    // The map is keyed by factor ID and holds each factor's biz model. It
                    // translates the factor recorded for each mapping and field into an owning biz
                    // model.
                    factorIdToBizModelId.put(doc.getLong("id"), doc.getLong("bizmodel.id"));
                }
                // 填充因子 mappingId → bizModelId（用于 getMappingNumber 解析）
                mappingToFactorMap.forEach((mappingId, factorId) -> {
                    Long bizModelId = factorIdToBizModelId.get(factorId);
                    // Only absent keys are filled, so an owner recorded earlier takes precedence
                    // over the factor's model.
                    if (bizModelId != null && !mappingToBizModelMap.containsKey(mappingId)) {
                        mappingToBizModelMap.put(mappingId, bizModelId);
                    }
                });
                // 填充因子 fieldId → bizModelId（用于 getFieldNumber 解析因子导入字段）
                fieldToFactorMap.forEach((fieldId, factorId) -> {
                    Long bizModelId = factorIdToBizModelId.get(factorId);
                    if (bizModelId != null && !fieldToBizModelMap.containsKey(fieldId)) {
                        fieldToBizModelMap.put(fieldId, bizModelId);
                    }
                });
            }

            // TEMPLATE: 批量查询 emr_templateentity number
            if (!templateIds.isEmpty()) {
                // Template IDs are queried in one batch, and a template without a row gets no
                // entry.
                mappings.getTemplate().addAll(batchQueryTemplateNumbers(templateIds));
            }

            // MAPPING: 格式 BizModelNumber|MappingNumber（bizModel 未知时仅 MappingNumber）
            // mappingId 所属 bizModel 通过 mappingToBizModelMap 查询
            for (String id : mappingIds) {
                // Each mapping costs its own database query, unlike the batched entity lookups
                // above.
                String number = getMappingNumber(id);
                if (number != null) {
                    mappings.getMapping().add(new IdMappingItem(id, number));
                }
            }

            return mappings;
        }

        private String getBizModelNumber(String id) {
            try {
                long bizModelId = Long.parseLong(id);
                // Any exception gives null, and the biz model is left out of the mappings. This
                // covers a null modelCache, an unknown ID and an unparsable string.
                return modelCache.getBizModelById(bizModelId).getNumber();
            } catch (Exception e) {
                return null;
            }
        }

        private String getDimensionNumber(String id) {
            try {
                long dimId = Long.parseLong(id);
                // The dimension object is cast through Object to DimensionBean. A failed cast,
                // missing dimension or null cache is caught and returns null.
                return ((DimensionBean) (Object) modelCache.getDimensionById(dimId)).getNumber();
            } catch (Exception e) {
                return null;
            }
        }

        private String getMemberNumber(String id) {
            try {
                long memberId = Long.parseLong(id);
                // Dimensions are scanned in collection order, and the first one whose member cache
                // contains the member wins. With dimension number "D", member number "M" and no
                // view, the result is "D||M". Exceptions within one dimension are swallowed so the
                // scan can continue, and no match returns null.
                for (Object dimObj : modelCache.getDimensionCollection()) {
                    DimensionBean dim = (DimensionBean) dimObj;
                    try {
                        EmrMemberCache memberCache = getMemberCache(dim.getId());
                        MemberBean member = memberCache.getMember(memberId);
                        if (member != null) {
                            // 格式: DimNumber|ViewNumber|MemberNumber
                            String dimNumber = dim.getNumber();
                            ViewBean view = modelCache.getViewById(member.getViewId());
                            String viewNumber = view != null ? view.getNumber() : "";
                            return dimNumber + "|" + viewNumber + "|" + member.getNumber();
                        }
                    } catch (Exception ignore) {
                        // ignore and continue to next dim
                    }
                }
                return null;
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * 获取面板字段 number（格式: BizModelNumber|FieldNumber）
         * 优先使用 fieldToBizModelMap 中记录的精确 bizModel；
         * 仅当无法确定时才 fallback 到遍历所有 bizModel
         */
        private String getFieldNumber(String id) {
            // When an owner was recorded, only that biz model is checked, and a miss returns null
            // without trying others. Otherwise biz models are scanned in collection order and the
            // first one containing the field wins, giving a value such as "BM|F".
            try {
                long fieldId = Long.parseLong(id);
                // 优先使用 fieldToBizModelMap 中记录的精确 bizModel
                Long targetBizModelId = fieldToBizModelMap.get(id);
                if (targetBizModelId != null) {
                    BizModelBean bizModel = modelCache.getBizModelById(targetBizModelId);
                    if (bizModel != null) {
                        IBizModelDim field = bizModel.getBizModelDim(fieldId);
                        if (field != null) {
                            return bizModel.getNumber() + "|" + field.getNumber();
                        }
                    }
                    return null;
                }
                // fallback: 无法确定所属 bizModel，遍历所有 bizModel
                for (Object bizModelObj : modelCache.getBizModelCollection()) {
                    BizModelBean bizModel = (BizModelBean) bizModelObj;
                    IBizModelDim field = bizModel.getBizModelDim(fieldId);
                    if (field != null) {
                        return bizModel.getNumber() + "|" + field.getNumber();
                    }
                }
                return null;
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * 批量查询实体的 number — 一次 DB 查询代替 N 次
         */
        private List<IdMappingItem> batchQueryNumbers(String entityNumber, Set<String> ids) {
            // The string IDs must parse as longs, because a NumberFormatException is not caught
            // here and ends the export. One item is produced per row found, so an ID without a row
            // is absent from the result.
            if (ids == null || ids.isEmpty()) return Collections.emptyList();

            Set<Long> longIds = ids.stream().map(Long::parseLong).collect(Collectors.toSet());
            DynamicObjectCollection docs = QueryServiceHelper.query(entityNumber,
                    "id,number", new QFilter("id", "in", longIds).toArray());

            List<IdMappingItem> items = new ArrayList<>(docs.size());
            for (DynamicObject doc : docs) {
                items.add(new IdMappingItem(
                        String.valueOf(doc.getLong("id")), doc.getString("number")));
            }
            return items;
        }

        /**
         * 批量查询模板 number — 一次 DB 查询代替 N 次
         */
        private List<IdMappingItem> batchQueryTemplateNumbers(Set<Long> tplIds) {
            // This works like batchQueryNumbers, but the Long IDs go straight into the filter
            // without parsing.
            if (tplIds == null || tplIds.isEmpty()) return Collections.emptyList();

            DynamicObjectCollection docs = QueryServiceHelper.query("emr_templateentity",
                    "id,number", new QFilter("id", "in", tplIds).toArray());

            List<IdMappingItem> items = new ArrayList<>(docs.size());
            for (DynamicObject doc : docs) {
                items.add(new IdMappingItem(
                        String.valueOf(doc.getLong("id")), doc.getString("number")));
            }
            return items;
        }

        /**
         * 获取映射关系 number（格式: BizModelNumber|MappingNumber）。
         * mappingId 所属 bizModel 通过 mappingToBizModelMap 查询，未知时仅返回 MappingNumber。
         * 通过 entity name 查询，不依赖 metadata id。
         */
        private String getMappingNumber(String id) {
            // A missing row gives null, so no entry is added. An unknown owner, or an owner
            // missing from the model cache, gives the bare mapping number; otherwise the result is
            // "BM|MAP", and any exception gives null.
            try {
                long mappingId = Long.parseLong(id);
                Long bizModelId = mappingToBizModelMap.get(id);
                DynamicObjectCollection docs = QueryServiceHelper.query("emr_mapping_relation", "id,number,bizmodel",
                        new QFilter("id", "=", mappingId).toArray());
                if (docs.isEmpty()) {
                    return null;
                }
                DynamicObject mapping = docs.get(0);
                String mappingNumber = mapping.getString("number");
                if (bizModelId == null) {
                    return mappingNumber;
                }
                BizModelBean bizModel = modelCache.getBizModelById(bizModelId);
                if (bizModel == null) {
                    return mappingNumber;
                }
                return bizModel.getNumber() + "|" + mappingNumber;
            } catch (Exception e) {
                return null;
            }
        }
    }
}

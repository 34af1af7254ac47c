/*
 * Imports rule definitions from a compressed export package into a target model, business domain
 * and category. importRules unpacks and parses the package, and validate checks its type, version,
 * contents and SHA-256 checksum. IdResolver then turns the package's ID mappings into per-kind
 * tables that map each source ID to the ID of the object with the same code in the target model.
 * In add-and-update mode, rules that already exist are looked up by code so they keep their IDs.
 * The replace* methods rewrite every rule in memory, and only then are the rules saved together
 * inside one TXUtils.required callback.
 */
package kd.epm.emr.business.rules.transfer.imports;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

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
import kd.epm.epbs.common.enums.ImportEnum;
import kd.epm.epbs.common.enums.RuleStatusEnum;
import kd.epm.epbs.common.log.DebugServiceHelper;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.util.GZIPUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.TXUtils;

/**
 * Holds no state apart from the logger; each importRules call builds its own resolver, mapping
 * tables and existing-rule map, so separate calls share no data.
 */
public class RuleImportService {

    private static final Log LOG = LogFactory.getLog(RuleImportService.class);

    /**
     * 导入规则（保存操作在一个事务内完成）
     *
     * @param fileData      导出文件的 Base64 字符串
     * @param targetModelId 目标模型 ID
     * @param targetDomainId 目标业务域 ID
     * @param targetCategoryId 目标分类 ID（不能为空）
     * @param importMode 导入模式
     * @return 成功导入的规则数量
     */
    public int importRules(String fileData, long targetModelId, long targetDomainId, String targetCategoryId, ImportEnum importMode) {

        // 1. GZIP 解压
        String json = GZIPUtils.unZipAndBase64(fileData);
        // An empty result from the unzip helper stops the import before any parsing, lookup or
        // save takes place.
        if (StringUtils.isEmpty(json)) {
            throw new KDBizException(ResManager.loadKDString("导入文件解压失败或内容为空", "RuleImportService_1", "epm-emr-business"));
        }

        // 2. 解析 JSON
        RuleExportPackage exportPackage = JSONUtils.parse(json, RuleExportPackage.class);
        // A null parse result is rejected here, so validate can assume a non-null package.
        if (exportPackage == null) {
            throw new KDBizException(ResManager.loadKDString("导入文件 JSON 解析失败", "RuleImportService_2", "epm-emr-business"));
        }

        // 3. 基础校验
        validate(exportPackage);

        // 4. 构建 ID 映射
        IdResolver resolver = new IdResolver(targetModelId, targetDomainId);
        // Every kind of mapping is resolved before any rule is touched, so a package that refers
        // to codes the target lacks fails here with one message listing them all, and nothing is
        // saved.
        Map<String, Map<String, String>> numberToIdMap = resolver.resolve(exportPackage.getIdMappings());

        List<RuleBean> ruleBeans = exportPackage.getRules();

        if (ruleBeans == null || ruleBeans.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("规则数据解析失败", "RuleImportService_3", "epm-emr-business"));
        }
        
        // 5. 新增并更新模式下，按规则编码查询已存在的规则（在事务外执行）
        Map<String, ExistingRuleInfo> existingRuleMap = Collections.emptyMap();
        // Only the add-and-update mode looks for existing rules; in every other mode the map stays
        // empty, so each rule gets a null existingInfo and is saved as a new rule.
        if(ImportEnum.IMPORTTYPE_ADDANDUPADTA == importMode) {
            existingRuleMap = queryExistingRules(ruleBeans, targetModelId, targetDomainId);
        }

        // 6. 在事务外替换所有 ID
        for (RuleBean ruleBean : ruleBeans) {
            // The lookup uses the rule code from the package, and replaceIds never rewrites the
            // code, so the key still matches the one used by queryExistingRules.
            ExistingRuleInfo existingInfo = existingRuleMap.get(ruleBean.getNumber());
            replaceIds(ruleBean, numberToIdMap, targetModelId, targetDomainId, targetCategoryId, existingInfo);
        }

        // 7. 在事务内执行保存操作
        TXUtils.required(tx -> {
            for (RuleBean rule : ruleBeans) {
                // Rules are saved in list order, and the first exception ends the loop and leaves
                // the callback, so no later rule is attempted.
                try {
                    RuleSaveHelper.saveRule(rule);
                } catch (KDBizException e) {
                    // 捕获导入规则时的编码重复错误，转换为导入特定的错误
                    if (e.getErrorCode() != null &&
                        RuleErrorCode.SAVEONERULE_EXISTNUMBER.getErrorCode().equals(e.getErrorCode().getCode())) {
                        // A duplicate-code failure from the generic save is rethrown under the
                        // import-specific error code, with the rule code passed as both message
                        // arguments; any other KDBizException is rethrown unchanged.
                        throw new KDBizException(
                            RuleErrorCode.IMPORTRULE_EXISTNUMBER.create(rule.getNumber(), rule.getNumber())
                        );
                    }
                    // 其他错误保持原样抛出
                    throw e;
                }
            }
        });

        // The count is the size of the whole package list, because reaching this line means every
        // rule in it was saved without an exception.
        return ruleBeans.size();
    }

    /**
     * 基础校验：文件格式 + 子 JSON 完整性 + checksum
     */
    private void validate(RuleExportPackage pkg) {
        // 1. 文件类型校验
        if (!"RULE".equals(pkg.getFileType())) {
            // The comparison is written constant-first, so a null file type fails the check
            // instead of throwing a NullPointerException.
            throw new KDBizException(ResManager.loadKDString("文件类型不匹配，请上传自定义规则导出文件（当前文件类型: %s）", "RuleImportService_20",
                    "epm-emr-business", pkg.getFileType()));
        }

        // 2. 版本兼容性检查
        String exportVersion = pkg.getExportVersion();
        // Only versions whose text starts with "1." are accepted: "1.0" and "1.3" pass, while
        // "2.0", "10.1" and null are rejected.
        if (exportVersion == null || !exportVersion.startsWith("1.")) {
            throw new KDBizException(ResManager.loadKDString("不支持的导出文件版本: %s", "RuleImportService_4", "epm-emr-business",
                    exportVersion));
        }

        // 3. 子 JSON 完整性校验
        if (pkg.getRules() == null || pkg.getRules().isEmpty()) {
            // This check runs before the checksum so that an empty package gets a clear message
            // instead of a checksum mismatch.
            throw new KDBizException(ResManager.loadKDString("导出文件中没有规则数据", "RuleImportService_5", "epm-emr-business"));
        }
        // ID mappings are required because IdResolver.resolve reads them without a null check.
        if (pkg.getIdMappings() == null) {
            throw new KDBizException(ResManager.loadKDString("导出文件缺少 ID 映射信息", "RuleImportService_6",
                    "epm-emr-business"));
        }

        // 4. checksum 校验 - 使用 rules 和 idMappings 的 JSON 字符串
        String rulesJson = JSONUtils.toJson(pkg.getRules());
        String idMappingsJson = JSONUtils.toJson(pkg.getIdMappings());
        // The checksum is computed again from the parsed objects, with the rules JSON first and
        // the mappings JSON second. A match therefore requires that serializing here gives exactly
        // the text the stored checksum was computed from, in that order.
        String expectedChecksum = sha256Hex(rulesJson, idMappingsJson);

        // 与文件中记录的 checksum 比对
        if (!expectedChecksum.equals(pkg.getChecksum())) {
            // CHECKSUM校验不匹配时，记录日志便于排查问题
            LOG.error("规则导入checksum校验不匹配, 期望={}, 文件={}", expectedChecksum, pkg.getChecksum());

            // The full JSON payloads may be large, so they are logged only when the debug monitor
            // switch is on; the mismatch itself is always logged as an error.
            if (DebugServiceHelper.isDebugMonitorLog()) {
                // 如果debug开关打开，输出详细的数据内容
                LOG.info("checksum不匹配-规则数据内容: {}", rulesJson);
                LOG.info("checksum不匹配-ID映射内容: {}", idMappingsJson);
            }

            // A null or absent checksum in the file never equals the computed hex string, so it
            // also ends up here.
            throw new KDBizException(RuleErrorCode.IMPORTRULE_CHECKSUM_MISMATCH.create());
        }
    }

    /**
     * Feeds each part into one SHA-256 digest in argument order, which hashes their plain
     * concatenation without separators, and returns the digest as lowercase hex.
     */
    private String sha256Hex(String... parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (String part : parts) {
                // Encoding with UTF-8 explicitly keeps the hash independent of the platform's
                // default charset, which matters for the Chinese text inside rules.
                digest.update(part.getBytes(StandardCharsets.UTF_8));
            }
            byte[] hash = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte b : hash) {
                // Masking with 0xff turns signed bytes into 0–255 before formatting, so a byte of
                // -1 becomes "ff" rather than a sign-extended value; 32 digest bytes give a
                // 64-character string.
                hexString.append(String.format("%02x", b & 0xff));
            }
            return hexString.toString();
        } catch (Exception e) {
            // Any failure, including an unavailable algorithm, is logged with its cause and turned
            // into a business exception.
            LOG.error("SHA-256 计算失败", e);
            throw new KDBizException(RuleErrorCode.EXPORTRULE_CHECKSUM_FAIL.create());
        }
    }

    /* ==================== ID 替换 ==================== */

    /**
     * 在事务外执行，用number映射，把规则、模板及logic中的id替换成目标环境的id
     * @param ruleBean 规则
     * @param numberToIdMap 映射表
     * @param targetModelId 目标模型id
     * @param targetDomainId 目标domain
     * @param targetCategoryId 目标分类
     * @param existingInfo 目标环境中已存在的同编码规则信息，没有时为null
     */
    private void replaceIds(RuleBean ruleBean,
                            Map<String, Map<String, String>> numberToIdMap,
                            long targetModelId,
                            long targetDomainId,
                            String targetCategoryId,
                            ExistingRuleInfo existingInfo) {
        // 对已存在规则的更新，沿用其规则ID、序号和状态
        if (existingInfo != null) {
            // An updated rule keeps the target's rule ID, sequence and status, so saving
            // overwrites that record in place instead of creating a copy and resetting its
            // position or state.
            ruleBean.setId(existingInfo.ruleId);
            ruleBean.setSequence(existingInfo.sequence);
            ruleBean.setStatus(existingInfo.status);
        } else {
            // 新规则清空ID
            ruleBean.setId(null);
        }

        // 设置目标环境的模型ID和业务域ID
        ruleBean.setModelId(String.valueOf(targetModelId));
        // The model, domain and category always come from the caller, whatever the package
        // recorded, and the source type marks the rule as imported.
        ruleBean.setDomainId(String.valueOf(targetDomainId));
        ruleBean.setCategoryId(targetCategoryId);
        ruleBean.setSourceType(String.valueOf(RuleStatusEnum.RuleSourceTypeEnum.IMPORT.getValue()));

        // Every logic is reset to the saved-but-unsubmitted display state, whether it is new or
        // matched to an existing one.
        if (ruleBean.getLogics() != null) {
            for (RuleLogic logic : ruleBean.getLogics()) {
                logic.setDisplayStatus(RuleStatusEnum.RuleLogicStatusEnum.SaveUnSubmit);
            }
        }

        // 目标分类ID不能为空
        // 导入是所有规则都要限制在一个分类下进行更新
        if (targetCategoryId == null || targetCategoryId.isEmpty()
                || "0".equals(targetCategoryId)) {
            // "0" is treated the same as null or empty, so for example a category ID of "0" is
            // rejected. The check runs for each rule, and since saving only starts after all rules
            // are processed, a rejection here leaves nothing saved.
            throw new KDBizException(ResManager.loadKDString("导入规则的目标分类ID不能为空", "RuleImportService_8",
                        "epm-emr-business"));
        }

        // 替换模板 id，映射值格式为 模板Id | 分组Id
        if (ruleBean.getTemplates() != null) {
            // The template table's values are "templateId|groupId" strings built by
            // resolveTemplates, so each source template pair is rebuilt from the mapped value and
            // its original group is discarded.
            List<Pair<Long, Long>> newTemplates = new ArrayList<>(ruleBean.getTemplates().size());
            Map<String, String> templateMap = numberToIdMap.get("template");
            for (Pair<Long, Long> template : ruleBean.getTemplates()) {
                // The cast selects String.valueOf(Object), so the key is the text of the source
                // template ID, and a null p1 becomes the key "null".
                String oldId = String.valueOf((Object) template.p1);
                String compositeId = templateMap != null ? templateMap.get(oldId) : null;
                if (compositeId == null) {
                    // A template with no mapping entry stops the whole import, unlike dimensions,
                    // fields and members, whose unmapped IDs are left as they are.
                    throw new KDBizException(RuleErrorCode.IMPORTRULE_TEMPLATE_NOTFOUND.create(oldId));
                }
                // For example "101|7" gives template 101 in group 7; a value without a separator,
                // such as "101", gives group 0.
                String[] parts = compositeId.split("\\|");
                long newTemplateId = Long.parseLong(parts[0]);
                long newGroupId = parts.length > 1 ? Long.parseLong(parts[1]) : 0L;
                newTemplates.add(Pair.onePair(newTemplateId, newGroupId));
            }
            ruleBean.setTemplates(newTemplates);
        }

        // 替换logic的ID
        if (ruleBean.getLogics() != null) {
            // Logics are matched to the existing rule by logic code. Matched logics reuse the
            // stored entry ID, and unmatched logics and all logics of new rules get a null ID, so
            // the save treats them as new entries.
            for (RuleLogic logic : ruleBean.getLogics()) {
                if(existingInfo != null && existingInfo.logicIdMap != null) {
                    // 场景：更新已经存在的规则
                    // 优先使用已存在规则的logic ID（用编码匹配）
                    String existingLogicId = existingInfo.logicIdMap.get(logic.getLogicCode());
                    if (existingLogicId != null) {
                        // 找到已存在的logic，使用其ID
                        logic.setId(existingLogicId);
                    }
                    else {
                        // 新增的logic，清空ID
                        logic.setId(null);
                    }
                }
                else {
                    // 场景：新增规则，清空logic ID
                    logic.setId(null);
                }
                // Logic-level IDs are rewritten after the logic's own ID is settled, and this runs
                // for every logic whether it is new or updated.
                replaceLogicIds(logic, numberToIdMap, targetModelId);
            }
        }
    }

    /**
     * 用字典中number对应的Id，替换掉logic中的id值（业务模型、scope、expression）
     * @param logic 规则logic
     * @param numberToIdMap 映射表
     * @param targetModelId 目标模型id
     */
    private void replaceLogicIds(RuleLogic logic,
                                 Map<String, Map<String, String>> numberToIdMap,
                                 long targetModelId) {
        // 更换业务模型id
        if(logic.getLogicBelong() != null && logic.getLogicBelong().getValue() != null) {
            // A business-model ID missing from the table is left unchanged rather than treated as
            // an error.
            Map<String, String> bizModelMap = numberToIdMap.getOrDefault("bizModel", Collections.emptyMap());
            String newId = bizModelMap.get(logic.getLogicBelong().getValue());
            if (newId != null) {
                logic.getLogicBelong().setValue(newId);
            }
        }

        // The business-model ID is parsed after mapping, so the field lookup by code in
        // resolveFieldIdByNumber searches the target model. A value that is not numeric, such as
        // an unmapped non-numeric ID, leaves this null and turns that lookup off for the scope.
        Long logicBizModelId = null;
        if (logic.getLogicBelong() != null && logic.getLogicBelong().getValue() != null) {
            try {
                logicBizModelId = Long.parseLong(logic.getLogicBelong().getValue());
            } catch (NumberFormatException ignored) {
                // 非数字ID时不按编码回查字段
            }
        }

        // 替换 scope
        if (logic.getScope() != null) {
            for (RuleScopeDim scopeDim : logic.getScope()) {
                // All scope dimensions of a logic share the logic's business model for the field
                // lookup by code.
                replaceScopeDimIds(scopeDim, numberToIdMap, targetModelId, logicBizModelId);
            }
        }

        // 替换 expression
        if (logic.getExpressions() != null) {
            for (RuleExpressionItem expression : logic.getExpressions()) {
                replaceExpressionIds(expression, numberToIdMap, targetModelId);
            }
        }
    }

    /**
     * @param targetModelId 目标环境的模型ID
     * @param targetBizModelId 目标环境的数据模型ID
     */
    private void replaceScopeDimIds(RuleScopeDim scopeDim,
                                    Map<String, Map<String, String>> numberToIdMap,
                                    long targetModelId,
                                    Long targetBizModelId) {
        // Null entries in the scope list are skipped.
        if (scopeDim == null) {
            return;
        }

        // 替换维度或字段ID
        String id = scopeDim.getId();
        if(id != null && !id.isEmpty()) {
            // The ID is tried first as a dimension and then as a field. Codes are the later
            // fallback, because the tables are keyed by source ID and an exact ID hit is
            // preferred.
            String newId = numberToIdMap.getOrDefault("dimension", Collections.emptyMap()).get(id);
            if (newId == null) {
                newId = numberToIdMap.getOrDefault("field", Collections.emptyMap()).get(id);
            }
            // As a last resort the field is found by its code inside the target business model;
            // this needs both a non-empty code and a numeric business-model ID.
            if (newId == null && scopeDim.getNumber() != null && !scopeDim.getNumber().isEmpty() && targetBizModelId != null) {
                newId = resolveFieldIdByNumber(targetModelId, targetBizModelId, scopeDim.getNumber());
            }
            if (newId != null) {
                scopeDim.setId(newId);
            }
        }

        // 替换成员及排除成员
        for (RuleMember member : scopeDim.getMembers()) {
            // Members and excluded members both go through the member table, which is keyed by the
            // source member ID.
            replaceMemberId(member, numberToIdMap);
        }
        for (RuleMember member : scopeDim.getExcepts()) {
            replaceMemberId(member, numberToIdMap);
        }
    }

    /**
     * Maps an expression's business model first and then its factors, so the factors' field lookup
     * by code uses the already mapped target business-model ID.
     */
    private void replaceExpressionIds(RuleExpressionItem expression,
                                       Map<String, Map<String, String>> numberToIdMap,
                                       long targetModelId) {
        if (expression == null) {
            return;
        }

        // 替换 model.id
        if (expression.getModel() != null && expression.getModel().getId() != null) {
            // As with logics, a business-model ID that has no mapping keeps its source value.
            Map<String, String> bizModelMap = numberToIdMap.getOrDefault("bizModel", Collections.emptyMap());
            String newId = bizModelMap.get(expression.getModel().getId());
            if (newId != null) {
                expression.getModel().setId(newId);
            }
        }

        // Each expression has its own business model, so the field lookup inside its factors uses
        // this expression's model and not the logic's.
        Long targetBizModelId = null;
        if (expression.getModel() != null && expression.getModel().getId() != null) {
            try {
                targetBizModelId = Long.parseLong(expression.getModel().getId());
            } catch (NumberFormatException ignored) {
                // 非数字ID时不按编码回查字段
            }
        }

        // 替换因子和成员
        if (expression.getRuleFactors() != null) {
            for (RuleFactor factor : expression.getRuleFactors()) {
                // Null factors are handled inside replaceFactorId, so the list may contain nulls.
                replaceFactorId(factor, numberToIdMap, targetModelId, targetBizModelId);
            }
        }
    }

    /**
     * Rewrites one factor's ID and its member IDs; an ID that matches no table and no field code
     * stays as it was.
     */
    private void replaceFactorId(RuleFactor factor,
                                 Map<String, Map<String, String>> numberToIdMap,
                                 long targetModelId,
                                 Long targetBizModelId) {
        if (factor == null) {
            return;
        }

        // 如果id不为空，则替换id
        if(factor.getId() != null && !factor.getId().isEmpty()) {
            // The lookup order is shared factor, then dimension, then field, because one factor ID
            // may stand for any of these kinds; the first table with a hit wins.
            String newId = numberToIdMap.getOrDefault("factor", Collections.emptyMap()).get(factor.getId());
            if (newId == null) {
                newId = numberToIdMap.getOrDefault("dimension", Collections.emptyMap()).get(factor.getId());
            }
            if (newId == null) {
                newId = numberToIdMap.getOrDefault("field", Collections.emptyMap()).get(factor.getId());
            }
            // The field lookup by code is the final step, used only when every table missed and
            // the expression has a numeric business-model ID.
            if (newId == null && factor.getNumber() != null && !factor.getNumber().isEmpty() && targetBizModelId != null) {
                newId = resolveFieldIdByNumber(targetModelId, targetBizModelId, factor.getNumber());
            }
            if (newId != null) {
                factor.setId(newId);
            }
        }

        // 替换成员
        if (factor.getMembers() != null) {
            for (RuleMember member : factor.getMembers()) {
                replaceMemberId(member, numberToIdMap);
            }
        }
    }

    /**
     * Members with a null or empty ID are left alone, and an ID with no entry in the member table
     * is kept unchanged.
     */
    private void replaceMemberId(RuleMember member,
                                 Map<String, Map<String, String>> numberToIdMap) {
        if (member == null || member.getId() == null || member.getId().isEmpty()) {
            return;
        }

        // getOrDefault keeps this safe if the member table was never put into the map.
        Map<String, String> memberMap = numberToIdMap.getOrDefault("member", Collections.emptyMap());
        String newId = memberMap.get(member.getId());
        if (newId != null) {
            member.setId(newId);
        }
    }

    /**
     * Looks up a field by its code within one business model of the target model's cache, and
     * returns its ID as text, or null when the model or field is not found.
     */
    private String resolveFieldIdByNumber(long modelId, long bizModelId, String fieldNumber) {
        try {
            EmrModelCache cache = EmrModelCacheHelper.get(modelId);
            BizModelBean bizModel = cache.getBizModelById(bizModelId);
            if (bizModel == null) {
                return null;
            }
            IBizModelDim dim = bizModel.getBizModelDim(fieldNumber);
            if (dim == null) {
                return null;
            }
            return String.valueOf(dim.getId());
        } catch (Exception e) {
            // Any failure in the cache lookups counts as "not found", is logged only at debug
            // level, and lets the caller keep the source ID.
            LOG.debug("[RuleImportService] resolveFieldIdByNumber failed, modelId={}, bizModelId={}, fieldNumber={}",
                    modelId, bizModelId, fieldNumber);
            return null;
        }
    }

    /**
     * 辅助方法：替换ID
     */
    private void replaceId(Consumer<String> setter, String currentId, Map<String, String> idMap) {
        // Applies a mapping through the setter only when the current ID is non-empty and present
        // in the map; otherwise the target is left untouched.
        if (currentId == null || currentId.isEmpty() || idMap == null) {
            return;
        }
        String newId = idMap.get(currentId);
        if (newId != null) {
            setter.accept(newId);
        }
    }

    /**
     * 已存在规则的信息
     */
    private static class ExistingRuleInfo {
        /**
         * Taken from the existing target rule and copied into the imported rule, so an update
         * keeps the stored identity, ordering and status.
         */
        final String ruleId;
        final int sequence;
        final String status;
        /**
         * Built from the stored rule's entry rows, keyed by segment_number; when two rows share a
         * code, the later row's ID wins.
         */
        final Map<String, String> logicIdMap; // logic编码 -> logicId 映射

        ExistingRuleInfo(String ruleId,
                         int sequence,
                         String status,
                         Map<String, String> logicIdMap) {
            this.ruleId = ruleId;
            this.sequence = sequence;
            this.status = status;
            this.logicIdMap = logicIdMap;
        }
    }

    /**
     * 查询已存在的规则（根据规则编码和目标环境的模型、业务域）
     * @param ruleBeans 待导入的规则列表
     * @param targetModelId 目标模型ID
     * @param targetDomainId 目标业务域ID
     * @return Map<规则编码, ExistingRuleInfo>
     */
    private Map<String, ExistingRuleInfo> queryExistingRules(List<RuleBean> ruleBeans,
                                                             long targetModelId,
                                                             long targetDomainId) {
        // 收集所有规则编码
        Set<String> numbers = ruleBeans.stream()
                .map(RuleBean::getNumber)
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.toSet());
        
        // Rules without a code cannot be matched, so when none has a code the database is not
        // queried at all.
        if (numbers.isEmpty()) {
            return Collections.emptyMap();
        }

        // 查询目标环境中已存在的规则
        QFilter filter = new QFilter("model", "=", targetModelId);
        // The match is limited to the target model and domain, so a rule with the same code in
        // another domain counts as new.
        filter.and(new QFilter("domain", "=", targetDomainId));
        filter.and(new QFilter("number", "in", numbers));

        // This query returns only the flat fields; the logic entries need the full object loaded
        // below, which takes one extra load for each matched rule.
        DynamicObjectCollection existingRules = QueryServiceHelper.query(
                "emr_rule_entity",
                "id,number,sequence,status",
                new QFilter[] { filter }
        );

        // 构建 Map<规则编码, ExistingRuleInfo>
        Map<String, ExistingRuleInfo> result = new HashMap<>();
        
        for (DynamicObject existingRule : existingRules) {
            String number = existingRule.getString("number");
            // The ID is read as a long and stored as text to match RuleBean's string IDs.
            String ruleId = String.valueOf(existingRule.getLong("id"));
            int sequence = existingRule.getInt("sequence");
            String status = existingRule.getString("status");

            // 加载完整规则对象以获取 logic 的 编码 -> id 映射
            DynamicObject fullRule = BusinessDataServiceHelper.loadSingle(
                    existingRule.getLong("id"),
                    EntityMetadataCache.getDataEntityType("emr_rule_entity"));
            
            // If the full load returns null, the map stays empty, so every logic of that rule is
            // saved as a new entry.
            Map<String, String> logicIdMap = new HashMap<>();
            if (fullRule != null) {
                DynamicObjectCollection segments = fullRule.getDynamicObjectCollection("entryentity");
                for (DynamicObject segment : segments) {
                    // Rows without a code or an ID are skipped because they cannot be matched to
                    // an imported logic.
                    String logicCode = segment.getString("segment_number");
                    String logicId = segment.getString("id");
                    if (logicCode != null && logicId != null) {
                        logicIdMap.put(logicCode, logicId);
                    }
                }
            }

            ExistingRuleInfo info = new ExistingRuleInfo(ruleId, sequence, status, logicIdMap);
            // Keyed by rule code; if several stored rules share a code, the last one returned
            // overwrites the others.
            result.put(number, info);
        }

        return result;
    }

    /* ==================== 解析目标体系的ID映射表 ==================== */

    private static class IdResolver {
        /**
         * Fixes the target model and domain for all resolve* lookups. Each one adds to a shared
         * list of missing codes instead of throwing, so resolve can report every missing code
         * together.
         */
        private final long targetModelId;
        private final long targetDomainId;

        IdResolver(long targetModelId, long targetDomainId) {
            this.targetModelId = targetModelId;
            this.targetDomainId = targetDomainId;
        }

        /**
         * 解析ID映射，返回 Map<类型, Map<旧ID, 新ID>>
         *
         * @return e.g. { "bizModel": {oldId: newId, ...}, "dimension": {...}, ... }
         */
        Map<String, Map<String, String>> resolve(IdMappings idMappings) {
            // Every table is keyed by the source object's ID from the package and holds the target
            // object's ID, found by the code recorded for that source object.
            Map<String, Map<String, String>> result = new HashMap<>();
            List<String> missingItems = new ArrayList<>();

            result.put("bizModel", resolveBizModels(idMappings.getBizModel(), missingItems));
            result.put("domain", resolveDomains(idMappings.getDomain(), missingItems));
            result.put("dimension", resolveDimensions(idMappings.getDimension(), missingItems));
            result.put("member", resolveMembers(idMappings.getMember(), missingItems));
            result.put("field", resolveFields(idMappings.getField(), missingItems));
            result.put("template", resolveTemplates(idMappings.getTemplate(), missingItems));
            result.put("factor", resolveFactors(idMappings.getFactor(), missingItems));

            // The check comes after all seven kinds are resolved, so the message lists missing
            // codes of every kind at once.
            if (!missingItems.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("目标体系缺少以下编码: %s", "RuleImportService_9",
                        "epm-emr-business", String.join(", ", missingItems)));
            }
            return result;
        }

        /**
         * A business model counts as missing when the cache lookup throws or, with a non-zero
         * target domain, when it belongs to another domain.
         */
        private Map<String, String> resolveBizModels(List<IdMappingItem> items, List<String> missing) {
            Map<String, String> map = new HashMap<>();
            if (items == null) return map;

            EmrModelCache cache = EmrModelCacheHelper.get(targetModelId);
            for (IdMappingItem item : items) {
                try {
                    // Any exception from the lookup or from reading the returned bean, including a
                    // NullPointerException for an unknown code, is caught below and recorded as
                    // missing.
                    BizModelBean bean = cache.getBizModelByNum(item.getNumber());
                    // targetDomainId 为 0 时不校验数据模型所属的业务模型
                    if (targetDomainId != 0 && !Long.valueOf(targetDomainId).equals(bean.getBizModelDomainId())) {
                        missing.add(String.format(ResManager.loadKDString("数据模型: %s（不属于目标业务模型）",
                                "RuleImportService_21", "epm-emr-business"), item.getNumber()));
                        continue;
                    }
                    // An empty items list still returns an empty map, but a null list skips the
                    // cache call entirely.
                    map.put(item.getId(), String.valueOf(bean.getId()));
                } catch(Exception e) {
                    missing.add(String.format(ResManager.loadKDString("数据模型: %s", "RuleImportService_10",
                            "epm-emr-business"), item.getNumber()));
                }
            }
            return map;
        }

        private Map<String, String> resolveDomains(List<IdMappingItem> items, List<String> missing) {
            Map<String, String> map = new HashMap<>();
            // One query per kind loads every needed code at once, instead of one query per item.
            if (items == null || items.isEmpty()) return map;

            // Codes are collected into a set, so repeated codes in the package are queried only
            // once, while each item still gets its own map entry below.
            Set<String> numbers = items.stream().map(IdMappingItem::getNumber).collect(Collectors.toSet());
            DynamicObjectCollection docs = QueryServiceHelper.query("emr_businessdomain", "id,number",
                    new QFilter("model", "=", targetModelId)
                            .and(new QFilter("number", "in", numbers)).toArray());

            Map<String, String> numberToId = new HashMap<>();
            for (DynamicObject doc : docs) {
                numberToId.put(doc.getString("number"), String.valueOf(doc.getLong("id")));
            }

            // Each source item is checked against the query result; an unmatched code adds a
            // "business model" message to the missing list.
            for (IdMappingItem item : items) {
                String newId = numberToId.get(item.getNumber());
                if (newId != null) {
                    map.put(item.getId(), newId);
                } else {
                    missing.add(String.format(ResManager.loadKDString("业务模型: %s", "RuleImportService_11",
                            "epm-emr-business"), item.getNumber()));
                }
            }
            return map;
        }

        private Map<String, String> resolveDimensions(List<IdMappingItem> items, List<String> missing) {
            Map<String, String> map = new HashMap<>();
            if (items == null) return map;

            EmrModelCache cache = EmrModelCacheHelper.get(targetModelId);
            for (IdMappingItem item : items) {
                try {
                    // An unknown dimension code is found through the exception it causes, which
                    // the catch turns into a missing entry.
                    DimensionBean bean = cache.getDimension(item.getNumber());
                    map.put(item.getId(), String.valueOf(bean.getId()));
                } catch (Exception e) {
                    missing.add(String.format(ResManager.loadKDString("维度: %s", "RuleImportService_12",
                            "epm-emr-business"), item.getNumber()));
                }
            }
            return map;
        }

        private Map<String, String> resolveMembers(List<IdMappingItem> items, List<String> missing) {
            Map<String, String> map = new HashMap<>();
            if (items == null) return map;

            EmrModelCache cache = EmrModelCacheHelper.get(targetModelId);
            for (IdMappingItem item : items) {
                // 成员编码格式为 维度编码|视图编码|成员编码
                String compositeNumber = item.getNumber();
                // Java's split drops trailing empty strings, so "D|V|" yields two parts and is
                // reported as a format error, the same as "D|V".
                String[] parts = compositeNumber.split("\\|");
                // A format error is recorded and the loop continues, so the other members are
                // still resolved and reported together.
                if (parts.length != 3) {
                    missing.add(String.format(ResManager.loadKDString("成员编码格式错误: %s", "RuleImportService_13",
                            "epm-emr-business"), compositeNumber));
                    continue;
                }
                String dimNumber = parts[0];
                String viewNumber = parts[1];
                String memberNumber = parts[2];

                try {
                    DimensionBean dim = cache.getDimension(dimNumber);
                    // The member is found by following the dimension code to a view within that
                    // dimension and then the member within that view, using the member cache for
                    // that dimension.
                    ViewBean view = cache.getView(dim.getId(), viewNumber);
                    EmrMemberCache memberCache = EmrMemberCacheHelper.get(targetModelId, dim.getId());
                    MemberBean member = memberCache.getMember(view.getId(), memberNumber);
                    // A null member and any exception along the chain both add the same "member"
                    // message.
                    if(member != null) {
                        map.put(item.getId(), String.valueOf(member.getId()));
                    }
                    else {
                        missing.add(String.format(ResManager.loadKDString("成员: %s", "RuleImportService_14",
                                "epm-emr-business"), compositeNumber));
                    }
                } catch (Exception e) {
                    missing.add(String.format(ResManager.loadKDString("成员: %s", "RuleImportService_14",
                            "epm-emr-business"), compositeNumber));
                }
            }
            return map;
        }

        private Map<String, String> resolveFields(List<IdMappingItem> items, List<String> missing) {
            Map<String, String> map = new HashMap<>();
            if (items == null) return map;

            // Field codes combine the business-model code and the field code, for example "M1|F1"
            // for field F1 of business model M1.
            EmrModelCache cache = EmrModelCacheHelper.get(targetModelId);
            for (IdMappingItem item : items) {
                // 字段编码格式为 数据模型编码|字段编码
                String compositeNumber = item.getNumber();
                String[] parts = compositeNumber.split("\\|");
                if (parts.length != 2) {
                    missing.add(String.format(ResManager.loadKDString("字段编码格式错误: %s", "RuleImportService_15",
                            "epm-emr-business"), compositeNumber));
                    continue;
                }
                String bizModelNumber = parts[0];
                String fieldNumber = parts[1];

                try {
                    // As with resolveBizModels, a non-zero target domain also requires the field's
                    // business model to belong to that domain.
                    BizModelBean bizModel = cache.getBizModelByNum(bizModelNumber);
                    // targetDomainId 为 0 时不校验数据模型所属的业务模型
                    if (targetDomainId != 0 && !Long.valueOf(targetDomainId).equals(bizModel.getBizModelDomainId())) {
                        missing.add(String.format(ResManager.loadKDString("字段: %s（数据模型不属于目标业务模型）", "RuleImportService_22",
                                "epm-emr-business"), compositeNumber));
                        continue;
                    }
                    // A null field adds a "field" message; it is not treated as a format error.
                    IBizModelDim field = bizModel.getBizModelDim(fieldNumber);
                    if (field != null) {
                        map.put(item.getId(), String.valueOf(field.getId()));
                    } else {
                        missing.add(String.format(ResManager.loadKDString("字段: %s", "RuleImportService_16",
                                "epm-emr-business"), compositeNumber));
                    }
                } catch (Exception e) {
                    missing.add(String.format(ResManager.loadKDString("字段: %s", "RuleImportService_16",
                            "epm-emr-business"), compositeNumber));
                }
            }
            return map;
        }

        /**
         * 解析报表模板映射
         * 注意：返回的 Map value 是 "templateId|groupId" 格式
         */
        private Map<String, String> resolveTemplates(List<IdMappingItem> items, List<String> missing) {
            Map<String, String> map = new HashMap<>();
            if (items == null || items.isEmpty()) return map;

            Set<String> numbers = items.stream().map(IdMappingItem::getNumber).collect(Collectors.toSet());
            QFilter filter = new QFilter("number", "in", numbers);
            filter.and(new QFilter("model", "=", targetModelId));

            // Templates are filtered by code and target model, and the group is read together with
            // the ID so that the template pair can be rebuilt later.
            DynamicObjectCollection docs = QueryServiceHelper.query("emr_templateentity",
                    "id,number,group", filter.toArray());

            Map<String, String> numberToComposite = new HashMap<>();
            // If the query returns several rows with the same code, the last row determines the
            // composite value for that code.
            for (DynamicObject doc : docs) {
                long id = doc.getLong("id");
                String number = doc.getString("number");
                long group = doc.getLong("group");
                // 返回 "templateId|groupId" 格式
                numberToComposite.put(number, id + "|" + group);
            }

            // Each item is mapped from its source ID to the composite "templateId|groupId" value,
            // for example "101|7".
            for (IdMappingItem item : items) {
                String composite = numberToComposite.get(item.getNumber());
                if (composite != null) {
                    map.put(item.getId(), composite);
                } else {
                    missing.add(String.format(ResManager.loadKDString("报表模板: %s", "RuleImportService_18",
                            "epm-emr-business"), item.getNumber()));
                }
            }
            return map;
        }

        private Map<String, String> resolveFactors(List<IdMappingItem> items, List<String> missing) {
            Map<String, String> map = new HashMap<>();
            if (items == null || items.isEmpty()) return map;

            // Shared factors are filtered only by code, with no model condition, so a factor is
            // matched by its code alone.
            Set<String> numbers = items.stream().map(IdMappingItem::getNumber).collect(Collectors.toSet());
            DynamicObjectCollection docs = QueryServiceHelper.query("emr_sharefactor_entity", "id,number",
                    new QFilter("number", "in", numbers).toArray());

            Map<String, String> numberToId = new HashMap<>();
            for (DynamicObject doc : docs) {
                numberToId.put(doc.getString("number"), String.valueOf(doc.getLong("id")));
            }

            // Codes missing from the query result add a "factor" message and leave no entry, so
            // later lookups for that source ID fall through to the dimension and field tables.
            for (IdMappingItem item : items) {
                String newId = numberToId.get(item.getNumber());
                if (newId != null) {
                    map.put(item.getId(), newId);
                } else {
                    missing.add(String.format(ResManager.loadKDString("因子: %s", "RuleImportService_19",
                            "epm-emr-business"), item.getNumber()));
                }
            }
            return map;
        }
    }
}

/*
 * Imports rule tasks from a gzip-compressed, Base64-encoded JSON export into a target model and
 * business domain. importTasks decodes and parses the package, and validate checks its file type,
 * version, required fields and SHA-256 checksum. IdReverseResolver then turns the package's
 * idMapping (per kind, source id to number) into maps from source id to target id by looking the
 * numbers up in the target. preProcessTask rewrites each task in memory: it checks for an existing
 * or running task, swaps every referenced id through those maps, stamps the target model and
 * domain, and gives every node a fresh id while fixing relations and the flow layout. Only after
 * every task has been processed are the tasks saved, together in one transaction block, so a
 * failure in any task stops the import before anything is written.
 */
package kd.epm.emr.business.rules.transfer.imports;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.etl.EmrEtlHelper;
import kd.epm.emr.business.rules.ruletask.enums.RuleTaskNodeTypeEnum;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskConfig;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskConfigCommon;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskConfigEtlTask;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskConfigSubTask;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskEntity;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskNode;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskNodeDetail;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskNodeRelation;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskParam;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskRef;
import kd.epm.emr.business.rules.ruletask.service.RuleTaskDataServiceImpl;
import kd.epm.emr.business.rules.ruletask.utils.RuleTaskHelper;
import kd.epm.emr.business.rules.transfer.RuleTaskExportPackage;
import kd.epm.emr.common.constant.EmrRuleConstant;
import kd.epm.emr.common.enums.ExportFileTypeEnum;
import kd.epm.emr.common.model.cache.EmrMemberCache;
import kd.epm.emr.common.model.cache.EmrMemberCacheHelper;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.common.rules.RuleErrorCode;
import kd.epm.epbs.common.enums.ImportEnum;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.util.GZIPUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.TXUtils;

/**
 * Holds no state besides its static logger; each importTasks call builds its own resolver and
 * maps, so one instance can serve repeated imports.
 */
public class RuleTaskImportService {
    private static final Log LOG = LogFactory.getLog(RuleTaskImportService.class);

    /**
     * Returns the number of tasks in the file, which equals the number saved, since any failure
     * throws instead of returning. importMode matters only in preProcessTask: IMPORTTYPE_NEW
     * aborts on an existing task number, while other modes reuse the existing task's id.
     */
    public int importTasks(String fileData, long targetModelId, long targetDomainId, ImportEnum importMode) {
        // An empty result is rejected before any JSON parsing is attempted.
        String json = GZIPUtils.unZipAndBase64(fileData);
        if (StringUtils.isEmpty(json)) {
            throw new KDBizException(RuleErrorCode.IMPORTRULETASK_PARSE_FAIL.create(ResManager.loadKDString("文件解压失败或内容为空", "RuleTaskImportService_29", "epm-emr-business")));
        }

        // A null parse result is reported as its own error, distinct from an empty payload.
        RuleTaskExportPackage exportPackage = JSONUtils.parse(json, RuleTaskExportPackage.class);
        if (exportPackage == null) {
            throw new KDBizException(RuleErrorCode.IMPORTRULETASK_PARSE_FAIL.create(ResManager.loadKDString("JSON 解析失败", "RuleTaskImportService_31", "epm-emr-business")));
        }
        // Validation runs before id resolution, so a foreign or altered file is rejected before
        // any database lookups.
        validate(exportPackage);

        List<RuleTaskEntity> tasks = exportPackage.getTasks();
        if (tasks == null || tasks.isEmpty()) {
            throw new KDBizException(RuleErrorCode.IMPORTRULETASK_PARSE_FAIL.create(ResManager.loadKDString("文件中没有任务数据", "RuleTaskImportService_1", "epm-emr-business")));
        }

        // validate rejects only a null idMapping; an empty one is rejected here, so a package must
        // carry at least one kind of mapping.
        Map<String, Map<String, String>> idMapping = exportPackage.getIdMapping();
        if (idMapping == null || idMapping.isEmpty()) {
            throw new KDBizException(RuleErrorCode.IMPORTRULETASK_PARSE_FAIL.create(ResManager.loadKDString("缺少 idMapping 映射信息", "RuleTaskImportService_8", "epm-emr-business")));
        }

        // Resolution runs once for the whole file and all tasks share its result; any number that
        // cannot be found in the target throws here, listing every missing item together.
        IdReverseResolver resolver = new IdReverseResolver(targetModelId, targetDomainId);
        Map<String, Map<String, String>> numberToIdMap = resolver.resolve(idMapping);

        // Every task is rewritten in memory before any save, so a duplicate in new mode, a running
        // counterpart or an unmapped id throws while the database is still untouched.
        for (RuleTaskEntity entity : tasks) {
            preProcessTask(entity, targetModelId, targetDomainId, numberToIdMap, importMode);
        }

        // All saves are grouped in one TXUtils.required block that starts only after every task
        // passed preprocessing.
        TXUtils.required(tx -> {
            for (RuleTaskEntity entity : tasks) {
                RuleTaskDataServiceImpl.getInstance().save(entity);
            }
        });

        return tasks.size();
    }

    /**
     * Checks run in a fixed order and the first failure throws; the checksum comes last, so a
     * structurally broken file reports its specific problem rather than a checksum mismatch.
     */
    private void validate(RuleTaskExportPackage pkg) {
        if (!ExportFileTypeEnum.RULE_TASK.getCode().equals(pkg.getFileType())) {
            throw new KDBizException(RuleErrorCode.IMPORTRULETASK_PARSE_FAIL.create(
                    String.format(ResManager.loadKDString("文件类型不匹配，请上传规则任务导出文件（当前文件类型: %s）", "RuleTaskImportService_2", "epm-emr-business"),
                            pkg.getFileType())));
        }

        // Only major version 1 is accepted: "1.0" and "1.12" pass, "2.0" and "10.1" fail, and a
        // null version fails before startsWith is reached.
        if (pkg.getExportVersion() == null || !pkg.getExportVersion().startsWith("1.")) {
            throw new KDBizException(RuleErrorCode.IMPORTRULETASK_PARSE_FAIL.create(
                    String.format(ResManager.loadKDString("不支持的导出文件版本: %s", "RuleTaskImportService_3", "epm-emr-business"),
                            pkg.getExportVersion())));
        }

        if (pkg.getTasks() == null || pkg.getTasks().isEmpty()) {
            throw new KDBizException(RuleErrorCode.IMPORTRULETASK_PARSE_FAIL.create(ResManager.loadKDString("导出文件中没有任务数据", "RuleTaskImportService_4", "epm-emr-business")));
        }

        if (pkg.getIdMapping() == null) {
            throw new KDBizException(RuleErrorCode.IMPORTRULETASK_PARSE_FAIL.create(ResManager.loadKDString("导出文件缺少 ID 映射信息", "RuleTaskImportService_5", "epm-emr-business")));
        }

        // Messages use i + 1, so the first task in the file is reported as number 1.
        for (int i = 0; i < pkg.getTasks().size(); i++) {
            RuleTaskEntity task = pkg.getTasks().get(i);
            if (task.getNumber() == null || StringUtils.isEmpty(task.getNumber())) {
                throw new KDBizException(RuleErrorCode.IMPORTRULETASK_PARSE_FAIL.create(
                        String.format(ResManager.loadKDString("第 %d 条任务: number 不能为空", "RuleTaskImportService_6", "epm-emr-business"), i + 1)));
            }
            if (task.getName() == null || StringUtils.isEmpty(task.getName())) {
                throw new KDBizException(RuleErrorCode.IMPORTRULETASK_PARSE_FAIL.create(
                        String.format(ResManager.loadKDString("第 %d 条任务: name 不能为空", "RuleTaskImportService_7", "epm-emr-business"), i + 1)));
            }
        }

        // The digest is recomputed from the parsed objects re-serialized with JSONUtils.toJson,
        // not from the raw file text, so it matches the stored checksum only when this
        // serialization reproduces the hashed text: tasks JSON first, then idMapping JSON.
        String tasksJson = JSONUtils.toJson(pkg.getTasks());
        String idMappingJson = JSONUtils.toJson(pkg.getIdMapping());
        String expectedChecksum = sha256Hex(tasksJson, idMappingJson);

        // A null stored checksum never equals the computed hex string, so a file without a
        // checksum is rejected.
        if (!expectedChecksum.equals(pkg.getChecksum())) {
            throw new KDBizException(RuleErrorCode.IMPORTRULETASK_CHECKSUM_MISMATCH.create());
        }
    }

    /**
     * Feeds each part's UTF-8 bytes into one SHA-256 digest in argument order with no separator,
     * so the result equals the hash of the concatenated strings and swapping the arguments changes
     * it. Output is 64 lowercase hex characters, two per byte.
     */
    private String sha256Hex(String... parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (String part : parts) {
                digest.update(part.getBytes(StandardCharsets.UTF_8));
            }
            byte[] hash = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte b : hash) {
                // Masking with 0xff turns a signed byte into 0..255 before formatting: byte -1
                // becomes 255 and prints "ff", byte 10 prints "0a".
                hexString.append(String.format("%02x", b & 0xff));
            }
            return hexString.toString();
        } catch (Exception e) {
            LOG.error("SHA-256 计算失败", e);
            throw new KDBizException(RuleErrorCode.EXPORTRULETASK_CHECKSUM_FAIL.create());
        }
    }

    /**
     * Mutates entity in place: checks for a conflicting task with the same number in the target
     * domain, rewrites external ids, stamps the target model and domain, renumbers nodes, and
     * finally sets the entity id to the existing record's id or to null.
     */
    private void preProcessTask(RuleTaskEntity entity, long targetModelId, long targetDomainId,
                                Map<String, Map<String, String>> numberToIdMap, ImportEnum importMode) {
        String number = entity.getNumber();
        // Existence is checked by domain and number only, without the model filter that
        // resolveTask applies.
        boolean exists = QueryServiceHelper.exists("emr_rule_task_entity",
                new QFilter[]{new QFilter("domain", "=", targetDomainId).and(new QFilter("number", "=", number))});

        // In IMPORTTYPE_NEW mode an existing number aborts the whole import; any other mode
        // continues and reuses the existing id further down.
        if (exists && ImportEnum.IMPORTTYPE_NEW == importMode) {
            throw new KDBizException(RuleErrorCode.IMPORTRULETASK_PARSE_FAIL.create(
                    String.format(ResManager.loadKDString("任务[%s]已存在，新增模式下不可重复导入", "RuleTaskImportService_32", "epm-emr-business"), number)));
        }

        // A running task is never replaced; this check runs before id mapping, so it is reported
        // ahead of any mapping errors.
        if (exists) {
            DynamicObject existingTask = QueryServiceHelper.queryOne("emr_rule_task_entity", "id",
                    new QFilter[]{new QFilter("domain", "=", targetDomainId).and(new QFilter("number", "=", number))});
            // isTaskRunning is asked about the stored record's id, not the id carried in the file.
            if (existingTask != null && RuleTaskHelper.isTaskRunning(existingTask.getLong("id"))) {
                throw new KDBizException(RuleErrorCode.IMPORTRULETASK_PARSE_FAIL.create(
                        String.format(ResManager.loadKDString("任务[%s]正在执行，不可覆盖", "RuleTaskImportService_26", "epm-emr-business"), number)));
            }
        }

        // Mapping errors are collected across the whole task and reported in one exception joined
        // with "; ", rather than stopping at the first.
        List<String> mappingErrors = new ArrayList<>();
        replaceIds(entity, numberToIdMap, mappingErrors);

        if (!mappingErrors.isEmpty()) {
            throw new KDBizException(RuleErrorCode.IMPORTRULETASK_PARSE_FAIL.create(
                    String.format(ResManager.loadKDString("任务[%1$s]ID映射失败: %2$s", "RuleTaskImportService_27", "epm-emr-business"), number,
                            String.join("; ", mappingErrors))));
        }

        // The target model and domain always replace whatever the file held; replaceIds does not
        // read these fields, so setting them after mapping is fine.
        entity.setModel(targetModelId);
        entity.setDomain(targetDomainId);

        // Node ids must be regenerated before replaceNodeIds, which uses the old-to-new map to fix
        // container details, relations and the flow layout that still refer to the old ids.
        Map<Long, Long> oldNewNodeIdMap = generateNewNodeIds(entity);
        replaceNodeIds(entity, oldNewNodeIdMap);

        // An existing task takes the stored record's id, while a new task gets a null id, so the
        // file's own id is not kept for new tasks.
        if (exists) {
            DynamicObject existingTask = QueryServiceHelper.queryOne("emr_rule_task_entity", "id",
                    new QFilter[]{new QFilter("domain", "=", targetDomainId).and(new QFilter("number", "=", number))});
            if (existingTask != null) {
                entity.setId(existingTask.getLong("id"));
            }
        } else {
            entity.setId(null);
        }
    }

    /**
     * Maps three groups of external references through numberToIdMap: task parameters (dimension
     * and member), node detail configurations via replacePropertyIds, and base-data references. An
     * id of 0 means unset and is skipped; an unmapped non-zero id keeps its old value and adds a
     * message to mappingErrors, which the caller turns into an exception.
     */
    private void replaceIds(RuleTaskEntity entity, Map<String, Map<String, String>> numberToIdMap, List<String> mappingErrors) {
        if (entity.getRuleTaskParamList() != null) {
            for (RuleTaskParam param : entity.getRuleTaskParamList()) {
                long oldDimId = param.getDimension();
                if (oldDimId != 0) {
                    String newDimId = mapId(numberToIdMap, "dim", String.valueOf(oldDimId));
                    if (newDimId != null) {
                        param.setDimension(Long.parseLong(newDimId));
                    } else {
                        mappingErrors.add(String.format(ResManager.loadKDString("参数维度ID映射失败: dim[%d]", "RuleTaskImportService_17", "epm-emr-business"), oldDimId));
                    }
                }

                long oldMemberId = param.getMember();
                if (oldMemberId != 0) {
                    String newMemberId = mapId(numberToIdMap, "dimMember", String.valueOf(oldMemberId));
                    if (newMemberId != null) {
                        param.setMember(Long.parseLong(newMemberId));
                    } else {
                        mappingErrors.add(String.format(ResManager.loadKDString("参数成员ID映射失败: dimMember[%d]", "RuleTaskImportService_18", "epm-emr-business"), oldMemberId));
                    }
                }
            }
        }

        if (entity.getRuleTaskNodeList() != null) {
            for (RuleTaskNode node : entity.getRuleTaskNodeList()) {
                if (node.getDetail() != null) {
                    for (RuleTaskNodeDetail detail : node.getDetail()) {
                        // 明细类型优先, 为空时使用节点类型
                        String typeToUse = StringUtils.isNotEmpty(detail.getNodeDetailType())
                                ? detail.getNodeDetailType() : node.getNodeType();
                        // replacePropertyIds picks the id fields by the config's runtime class;
                        // typeToUse only decides between rule and category lookups for common
                        // configs.
                        replacePropertyIds(detail.getProperty(), typeToUse, numberToIdMap, mappingErrors);
                    }
                }
            }
        }

        if (entity.getRuleTaskRefList() != null) {
            for (RuleTaskRef ref : entity.getRuleTaskRefList()) {
                String refType = ref.getRefType();
                String mappingKey;
                // refType "1" to "4" and the sub-task node's "dimension"/"member" are mapped. Any
                // other type keeps its refId unchanged and records no error.
                switch (refType) {
                    case "1":
                        mappingKey = "rule";
                        break;
                    case "2":
                        mappingKey = "ruleCate";
                        break;
                    case "3":
                        mappingKey = "etlTask";
                        break;
                    case "4":
                        mappingKey = "task";
                        break;
                    case "dimension":
                        mappingKey = "dim";
                        break;
                    case "member":
                        mappingKey = "dimMember";
                        break;
                    default:
                        mappingKey = null;
                        break;
                }
                long oldRefId = ref.getRefId();
                if (oldRefId != 0 && mappingKey != null) {
                    // 跳过引用预置分类（所有预置规则分类都在所有环境可用，不需要跨环境映射）
                    if ("ruleCate".equals(mappingKey) && EmrRuleConstant.ALL_PRESET_RULE_CATEGORY_ID.contains(oldRefId)) {
                        continue;
                    }
                    String newRefId = mapId(numberToIdMap, mappingKey, String.valueOf(oldRefId));
                    if (newRefId != null) {
                        ref.setRefId(Long.parseLong(newRefId));
                    } else {
                        // The message shows the mapping key, not the raw refType: an unmapped ref
                        // of type "3" is reported as refType=etlTask.
                        mappingErrors.add(String.format(ResManager.loadKDString("基础资料引用ID映射失败: refType=%1$s, refId[%2$d]", "RuleTaskImportService_25", "epm-emr-business"), mappingKey, oldRefId));
                    }
                }
            }
        }
    }

    /**
     * Dispatches on the config's runtime class: common configs hold a list of rule or category
     * ids, sub-task configs hold a task id plus parameter ids, and ETL configs hold one ETL task
     * id; any other config class is left untouched. nodeType is used only for common configs.
     */
    private void replacePropertyIds(RuleTaskConfig config, String nodeType, Map<String, Map<String, String>> numberToIdMap, List<String> mappingErrors) {
        if (config == null) {
            return;
        }

        RuleTaskNodeTypeEnum nodeTypeEnum = RuleTaskNodeTypeEnum.getByType(nodeType);

        if (config instanceof RuleTaskConfigCommon) {
            RuleTaskConfigCommon common = (RuleTaskConfigCommon) config;
            List<Long> ids = common.getIds();
            if (ids != null) {
                // Any node type other than RULE looks its ids up as rule categories.
                String type = nodeTypeEnum == RuleTaskNodeTypeEnum.RULE ? "rule" : "ruleCate";
                for (int i = 0; i < ids.size(); i++) {
                    long oldId = ids.get(i);
                    if (oldId != 0) {
                        // 跳过引用预置分类（所有预置规则分类都在所有环境可用，不需要跨环境映射）
                        if (nodeTypeEnum == RuleTaskNodeTypeEnum.RULE_CATEGORY && EmrRuleConstant.ALL_PRESET_RULE_CATEGORY_ID.contains(oldId)) {
                            continue;
                        }
                        String newId = mapId(numberToIdMap, type, String.valueOf(oldId));
                        if (newId != null) {
                            // The list is updated in place by index, so order is kept: ids [5, 7]
                            // with 5 mapped to 105 and 7 to 107 become [105, 107].
                            ids.set(i, Long.parseLong(newId));
                        } else {
                            // rule节点ID映射失败计入错误
                            // 非预置ruleCate映射失败仅记录日志(可能源环境独有分类)
                            if (nodeTypeEnum == RuleTaskNodeTypeEnum.RULE) {
                                mappingErrors.add(String.format(ResManager.loadKDString("规则节点ID映射失败: %1$s[%2$d]", "RuleTaskImportService_19", "epm-emr-business"), type, oldId));
                            } else {
                                // An unmapped category id stays in the list with its source value
                                // and does not stop the import.
                                LOG.info(ResManager.loadKDString("规则分类ID映射未命中（非预置分类，可能源环境独有）: ruleCate[%s]", "RuleTaskImportService_20", "epm-emr-business"), oldId);
                            }
                        }
                    }
                }
            }
        } else if (config instanceof RuleTaskConfigSubTask) {
            RuleTaskConfigSubTask subTask = (RuleTaskConfigSubTask) config;
            Long oldTaskId = subTask.getTaskId();
            // Both null and 0 mean no sub-task is referenced.
            if (oldTaskId != null && oldTaskId != 0) {
                // Sub-task ids resolve through the "task" map, which was built before any save, so
                // it only knows tasks that already existed in the target before this import.
                String newTaskId = mapId(numberToIdMap, "task", String.valueOf(oldTaskId));
                if (newTaskId != null) {
                    subTask.setTaskId(Long.parseLong(newTaskId));
                } else {
                    mappingErrors.add(String.format(ResManager.loadKDString("子任务ID映射失败: task[%d]", "RuleTaskImportService_21", "epm-emr-business"), oldTaskId));
                }
            }

            List<RuleTaskConfigSubTask.SubTaskParam> paramList = subTask.getSubTaskParamList();
            if (paramList != null) {
                for (RuleTaskConfigSubTask.SubTaskParam param : paramList) {
                    Long oldDimId = param.getDimId();
                    if (oldDimId != null && oldDimId != 0) {
                        String newDimId = mapId(numberToIdMap, "dim", String.valueOf(oldDimId));
                        if (newDimId != null) {
                            param.setDimId(Long.parseLong(newDimId));
                        } else {
                            mappingErrors.add(String.format(ResManager.loadKDString("子任务参数维度ID映射失败: dim[%d]", "RuleTaskImportService_22", "epm-emr-business"), oldDimId));
                        }
                    }

                    Long oldMemberId = param.getMemberId();
                    if (oldMemberId != null && oldMemberId != 0) {
                        String newMemberId = mapId(numberToIdMap, "dimMember", String.valueOf(oldMemberId));
                        if (newMemberId != null) {
                            param.setMemberId(Long.parseLong(newMemberId));
                        } else {
                            mappingErrors.add(String.format(ResManager.loadKDString("子任务参数成员ID映射失败: dimMember[%d]", "RuleTaskImportService_23", "epm-emr-business"), oldMemberId));
                        }
                    }

                    // mid is keyed by member id, so a new map is built instead of editing keys
                    // during iteration; LinkedHashMap keeps the source order. Null or 0 keys are
                    // not copied, and if two old keys map to one new id the later value wins.
                    Map<Long, Integer> midMap = param.getMid();
                    if (midMap != null && !midMap.isEmpty()) {
                        Map<Long, Integer> newMidMap = new LinkedHashMap<>();
                        for (Map.Entry<Long, Integer> entry : midMap.entrySet()) {
                            Long oldMid = entry.getKey();
                            if (oldMid != null && oldMid != 0) {
                                String newMid = mapId(numberToIdMap, "dimMember", String.valueOf(oldMid));
                                if (newMid != null) {
                                    newMidMap.put(Long.parseLong(newMid), entry.getValue());
                                } else {
                                    mappingErrors.add(String.format(ResManager.loadKDString("子任务参数mid成员ID映射失败: dimMember[%d]", "RuleTaskImportService_33", "epm-emr-business"), oldMid));
                                }
                            }
                        }
                        // The rebuilt map replaces the old one even when some entries failed; the
                        // recorded errors then abort the import in preProcessTask.
                        param.setMid(newMidMap);
                    }
                }
            }
        } else if (config instanceof RuleTaskConfigEtlTask) {
            RuleTaskConfigEtlTask etlTask = (RuleTaskConfigEtlTask) config;
            Long oldEtlId = etlTask.getEtlTaskId();
            if (oldEtlId != null && oldEtlId != 0) {
                String newEtlId = mapId(numberToIdMap, "etlTask", String.valueOf(oldEtlId));
                if (newEtlId != null) {
                    etlTask.setEtlTaskId(Long.parseLong(newEtlId));
                } else {
                    mappingErrors.add(String.format(ResManager.loadKDString("ETL任务ID映射失败: etlTask[%d]", "RuleTaskImportService_24", "epm-emr-business"), oldEtlId));
                }
            }
        }
    }

    /**
     * Gives every node a fresh id from DB.genGlobalLongId, including nodes that had none, and
     * returns old id to new id only for non-zero old ids. Example: nodes with ids 11, null and 12
     * get three new ids, but the map holds just 11 and 12, so references to the null-id node
     * cannot be remapped.
     */
    private Map<Long, Long> generateNewNodeIds(RuleTaskEntity entity) {
        Map<Long, Long> oldNewIdMap = new HashMap<>();

        if (entity.getRuleTaskNodeList() != null) {
            for (RuleTaskNode node : entity.getRuleTaskNodeList()) {
                // A null id is treated as 0, which means there is no old id to record.
                long oldId = node.getId() != null ? node.getId() : 0;
                long newId = DB.genGlobalLongId();
                node.setId(newId);
                if (oldId != 0) {
                    oldNewIdMap.put(oldId, newId);
                }
            }
        }

        return oldNewIdMap;
    }

    /**
     * Rewrites every place that refers to node ids using the map from generateNewNodeIds. An id
     * missing from the map stays unchanged in node details and relations, while in flowStyle it
     * becomes 0.
     */
    private void replaceNodeIds(RuleTaskEntity entity, Map<Long, Long> oldNewNodeIdMap) {
        if (entity.getRuleTaskNodeList() != null) {
            for (RuleTaskNode node : entity.getRuleTaskNodeList()) {
                if (node.getDetail() == null) {
                    continue;
                }
                // Only container nodes have their detail nodeData remapped; nodeData of other node
                // types is not touched.
                if (RuleTaskNodeTypeEnum.CONTAINER.getType().equals(node.getNodeType())) {
                    for (RuleTaskNodeDetail detail : node.getDetail()) {
                        Long nodeData = detail.getNodeData();
                        if (nodeData != null && nodeData != 0) {
                            Long newNodeData = oldNewNodeIdMap.get(nodeData);
                            if (newNodeData != null) {
                                detail.setNodeData(newNodeData);
                            }
                        }
                    }
                }
            }
        }

        if (entity.getRuleTaskNodeRelationList() != null) {
            for (RuleTaskNodeRelation relation : entity.getRuleTaskNodeRelationList()) {
                // HashMap.get with a null or unknown endpoint returns null, so such an endpoint
                // keeps its current value.
                Long newSource = oldNewNodeIdMap.get(relation.getSourceNode());
                if (newSource != null) {
                    relation.setSourceNode(newSource);
                }
                Long newTarget = oldNewNodeIdMap.get(relation.getTargetNode());
                if (newTarget != null) {
                    relation.setTargetNode(newTarget);
                }
            }
        }

        // A null or empty flow style is kept as is.
        String flowStyle = entity.getFlowStyle();
        if (StringUtils.isNotEmpty(flowStyle)) {
            flowStyle = replaceFlowStyleIds(flowStyle, oldNewNodeIdMap);
            entity.setFlowStyle(flowStyle);
        }
    }

    /**
     * Parses the flow layout JSON, rewrites node ids, container children, parent ids and edge
     * endpoints from old to new node ids, and returns the re-serialized text. Ids are strings in
     * the JSON and are parsed as longs for lookup; an id not in the map becomes "0". On any
     * exception, such as a non-numeric id, the original string is returned, so a partial rewrite
     * of the local parsed object is discarded.
     */
    private String replaceFlowStyleIds(String flowStyle, Map<Long, Long> oldNewNodeIdMap) {
        try {
            JSONObject flow = JSON.parseObject(flowStyle);
            if (flow == null) {
                return flowStyle;
            }

            JSONArray nodes = flow.getJSONArray("orderedNodes");
            if (nodes != null) {
                for (int i = 0; i < nodes.size(); i++) {
                    JSONObject node = nodes.getJSONObject(i);
                    String oldId = node.getString("id");
                    if (StringUtils.isNotEmpty(oldId)) {
                        // getOrDefault turns an id that generateNewNodeIds did not produce into 0:
                        // "11" mapped to 900 becomes "900", while an unknown "99" becomes "0".
                        Long newId = oldNewNodeIdMap.getOrDefault(Long.parseLong(oldId), 0L);
                        node.put("id", String.valueOf(newId));
                    }
                    // 容器节点
                    if ("containerNode".equals(node.getString("type"))) {
                        JSONObject data = node.getJSONObject("data");
                        if (data != null) {
                            JSONArray children = data.getJSONArray("children");
                            if (children != null) {
                                // The children list is rebuilt, so empty child ids are dropped and
                                // the rest are remapped in their original order.
                                JSONArray newChildren = new JSONArray();
                                for (int j = 0; j < children.size(); j++) {
                                    String childId = children.getString(j);
                                    if (StringUtils.isNotEmpty(childId)) {
                                        Long newChildId = oldNewNodeIdMap.getOrDefault(Long.parseLong(childId), 0L);
                                        newChildren.add(String.valueOf(newChildId));
                                    }
                                }
                                data.put("children", newChildren);
                            }
                        }
                    } else if (StringUtils.isNotEmpty(node.getString("parentId"))) {
                        // Only non-container nodes have parentId rewritten; a container's own
                        // parentId, if present, is left as it is.
                        String oldParentId = node.getString("parentId");
                        Long newParentId = oldNewNodeIdMap.getOrDefault(Long.parseLong(oldParentId), 0L);
                        node.put("parentId", String.valueOf(newParentId));
                    }
                }
            }

            JSONArray edges = flow.getJSONArray("edges");
            if (edges != null) {
                for (int i = 0; i < edges.size(); i++) {
                    JSONObject edge = edges.getJSONObject(i);

                    String oldSource = edge.getString("source");
                    // A blank source or target is looked up as 0, and 0 is never a key in the map,
                    // so it stays 0.
                    Long newSource = oldNewNodeIdMap.getOrDefault(StringUtils.isNotEmpty(oldSource) ? Long.parseLong(oldSource) : 0L, 0L);
                    edge.put("source", String.valueOf(newSource));

                    String oldTarget = edge.getString("target");
                    Long newTarget = oldNewNodeIdMap.getOrDefault(StringUtils.isNotEmpty(oldTarget) ? Long.parseLong(oldTarget) : 0L, 0L);
                    edge.put("target", String.valueOf(newTarget));

                    // The edge id is rebuilt from the new endpoints so it stays consistent with
                    // them: source 900 and target 901 give "edge-900-901".
                    edge.put("id", "edge-" + newSource + "-" + newTarget);
                }
            }

            return flow.toJSONString();
        } catch (Exception e) {
            LOG.warn("替换 flowStyle ID 失败: {}", e.getMessage());
            return flowStyle;
        }
    }

    /**
     * Returns the target id as a string, or null when the id is null or "0", when numberToIdMap
     * has no map for the type, or when the source id is unknown; callers treat null as a mapping
     * failure. Keys are decimal source ids, matching String.valueOf on the caller's long.
     */
    private String mapId(Map<String, Map<String, String>> numberToIdMap, String type, String oldId) {
        if (oldId == null || "0".equals(oldId)) {
            return null;
        }
        Map<String, String> map = numberToIdMap.get(type);
        if (map == null) {
            return null;
        }
        return map.get(oldId);
    }

    /**
     * Turns idMapping, whose values are numbers from the source, into per-kind maps from source id
     * to the id found by that number in the target model and domain. Each resolve method appends
     * unresolved numbers to a shared list instead of throwing, so resolve can report every missing
     * item at once.
     */
    private static class IdReverseResolver {
        private final long targetModelId;
        private final long targetDomainId;

        IdReverseResolver(long targetModelId, long targetDomainId) {
            this.targetModelId = targetModelId;
            this.targetDomainId = targetDomainId;
        }

        Map<String, Map<String, String>> resolve(Map<String, Map<String, String>> idMapping) {
            Map<String, Map<String, String>> result = new HashMap<>();
            List<String> missingItems = new ArrayList<>();

            // A kind absent from idMapping defaults to an empty map and yields an empty result
            // without any query.
            result.put("model", resolveModel(idMapping.getOrDefault("model", Collections.emptyMap()), missingItems));
            result.put("domain", resolveDomain(idMapping.getOrDefault("domain", Collections.emptyMap()), missingItems));
            result.put("dim", resolveDimension(idMapping.getOrDefault("dim", Collections.emptyMap()), missingItems));
            result.put("dimMember", resolveDimMember(idMapping.getOrDefault("dimMember", Collections.emptyMap()), missingItems));
            result.put("rule", resolveRule(idMapping.getOrDefault("rule", Collections.emptyMap()), missingItems));
            result.put("ruleCate", resolveRuleCate(idMapping.getOrDefault("ruleCate", Collections.emptyMap()), missingItems));
            result.put("etlTask", resolveEtlTask(idMapping.getOrDefault("etlTask", Collections.emptyMap()), missingItems));
            result.put("task", resolveTask(idMapping.getOrDefault("task", Collections.emptyMap()), missingItems));
            // taskNode is always empty; node ids are regenerated by generateNewNodeIds rather than
            // mapped by number.
            result.put("taskNode", new HashMap<>());

            // One exception lists every missing item across all kinds, joined with ", ".
            if (!missingItems.isEmpty()) {
                throw new KDBizException(RuleErrorCode.IMPORTRULETASK_IDMAPPING_MISSING.create(String.join(", ", missingItems)));
            }

            return result;
        }

        /**
         * Every source model id maps straight to the import target model without a lookup, so this
         * kind never adds to missing.
         */
        private Map<String, String> resolveModel(Map<String, String> mapping, List<String> missing) {
            Map<String, String> result = new HashMap<>();
            if (mapping.isEmpty()) return result;
            for (Map.Entry<String, String> entry : mapping.entrySet()) {
                result.put(entry.getKey(), String.valueOf(targetModelId));
            }
            return result;
        }

        private Map<String, String> resolveDomain(Map<String, String> mapping, List<String> missing) {
            Map<String, String> result = new HashMap<>();
            if (mapping.isEmpty()) return result;
            // Numbers are deduplicated for the IN filter; several source ids with the same number
            // all receive the same target id.
            Set<String> numbers = new HashSet<>(mapping.values());
            DynamicObjectCollection docs = QueryServiceHelper.query("emr_businessdomain", "id,number",
                new QFilter("model", "=", targetModelId).and(new QFilter("number", "in", numbers)).toArray());
            Map<String, String> numberToId = new HashMap<>();
            for (DynamicObject doc : docs) {
                // If two rows share a number, the later row's id is kept.
                numberToId.put(doc.getString("number"), String.valueOf(doc.getLong("id")));
            }
            for (Map.Entry<String, String> entry : mapping.entrySet()) {
                String newId = numberToId.get(entry.getValue());
                if (newId != null) {
                    result.put(entry.getKey(), newId);
                } else {
                    missing.add(String.format(ResManager.loadKDString("业务模型: %s", "RuleTaskImportService_9", "epm-emr-business"), entry.getValue()));
                }
            }
            return result;
        }

        private Map<String, String> resolveDimension(Map<String, String> mapping, List<String> missing) {
            Map<String, String> result = new HashMap<>();
            if (mapping.isEmpty()) return result;
            // Dimensions are found by number in the target model cache; any exception, including
            // getId on a null bean, counts the number as missing.
            EmrModelCache cache = EmrModelCacheHelper.get(targetModelId);
            for (Map.Entry<String, String> entry : mapping.entrySet()) {
                try {
                    DimensionBean dim = cache.getDimension(entry.getValue());
                    result.put(entry.getKey(), String.valueOf(dim.getId()));
                } catch (Exception e) {
                    missing.add(String.format(ResManager.loadKDString("维度: %s", "RuleTaskImportService_10", "epm-emr-business"), entry.getValue()));
                }
            }
            return result;
        }

        private Map<String, String> resolveDimMember(Map<String, String> mapping, List<String> missing) {
            Map<String, String> result = new HashMap<>();
            if (mapping.isEmpty()) return result;
            EmrModelCache cache = EmrModelCacheHelper.get(targetModelId);
            for (Map.Entry<String, String> entry : mapping.entrySet()) {
                String compositeNumber = entry.getValue();
                // The value must be dimension|view|member with exactly three parts; split uses a
                // literal pipe and drops trailing empty strings, so "A|B|C" is accepted while
                // "A|B|" (two parts) or "A|B|C|D" is reported as a format error.
                String[] parts = compositeNumber.split("\\|");
                if (parts.length != 3) {
                    missing.add(String.format(ResManager.loadKDString("成员编码格式错误: %s", "RuleTaskImportService_11", "epm-emr-business"), compositeNumber));
                    continue;
                }
                try {
                    // The member is found in three steps: dimension by number, view within that
                    // dimension, then member within that view from the dimension's member cache.
                    DimensionBean dim = cache.getDimension(parts[0]);
                    ViewBean view = cache.getView(dim.getId(), parts[1]);
                    EmrMemberCache memberCache = EmrMemberCacheHelper.get(targetModelId, dim.getId());
                    MemberBean member = memberCache.getMember(view.getId(), parts[2]);
                    if (member != null) {
                        result.put(entry.getKey(), String.valueOf(member.getId()));
                    } else {
                        missing.add(String.format(ResManager.loadKDString("成员: %s", "RuleTaskImportService_12", "epm-emr-business"), compositeNumber));
                    }
                } catch (Exception e) {
                    missing.add(String.format(ResManager.loadKDString("成员: %s", "RuleTaskImportService_12", "epm-emr-business"), compositeNumber));
                }
            }
            return result;
        }

        private Map<String, String> resolveRule(Map<String, String> mapping, List<String> missing) {
            Map<String, String> result = new HashMap<>();
            if (mapping.isEmpty()) return result;
            Set<String> numbers = new HashSet<>(mapping.values());
            // Rules are filtered on model_id and domain_id, field names that differ from the model
            // and domain fields used by the other queries.
            DynamicObjectCollection docs = QueryServiceHelper.query("emr_rule_entity", "id,number",
                new QFilter("model_id", "=", targetModelId)
                    .and(new QFilter("domain_id", "=", targetDomainId))
                    .and(new QFilter("number", "in", numbers)).toArray());
            Map<String, String> numberToId = new HashMap<>();
            for (DynamicObject doc : docs) {
                numberToId.put(doc.getString("number"), String.valueOf(doc.getLong("id")));
            }
            for (Map.Entry<String, String> entry : mapping.entrySet()) {
                String newId = numberToId.get(entry.getValue());
                if (newId != null) {
                    result.put(entry.getKey(), newId);
                } else {
                    missing.add(String.format(ResManager.loadKDString("业务规则: %s", "RuleTaskImportService_13", "epm-emr-business"), entry.getValue()));
                }
            }
            return result;
        }

        private Map<String, String> resolveRuleCate(Map<String, String> mapping, List<String> missing) {
            Map<String, String> result = new HashMap<>();
            if (mapping.isEmpty()) return result;
            Set<String> numbers = new HashSet<>(mapping.values());
            DynamicObjectCollection docs = QueryServiceHelper.query("emr_rule_category", "id,number",
                new QFilter("model", "=", targetModelId)
                    .and(new QFilter("domain", "=", targetDomainId))
                    .and(new QFilter("number", "in", numbers)).toArray());
            Map<String, String> numberToId = new HashMap<>();
            for (DynamicObject doc : docs) {
                numberToId.put(doc.getString("number"), String.valueOf(doc.getLong("id")));
            }
            for (Map.Entry<String, String> entry : mapping.entrySet()) {
                String newId = numberToId.get(entry.getValue());
                if (newId != null) {
                    result.put(entry.getKey(), newId);
                } else {
                    missing.add(String.format(ResManager.loadKDString("规则分类: %s", "RuleTaskImportService_14", "epm-emr-business"), entry.getValue()));
                }
            }
            return result;
        }

        private Map<String, String> resolveEtlTask(Map<String, String> mapping, List<String> missing) {
            Map<String, String> result = new HashMap<>();
            if (mapping.isEmpty()) return result;
            Set<String> numbers = new HashSet<>(mapping.values());
            // ETL tasks are scoped by the domain filter from EmrEtlHelper, with no model filter,
            // and then narrowed by number.
            QFilter domainFilter = EmrEtlHelper.getDmTaskFilterByDomainId(targetDomainId, false);
            DynamicObjectCollection docs = QueryServiceHelper.query("epdm_etl_task", "id,number",
                domainFilter.and(new QFilter("number", "in", numbers)).toArray());
            Map<String, String> numberToId = new HashMap<>();
            for (DynamicObject doc : docs) {
                numberToId.put(doc.getString("number"), String.valueOf(doc.getLong("id")));
            }
            for (Map.Entry<String, String> entry : mapping.entrySet()) {
                String newId = numberToId.get(entry.getValue());
                if (newId != null) {
                    result.put(entry.getKey(), newId);
                } else {
                    missing.add(String.format(ResManager.loadKDString("ETL任务: %s", "RuleTaskImportService_15", "epm-emr-business"), entry.getValue()));
                }
            }
            return result;
        }

        private Map<String, String> resolveTask(Map<String, String> mapping, List<String> missing) {
            Map<String, String> result = new HashMap<>();
            if (mapping.isEmpty()) return result;
            Set<String> numbers = new HashSet<>(mapping.values());
            // The lookup sees only tasks already stored in the target model and domain; a task
            // that this same import would create is reported as missing unless it already exists.
            DynamicObjectCollection docs = QueryServiceHelper.query("emr_rule_task_entity", "id,number",
                new QFilter("model", "=", targetModelId)
                    .and(new QFilter("domain", "=", targetDomainId))
                    .and(new QFilter("number", "in", numbers)).toArray());
            Map<String, String> numberToId = new HashMap<>();
            for (DynamicObject doc : docs) {
                numberToId.put(doc.getString("number"), String.valueOf(doc.getLong("id")));
            }
            for (Map.Entry<String, String> entry : mapping.entrySet()) {
                String newId = numberToId.get(entry.getValue());
                if (newId != null) {
                    result.put(entry.getKey(), newId);
                } else {
                    missing.add(String.format(ResManager.loadKDString("规则任务: %s", "RuleTaskImportService_16", "epm-emr-business"), entry.getValue()));
                }
            }
            return result;
        }
    }
}

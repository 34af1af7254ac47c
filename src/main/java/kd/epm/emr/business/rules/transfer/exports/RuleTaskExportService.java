/*
 * Packs a set of rule tasks into one compressed text package, with a lookup table that maps each
 * referenced internal id to its business number. export loads the selected task entities and
 * passes each one to an IdCollector, which sorts every id it finds into a set for its kind.
 * buildIdMapping then turns each set into an id-to-number map, using the model cache for models,
 * dimensions and members and database queries for the rest. The package holds the tasks, the
 * mapping and a SHA-256 checksum over both; it is serialized to JSON, gzipped and Base64-encoded.
 * Each export call gets a fresh collector, and collect must run for every entity before
 * buildIdMapping is called.
 */
package kd.epm.emr.business.rules.transfer.exports;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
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
import kd.epm.emr.business.rules.transfer.RuleTaskExportPackage;
import kd.epm.emr.common.constant.EmrRuleConstant;
import kd.epm.emr.common.enums.ExportFileTypeEnum;
import kd.epm.emr.common.model.cache.EmrMemberCache;
import kd.epm.emr.common.model.cache.EmrMemberCacheHelper;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.common.rules.RuleErrorCode;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.util.GZIPUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.StringUtils;

public class RuleTaskExportService {

    /**
     * Used both for the checksum failure and for the per-id lookup warnings in the collector.
     */
    private static final Log LOG = LogFactory.getLog(RuleTaskExportService.class);

    /**
     * Written into the package as exportVersion so that an importer can tell which package layout
     * it is reading.
     */
    private static final String VERSION = "1.0";
    /**
     * Local time to whole seconds, with a literal T separator and no zone offset.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    /**
     * Returns null, not an empty package, when the set is null or empty. modelId does not filter
     * which tasks are loaded; the collector uses it only to pick the model, dimension and member
     * caches for number lookups.
     */
    public String export(Set<Long> selectedIds, long modelId) {
        if (selectedIds == null || selectedIds.isEmpty()) {
            return null;
        }

        // 1. 批量加载任务实体
        DynamicObject[] taskDys = BusinessDataServiceHelper.load(selectedIds.toArray(),
                EntityMetadataCache.getDataEntityType("emr_rule_task_entity"));

        // The collector builds up state across the loop, so every entity has to pass through
        // collect before buildIdMapping runs.
        IdCollector collector = new IdCollector(modelId);
        List<RuleTaskEntity> taskList = new ArrayList<>(taskDys.length);
        for (DynamicObject taskDy : taskDys) {
            // The collector reads the converted model rather than the raw DynamicObject, so a
            // field must be mapped by genObjectFromDynamicObject to be seen when ids are gathered.
            // Tasks keep the order in which load returned them.
            RuleTaskEntity entity = new RuleTaskEntity().genObjectFromDynamicObject(taskDy);
            collector.collect(entity);
            taskList.add(entity);
        }

        // 2. 构建 ID 映射
        Map<String, Map<String, String>> idMapping = collector.buildIdMapping();

        // 3. 组装导出包
        RuleTaskExportPackage exportPackage = new RuleTaskExportPackage();
        // The file type code lets an importer reject a package that holds some other kind of
        // export.
        exportPackage.setFileType(ExportFileTypeEnum.RULE_TASK.getCode());
        exportPackage.setExportVersion(VERSION);
        exportPackage.setExportTime(LocalDateTime.now().format(DATE_TIME_FORMATTER));
        // Stored apart from the list so a reader can check the count without walking the tasks.
        exportPackage.setTaskCount(taskList.size());
        exportPackage.setTasks(taskList);
        exportPackage.setIdMapping(idMapping);

        // 4. 计算 SHA-256 校验和
        String tasksJson = JSONUtils.toJson(taskList);
        // The tasks and the mapping are serialized on their own, not as part of the package, so a
        // verifier can recompute the checksum from just these two fields, as long as both sides
        // serialize through JSONUtils the same way.
        String idMappingJson = JSONUtils.toJson(idMapping);
        // Order matters: the tasks JSON is hashed first and the mapping JSON second, joined with
        // no separator, so swapping them gives a different checksum.
        String checksum = sha256Hex(tasksJson, idMappingJson);
        exportPackage.setChecksum(checksum);

        // 5. JSON → GZIP → Base64
        String packageJson = JSONUtils.toJson(exportPackage);
        // This JSON already contains the checksum; the checksum covers only the tasks and the
        // mapping, not the version, time or count fields.
        return GZIPUtils.zipAndBase64(packageJson);
    }

    /**
     * 计算多段内容的 SHA-256 摘要，返回 64 位小写十六进制字符串
     */
    private String sha256Hex(String... parts) {
        try {
            // Any failure in here goes to the catch below, including an unavailable algorithm or a
            // null part.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (String part : parts) {
                // Feeding the parts one by one gives the same digest as hashing their
                // concatenation, because update calls accumulate until digest is called.
                digest.update(part.getBytes(StandardCharsets.UTF_8));
            }
            byte[] hash = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte b : hash) {
                // Masking with 0xff gives a value from 0 to 255, printed as exactly two lowercase
                // digits. For example byte -1 becomes 255, shown as "ff", and 10 becomes "0a". 32
                // bytes give 64 characters.
                hexString.append(String.format("%02x", b & 0xff));
            }
            return hexString.toString();
        } catch (Exception e) {
            LOG.error("SHA-256 计算失败", e);
            // The cause is kept only in the log; the caller gets a business exception carrying the
            // checksum error code.
            throw new KDBizException(RuleErrorCode.EXPORTRULETASK_CHECKSUM_FAIL.create(), new Object[0]);
        }
    }

    /**
     * 遍历任务实体收集所有引用 ID，按类型分类
     */
    private static class IdCollector {
        /**
         * Not a filter: it only chooses which model, dimension and member caches the resolve
         * methods read.
         */
        private final long modelId;
        /**
         * Ids are kept as strings in LinkedHashSets, so an id that shows up several times is
         * stored once and first-seen order carries over into the mapping.
         */
        private final Set<String> modelIds = new LinkedHashSet<>();
        private final Set<String> domainIds = new LinkedHashSet<>();
        private final Set<String> dimensionIds = new LinkedHashSet<>();
        private final Set<String> dimMemberIds = new LinkedHashSet<>();
        private final Set<String> ruleIds = new LinkedHashSet<>();
        private final Set<String> ruleCateIds = new LinkedHashSet<>();
        private final Set<String> etlTaskIds = new LinkedHashSet<>();
        private final Set<String> taskIds = new LinkedHashSet<>();
        /**
         * Filled from several sources: node ids, relation endpoints, container nodeData and the
         * flowStyle JSON. Values from flowStyle may not be numeric.
         */
        private final Set<String> taskNodeIds = new LinkedHashSet<>();

        IdCollector(long modelId) {
            this.modelId = modelId;
        }

        /**
         * Can be called once per task; the sets keep growing across calls and are never cleared.
         */
        void collect(RuleTaskEntity entity) {
            // 1. 基础字段收集
            collectIfPresent(modelIds, String.valueOf(entity.getModel()));
            collectIfPresent(domainIds, String.valueOf(entity.getDomain()));

            // 2. 节点收集
            List<RuleTaskNode> ruleTaskNodeList = entity.getRuleTaskNodeList();
            if (ruleTaskNodeList != null) {
                for (RuleTaskNode node : ruleTaskNodeList) {
                    collectIfPresent(taskNodeIds, String.valueOf(node.getId()));

                    // 3. 节点详情收集
                    String nodeType = node.getNodeType();
                    // The enum found here decides, inside collectNodeDetail, which set each detail
                    // id goes to, and it is compared there by identity.
                    RuleTaskNodeTypeEnum nodeTypeEnum = RuleTaskNodeTypeEnum.getByType(nodeType);
                    List<RuleTaskNodeDetail> details = node.getDetail();
                    if (details != null) {
                        for (RuleTaskNodeDetail detail : details) {
                            collectNodeDetail(detail, nodeTypeEnum);
                        }
                    }
                }
            }

            // 4. 参数收集
            if (entity.getRuleTaskParamList() != null) {
                for (RuleTaskParam param : entity.getRuleTaskParamList()) {
                    collectIfPresent(dimensionIds, String.valueOf(param.getDimension()));
                    collectIfPresent(dimMemberIds, String.valueOf(param.getMember()));
                }
            }

            // 5. 关系收集
            if (entity.getRuleTaskNodeRelationList() != null) {
                for (RuleTaskNodeRelation relation : entity.getRuleTaskNodeRelationList()) {
                    // Both ends of each edge are collected, so a node that appears only in a
                    // relation still gets a mapping entry.
                    collectIfPresent(taskNodeIds, String.valueOf(relation.getSourceNode()));
                    collectIfPresent(taskNodeIds, String.valueOf(relation.getTargetNode()));
                }
            }

            // 6. 任务引用收集
            if (entity.getRuleTaskRefList() != null) {
                for (RuleTaskRef ref : entity.getRuleTaskRefList()) {
                    String refType = ref.getRefType();
                    long refId = ref.getRefId();
                    // A zero reference is skipped before the type checks run.
                    if (refId == 0L) {
                        continue;
                    }
                    if (RuleTaskNodeTypeEnum.RULE.getType().equals(refType)) {
                        collectIfPresent(ruleIds, String.valueOf(refId));
                    } else if (RuleTaskNodeTypeEnum.SUB_TASK.getType().equals(refType)) {
                        collectIfPresent(taskIds, String.valueOf(refId));
                    } else if (RuleTaskNodeTypeEnum.ETL_TASK.getType().equals(refType)) {
                        collectIfPresent(etlTaskIds, String.valueOf(refId));
                    } else if (RuleTaskNodeTypeEnum.RULE_CATEGORY.getType().equals(refType)
                            && !EmrRuleConstant.ALL_PRESET_RULE_CATEGORY_ID.contains(refId)) {
                        collectIfPresent(ruleCateIds, String.valueOf(refId));
                    }
                }
            }

            // 7. flowStyle JSON 解析
            collectFlowStyleIds(entity.getFlowStyle());
        }

        /**
         * The node type and the concrete class of the property together decide where each id goes.
         * A node type that does not match its property class adds nothing.
         */
        private void collectNodeDetail(RuleTaskNodeDetail detail, RuleTaskNodeTypeEnum nodeTypeEnum) {
            // 跳过 BEGIN/END 节点
            if (nodeTypeEnum == RuleTaskNodeTypeEnum.BEGIN || nodeTypeEnum == RuleTaskNodeTypeEnum.END) {
                return;
            }

            // 容器节点的 nodeData 是节点 ID
            Long nodeData = detail.getNodeData();
            // nodeData counts as a node id only for CONTAINER nodes; for every other type it is
            // ignored here.
            if (nodeData != null && nodeData != 0L && nodeTypeEnum == RuleTaskNodeTypeEnum.CONTAINER) {
                collectIfPresent(taskNodeIds, String.valueOf(nodeData));
            }

            // 按 property 子类型分别提取 ID
            RuleTaskConfig config = detail.getProperty();
            if (config == null) {
                return;
            }

            // The same common config class serves both rule and rule-category nodes, so the node
            // type picks the target set. The rule branch does not check the preset list.
            if (config instanceof RuleTaskConfigCommon) {
                // RULE / RULE_CATEGORY 节点
                RuleTaskConfigCommon common = (RuleTaskConfigCommon) config;
                List<Long> ids = common.getIds();
                if (ids != null) {
                    for (Long id : ids) {
                        if (nodeTypeEnum == RuleTaskNodeTypeEnum.RULE) {
                            collectIfPresent(ruleIds, String.valueOf(id));
                        } else if (nodeTypeEnum == RuleTaskNodeTypeEnum.RULE_CATEGORY
                                && id != null && !EmrRuleConstant.ALL_PRESET_RULE_CATEGORY_ID.contains(id)) {
                            collectIfPresent(ruleCateIds, String.valueOf(id));
                        }
                    }
                }
            } else if (config instanceof RuleTaskConfigSubTask) {
                // SUB_TASK 节点
                RuleTaskConfigSubTask subTask = (RuleTaskConfigSubTask) config;
                // The referenced subtask goes into taskIds, so its number can be resolved even if
                // that task was not itself selected for export.
                Long taskId = subTask.getTaskId();
                if (taskId != null) {
                    collectIfPresent(taskIds, String.valueOf(taskId));
                }
                List<RuleTaskConfigSubTask.SubTaskParam> paramList = subTask.getSubTaskParamList();
                if (paramList != null) {
                    for (RuleTaskConfigSubTask.SubTaskParam param : paramList) {
                        // Each subtask parameter adds its dimension and member, and the keys of
                        // its mid map are also treated as member ids.
                        collectIfPresent(dimensionIds, String.valueOf(param.getDimId()));
                        collectIfPresent(dimMemberIds, String.valueOf(param.getMemberId()));
                        if (param.getMid() != null) {
                            // Only the keys are collected; the values of the mid map are not
                            // looked at.
                            param.getMid().keySet().forEach(mid -> collectIfPresent(dimMemberIds, String.valueOf(mid)));
                        }
                    }
                }
            } else if (config instanceof RuleTaskConfigEtlTask) {
                // ETL_TASK 节点
                RuleTaskConfigEtlTask etlTask = (RuleTaskConfigEtlTask) config;
                // A null ETL id is skipped; a zero id is dropped inside collectIfPresent.
                Long etlId = etlTask.getEtlTaskId();
                if (etlId != null) {
                    collectIfPresent(etlTaskIds, String.valueOf(etlId));
                }
            }
        }

        /**
         * Reads node ids from orderedNodes and from the source and target of each edge. An
         * exception partway through, such as an element that is not an object, stops the rest of
         * the parse but keeps the ids already added.
         */
        private void collectFlowStyleIds(String flowStyle) {
            if (StringUtils.isEmpty(flowStyle)) {
                return;
            }
            try {
                JSONObject flow = JSON.parseObject(flowStyle);
                if (flow == null) {
                    return;
                }
                // orderedNodes[].id
                JSONArray nodes = flow.getJSONArray("orderedNodes");
                if (nodes != null) {
                    for (int i = 0; i < nodes.size(); i++) {
                        JSONObject node = nodes.getJSONObject(i);
                        // Ids are taken as strings as they are, so a non-numeric id can enter the
                        // set; the numeric conversion in resolveTaskNodeNumbers later skips it.
                        String nodeId = node.getString("id");
                        collectIfPresent(taskNodeIds, nodeId);
                    }
                }
                // edges[].source / edges[].target
                JSONArray edges = flow.getJSONArray("edges");
                if (edges != null) {
                    for (int i = 0; i < edges.size(); i++) {
                        JSONObject edge = edges.getJSONObject(i);
                        collectIfPresent(taskNodeIds, edge.getString("source"));
                        collectIfPresent(taskNodeIds, edge.getString("target"));
                    }
                }
            } catch (Exception e) {
                LOG.warn("解析 flowStyle JSON 失败: {}", e.getMessage());
            }
        }

        /**
         * 根据已收集的 ID 查询编码，构建映射
         */
        Map<String, Map<String, String>> buildIdMapping() {
            // The keys always appear in this fixed order, and each one is present even when its
            // map is empty.
            Map<String, Map<String, String>> idMapping = new LinkedHashMap<>();
            idMapping.put("model", resolveModelNumbers());
            idMapping.put("domain", resolveDomainNumbers());
            idMapping.put("dim", resolveDimensionNumbers());
            idMapping.put("dimMember", resolveDimMemberNumbers());
            idMapping.put("rule", resolveRuleNumbers());
            idMapping.put("ruleCate", resolveRuleCateNumbers());
            idMapping.put("etlTask", resolveEtlTaskNumbers());
            idMapping.put("task", resolveTaskNumbers());
            idMapping.put("taskNode", resolveTaskNodeNumbers());
            return idMapping;
        }

        // ===== 各类型编码反查 =====

        private Map<String, String> resolveModelNumbers() {
            // Every collected model id maps to the number of the model chosen by modelId, whatever
            // the id itself is. For example, if ids "5" and "9" were collected and modelId is 7,
            // both map to the number of model 7.
            Map<String, String> map = new LinkedHashMap<>();
            EmrModelCache cache = EmrModelCacheHelper.get(modelId);
            for (String id : modelIds) {
                try {
                    map.put(id, ((ModelBean) cache.getModel()).getNumber());
                } catch (Exception e) {
                    // A failed lookup only drops that one id and logs it; the other ids still
                    // resolve.
                    LOG.warn("体系编码反查失败, id={}", id);
                }
            }
            return map;
        }

        private Map<String, String> resolveDomainNumbers() {
            Map<String, String> map = new LinkedHashMap<>();
            // Returning early avoids a query with an empty "in" filter. The same guard appears in
            // each resolve method that runs a query.
            if (domainIds.isEmpty()) {
                return map;
            }
            Set<Long> ids = new LinkedHashSet<>();
            for (String id : domainIds) {
                try {
                    // Strings that do not parse as numbers are left out of the filter without any
                    // warning.
                    ids.add(Long.parseLong(id));
                } catch (NumberFormatException e) {
                    // skip
                }
            }
            // Ids with no matching row are simply missing from the result. Keys are rebuilt from
            // the returned long, so a collected "007" would come back keyed as "7".
            DynamicObjectCollection docs = QueryServiceHelper.query(
                    "emr_businessdomain", "id,number",
                    new QFilter("id", "in", ids).toArray());
            for (DynamicObject doc : docs) {
                map.put(String.valueOf(doc.getLong("id")), doc.getString("number"));
            }
            return map;
        }

        private Map<String, String> resolveDimensionNumbers() {
            Map<String, String> map = new LinkedHashMap<>();
            EmrModelCache cache = EmrModelCacheHelper.get(modelId);
            for (String id : dimensionIds) {
                try {
                    // A failed lookup, a bad cast or a number that cannot be parsed is caught, and
                    // that id is left out.
                    map.put(id, ((DimensionBean) cache.getDimensionById(Long.parseLong(id))).getNumber());
                } catch (Exception e) {
                    LOG.warn("维度编码反查失败, id={}", id);
                }
            }
            return map;
        }

        private Map<String, String> resolveDimMemberNumbers() {
            Map<String, String> map = new LinkedHashMap<>();
            EmrModelCache cache = EmrModelCacheHelper.get(modelId);
            for (String id : dimMemberIds) {
                try {
                    long memberId = Long.parseLong(id);
                    // Member ids carry no dimension, so the helper below searches the dimensions
                    // one by one.
                    String compositeNumber = findMemberCompositeNumber(cache, memberId);
                    if (compositeNumber != null) {
                        map.put(id, compositeNumber);
                    }
                } catch (Exception e) {
                    LOG.warn("维度成员编码反查失败, id={}", id);
                }
            }
            return map;
        }

        /**
         * 跨维度查找维度成员编码，返回格式：维度number|视图number|成员number
         */
        private String findMemberCompositeNumber(EmrModelCache cache, long memberId) {
            // The first dimension whose member cache contains the id wins, in the order
            // getDimensionCollection gives.
            for (Object dimObj : cache.getDimensionCollection()) {
                try {
                    DimensionBean dim = (DimensionBean) dimObj;
                    // A member cache is fetched for each dimension tried, so one member can cost
                    // up to one cache lookup per dimension.
                    EmrMemberCache memberCache = EmrMemberCacheHelper.get(modelId, dim.getId());
                    MemberBean member = memberCache.getMember(memberId);
                    if (member == null) {
                        continue;
                    }
                    String dimNumber = dim.getNumber();
                    ViewBean view = cache.getViewById(member.getViewId());
                    // A missing view leaves the middle part empty. For example, dimension "D" and
                    // member "M" with no view give "D||M".
                    String viewNumber = view != null ? view.getNumber() : "";
                    // The composite number joins the dimension, view and member numbers with pipe
                    // separators.
                    return dimNumber + "|" + viewNumber + "|" + member.getNumber();
                } catch (Exception e) {
                    // 继续遍历下一个维度
                }
            }
            // Returning null makes resolveDimMemberNumbers leave the id out, with no warning
            // logged.
            return null;
        }

        private Map<String, String> resolveRuleNumbers() {
            Map<String, String> map = new LinkedHashMap<>();
            if (ruleIds.isEmpty()) {
                return map;
            }
            Set<Long> ids = new LinkedHashSet<>();
            for (String id : ruleIds) {
                try {
                    ids.add(Long.parseLong(id));
                } catch (NumberFormatException e) {
                    // skip
                }
            }
            // Looks up rule numbers in the rule entity; rules that no longer exist are simply
            // absent from the map.
            DynamicObjectCollection docs = QueryServiceHelper.query(
                    "emr_rule_entity", "id,number",
                    new QFilter("id", "in", ids).toArray());
            for (DynamicObject doc : docs) {
                map.put(String.valueOf(doc.getLong("id")), doc.getString("number"));
            }
            return map;
        }

        private Map<String, String> resolveRuleCateNumbers() {
            Map<String, String> map = new LinkedHashMap<>();
            if (ruleCateIds.isEmpty()) {
                return map;
            }
            Set<Long> ids = new LinkedHashSet<>();
            for (String id : ruleCateIds) {
                try {
                    ids.add(Long.parseLong(id));
                } catch (NumberFormatException e) {
                    // skip
                }
            }
            // Preset categories never get here, because collect and collectNodeDetail filter them
            // out.
            DynamicObjectCollection docs = QueryServiceHelper.query(
                    "emr_rule_category", "id,number",
                    new QFilter("id", "in", ids).toArray());
            for (DynamicObject doc : docs) {
                map.put(String.valueOf(doc.getLong("id")), doc.getString("number"));
            }
            return map;
        }

        private Map<String, String> resolveEtlTaskNumbers() {
            Map<String, String> map = new LinkedHashMap<>();
            if (etlTaskIds.isEmpty()) {
                return map;
            }
            Set<Long> ids = new LinkedHashSet<>();
            for (String id : etlTaskIds) {
                try {
                    ids.add(Long.parseLong(id));
                } catch (NumberFormatException e) {
                    // skip
                }
            }
            // ETL tasks live in their own entity, so it is the only resolver that reads outside
            // the rule-task data.
            DynamicObjectCollection docs = QueryServiceHelper.query(
                    "epdm_etl_task", "id,number",
                    new QFilter("id", "in", ids).toArray());
            for (DynamicObject doc : docs) {
                map.put(String.valueOf(doc.getLong("id")), doc.getString("number"));
            }
            return map;
        }

        private Map<String, String> resolveTaskNumbers() {
            Map<String, String> map = new LinkedHashMap<>();
            if (taskIds.isEmpty()) {
                return map;
            }
            Set<Long> ids = new LinkedHashSet<>();
            for (String id : taskIds) {
                try {
                    ids.add(Long.parseLong(id));
                } catch (NumberFormatException e) {
                    // skip
                }
            }
            // Reads the same entity type that export loads, so subtask targets resolve whether or
            // not they were selected.
            DynamicObjectCollection docs = QueryServiceHelper.query(
                    "emr_rule_task_entity", "id,number",
                    new QFilter("id", "in", ids).toArray());
            for (DynamicObject doc : docs) {
                map.put(String.valueOf(doc.getLong("id")), doc.getString("number"));
            }
            return map;
        }

        /**
         * Non-numeric ids from flowStyle are dropped here, since the filter needs long values.
         */
        private Map<String, String> resolveTaskNodeNumbers() {
            Map<String, String> map = new LinkedHashMap<>();
            if (taskNodeIds.isEmpty()) {
                return map;
            }
            Set<Long> ids = new LinkedHashSet<>();
            for (String id : taskNodeIds) {
                try {
                    ids.add(Long.parseLong(id));
                } catch (NumberFormatException e) {
                    // skip
                }
            }

            // 节点编码存于任务实体的 ruleentry 分录中
            DynamicObjectCollection docs = QueryServiceHelper.query(
                    "emr_rule_task_entity",
                    "ruleentry.id,ruleentry.nodenumber",
                    new QFilter("ruleentry.id", "in", ids).toArray());
            // Each row is one matching entry row, so the entry id is used as the key and not the
            // task id.
            for (DynamicObject doc : docs) {
                String entryId = String.valueOf(doc.getLong("ruleentry.id"));
                String nodeNumber = doc.getString("ruleentry.nodenumber");
                // Entries with no node number are left out instead of being mapped to null.
                if (nodeNumber != null) {
                    map.put(entryId, nodeNumber);
                }
            }
            return map;
        }

        /**
         * Drops null, empty and "0", so neither missing references nor zero ids ever reach a
         * lookup.
         */
        private static void collectIfPresent(Set<String> set, String value) {
            if (value != null && !value.isEmpty() && !"0".equals(value)) {
                set.add(value);
            }
        }
    }
}

/*
 * Finds, creates and permission-checks report records stored in the "emr_reportentity" entity.
 * Maps of dimension members keyed by dimension number are normalised first. A currency member
 * numbered "DC" becomes the default currency of the main-dimension member, and a shared member
 * becomes its referenced base member, so lookups and inserts agree on ids. The scheme's
 * dimension-to-field map from ReportSchemeProvider then turns each dimension number into a record
 * field, used as a filter or as a value. Permission checking groups records by scheme and moves
 * each failing record out of a working list into the matching failure list.
 */
package kd.epm.emr.business.report.helper;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.bizstatus.model.SimpleDimMember;
import kd.epm.emr.business.report.model.ReportRecordInfo;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.emr.common.report.ReportStatusEnum;
import kd.epm.emr.common.report.ReportThreadCache;
import kd.epm.emr.common.report.constant.ReportListConstants;
import kd.epm.emr.common.template.ReportRecordDimMember;
import kd.epm.epbs.business.permission.data.context.BizTreeListPermContext;
import kd.epm.epbs.business.permission.data.context.EpbsPermContext;
import kd.epm.epbs.business.permission.data.factory.DimPermFactory;
import kd.epm.epbs.business.permission.data.helper.BizDataPermHelper;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epbs.common.util.Tuple;

/**
 * description:报表记录相关逻辑
 */
public class ReportRecordHandler {


    /**
     * 查询出报表记录
     *
     * @param ctx    模板信息
     * @param map    非默认模板时 按@flag区分了具体维度
     * @param select 指定查询的字段
     * @return 当前报表记录
     */
    public static DynamicObject queryReportRecord(ReportContext ctx, Map<String, ReportRecordDimMember> map, String select) {
        // The page's members go through dcExchange first, and queryReportRecordDyo is told to swap
        // shared ids again on the resulting map.
        return queryReportRecordDyo(ctx.getModelId(), ctx.getTemplateId(), ctx.getRptSchemeId(), dcExchange(map, ctx.getModelId(), ctx.getMainDimNum()), select, true);
    }

    /**
     * Returns one id per input key. A currency-dimension member numbered "DC" is swapped for the
     * default currency that DCLogicHelper resolves from the main-dimension member's view and
     * number. The main-dimension member is swapped for its base member when it is shared. Any
     * other member keeps its own id.
     */
    public static Map<String, Long> dcExchange(Map<String, ReportRecordDimMember> map, long modelId, String entityNum) {
        Map<String, Long> dimIdMap = new HashMap<>(16);
        Set<String> dims = DCLogicHelper.getDimsByDimType(modelId, DimTypeEnum.Currency);
        ReportRecordDimMember rdm = map.get(entityNum);
        //查询默认币种需要主维度
        map.forEach((k, v) -> {
            long id = v.getId();
            // The default currency depends on the main-dimension member, so when entityNum has no
            // entry in the map, a "DC" member keeps its own id.
            if (dims.contains(k) && "DC".equals(v.getNumber()) && rdm != null) {
                //币种维度，默认币种则转换成当前视图的实际币种
                //看下主维度是啥
                SimpleDimMember sdm = DCLogicHelper.getDefaultCurrency(modelId, entityNum, rdm.getViewNumber(), rdm.getNumber(), k);
                if (sdm != null) {
                    id = sdm.getId();
                }
            }

            // The share check reads v.getId(), not the possibly swapped id, but it only applies to
            // the main dimension, which is never a currency swap target here.
            if (StringUtils.equals(k, entityNum)) {
                //主维度，如果是共享就换下
                MemberBean memberBean = EpbsThreadCache.findMemberBeanById(modelId, entityNum, v.getId());
                if (memberBean != null && memberBean.isShare()) {
                    id = memberBean.getRefMemberId();
                }
            }
            dimIdMap.put(k, id);
        });

        return dimIdMap;
    }

    /**
     * 将报表记录的id保持和模型体系一致
     */
    public static void exChangeReportRecordDimMems(long modelId, long rptSchemeId, Map<String, Long> dimIdMap) {
        if (MapUtils.isEmpty(dimIdMap)) {
            return;
        }
        dimIdMap.forEach((dimNum, memId) -> {
            // Null or empty ids are left as they are and are not looked up.
            if (IDUtils.isNotEmptyLong(memId)) {
                // 校验成员是否为共享成员，如果是共享成员，需要将id替换成被引用base成员id
                MemberBean mainMemBean = EpbsThreadCache.findMemberBeanById(modelId, dimNum, memId);
                if (mainMemBean != null && mainMemBean.isShare()) {
                    dimIdMap.put(dimNum, mainMemBean.getRefMemberId());
                }

            }
        });
    }


    /**
     * Filters on model, scheme, template and every dimension the scheme maps to a record field.
     * The single row is fetched through ReportThreadCache under a key built from the inputs. When
     * isNeedExChange is true, the caller's dimIdMap is rewritten before the filter is built.
     */
    public static DynamicObject queryReportRecordDyo(long modelId, long templateId, long rptSchemeId, Map<String, Long> dimIdMap, String select, boolean isNeedExChange) {
        QFBuilder builder = new QFBuilder();
        if (isNeedExChange) {
            // 将数据中共享维度替换成被引用的维度
            exChangeReportRecordDimMems(modelId, rptSchemeId, dimIdMap);
        }

        // The set stays mutable so that each mapped dimension field can be added. maindimmem is
        // skipped because its id, number and name are already listed.
        final Set<String> defaultSelects = Sets.newHashSet("id", "creator", "createtime", "reportstatus", "model", "rptscheme", "template.name", "template.number", "template.id", "maindimmem.id", "maindimmem.number", "maindimmem.name");
        //报表记录从方案上取实际上使用的维度
        LinkedHashMap<String, String> recordDimMap = ReportSchemeProvider.getReportRecordDimMap(rptSchemeId);

        List<String> mems = new ArrayList<>(16);

        mems.add(modelId + "");
        mems.add(templateId + "");
        mems.add(rptSchemeId + "");
        // Dimensions that the scheme does not map to a field are ignored, both in the filter and
        // in the cache key.
        dimIdMap.forEach((k, v) -> {
            String fieldName = recordDimMap.get(k);
            if (StringUtils.isNotEmpty(fieldName)) {
                builder.and(fieldName, "=", v);
                mems.add(v + "");
                if (!"maindimmem".equalsIgnoreCase(fieldName)) {
                    defaultSelects.add(fieldName);
                }
            }
        });

        //方案
        builder.add("rptscheme", "=", rptSchemeId);
        builder.add("model", "=", modelId);
        //模板
        builder.and("template", "=", templateId);
        // The default field list is used only when no select is given; a caller-supplied select
        // gets no extra dimension fields.
        if (StringUtils.isEmpty(select)) {
            select = String.join(",", defaultSelects);
        }
        mems.add(select);
        String finalSelect = select;

        // Cache key example: model 1, template 2, scheme 3, one mapped member 9 and select "id"
        // give "1!2!3!9!id". Member ids are appended in dimIdMap iteration order.
        return ReportThreadCache.getReportRecord(String.join("!", mems), () -> QueryServiceHelper.queryOne("emr_reportentity", finalSelect, builder.toArray()));
    }


    /**
     * 如果没有报表记录则创建
     *
     * @param ctx 当前页面模板上下文
     * @param map 非默认模板时 按@flag区分了具体维度
     * @return dyo
     */
    public static DynamicObject createEmptyReportRecord(ReportContext ctx, Map<String, ReportRecordDimMember> map) {
        // Uses the same dcExchange step as queryReportRecord, so the created record carries the
        // ids that later lookups filter on.
        return createReportRecord(ctx.getModelId(), ctx.getTemplateId(), ctx.getRptSchemeId(), dcExchange(map, ctx.getModelId(), ctx.getMainDimNum()), true);
    }

    /**
     * Creates one WEAVING record for the template, owned by the current user. If a record with the
     * same model, scheme and dimension values already exists for that template, its id is returned
     * instead and that record is loaded.
     */
    public static DynamicObject createReportRecord(long modelId, long templateId, long rptSchemeId, Map<String, Long> map, boolean isNeedExChange) {
        if (isNeedExChange) {
            exChangeReportRecordDimMems(modelId, rptSchemeId, map);
        }
        List<Long> ids = batchCreateNewReportRecords(modelId, Collections.singletonList(templateId), rptSchemeId, map, ReportStatusEnum.WEAVING, RequestContext.get().getCurrUserId());

        if (CollectionUtils.isNotEmpty(ids)) {
            return BusinessDataServiceHelper.loadSingle(ids.get(0), "emr_reportentity");
        }
        // Reached only when batchCreateNewReportRecords returned no id at all.
        throw new KDBizException("createEmptyReportRecord fail.");
    }


    /**
     * Works in two phases. First, each template gets an unsaved record with a fresh global id.
     * Then, inside a lock keyed by model and member ids, existing records matching the model,
     * scheme and dimension values are queried. Any prepared record whose template already exists
     * is dropped in favour of the existing id, and the rest are saved together. Example: templates
     * [A, B] where B already exists as 77 give prepared ids [a, b], then b is removed and 77
     * appended, returning [a, 77].
     */
    public static List<Long> batchCreateNewReportRecords(long modelId, List<Long> templateIds, long rptSchemeId, Map<String, Long> map, ReportStatusEnum status, Object userId) {
        List<Long> reportIds = new ArrayList<>(16);

        Date now = TimeServiceHelper.now();
        OperateOption op = OperateOption.create();
        op.setVariableValue("updateModifyDate", "false");

        Map<Long, DynamicObject> preRecords = new HashMap<>(templateIds.size());
        LinkedHashMap<String, String> recordDimMap = ReportSchemeProvider.getReportRecordDimMap(rptSchemeId);

        // The dimension values do not depend on the template, so every template writes the same
        // entries here. The map ends up holding the scheme's field-to-member ids and serves as
        // both the lock key and the duplicate-check filter.
        LinkedHashMap<String, Long> memIdMap = new LinkedHashMap<>(16);

        templateIds.forEach(tmpId -> {
            DynamicObject record = ORM.create().newDynamicObject("emr_reportentity");
            record.set("id", GlobalIdUtil.genGlobalLongId());
            record.set("modifier", userId);
            record.set("modifytime", now);
            record.set("template", tmpId);
            record.set("model", modelId);
            record.set("creator", userId);
            record.set("createtime", now);
            record.set("rptscheme", rptSchemeId);
            map.forEach((k, v) -> {
                String fieldName = recordDimMap.get(k);
                if (StringUtils.isNotEmpty(fieldName)) {
                    record.set(fieldName, v);
                    memIdMap.put(fieldName, v);
                }
            });

            // COMPLETE stamps the completer and time, and WEAVING clears them. Any other status
            // leaves both fields as the new object holds them.
            if (ReportStatusEnum.COMPLETE == status) {
                record.set("completer", userId);
                record.set("completetime", new Date());
            } else if (ReportStatusEnum.WEAVING == status) {
                record.set("completer", null);
                record.set("completetime", null);
            }
            record.set("reportstatus", status.status());
            String spreadJson = "";
            String spreadSerial = "";
            // Gives every new record exactly one sheet row with empty sheet name, json and data.
            fillBigFieldForRecord("", spreadJson, spreadSerial, record);
            reportIds.add(record.getLong("id"));
            preRecords.put(tmpId, record);
        });

        EmrDLockUtil.lockReportEntity(modelId, memIdMap, lock -> {
            QFBuilder builder = new QFBuilder();
            builder.add("model", "=", modelId);
            builder.add("rptscheme", "=", rptSchemeId);
            memIdMap.forEach((k, v) -> builder.and(k, "=", v));
            // The query is not filtered by template, so rows for other templates with the same
            // dimension values come back and are ignored by the check below.
            DynamicObjectCollection objects = QueryServiceHelper.query("emr_reportentity", "id,template", builder.toArray());
            if (CollectionUtils.isNotEmpty(objects)) {
                objects.forEach(obj -> {
                    long tid = obj.getLong("template");
                    if (templateIds.contains(tid)) {
                        // If two existing rows share a template, the second remove returns null,
                        // yet its id is still appended, so both existing ids are returned.
                        DynamicObject remove = preRecords.remove(tid);
                        if (remove != null) {
                            reportIds.remove(remove.getLong("id"));
                        }
                        reportIds.add(obj.getLong("id"));
                    }
                });
            }
            if (!preRecords.isEmpty()) {
                // All remaining prepared records go into one save inside a transaction, using the
                // entity type of the first. Clearing the map afterwards is what the check after
                // the lock reads as success.
                TXUtils.required(tx -> SaveServiceHelper.save(preRecords.values().iterator().next().getDataEntityType(), preRecords.values().toArray(), op));
                preRecords.clear();
            }
        });
        // A non-empty map here means the locked block never reached the save, so nothing was
        // written and the caller gets a retry message.
        if (!preRecords.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("有用户在同时操作编制记录，请稍后重试。", "ReportRecordHandler_1", "epm-emr-business"));
        }

        return reportIds;
    }

    /**
     * Replaces any existing sheet rows with a single row. The parameter order is sheetName,
     * spreadJson, data, so batchCreateNewReportRecords' spreadSerial lands in "data".
     */
    public static void fillBigFieldForRecord(String sheetName, String spreadJson, String data, DynamicObject record) {
        DynamicObjectCollection reportEntry = record.getDynamicObjectCollection("sheetentry");
        reportEntry.clear();
        DynamicObject object = reportEntry.addNew();
        object.set("data", data);
        object.set("spreadjson", spreadJson);
        object.set("sheetname", sheetName);
    }

    /**
     * Accepts any id form that LongUtil.toLong converts, including a String. An id of 0 returns
     * UNWEAVE without a query, and so does an id with no stored record.
     */
    public static ReportStatusEnum getReportStatusEnumById(Object reportId) {
        //reportId 可能是 String 类型
        Long id = LongUtil.toLong(reportId);
        ReportStatusEnum statusEnum = ReportStatusEnum.UNWEAVE;
        if (id != 0) {
            // The cache key uses the raw reportId text, so the String "12" and the number 12 share
            // an entry.
            statusEnum = ReportThreadCache.getReportRecord(String.join("_", "getReportStatusEnumById", reportId + ""), () -> {
                DynamicObject object = QueryServiceHelper.queryOne("emr_reportentity", "reportstatus", new QFilter[]{new QFilter("id", "=", id)});
                if (object != null) {
                    return ReportStatusEnum.getEnumByStatus(object.getString("reportstatus"));
                }
                return ReportStatusEnum.UNWEAVE;
            });
        }
        return statusEnum;
    }

    /**
     * Tries three shapes in turn: a "field_id" property, a "field.id" property as returned by
     * queries, then the raw value as a Long or as a referenced object's id. A null or any other
     * type gives 0.
     */
    public static Long getId(DynamicObject obj, String fieldName) {
        String key = String.join("_", fieldName, "id");
        if (obj.getDataEntityType().getProperties().containsKey(key)) {
            return obj.getLong(key);
        }
        //查询时 ，会是 xx.id
        key = String.join(".", fieldName, "id");
        if (obj.getDataEntityType().getProperties().containsKey(key)) {
            return obj.getLong(key);
        }
        //查询可能返回Long
        Object o = obj.get(fieldName);
        if (o instanceof Long) {
            return LongUtil.toLong(o);
        } else if (o instanceof DynamicObject) {
            return ((DynamicObject) o).getLong("id");
        }
        return 0L;
    }

    /**
     * A record without a scheme id (0) yields an empty map, because the field mapping comes from
     * the scheme.
     */
    public static Map<String, ReportRecordDimMember> collectRecordDimMemMap(DynamicObject record) {
        Long schemeId = getId(record, "rptscheme");
        Long modelId = getId(record, "model");
        Map<String, ReportRecordDimMember> reportRecordDimMemMap = new HashMap<>(16);
        if (schemeId != 0) {
            reportRecordDimMemMap.putAll(collectRecordDimMemMap(record, modelId, ReportSchemeProvider.getReportRecordDimMap(schemeId)));
        }
        return reportRecordDimMemMap;
    }

    /**
     * recordDimMap 是 维度编码 和 报表记录字段名称的对应关系
     */
    public static Map<String, ReportRecordDimMember> collectRecordDimMemMap(DynamicObject record, long modelId, LinkedHashMap<String, String> recordDimMap) {
        Map<String, ReportRecordDimMember> reportRecordDimMemMap = new HashMap<>(16);

        recordDimMap.forEach((k, v) -> {
            MemberBean memberBean = EpbsThreadCache.findMemberBeanById(modelId, k, getId(record, v));
            if (memberBean != null) {
                reportRecordDimMemMap.put(k, ReportRecordDimMember.loadReportRecordDimMember(memberBean, modelId));
            }
        });
        return reportRecordDimMemMap;
    }


    /**
     * Runs the reverse direction, from a stored record to dimension ids. It rebuilds members from
     * the record's fields, then applies dcExchange with the scheme's main-dimension number.
     */
    public static Map<String, Long> getRecordDimMemMap(DynamicObject record) {
        return dcExchange(collectRecordDimMemMap(record), getId(record, "model"), ReportSchemeProvider.getMainDImNum(getId(record, "rptscheme")));
    }

    public static void saveDynamicObject(DynamicObject dyo) {
        // Writes the single object inside a required transaction.
        TXUtils.required(tx -> BusinessDataWriter.save(dyo.getDataEntityType(), new Object[]{dyo}));
    }

    /**
     * ENTITY_KEYS is copied into a new list, so adding the extra fields does not change the shared
     * constant.
     */
    public static DynamicObjectCollection getReportEntityCollection(List<Long> ids, List<String> extraSelectFields) {
        QFilter filter = new QFilter("id", "in", ids);
        List<String> selectedFields = new ArrayList<>(ReportListConstants.ENTITY_KEYS);
        if (CollectionUtils.isNotEmpty(extraSelectFields)) {
            selectedFields.addAll(extraSelectFields);
        }
        return QueryServiceHelper.query("emr_reportentity", String.join(",", selectedFields), filter.toArray());
    }

    /**
     * A null scheme id skips the scheme filter, and an empty template list means every template of
     * the model. Rows are ordered by template number.
     */
    public static DynamicObjectCollection queryRptRecords(Long modelId, Long schemeId, List<Long> templateIds) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        if (IDUtils.isNotNull(schemeId)) {
            qFilter = qFilter.and("rptscheme.id", "=", schemeId);
        }
        if (CollectionUtils.isNotEmpty(templateIds)) {
            qFilter = qFilter.and("template.id", "in", templateIds);
        }
        String selectFields = "id,model.id,rptscheme.id,rptscheme.number,rptscheme.name,template.id,template.group,template.number,template.name,maindimmem.id,maindimmem.number,maindimmem.name,year.id,year.number,year.name,period.id,period.number,period.name,reportstatus,dim1,dim2,dim3,dim4,dim5,dim6,dim7,dim8,dim9,dim10,dim11,dim12,dim13,dim14,dim15,modifier.id,modifytime";
        return QueryServiceHelper.query("emr_reportentity", selectFields, new QFilter[]{qFilter}, "template.number");
    }

    /**
     * 处理报表权限
     *
     * @param recordIds      报表记录ids
     * @param isFromTemplate 从模板查询
     * @return 第一个返回有权限的，第二个返回没有模板权限的，第三个返回没有维度成员权限的（附带没有权限的维度和成员）
     */
    public static Tuple<List<ReportRecordInfo>, List<ReportRecordInfo>, List<Pair<ReportRecordInfo, String>>> checkPermission(List<Long> recordIds, boolean isFromTemplate) {
        // 有权限的
        List<ReportRecordInfo> hasPermRecords = new ArrayList<>(16);
        // 没有模板组权限
        List<ReportRecordInfo> noTemplatePerms = new ArrayList<>(16);
        // 没有维度成员权限
        List<Pair<ReportRecordInfo, String>> noDimMemPerms = new ArrayList<>(16);
        // Records failing the template check are removed before the dimension check, and what
        // remains is reported as permitted. Each record therefore lands in exactly one of the
        // three lists.
        if (CollectionUtils.isNotEmpty(recordIds)) {
            DynamicObjectCollection col = getRecordCollection(recordIds);
            Map<Long, List<DynamicObject>> recordsByScheme = col.stream().collect(Collectors.groupingBy(r -> r.getLong("rptscheme.id")));
            recordsByScheme.forEach((schemeId, records) -> {
                // The model is taken from the first record of each scheme group and used for the
                // whole group.
                long modelId = records.get(0).getLong("model.id");
                LinkedHashMap<String, String> reportRecordDimMap = ReportSchemeProvider.getReportRecordDimMap(schemeId);
                List<String> fields = new ArrayList<>(reportRecordDimMap.size());
                Map<String/*fields*/, String/*dim*/> fieldDimMap = new HashMap<>(reportRecordDimMap.size());
                reportRecordDimMap.entrySet().forEach(entry -> {
                    fields.add(entry.getValue());
                    fieldDimMap.put(entry.getValue(), entry.getKey());
                });
                // 校验模板是否有权限
                final DataPermTypeEnum permTypeEnum = isFromTemplate ? DataPermTypeEnum.MANAGE : DataPermTypeEnum.WRITE;
                checkTemplatePerm(modelId, noTemplatePerms, records, fields, fieldDimMap, permTypeEnum);

                // 校验是否有维度权限
                if (CollectionUtils.isNotEmpty(records)) {
                    checkDimensionPerm(modelId, noDimMemPerms, reportRecordDimMap, records, fields, fieldDimMap);
                }
                // Only records that survived both removal steps are left in records here.
                records.stream().map(r -> ReportRecordInfo.loadFromObject(r, fields, fieldDimMap)).forEach(r -> hasPermRecords.add(r));
            });
        }
        return Tuple.create(hasPermRecords, noTemplatePerms, noDimMemPerms);
    }

    // 校验维度权限
    public static void checkDimensionPerm(Long modelId, List<Pair<ReportRecordInfo, String>> noPermDimMems, LinkedHashMap<String, String> reportRecordDimMap, List<DynamicObject> records, List<String> fields, Map<String, String> fieldDimMap) {
        // Only dimensions under permission control for WRITE are checked. A null member set from
        // the factory means that dimension is skipped.
        EpbsPermContext permContext = new EpbsPermContext(modelId, DataPermTypeEnum.WRITE);
        Collection<String> permControlDims = DimPermFactory.getInstance().getPermControlDims(permContext);
        for (Map.Entry<String, String> entry : reportRecordDimMap.entrySet()) {
            if (!permControlDims.contains(entry.getKey())) {
                continue;
            }
            String dimNumber = entry.getKey();
            String field = entry.getValue();
            // Base-data fields hold referenced objects, so their ids are read through ".id", while
            // plain fields already hold the id.
            String selectField = ReportRecordInfo.isBaseField(field) ? field + ".id" : field;
            Collection<Long> hasPermIds = DimPermFactory.getInstance().getAllMembIds(permContext, dimNumber);
            if (hasPermIds == null) {
                continue;
            }
            HashSet<Long> hasPermIdSet = new HashSet<>(hasPermIds);
            if (noPermDimMems != null) {
                Iterator<DynamicObject> iterator = records.iterator();
                while (iterator.hasNext()) {
                    DynamicObject r = iterator.next();
                    Long memId;
                    // Records with a null or empty member id pass this dimension. A failing record
                    // is reported as "dimNumber@memberNumber", or "dimNumber@" when the member
                    // cannot be found, and is then removed so that it is reported only once.
                    if (IDUtils.isNotNull(memId = r.getLong(selectField)) && !hasPermIdSet.contains(memId)) {
                        MemberBean mb = EpbsThreadCache.findMemberBeanById(modelId, dimNumber, memId);
                        noPermDimMems.add(Pair.onePair(ReportRecordInfo.loadFromObject(r, fields, fieldDimMap), dimNumber + "@" + (mb == null ? "" : mb.getNumber())));
                        iterator.remove();
                    }
                }
            }
            // Stops early once every record has failed some dimension.
            if (CollectionUtils.isEmpty(records)) {
                break;
            }
        }
    }

    // 校验模板组权限
    public static void checkTemplatePerm(Long modelId, List<ReportRecordInfo> noTemplatePerms, List<DynamicObject> records, List<String> fields, Map<String, String> fieldDimMap, DataPermTypeEnum permTypeEnum) {
        // Permission is decided per template group, not per template, and the record's
        // "template.group" is the value looked up.
        List<Long> templateGroups = records.stream().map(r -> r.getLong("template.group")).collect(Collectors.toList());
        BizTreeListPermContext tplPermCtx = ReportPermTreeHelper.getBizTreeListPermContext(modelId, "emr_templatecatalog", "emr_templateentity", permTypeEnum);
        Collection<Long> hasPermTpls = BizDataPermHelper.getRightLists(tplPermCtx, templateGroups);
        // A null result from BizDataPermHelper leaves every record in place.
        if (hasPermTpls != null) {
            Set<Long> hasPermTplsSet = new HashSet<>(hasPermTpls);
            Iterator<DynamicObject> iterator = records.iterator();
            while (iterator.hasNext()) {
                DynamicObject r = iterator.next();
                if (!hasPermTplsSet.contains(r.getLong("template.group"))) {
                    noTemplatePerms.add(ReportRecordInfo.loadFromObject(r, fields, fieldDimMap));
                    iterator.remove();
                }
            }
        }
    }

    /**
     * An empty or null id list returns an empty collection without querying. The field list
     * matches the one in queryRptRecords.
     */
    public static DynamicObjectCollection getRecordCollection(List<Long> recordIds) {
        if (CollectionUtils.isNotEmpty(recordIds)) {
            String selectFileds = "id,model.id,rptscheme.id,rptscheme.number,rptscheme.name,template.id,template.group,template.number," + "template.name,maindimmem.id,maindimmem.number,maindimmem.name,year.id,year.number,year.name,period.id,period.number,period.name," + "reportstatus,dim1,dim2,dim3,dim4,dim5,dim6,dim7,dim8,dim9,dim10,dim11,dim12,dim13,dim14,dim15,modifier.id,modifytime";
            return QueryServiceHelper.query("emr_reportentity", selectFileds, new QFilter[]{new QFilter("id", "in", recordIds)});
        }
        return new DynamicObjectCollection();
    }

    /**
     * Swaps a single member id for its base member when it is shared. A null or empty id, or a
     * member that cannot be found, is returned unchanged.
     */
    public static Long shareToBaseMemId(Long modelId, String dimNumber, Long memId) {
        if (IDUtils.isNotNull(memId)) {
            MemberBean mb = EpbsThreadCache.findMemberBeanById(modelId, dimNumber, memId);
            if (mb != null && mb.isShare()) {
                return mb.getRefMemberId();
            }
        }
        return memId;
    }

}

/*
 * Answers the queryDetail event. It builds a detail query context from the request, fetches the
 * trace detail through CardTraceQueryServiceImpl, and reshapes that detail into a DetailResultDTO
 * made of a tab list plus data keyed by tab key. The context decides whether the combination tab
 * lists dimensions or fields. The trace info's event type decides whether a source tab is added
 * and how its content is filled, which may involve looking up report templates, report schemes,
 * rules or collection tasks by id or number. The DTO is then serialized into a map and tagged with
 * the request's rowId and a timestamp.
 */
package kd.epm.emr.business.cardtrace.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.cardtrace.CardTraceContextBuilder;
import kd.epm.emr.business.cardtrace.dto.DataLocatorDTO;
import kd.epm.emr.business.cardtrace.dto.DetailColumnDefDTO;
import kd.epm.emr.business.cardtrace.dto.DetailResultDTO;
import kd.epm.emr.business.cardtrace.dto.DimensionInfoDTO;
import kd.epm.emr.business.cardtrace.dto.DimensionListTabDTO;
import kd.epm.emr.business.cardtrace.dto.FieldInfoDTO;
import kd.epm.emr.business.cardtrace.dto.FieldListTabDTO;
import kd.epm.emr.business.cardtrace.dto.NumericItemDTO;
import kd.epm.emr.business.cardtrace.dto.ReportItemDTO;
import kd.epm.emr.business.cardtrace.dto.ReportListTabDTO;
import kd.epm.emr.business.cardtrace.dto.TabDTO;
import kd.epm.emr.business.cardtrace.dto.TraceDetailResultDTO;
import kd.epm.emr.business.cardtrace.query.CardTraceQueryContext;
import kd.epm.emr.business.cardtrace.query.CardTraceQueryServiceImpl;
import kd.epm.epbs.business.datatrace.model.DataAdjustTraceDesc;
import kd.epm.epbs.business.datatrace.model.TraceInfo;
import kd.epm.epbs.common.enums.EventTypeEnum;
import kd.epm.epbs.common.util.DateTimeUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 详情事件处理器
 * 处理queryDetail事件，负责复杂的DTO转换和装配逻辑
 *
 */
public class DetailHandler extends AbstractEventHandler {

    // ========== 通用列 Key ==========
    /**
     * 维度名称
     */
    private static final String COL_DIM_NAME = "dimName";
    /**
     * 成员编码
     */
    private static final String COL_MEM_NUMBER = "memberNumber";
    /**
     * 成员名称
     */
    private static final String COL_MEM_NAME = "memberName";
    /**
     * 字段名称
     */
    private static final String COL_FIELD_NAME = "fieldName";
    /**
     * 维度成员及字段条件
     */
    private static final String COL_CONDITION = "condition";


    @Override
    public String getEventName() {
        // In the base class this event name is mapped to "detailData" when an error response is
        // built.
        return "queryDetail";
    }

    @Override
    protected Map<String, Object> doHandle(JSONObject params, CardTraceQueryContext baseContext) {
        // rowId is read from the raw params and written back unchanged into the result map.
        String rowId = params.getString("rowId");

        // The derived context drives the rest of the handler, including isMultiAndNotExtModel,
        // which selects dimension or field mode, and isRootCard, which controls whether the counts
        // are cleared.
        CardTraceQueryContext ctx = CardTraceContextBuilder.buildGetDetailContext(getEventName(), params, baseContext);

        // 获取追溯详情数据
        CardTraceQueryServiceImpl queryService = new CardTraceQueryServiceImpl(ctx);
        TraceDetailResultDTO traceDetail = queryService.getTraceDetail();

        // 转换为前端标准格式
        DetailResultDTO result = buildDetailResult(ctx,traceDetail);

        // Converting to a JSON string and back turns the DTO into a plain map following fastjson's
        // serialization rules, which leave out null properties by default. The map is then copied
        // into a LinkedHashMap so that more keys can be added.
        Map<String, Object> resultData = new LinkedHashMap<>(JSON.parseObject(JSON.toJSONString(result)));
        resultData.put("rowId", rowId);
        // "_t" holds the current time in milliseconds, so each response carries a fresh value.
        resultData.put("_t", System.currentTimeMillis());
        return resultData;
    }

    // ==================== 复杂转换逻辑 ====================

    /**
     * 构建详情结果
     *
     * @param traceDetail 内部追溯详情DTO
     * @return 标准化的详情DTO
     */
    private DetailResultDTO buildDetailResult(CardTraceQueryContext ctx,TraceDetailResultDTO traceDetail) {
        // 判断模式：维度模式还是字段模式
        boolean isDimModel = ctx.isMultiAndNotExtModel();

        // The trace info can be missing. In that case genType is null, so there is no source tab,
        // no source data, and neither targetGenType nor headerTitle is set.
        TraceInfo traceInfo = traceDetail.getTraceInfo();
        EventTypeEnum genType = traceInfo != null ? traceInfo.getEventType() : null;

        // 解析来源类型标签key
        String genTypeTabKey = resolveGenTypeTabKey(genType);

        // 构建tabs
        List<TabDTO> tabs = buildTabs(ctx, genType, genTypeTabKey, isDimModel);

        // 构建data
        Map<String, Object> data = new LinkedHashMap<>();

        // 根节点处理: 单元格数=追溯数时清空追溯数和单元格数
        if (ctx.isRootCard()) {
            // This check must run before the numerics are built, because they read these fields.
            // For example, with trace "100" and cell "100" both fields become null, so both values
            // display as empty and neither is marked red.
            if (StringUtils.equals(traceDetail.getTraceNum(), traceDetail.getCellNum())) {
                traceDetail.setTraceNum(null);
                traceDetail.setCellNum(null);
            }
        }

        // The data key chosen here matches the key buildTabs gives the second tab, either
        // "dimensionList" or "fieldList".
        if (isDimModel) {
            data.put("dimensionList", buildDimensionListTab(traceDetail));
        } else {
            data.put("fieldList", buildFieldListTab(traceDetail));
        }


        // The key is null when there is no event type or when the type is D7, so source data is
        // added only when buildTabs also added a source tab. R4 gets a structured report list, and
        // every other type gets a label-to-value map.
        if (genTypeTabKey != null) {
            if (genType == EventTypeEnum.R4) {
                data.put(genTypeTabKey, buildReportListTab(traceInfo));
            } else {
                data.put(genTypeTabKey, buildGenSourceData(traceInfo));
            }
        }

        // 组装result
        DetailResultDTO result = new DetailResultDTO();
        result.setTabs(tabs);
        result.setData(data);
        // targetGenType holds the enum constant name, and headerTitle holds the enum's display
        // event name.
        if (genType != null) {
            result.setTargetGenType(genType.name());
            result.setHeaderTitle(genType.getEventName());
        }

        return result;
    }

    /**
     * 解析来源类型标签key
     * EventTypeEnum直接映射前端标签key，无需转换
     */
    private String resolveGenTypeTabKey(EventTypeEnum genType) {
        if (genType == null) {
            return null;
        }

        // D7动态计算：跳过来源类型，只展示维度/字段组合
        if (genType == EventTypeEnum.D7) {
            return null;
        }

        // The same value is used as the source tab's key and as its data key, which keeps the tab
        // and its content paired.
        return genType.getType();
    }

    /**
     * 构建tabs列表
     */
    private List<TabDTO> buildTabs(CardTraceQueryContext ctx, EventTypeEnum genType, String genTypeTabKey, boolean isDimModel) {
        // The result has one or two tabs: the source tab first when present, then the dimension or
        // field tab.
        List<TabDTO> tabs = new ArrayList<>();

        // 第一个tab：来源类型（非D7且有来源类型时）
        if (genType != null && genTypeTabKey != null) {
            TabDTO genTab = new TabDTO();
            genTab.setKey(genTypeTabKey);
            // R4 uses a fixed localized "report" label, while other types show the enum's event
            // name.
            if (genType == EventTypeEnum.R4) {
                genTab.setLabel(ResManager.loadKDString("所属报表", "DetailHandler_1", "epm-emr-business", new Object[0]));
            } else {
                genTab.setLabel(genType.getEventName());
            }
            genTab.setGenType(genType.name());
            tabs.add(genTab);
        }

        // 第二个tab：维度/字段组合
        TabDTO dimTab = new TabDTO();
        // These keys must match the data keys written in buildDetailResult, or the tab will not
        // find its content.
        if (isDimModel) {
            dimTab.setKey("dimensionList");
            dimTab.setLabel(ResManager.loadKDString("维度组合", "DetailHandler_2", "epm-emr-business", new Object[0]));
        } else {
            dimTab.setKey("fieldList");
            dimTab.setLabel(ResManager.loadKDString("维度及字段组合", "DetailHandler_3", "epm-emr-business", new Object[0]));
        }
        tabs.add(dimTab);

        return tabs;
    }

    /**
     * 构建维度列表tab数据
     */
    private DimensionListTabDTO buildDimensionListTab(TraceDetailResultDTO traceDetail) {
        DimensionListTabDTO dto = new DimensionListTabDTO();
        dto.setNumerics(buildNumerics(traceDetail));
        // 维度模式列：维度名称 | 成员编码 | 成员名称
        dto.setColumns(Arrays.asList(
                col(COL_DIM_NAME, ResManager.loadKDString("维度名称", "DetailHandler_4", "epm-emr-business", new Object[0])),
                col(COL_MEM_NUMBER, ResManager.loadKDString("成员编码", "DetailHandler_5", "epm-emr-business", new Object[0])),
                col(COL_MEM_NAME, ResManager.loadKDString("成员名称", "DetailHandler_6", "epm-emr-business", new Object[0]))
        ));
        // Rows come from the dimensions of the current data locator, and each row uses the same
        // keys as the three columns above.
        dto.setRows(buildDimensionRows(traceDetail.getCurrentDataLocator()));
        return dto;
    }

    /**
     * 构建维度行数据
     */
    private List<Map<String, String>> buildDimensionRows(DataLocatorDTO locator) {
        List<Map<String, String>> rows = new ArrayList<>(16);
        // With no locator or no dimension list, the tab shows its headers with no rows.
        if (locator == null || locator.getDimensions() == null) {
            return rows;
        }
        for (DimensionInfoDTO dim : locator.getDimensions()) {
            Map<String, String> row = new LinkedHashMap<>();
            // A missing dimension object gives an empty dimension name, and every value goes
            // through nullToEmpty, so no cell is ever null.
            String dimName = dim.getDimension() != null ? dim.getDimension().getName() : "";
            row.put(COL_DIM_NAME, nullToEmpty(dimName));
            row.put(COL_MEM_NUMBER, nullToEmpty(dim.getNumber()));
            row.put(COL_MEM_NAME, nullToEmpty(dim.getName()));
            rows.add(row);
        }
        return rows;
    }

    /**
     * 构建字段列表tab数据
     */
    private FieldListTabDTO buildFieldListTab(TraceDetailResultDTO traceDetail) {
        FieldListTabDTO dto = new FieldListTabDTO();
        dto.setNumerics(buildNumerics(traceDetail));
        // 字段模式列：维度及字段名称 | 维度成员及字段条件
        dto.setColumns(Arrays.asList(
                col(COL_FIELD_NAME, ResManager.loadKDString("维度及字段名称", "DetailHandler_7", "epm-emr-business", new Object[0])),
                col(COL_CONDITION, ResManager.loadKDString("维度成员及字段条件", "DetailHandler_8", "epm-emr-business", new Object[0]))
        ));
        // Field rows also come from the current data locator, using the two field-mode column
        // keys.
        dto.setRows(buildFieldRows(traceDetail.getCurrentDataLocator()));
        return dto;
    }

    /**
     * 构建字段行数据
     */
    private List<Map<String, String>> buildFieldRows(DataLocatorDTO locator) {
        List<Map<String, String>> rows = new ArrayList<>(16);
        // With no locator or no field list, the result is an empty row list.
        if (locator == null || locator.getFields() == null) {
            return rows;
        }
        for (FieldInfoDTO field : locator.getFields()) {
            Map<String, String> row = new LinkedHashMap<>();
            row.put(COL_FIELD_NAME, nullToEmpty(field.getName()));
            // The condition cell follows the priority order in resolveFieldCondition, so it is
            // never null.
            row.put(COL_CONDITION, resolveFieldCondition(field));
            rows.add(row);
        }
        return rows;
    }

    /**
     * 解析字段条件（维度成员及字段条件列）
     * 优先级：维度成员(名称|编码) > 字段值 > '全部'/'为空'
     */
    private String resolveFieldCondition(FieldInfoDTO field) {
        // 维度字段且有成员：用成员名称|编码
        if (field.isDimension() && field.getRefDimensionMember() != null) {
            DimensionInfoDTO mem = field.getRefDimensionMember();
            String number = nullToEmpty(mem.getNumber());
            String name = nullToEmpty(mem.getName());
            // The member name and number are joined with " | ", so a member named "Sales" with
            // number "S01" shows as "Sales | S01".
            String result = (name + " | " + number).trim();
            return !result.isEmpty() ? result : displayAllOrIsNull(field.getCanExpand());
        }
        // 其他字段：优先展示值显示名称(valueDisp)，无则取值(value)，都为空时按是否可展开显示
        String disp = field.getValueDisp();
        // An empty valueDisp counts as absent. For example, with valueDisp "" and value "A" the
        // result is "A"; if both are empty, canExpand picks the "all" or "empty" label.
        String result = (disp != null && !disp.isEmpty()) ? disp : nullToEmpty(field.getValue());
        return !result.isEmpty() ? result : displayAllOrIsNull(field.getCanExpand());
    }

    /**
     * 如果维度或字段可展开，条件显示为'全部'；
     * 否则条件显示为'为空'
     */
    private static String displayAllOrIsNull(boolean canExpand) {
        // The label is loaded through ResManager on each call, so it follows the current language
        // resources.
        return canExpand ?
                ResManager.loadKDString("全部", "DetailHandler_9", "epm-emr-business", new Object[0]) :
                ResManager.loadKDString("为空", "DetailHandler_10", "epm-emr-business", new Object[0]);
    }
    /**
     * 构建数值列表
     */
    private List<NumericItemDTO> buildNumerics(TraceDetailResultDTO traceDetail) {
        // Three items are built in a fixed order: trace, cell and allocation numbers. Each is
        // compared with the trace number, so the trace number itself is never marked. With trace
        // "10", cell "12" and allocation null, only the cell number is red.
        return Arrays.asList(
                numeric(ResManager.loadKDString("追溯数", "DetailHandler_11", "epm-emr-business", new Object[0]), traceDetail.getTraceNum(), traceDetail.getTraceNum()),
                numeric(ResManager.loadKDString("单元格数", "DetailHandler_12", "epm-emr-business", new Object[0]), traceDetail.getCellNum(), traceDetail.getTraceNum()),
                numeric(ResManager.loadKDString("分摊数", "DetailHandler_13", "epm-emr-business", new Object[0]), traceDetail.getAllocNum(), traceDetail.getTraceNum())
        );
    }

    /**
     * 构建报表tab数据
     */
    private ReportListTabDTO buildReportListTab(TraceInfo traceInfo) {
        // The tab always holds exactly one report item, and any lookup that finds nothing leaves
        // that item's fields unset.
        ReportItemDTO item = new ReportItemDTO();

        // A template is looked up only for a positive object id; queryOne returns just its id,
        // number and name.
        if (traceInfo != null && traceInfo.getObjectId() > 0) {
            DynamicObject template = queryOne("emr_templateentity",
                    new QFilter("id", "=", traceInfo.getObjectId()));
            if (template != null) {
                item.setReportNumber(template.getString("number"));
                item.setReportName(template.getString("name"));
            }
        }

        if (traceInfo != null && traceInfo.getTraceDesc() != null) {
            // The description is read as a JSON map, and its "schemeId" entry is converted to a
            // Long before the scheme lookup.
            Map<String, Object> reportTraceDesc = (Map<String, Object>) JSONUtils.parse(traceInfo.getTraceDesc(), Map.class);
            if (reportTraceDesc != null) {
                Long schemeId = LongUtil.toLong(reportTraceDesc.get("schemeId"));
                if (IDUtils.isNotNull(schemeId)) {
                    DynamicObject reportScheme = queryOne("emr_rptscheme",
                            new QFilter("id", "=", schemeId));
                    if (reportScheme != null) {
                        item.setSchemeNumber(reportScheme.getString("number"));
                        item.setSchemeName(reportScheme.getString("name"));
                    }
                }
            }
            // The operator and time are set only inside this branch, so trace info without a
            // description leaves both empty.
            item.setOpUser(traceInfo.getOpUser());
            // If the date cannot be formatted, the error is logged, opTime stays unset, and the
            // tab is still returned.
            try {
                item.setOpTime(DateTimeUtils.format(traceInfo.getOpDate()));
            } catch (Exception e) {
                logger.error("date format error,date:" + traceInfo.getOpDate());
            }
        }

        ReportListTabDTO tab = new ReportListTabDTO();
        // singletonList gives an immutable list with one element.
        tab.setReports(Collections.singletonList(item));
        return tab;
    }

    /**
     * 构建来源数据
     */
    private Map<String, String> buildGenSourceData(TraceInfo traceInfo) {
        // Insertion order sets the display order: type-specific entries first, then operator, then
        // operation time.
        Map<String, String> genData = new LinkedHashMap<>();
        // With no trace info or no event type, the result is an empty map, with no operator or
        // time entries.
        if (traceInfo == null || traceInfo.getEventType() == null) {
            return genData;
        }
        EventTypeEnum eventType = traceInfo.getEventType();
        long objectId = traceInfo.getObjectId();
        String traceDesc = traceInfo.getTraceDesc();

        // Each event type fills its own labelled entries. Keys are localized label texts, so two
        // entries with the same label would overwrite each other.
        switch (eventType) {
            case R4:
                fillReportData(genData, objectId, traceDesc);
                break;
            case C1:
                fillRuleData(genData, objectId, traceDesc);
                break;
            case M3:
                // For manual adjustment, the operation name is shown as the adjustment method.
                genData.put(ResManager.loadKDString("调整方式", "DetailHandler_14", "epm-emr-business", new Object[0]), traceInfo.getOpName());
                break;
            case I2:
                fillDiTaskData(genData, traceDesc);
                break;
            case S6:
                genData.put(ResManager.loadKDString("描述", "DetailHandler_15", "epm-emr-business", new Object[0]), ResManager.loadKDString("合并汇总", "DetailHandler_16", "epm-emr-business", new Object[0]));
                break;
            case T8:
                fillDataAdjustData(genData, traceDesc);
                break;
            case D7:
                genData.put(ResManager.loadKDString("描述", "DetailHandler_15", "epm-emr-business", new Object[0]), ResManager.loadKDString("动态计算", "DetailHandler_17", "epm-emr-business", new Object[0]));
                break;
            default:
                // Any unlisted type shows the raw trace description under the description label.
                genData.put(ResManager.loadKDString("描述", "DetailHandler_15", "epm-emr-business", new Object[0]), traceDesc);
                break;
        }

        // The operator and time are appended for every non-null event type, including the default
        // case.
        genData.put(ResManager.loadKDString("操作人", "DetailHandler_18", "epm-emr-business", new Object[0]), traceInfo.getOpUser());
        // A formatting failure is only logged, so the map is returned without a time entry.
        try {
            genData.put(ResManager.loadKDString("操作时间", "DetailHandler_19", "epm-emr-business", new Object[0]), DateTimeUtils.format(traceInfo.getOpDate()));
        } catch (Exception e) {
            logger.error("date format error,date:" + traceInfo.getOpDate());
        }

        return genData;
    }

    /**
     * 填充报表类型数据
     *
     * @param genData   数据Map
     * @param objectId  对象ID
     * @param traceDesc 追溯描述
     */
    private void fillReportData(Map<String, String> genData, long objectId, String traceDesc) {
        // Report code and name are added only when the template is found by objectId.
        DynamicObject template = queryOne("emr_templateentity", new QFilter("id", "=", objectId));
        if (template != null) {
            genData.put(ResManager.loadKDString("报表编码", "DetailHandler_20", "epm-emr-business", new Object[0]), template.getString("number"));
            genData.put(ResManager.loadKDString("报表名称", "DetailHandler_21", "epm-emr-business", new Object[0]), template.getString("name"));
        }
        // The scheme id is read from the JSON description; scheme code and name are added only
        // when the id is not null and the scheme exists.
        Map<String, Object> reportTraceDesc = (Map<String, Object>) JSONUtils.parse(traceDesc, Map.class);
        if (reportTraceDesc != null) {
            Long schemeId = LongUtil.toLong(reportTraceDesc.get("schemeId"));
            if (IDUtils.isNotNull(schemeId)) {
                DynamicObject reportScheme = queryOne("emr_rptscheme", new QFilter("id", "=", schemeId));
                if (reportScheme != null) {
                    genData.put(ResManager.loadKDString("编报方案编码", "DetailHandler_22", "epm-emr-business", new Object[0]), reportScheme.getString("number"));
                    genData.put(ResManager.loadKDString("编报方案名称", "DetailHandler_23", "epm-emr-business", new Object[0]), reportScheme.getString("name"));
                }
            }
        }
    }

    /**
     * 填充规则类型数据
     *
     * @param genData   数据Map
     * @param objectId  对象ID
     * @param traceDesc 追溯描述
     */
    private void fillRuleData(Map<String, String> genData, long objectId, String traceDesc) {
        // Rule code and name depend on the lookup succeeding, but the rule command entry is always
        // added with the raw description.
        DynamicObject rule = queryOne("emr_rule_entity", new QFilter("id", "=", objectId));
        if (rule != null) {
            genData.put(ResManager.loadKDString("规则编码", "DetailHandler_24", "epm-emr-business", new Object[0]), rule.getString("number"));
            genData.put(ResManager.loadKDString("规则名称", "DetailHandler_25", "epm-emr-business", new Object[0]), rule.getString("name"));
        }
        genData.put(ResManager.loadKDString("规则命令", "DetailHandler_26", "epm-emr-business", new Object[0]), traceDesc);
    }

    /**
     * 填充数据集成任务数据
     *
     * @param genData   数据Map
     * @param traceDesc 追溯描述
     */
    private void fillDiTaskData(Map<String, String> genData, String traceDesc) {
        // The description is parsed as a JSON string to get the task number. The number entry is
        // added even when it is null, and the task name is looked up by number only when it is not
        // null.
        String diNumber = (String) JSONUtils.parse(traceDesc, String.class);
        genData.put(ResManager.loadKDString("采集任务编码", "DetailHandler_27", "epm-emr-business", new Object[0]), diNumber);
        if (diNumber != null) {
            DynamicObject diTask = queryOne("epdm_etl_task", new QFilter("number", "=", diNumber));
            if (diTask != null) {
                genData.put(ResManager.loadKDString("采集任务名称", "DetailHandler_28", "epm-emr-business", new Object[0]), diTask.getString("name"));
            }
        }
    }

    /**
     * 填充数据调整类型数据
     *
     * @param genData   数据Map
     * @param traceDesc 追溯描述
     */
    private void fillDataAdjustData(Map<String, String> genData, String traceDesc) {
        // If the description does not parse into a DataAdjustTraceDesc, no adjustment entries are
        // added.
        DataAdjustTraceDesc dataAdjustTraceDesc = (DataAdjustTraceDesc) JSONUtils.parse(traceDesc, DataAdjustTraceDesc.class);
        if (dataAdjustTraceDesc != null) {
            genData.put(ResManager.loadKDString("调整单据编码", "DetailHandler_29", "epm-emr-business", new Object[0]), dataAdjustTraceDesc.getBillNo());
            genData.put(ResManager.loadKDString("调整单据名称", "DetailHandler_30", "epm-emr-business", new Object[0]), dataAdjustTraceDesc.getBillName());
        }
    }

    /**
     * 构建列定义
     */
    private DetailColumnDefDTO col(String key, String label) {
        DetailColumnDefDTO def = new DetailColumnDefDTO();
        def.setKey(key);
        def.setLabel(label);
        return def;
    }

    /**
     * 构建数值项，值与对比值不同时标红
     *
     * @param label     标签
     * @param value     数值
     * @param diffValue 对比值
     * @return 数值项
     */
    private NumericItemDTO numeric(String label, String value, String diffValue) {
        // A value is marked red only when it is not null and differs from the comparison value.
        // For example, "5" against "5" gets no color, and a null value gets no color whatever the
        // comparison value.
        NumericItemDTO item = new NumericItemDTO();
        item.setLabel(label);
        item.setValue(value);
        if (value != null && !StringUtils.equals(value, diffValue)) {
            item.setColor("red");
        }
        return item;
    }

    /**
     * Only id, number and name are selected, so callers can read only those three properties from
     * the returned object.
     */
    private DynamicObject queryOne(String formId, QFilter qFilter) {
        // 只查询id、编码和名称
        return QueryServiceHelper.queryOne(formId, "id,number,name", qFilter.toArray());
    }

    private String nullToEmpty(String str) {
        return str != null ? str : "";
    }
}

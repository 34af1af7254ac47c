/*
 * Static helpers for the articulation-check report list. packageData formats each cell while the
 * list is rendered: readable formula text, detail-dimension names, left and right result items,
 * allowed amount and an empty-note placeholder. Other helpers add the result and formula columns,
 * turn formulas into readable text, append stamped notes and save them, and filter check ids by
 * member scope. Per-thread ThreadCache entries are shared between calls. In template mode the
 * caller should first store a report-id-to-dimension-ids map under TEMPLATE_DETAIL_CACHE_KEY, or
 * each detail cell runs its own query.
 */
package kd.epm.emr.business.rules.articulationcheck;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListColumnContext;
import kd.bos.list.TemplateTextListColumn;
import kd.bos.list.column.ListTemplateTextColumnDesc;
import kd.bos.list.column.TemplateTextItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.emr.business.rules.articulationcheck.enums.CHKCheckEffectEnum;
import kd.epm.emr.business.rules.articulationcheck.enums.CHKTypeEnum;
import kd.epm.emr.business.rules.articulationcheck.enums.ChkResultTypeEnum;
import kd.epm.emr.business.rules.articulationcheck.enums.MemberRangeTypeEnum;
import kd.epm.emr.business.rules.articulationcheck.utils.ArticulationCheckServiceHelper;
import kd.epm.emr.common.importscheme.LongUtil;
import kd.epm.epbs.business.rules.support.formulas.IFormula;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.member.range.MemberRangeItem;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.ObjectSerialUtil;

public class ChkCheckReportListHelper {

    private static final Log LOG = LogFactory.getLog(ChkCheckReportListHelper.class);

    private static final String BATCH_NOTE_IDS = "batchNoteIds";

    /**
     * Full-width comma placed between the note text, the user name and the timestamp in
     * appendNote.
     */
    private static final String COMMA = "，";

    /**
     * 模板报表明细维信息的线程缓存键
     */
    public static final String TEMPLATE_DETAIL_CACHE_KEY = "TEMPLATE_ARTICULATION_RPT_IDS_CACHE";

    /**
     * 组装列表显示数据
     *
     * @param e
     * @param pageCache
     * @param modelId
     */
    public static void packageData(PackageDataEvent e, IPageCache pageCache, long modelId, boolean isFromTemplate) {

        // The checkformula cell is built from the left formula, right formula and compare type.
        // Any parse failure is only logged, and the cell keeps its unformatted value.
        if (e.getSource() instanceof ColumnDesc && ((ColumnDesc) e.getSource()).getFieldKey().equals("checkformula")) {
            String chineseFormula;
            try {
                chineseFormula = getChineseFormula(e.getRowData().getString("fulllformula"),
                        e.getRowData().getString("fullrformula"),
                        e.getRowData().getString("artcheck.comparetype"),
                        modelId);
                e.setFormatValue(chineseFormula);
            } catch (Exception exception) {
                LOG.error("parse formula error: ", exception);
            }
        } else if (e.getSource() instanceof ListTemplateTextColumnDesc) {
            TemplateTextItem templateTextItem = new TemplateTextItem();
            // Each map added here becomes one item of the template text, with keys "key", "id" and
            // "text".
            List<Map<String, Object>> data = new ArrayList<Map<String, Object>>(10);

            String fieldKey = ((ListTemplateTextColumnDesc) e.getSource()).getFieldKey();

            String result = FormulaAnalyseUtil.getResult(e, fieldKey);
            String formula = FormulaAnalyseUtil.getFullFormula(e, fieldKey);

            // The detail cell lists the names of the detail dimensions recorded for this row's
            // report id, joined by commas.
            if (((ColumnDesc) e.getSource()).getFieldKey().equals("detail")) {
                // 页签明细
                Map<Long, Set<Long>> detailMap;

                if (isFromTemplate) {
                    // 取模板报表的缓存
                    Map<Long, Set<Long>> cachedDetailMap = (Map<Long, Set<Long>>) ThreadCache
                            .get(TEMPLATE_DETAIL_CACHE_KEY);
                    if (cachedDetailMap != null) {
                        detailMap = cachedDetailMap;
                    } else {
                        // 回退：single row query
                        LOG.warn("TEMPLATE_DETAIL_CACHE_KEY not found in ThreadCache, fallback to single row query. reportId={}",
                                e.getRowData().getLong("id"));
                        Map<Long, Set<Long>> fallbackMap = new HashMap<>();
                        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
                        // Only rows whose member range bound type is DETAIL contribute, and only
                        // when the dimension id is positive and known to the model cache. The
                        // fallback map is not stored back, so every row that misses the cache
                        // queries again.
                        QueryServiceHelper.query("emr_artcheckrpt",
                                        "id,maindimmem,artcheck,artcheck.memberrange.dimension,artcheck.memberrange.boundtype",
                                        new QFilter[]{
                                                new QFilter("id", "=", e.getRowData().getLong("id"))})
                                .forEach(d -> {
                                    //处理明细维的情况
                                    if (MemberRangeTypeEnum.DETAIL.getType().equals(d.getString("artcheck.memberrange.boundtype"))) {
                                        long dimensionId = d.getLong("artcheck.memberrange.dimension");
                                        if (dimensionId > 0 && epbsModelCache.getDimensionById(dimensionId) != null) {
                                            fallbackMap.computeIfAbsent(d.getLong("id"), k -> new HashSet<>())
                                                    .add(epbsModelCache.getDimensionById(dimensionId).getId());
                                        }
                                    }
                                });
                        detailMap = fallbackMap;
                    }
                } else {
                    // 从页面缓存读取
                    detailMap = (Map<Long, Set<Long>>) ThreadCache.get("ARTICULATION_RPT_IDS_CACHE", () -> {
                        String cache = pageCache.get("ARTICULATION_RPT_IDS_CACHE");
                        if (StringUtils.isEmpty(cache)) {
                            return Collections.emptyMap();
                        } else {
                            return (Map<Long, Set<Long>>) ObjectSerialUtil.deSerializedBytes(cache);
                        }
                    });
                }

                // A row with no entry in the map leaves the detail cell empty. Names follow the
                // set's iteration order.
                if (!detailMap.isEmpty() && detailMap.get(e.getRowData().getLong("id")) != null) {
                    EpbsModelCache epbsModelCache =
                            EpbsModelCacheHelper.get(LongUtil.toLong(modelId));
                    StringJoiner sb = new StringJoiner(",");
                    for (Long id : detailMap.get(e.getRowData().getLong("id"))) {
                        sb.add(epbsModelCache.getDimensionById(id).getName().getLocaleValue());
                    }
                    templateTextItem.setTem(sb.toString());
                }
            } else if (result.contains("kd.epm.epbs.business.formula.calculate.exception.InvalidParamException: ")) {
                templateTextItem.setTem(result.replace("kd.epm.epbs.business.formula.calculate.exception.InvalidParamException: ", ""));
            } else if (!ChkFormulaServiceHelper.isJudgeFormula(formula.toUpperCase(Locale.ENGLISH)) &&
                    !ChkFormulaServiceHelper.hasXdmFormula(formula) &&
                    StringUtils.isNotEmpty(e.getRowData().getString("resultmap"))) {
                // 非判断公式、非XDM公式且存在结果映射时进入
                String resultMap = e.getRowData().getString("resultmap");

                // 从公式中解析非临时公式
                Set<String> noTempFormulas = parseNoTempFormulas(formula);

                FormulaAnalyseUtil.packageFormulaResult(e, data, result, resultMap, fieldKey, templateTextItem, noTempFormulas);
            } else {
                // Formula and result are split into an expression plus per-key values. A key with
                // an empty value shows the whole result string; other values are formatted by
                // NumberQuantileValueUtil.
                ChkResultMapFormulaModel mapFormulaModel = new ChkResultMapFormulaModel(formula, result);
                templateTextItem.setTem(mapFormulaModel.getFormulaExpression());
                for (Map.Entry<String, String> entry : mapFormulaModel.entrySet()) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("key", entry.getKey());
                    map.put("id", e.getRowData().getLong("id"));
                    if (StringUtils.isEmpty(entry.getValue())) {
                        map.put("text", result);
                    } else {
                        map.put("text", NumberQuantileValueUtil.change2QuantileValue(entry.getValue()));
                    }
                    data.add(map);
                }
            }
            templateTextItem.setData(data);
            e.setFormatValue(templateTextItem);
        }

        // This runs for every ColumnDesc after the branches above, so it can overwrite their
        // formatting of allowamount and note.
        if (ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
            String key = ((ColumnDesc) e.getSource()).getKey();
            if ("artcheck.allowamount".equals(key) && e.getRowData().get(key) != null) {
                String value =
                        NumberQuantileValueUtil.change2QuantileValue(e.getRowData().get(key).toString());
                e.setFormatValue(value);
            }
            // An empty note shows the localized placeholder text instead of a blank cell.
            if ("note".equals(key) && StringUtils.isEmpty(e.getFormatValue().toString())) {
                e.setFormatValue(ResManager.loadKDString("无", "ChkCheckReportListHelper_1",
                        "fi-bcm-business", new Object[]{}));
            }
        }
    }
    
    /**
     * Defaults to non-template mode, where detail dimensions are read from the page cache.
     */
    public static void packageData(PackageDataEvent e, IPageCache pageCache, long modelId) {
        packageData(e, pageCache, modelId, false);
    }

    private static Set<String> parseNoTempFormulas(String formula) {
        try {
            // 解析维度公式,V开辟页签
            VTFormula vtFormula = new VTFormula(formula);
            return vtFormula.getPair().p2
                    .stream()
                    .filter(f -> "V".equals(f.getName()) && !f.toString().contains("@TMP."))
                    .map(IFormula::getUUID)
                    .collect(Collectors.toSet());

        } catch (Exception e) {
            LOG.error("parseNoTempFormulas:", e);
        }

        return Collections.emptySet();

    }

    /**
     * 新增左右等式结果列
     *
     * @param e
     */
    public static void createListColumns(BeforeCreateListColumnsArgs e) {
        // One tips object is shared by both result columns.
        Tips tips = new Tips("text", "0");
        tips.setContent(new LocaleString(ResManager.loadKDString("非报表单元格设置的勾稽，不允许通过金额结果跳转。",
                "ChkCheckReportListHelper_10", "fi-bcm-business", new Object[]{})));

        TemplateTextListColumn leftResultColumn = new TemplateTextListColumn();
        leftResultColumn.setListFieldKey("leftresultcol");
        leftResultColumn.setKey("leftresultcol");
        leftResultColumn.setCaption(new LocaleString(ResManager.loadKDString("左等式结果",
                "ChkCheckReportListHelper_2",
                "fi-bcm-business", new Object[]{})));
        leftResultColumn.setContext(new ListColumnContext(null, false));
        leftResultColumn.setCtlTips(tips);

        TemplateTextListColumn rightResultColumn = new TemplateTextListColumn();
        rightResultColumn.setListFieldKey("rightresultcol");
        rightResultColumn.setKey("rightresultcol");
        rightResultColumn.setCaption(new LocaleString(ResManager.loadKDString("右等式结果",
                "ChkCheckReportListHelper_3",
                "fi-bcm-business", new Object[]{})));
        rightResultColumn.setContext(new ListColumnContext(null, false));
        rightResultColumn.setCtlTips(tips);

        // The two columns land at positions 4 and 5, so the list must already hold at least four
        // columns or add throws.
        e.getListColumns().add(4, leftResultColumn);
        e.getListColumns().add(5, rightResultColumn);
    }

    public static ListColumn createNewColumn(String key, String caption) {

        TemplateTextListColumn formulaColumn = new TemplateTextListColumn();
        formulaColumn.setListFieldKey(key);
        formulaColumn.setKey(key);
        formulaColumn.setCaption(new LocaleString(caption));
        formulaColumn.setContext(new ListColumnContext(null, false));
        return formulaColumn;
    }

    /**
     * 将维度公式组装为中文
     *
     * @param leftFullFormula
     * @param rightFullFormula
     * @param compareType
     * @return String
     */
    public static String getChineseFormula(String leftFullFormula, String rightFullFormula,
                                           String compareType, long modelId) {
        // If the left formula is a judge formula, it alone is rendered and the right side and
        // compare type are ignored. compareType must parse as an integer; an unknown index adds no
        // operator, so left and right are joined directly.
        if (StringUtils.isEmpty(leftFullFormula) && StringUtils.isEmpty(rightFullFormula)) {
            return "";
        }
        if (ChkFormulaServiceHelper.isJudgeFormula(leftFullFormula)) {
            return buildDatabyFormulaJudge(leftFullFormula, modelId);
        }

        String left = packFormula(leftFullFormula, modelId);
        String right = packFormula(rightFullFormula, modelId);
        String compare = "";
        CHKTypeEnum typeEnum = CHKTypeEnum.getCHKTypeEnumByIndex(Integer.parseInt(compareType));
        if (typeEnum != null) {
            compare = typeEnum.getName();
        }
        return left + compare + right;
    }

    private static String packFormula(String formula, long modelId) {
        // Each V piece listed by getVList replaces the first remaining match in order, so repeated
        // identical pieces are translated one at a time.
        String newFormula = formula;
        List<String> vList = ChkFormulaServiceHelper.getVList(formula);
        for (String v : vList) {
            String newV = ChkFormulaServiceHelper.translateChkformla(v, modelId);
            newFormula = org.apache.commons.lang.StringUtils.replaceOnce(newFormula, v, newV);
        }

        return newFormula;
    }

    private static String buildDatabyFormulaJudge(String formula, long modelId) {

        // Each pass either copies plain text or translates one V(" item, until a pass returns
        // empty. Example: for X+V("A")>1, the first pass appends "X+" and returns V("A")>1. The
        // second pass translates V("A") and returns ">1". The third pass finds no V(" and appends
        // ">1", ending the loop.
        StringBuffer sb = new StringBuffer();

        String tempData = buildJudgeFormulaDisplay(formula, sb, modelId);

        while (!tempData.isEmpty()) {

            tempData = buildJudgeFormulaDisplay(tempData, sb, modelId);
        }
        return sb.toString();
    }

    private static String buildJudgeFormulaDisplay(String data, StringBuffer sb, long modelid) {

        // Position 0 means the data starts with a V(" item. That item ends at the first ')' in the
        // data, so a closing parenthesis inside its arguments would cut it short.
        int beginPosition = data.indexOf("V(\"");

        if (beginPosition > 0) {
            sb.append(data.substring(0, beginPosition));
            return data.substring(beginPosition);
        } else if (beginPosition == -1) {
            sb.append(data);
            return "";
        } else {

            try {
                String item = data.substring(beginPosition, data.indexOf(")") + 1);
                sb.append(ChkFormulaServiceHelper.translateChkformla(item, modelid));
                data = data.substring(data.indexOf(')') + 1);
                return data;
            } catch (Exception e) {
                // A failed slice or translation returns empty, which stops the loop and drops the
                // rest of the formula.
                return "";
            }

        }
    }


    /**
     * 勾稽报告批量批注
     *
     * @param view
     * @param ids
     * @param note
     */
    public static void batchNoteReports(IFormView view, List<Object> ids, String note) {
        // A null or empty selection does nothing: no load, save or notification.
        if (ids == null || ids.isEmpty()) {
            return;
        }

        DynamicObject[] reports =
                BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("emr_artcheckrpt"));

        //若reports为空说明数据刷新导致选择的数据在db中不存在
        if (reports == null || reports.length == 0) {
            throw new KDBizException(ResManager.loadKDString("勾稽报告已经刷新，请刷新列表后重试。", "CheckUpChkReportPlugin_38", "fi-bcm-formplugin", new Object[0]));
        }
        CHKCheckEffectEnum ce;
        // Each loaded report gets the new note appended to its old one. A report whose check
        // effect is NoteAndReport is also marked PASS. All reports are saved in one call
        // afterwards.
        for (DynamicObject r : reports) {
            r.set("note", appendNote(r.getString("note"), note, false));
            ce =
                    CHKCheckEffectEnum.getCHKCheckEffectByIndex(r.getString("artcheck.chkeffecttype"));
            if (CHKCheckEffectEnum.NoteAndReport == ce) {
                r.set("resulttype", ChkResultTypeEnum.PASS.getIndex());
            }
        }

        SaveServiceHelper.save(reports);

        view.showSuccessNotification(ResManager.loadKDString("批量批注操作成功。",
                "ChkCheckReportListHelper_5", "fi-bcm-business", new Object[]{}));
    }

    /**
     * Builds "text，user，time" followed by a line separator. Overwrite mode drops the old note and
     * gives "" for an empty new note. Append mode returns the old note unchanged for an empty new
     * note.
     */
    public static String appendNote(String note, String newNote, boolean isOverwrite) {
        DateTimeFormatter dtFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        String formatTime = LocalDateTime.now().format(dtFormat);

        String finalNote = null;
        if (isOverwrite) {
            finalNote = StringUtils.isEmpty(newNote) ? ""
                    :
                    newNote + COMMA + RequestContext.get().getUserName() + COMMA + formatTime + System.lineSeparator();
        } else {
            finalNote = StringUtils.isEmpty(newNote) ? note
                    :
                    note + newNote + COMMA + RequestContext.get().getUserName() + COMMA + formatTime + System.lineSeparator();
        }


        // The limit applies to the combined text, so a long existing note can reject even a short
        // addition.
        if (finalNote.length() > 1000) {
            throw new KDBizException(ResManager.loadKDString("批注长度超长，请检查。", "ChkCheckReportListHelper_8",
                    "fi-bcm-business", new Object[]{}));
        }
        return finalNote;
    }

    /**
     * 返回过滤成员在范围内且不在排除范围内的勾稽ID
     *
     * @param artIds
     * @param filterMem
     * @return
     */
    public static Set<Long> getArticulationInUnScopeMems(Set<Long> artIds, Map<String, Long> filterMem) {
        // A check is kept only if it passes both the scope test and the exclusion test. For the
        // scope test, every scope entry whose dimension number matches a filter key must contain
        // the filter member. For the exclusion test, no excluded entry may contain it. An empty
        // scope, or dimensions absent from filterMem, impose no restriction. Example: filterMem
        // {Entity: 101} with scope members {101, 102} keeps the check, unless an Entity exclusion
        // range also yields 101.
        Set<Long> newIds = new HashSet<>(16);
        //加载勾稽数据
        DynamicObject[] docs =
                BusinessDataServiceHelper.load(artIds.toArray(), EntityMetadataCache.getDataEntityType("emr_artcheck"));
        // Member data for all loaded checks is fetched in one batch and shared across each
        // loadDynaObj2ModelEx call.
        Map<String, Map<Long, DynamicObject>> memberMap =
                ArticulationCheckServiceHelper.batchGetMemberDataForLoadDynaObj2Model(Arrays.asList(docs));
        ChkFormulaModel ckm;
        for (DynamicObject obj : docs) {
            ckm = new ChkFormulaModel();
            // 加载勾稽模型
            ckm.loadDynaObj2ModelEx(obj, memberMap);
            List<MemberRangeEntry> scope = ckm.getScope();
            boolean isInner = true;
            boolean isOuter = false;
            //inscope
            if (!scope.isEmpty()) {
                for (Map.Entry<String, Long> entry : filterMem.entrySet()) {
                    for (MemberRangeEntry memberRangeEntry : scope) {
                        //维度比较
                        if (memberRangeEntry.getDimension().getNumber().equals(entry.getKey())) {
                            //成员都必须包含在此处计算出来的范围内
                            List<ChkMember> allMembProperties = memberRangeEntry.getAllMembProperties();
                            // The test uses the union of all member properties of this one entry,
                            // so a second matching entry for the same dimension is tested on its
                            // own.
                            Set<Long> memIds = new HashSet<>(16);
                            for (ChkMember property : allMembProperties) {

                                memIds.addAll(getScopeMembers(ckm, property));
                            }

                            if (!memIds.contains(entry.getValue())) {
                                isInner = false;
                                break;
                            }
                        }
                    }
                    if (!isInner) {
                        break;
                    }
                }
            }

            //outscope
            List<MemberRangeEntry> unScope = ckm.getUnScope();
            if (!unScope.isEmpty()) {
                for (Map.Entry<String, Long> entry : filterMem.entrySet()) {
                    for (MemberRangeEntry memberRangeEntry : unScope) {
                        //维度比较
                        if (memberRangeEntry.getDimension().getNumber().equals(entry.getKey())) {
                            //判断是否包含
                            List<ChkMember> allMembProperties = memberRangeEntry.getAllMembProperties();
                            for (ChkMember property : allMembProperties) {

                                Set<Long> memIds = getScopeMembers(ckm, property);
                                if (memIds.contains(entry.getValue())) {
                                    isOuter = true;
                                    break;
                                }
                            }
                        }

                        if (isOuter) {
                            break;
                        }
                    }
                    if (isOuter) {
                        break;
                    }
                }
            }

            if (isInner && !isOuter) {
                newIds.add(ckm.getId());
            }
        }

        return newIds;
    }

    /**
     * Looks up the member in its dimension's member cache and builds a range over that member's
     * view, using the property's scope. It caches the matched ids per range key in ThreadCache, so
     * repeated members in the same thread reuse one set. Callers receive the cached set itself and
     * should not modify it.
     */
    private static Set<Long> getScopeMembers(ChkFormulaModel ckm, ChkMember property) {
        EpbsMemberCache epbsMemberCache =
                EpbsMemberCacheHelper.get(ckm.getModelId(), property.getDimension().getNumber());

        MemberBean member = epbsMemberCache.getMember(property.getId());
        Long viewId = member.getViewId();
        MemberRangeItem rangeItem =
                new MemberRangeItem(ckm.getModelId(), property.getDimension().getId(), viewId, member.getId(),
                        RangeEnum.getRangeByVal(property.getScope()), true);
        Set<Long> memIds = (Set<Long>) ThreadCache.get(rangeItem.genKey(null), () -> {
            Set<Long> ids = new HashSet<>(10);
            rangeItem.matchItems(o -> ids.add(o.getId()));
            return ids;
        });

        return memIds;

    }

    /**
     * Inserts the checkformula column, whose text packageData fills in, at the given index, with
     * sorting, filtering and text wrapping off and a 200px width.
     */
    public static void addFormulaColumn(List<IListColumn> listColumns, int index) {
        ListColumn column = new ListColumn();
        column.setKey("checkformula");
        String name = ResManager.loadKDString("勾稽公式", "ArticulationCheckReportListPlugin_13", "epm-emr-formplugin", new Object[0]);
        column.setFieldName(name);
        column.setListFieldKey("checkformula");
        column.setColumnOrder(false);
        column.setColumnFilter(false);
        column.setCaption(new LocaleString(name));
        column.setVisible(11);
        column.setWidth(new LocaleString("200px"));
        column.setAutoTextWrap(false);
        listColumns.add(index, column);
    }

}

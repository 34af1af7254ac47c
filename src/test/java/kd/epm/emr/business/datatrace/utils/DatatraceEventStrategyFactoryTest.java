/*
 * Drives each data-trace strategy that DatatraceEventStrategyFactory hands out against a trace
 * sheet built by newCtx, with model and member data loaded into the Store from JSON resources.
 * Each test clears the Store, loads the shared model plus one scenario file, builds one or more
 * measures, then runs REFRESH_DATA and sometimes an expand strategy, reading rows back through
 * row(). The context is the shared state: the sheet, the measure list, the sum sets, the pivot
 * flag and the click row and column. Refresh must run first so that row 1 exists, and each expand
 * reads the click position set just before it.
 */
package kd.epm.emr.business.datatrace.utils;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import kd.epm.emr.business.datatrace.DataTraceFilterConditionResult;
import kd.epm.emr.business.datatrace.DataTraceLinkParams;
import kd.epm.emr.business.datatrace.DatatraceFormContext;
import kd.epm.emr.business.enums.DataTraceStrategyTypeEnum;
import kd.epm.emr.business.spread.SpreadEasyInvoker;
import kd.epm.emr.business.template.areasetting.FieldScope;
import kd.epm.emr.common.spread.sheet.Sheet;
import stubhost.Store;
import stubhost.op.RecordingClientViewProxy;

public class DatatraceEventStrategyFactoryTest {
    /** The trace sheet's header row and the context as the (absent) form plug-in hands them over. */
    private static DatatraceFormContext newCtx(long bizModelId, String[] head, long[] fieldIds, long[] dimIds, DataTraceLinkParams.Measure m) {
        // Row 0 is the header: each column's cell gets its value plus number, id, dimId and
        // iscommon user objects, so the strategies can find fields and dimensions by column.
        Sheet sheet = new Sheet("trace");
        for (int i = 0; i < head.length; i++) {
            sheet.getCell(0, i, true).setValue(head[i]);
            sheet.getCell(0, i, true).setUserObject("number", head[i]);
            sheet.getCell(0, i, true).setUserObject("id", fieldIds[i]);
            sheet.getCell(0, i, true).setUserObject("dimId", dimIds[i]);
            // The first three columns (measure, origin, algorithm) get "false" and every later
            // column gets "true"; for example, with seven headers, index 3 "Entity" is marked
            // "true".
            sheet.getCell(0, i, true).setUserObject("iscommon", String.valueOf(i > 2));
        }
        DatatraceFormContext ctx = new DatatraceFormContext();
        ctx.setModelId(1L);
        ctx.setBizModelId(bizModelId);
        ctx.setSheet(sheet);
        // The list is mutable so tests can append further measures through getMeasureList().add.
        ctx.setMeasureList(new ArrayList<>(Collections.singletonList(m)));
        ctx.setCellValues(new ArrayList<>());
        ctx.setDataTraceFilterConditionResult(new DataTraceFilterConditionResult());
        // These sets are mutable so tests can add the numbers of the fields to be summed.
        ctx.setNeedSumNumbers(new HashSet<>());
        ctx.setNotFilterNumbers(new HashSet<>());
        ctx.setFilterMemberMap(new LinkedHashMap<>());
        ctx.setSumFilterMemberMap(new LinkedHashMap<>());
        // The same recording proxy backs both the client view and the invoker, and the invoker
        // names the sheet "trace" to match the Sheet above.
        RecordingClientViewProxy proxy = new RecordingClientViewProxy();
        ctx.setClientViewProxy(proxy);
        ctx.setEasyInvoker(new SpreadEasyInvoker(proxy, "trace"));
        // Pivot is off by default, and the relation-model tests switch it on.
        ctx.setPivot(false);
        ctx.setEntityNum("Entity");
        return ctx;
    }

    @Test
    public void refreshFillsTheTraceSheet() {
        // Clearing first keeps data loaded by an earlier test out of this one.
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/adanalytics/md.json"));
        DataTraceLinkParams.Measure m = new DataTraceLinkParams.Measure();
        m.setMeasureNumber("FMONEY");
        m.setMeasureValue(100);
        Map<String, Object> members = new LinkedHashMap<>();
        members.put("Entity", "G01");
        members.put("Account", "A01");
        members.put("Period", "M_M01");
        members.put("Scenario", "Actual");
        m.setCommonMemberMap(members);
        // The same array serves as both field ids and dimension ids; the first three columns are
        // not dimensions and get 0.
        long[] ids = {0L, 0L, 0L, 101L, 102L, 103L, 105L};
        DatatraceFormContext ctx = newCtx(404L, new String[]{"FMONEY", "origin", "algorithm", "Entity", "Account", "Period", "Scenario"}, ids, ids, m);
        Sheet sheet = (Sheet) ctx.getSheet();
        // refresh: one row for the clicked cell; G01 is a dynamic-calculation member
        assertEquals("", DatatraceEventStrategyFactory.getStrategy(DataTraceStrategyTypeEnum.REFRESH_DATA).execute(ctx));
        // 170 is the sum of the two children that the expansion below shows, 100 for E01 plus 70
        // for E02, and the "+ " prefix marks the member as expandable.
        assertEquals(Arrays.<Object>asList("170", "动态计算", "+ G01|Group 01", "A01|Revenue"), row(sheet, 1));

        // a multidimensional (not extended) model has no summary expansion
        ctx.setClickRowNum(1);
        ctx.setClickColNum(3);
        assertEquals("暂无数据，无法展开。", DatatraceEventStrategyFactory.getStrategy(DataTraceStrategyTypeEnum.EXPAND_SUMMARY).execute(ctx));

        // expand it: its children with data come in below, under the row's other members
        ctx.setClickRowNum(1);
        ctx.setClickColNum(3);
        // On success the dynamic expansion returns null, while refresh returns an empty string.
        assertNull(DatatraceEventStrategyFactory.getStrategy(DataTraceStrategyTypeEnum.EXPAND_DYNAMIC_CALCULATION).execute(ctx));
        assertEquals(Arrays.<Object>asList("100", "", "E01|Company 01", "A01|Revenue"), row(sheet, 2));
        assertEquals(Arrays.<Object>asList("70", "", "E02|Company 02", "A01|Revenue"), row(sheet, 3));
        // No cell exists at row 4, so only the two children were added.
        assertNull(sheet.getCell(4, 0, false));

        // a leaf has nothing to expand
        ctx.setClickRowNum(2);
        assertEquals("暂无数据，无法展开。", DatatraceEventStrategyFactory.getStrategy(DataTraceStrategyTypeEnum.EXPAND_DYNAMIC_CALCULATION).execute(ctx));
    }

    @Test
    public void summedRowOfARelationModelExpandsToItsRecords() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/analysis/notes.json"));
        DataTraceLinkParams.Measure m = new DataTraceLinkParams.Measure();
        m.setMeasureNumber("amount");
        m.setMeasureValue(13);
        Map<String, Object> members = new LinkedHashMap<>();
        members.put("Scenario", "Actual");
        // The scope is summed (first argument true), is shown as "Total", and covers the remark
        // values Opening and Closing.
        members.put("remark", new FieldScope(true, 0, "Total", Arrays.asList(new FieldScope.ScopeEntry("in", "Opening,Closing", false))));
        m.setCommonMemberMap(members);
        // Only Scenario has a dimension id, so amount (503) and remark (502) are plain fields of
        // the relation model.
        DatatraceFormContext ctx = newCtx(402L, new String[]{"amount", "origin", "algorithm", "Scenario", "remark"},
                new long[]{503L, 0L, 0L, 105L, 502L}, new long[]{0L, 0L, 0L, 105L, 0L}, m);
        ctx.setPivot(true);
        ctx.getNeedSumNumbers().add("amount");
        Sheet sheet = (Sheet) ctx.getSheet();
        // refresh: one row, the amount summed over the scope (5 + 8)
        assertEquals("", DatatraceEventStrategyFactory.getStrategy(DataTraceStrategyTypeEnum.REFRESH_DATA).execute(ctx));
        // 13 is 5 for Opening plus 8 for Closing.
        assertEquals(Arrays.<Object>asList("13", "动态计算", "Actual|Actual", "+ Total"), row(sheet, 1));
        assertNull(sheet.getCell(2, 0, false));
        // expand the summed scope: its records below
        ctx.setClickRowNum(1);
        // Column 4 is the remark column holding the summed scope.
        ctx.setClickColNum(4);
        assertEquals("", DatatraceEventStrategyFactory.getStrategy(DataTraceStrategyTypeEnum.EXPAND_SUMMARY).execute(ctx));
        // Record rows have no origin value, so column 1 reads null.
        assertEquals(Arrays.<Object>asList("5", null, "Actual|Actual", "Opening"), row(sheet, 2));
        assertEquals(Arrays.<Object>asList("8", null, "Actual|Actual", "Closing"), row(sheet, 3));
    }

    @Test
    public void refreshWithOnlyWildcardEntitiesOffThePageFillsTheKeyedRows() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/fidm/data.json"));
        // Both scopes are not summed (first argument false), so they act as wildcards over their
        // listed members.
        FieldScope anyEntity = new FieldScope(false, 0, "Companies", Arrays.asList(new FieldScope.ScopeEntry("in", "E01,E02", false)));
        FieldScope anyCurrency = new FieldScope(false, 0, "Currencies", Arrays.asList(new FieldScope.ScopeEntry("in", "CNY,USD", false)));
        long[] ids = {0L, 0L, 0L, 101L, 102L, 103L, 106L};
        DatatraceFormContext ctx = newCtx(401L, new String[]{"FMONEY", "origin", "algorithm", "Entity", "Account", "Period", "Currency"}, ids, ids,
                measure("FMONEY", 100, "Entity", anyEntity, "Account", "A01", "Period", "M_M01", "Currency", anyCurrency));
        ctx.getMeasureList().add(measure("FMONEY", 100, "Entity", anyEntity, "Account", "A01", "Period", "M_M01", "Currency", "CNY"));
        // the currency is on the sheet, the entity neither on the page nor a member on any row
        ctx.setDataTraceFilterConditionResult(new DataTraceFilterConditionResult(true, false, "Currency", null, null));
        Sheet sheet = (Sheet) ctx.getSheet();
        // refresh: the any-currency row keys no currency and finds nothing; the CNY row gets its E01 cell
        assertEquals("", DatatraceEventStrategyFactory.getStrategy(DataTraceStrategyTypeEnum.REFRESH_DATA).execute(ctx));
        // Only the CNY measure yields a row: the entity column shows the scope's members, and the
        // account has no name suffix.
        assertEquals(Arrays.<Object>asList("100", null, "E01,E02", "A01"), row(sheet, 1));
        assertNull(sheet.getCell(2, 0, false));
    }

    @Test
    public void pivotRefreshKeepsSummingAFieldAnEarlierRowScoped() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/analysis/quantities.json"));
        // planned is a summed scope over quantity 3, and anyQty is an unsummed scope over
        // quantities 1 and 2.
        FieldScope planned = new FieldScope(true, 0, "Total", Arrays.asList(new FieldScope.ScopeEntry("in", "3", false)));
        FieldScope anyQty = new FieldScope(false, 0, "Any", Arrays.asList(new FieldScope.ScopeEntry("in", "1,2", false)));
        DatatraceFormContext ctx = newCtx(402L, new String[]{"amount", "origin", "algorithm", "Scenario", "qty"},
                new long[]{503L, 0L, 0L, 105L, 504L}, new long[]{0L, 0L, 0L, 105L, 0L}, measure("amount", 9, "Scenario", "Budget", "qty", planned));
        ctx.getMeasureList().add(measure("amount", 13, "Scenario", "Actual", "qty", anyQty));
        ctx.setPivot(true);
        // both numeric fields are summed; the first row sums qty over its scope
        ctx.getNeedSumNumbers().addAll(Arrays.asList("amount", "qty"));
        Sheet sheet = (Sheet) ctx.getSheet();
        assertEquals("", DatatraceEventStrategyFactory.getStrategy(DataTraceStrategyTypeEnum.REFRESH_DATA).execute(ctx));
        assertEquals(Arrays.<Object>asList("9", "动态计算", "Budget|Budget", "+ Total"), row(sheet, 1));
        // the second row is summed over its quantities too (5 + 8), not split by them
        assertEquals(Arrays.<Object>asList("13", "动态计算", "Actual|Actual", "1,2"), row(sheet, 2));
        // No third row, so the second measure was not split into one row per quantity.
        assertNull(sheet.getCell(3, 0, false));
    }

    /**
     * The varargs are taken as key and value pairs in order, into a LinkedHashMap that keeps that
     * order; an odd count fails at members[i + 1], and a key that is not a String fails the cast.
     */
    private static DataTraceLinkParams.Measure measure(String number, Object value, Object... members) {
        DataTraceLinkParams.Measure m = new DataTraceLinkParams.Measure();
        m.setMeasureNumber(number);
        m.setMeasureValue(value);
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < members.length; i += 2) {
            map.put((String) members[i], members[i + 1]);
        }
        m.setCommonMemberMap(map);
        return m;
    }

    /**
     * Reads columns 0, 1, 3 and 4 and skips the algorithm column 2; column 0 goes through
     * String.valueOf so a numeric total compares as text such as "170".
     */
    private static List<Object> row(Sheet sheet, int r) {
        return Arrays.<Object>asList(String.valueOf(sheet.getCell(r, 0).getValue()), sheet.getCell(r, 1).getValue(),
                sheet.getCell(r, 3).getValue(), sheet.getCell(r, 4).getValue());
    }
}

/*
 * Runs the data-trace strategies that DatatraceEventStrategyFactory returns for each
 * DataTraceStrategyTypeEnum, against a Sheet whose header row newCtx builds. REFRESH_DATA fills
 * row 1 for the traced measure. The expand strategies insert rows below the clicked cell, reading
 * the click row and column from the same context. Each strategy returns an empty string, null or a
 * message. One fixture is a multidimensional model with a dynamic-calculation member; the other is
 * a relation model whose row is summed over a field scope.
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
        Sheet sheet = new Sheet("trace");
        for (int i = 0; i < head.length; i++) {
            sheet.getCell(0, i, true).setValue(head[i]);
            sheet.getCell(0, i, true).setUserObject("number", head[i]);
            sheet.getCell(0, i, true).setUserObject("id", fieldIds[i]);
            sheet.getCell(0, i, true).setUserObject("dimId", dimIds[i]);
            sheet.getCell(0, i, true).setUserObject("iscommon", String.valueOf(i > 2));
        }
        DatatraceFormContext ctx = new DatatraceFormContext();
        ctx.setModelId(1L);
        ctx.setBizModelId(bizModelId);
        ctx.setSheet(sheet);
        ctx.setMeasureList(new ArrayList<>(Collections.singletonList(m)));
        ctx.setCellValues(new ArrayList<>());
        ctx.setDataTraceFilterConditionResult(new DataTraceFilterConditionResult());
        ctx.setNeedSumNumbers(new HashSet<>());
        ctx.setNotFilterNumbers(new HashSet<>());
        ctx.setFilterMemberMap(new LinkedHashMap<>());
        ctx.setSumFilterMemberMap(new LinkedHashMap<>());
        RecordingClientViewProxy proxy = new RecordingClientViewProxy();
        ctx.setClientViewProxy(proxy);
        // The invoker writes through the recording proxy to the sheet named "trace", the same name
        // given to the Sheet above.
        ctx.setEasyInvoker(new SpreadEasyInvoker(proxy, "trace"));
        ctx.setPivot(false);
        ctx.setEntityNum("Entity");
        return ctx;
    }

    @Test
    public void refreshFillsTheTraceSheet() {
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
        // The same array serves as both field ids and dimension ids, with zeros for the three
        // non-dimension columns.
        long[] ids = {0L, 0L, 0L, 101L, 102L, 103L, 105L};
        DatatraceFormContext ctx = newCtx(404L, new String[]{"FMONEY", "origin", "algorithm", "Entity", "Account", "Period", "Scenario"}, ids, ids, m);
        Sheet sheet = (Sheet) ctx.getSheet();
        // refresh: one row for the clicked cell; G01 is a dynamic-calculation member
        assertEquals("", DatatraceEventStrategyFactory.getStrategy(DataTraceStrategyTypeEnum.REFRESH_DATA).execute(ctx));
        // row() reads columns 0, 1, 3 and 4. The value 170 is recomputed from the store rather
        // than taken from the measure value of 100: it is the sum of the children 100 and 70 shown
        // after expansion. The "+" prefix marks the entity as expandable.
        assertEquals(Arrays.<Object>asList("170", "动态计算", "+ G01|Group 01", "A01|Revenue"), row(sheet, 1));

        // a multidimensional (not extended) model has no summary expansion
        ctx.setClickRowNum(1);
        // Column 3 is the Entity column of row 1.
        ctx.setClickColNum(3);
        assertEquals("暂无数据，无法展开。", DatatraceEventStrategyFactory.getStrategy(DataTraceStrategyTypeEnum.EXPAND_SUMMARY).execute(ctx));

        // expand it: its children with data come in below, under the row's other members
        ctx.setClickRowNum(1);
        // The click is set again before the expand call, so this step does not depend on what the
        // previous strategy left in the context.
        ctx.setClickColNum(3);
        assertNull(DatatraceEventStrategyFactory.getStrategy(DataTraceStrategyTypeEnum.EXPAND_DYNAMIC_CALCULATION).execute(ctx));
        assertEquals(Arrays.<Object>asList("100", "", "E01|Company 01", "A01|Revenue"), row(sheet, 2));
        assertEquals(Arrays.<Object>asList("70", "", "E02|Company 02", "A01|Revenue"), row(sheet, 3));
        // getCell with false returns null for a row that was never created, so exactly two child
        // rows were inserted.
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
        members.put("remark", new FieldScope(true, 0, "Total", Arrays.asList(new FieldScope.ScopeEntry("in", "Opening,Closing", false))));
        m.setCommonMemberMap(members);
        // Real field ids are given for amount and remark, while only Scenario gets a dimension id.
        // Remark is a field, not a dimension.
        DatatraceFormContext ctx = newCtx(402L, new String[]{"amount", "origin", "algorithm", "Scenario", "remark"},
                new long[]{503L, 0L, 0L, 105L, 502L}, new long[]{0L, 0L, 0L, 105L, 0L}, m);
        // Pivot mode together with amount in the need-sum numbers makes refresh add up the measure
        // over the scope.
        ctx.setPivot(true);
        ctx.getNeedSumNumbers().add("amount");
        Sheet sheet = (Sheet) ctx.getSheet();
        // refresh: one row, the amount summed over the scope (5 + 8)
        assertEquals("", DatatraceEventStrategyFactory.getStrategy(DataTraceStrategyTypeEnum.REFRESH_DATA).execute(ctx));
        assertEquals(Arrays.<Object>asList("13", "动态计算", "Actual|Actual", "+ Total"), row(sheet, 1));
        // The scope is folded into a single row, so row 2 does not exist yet.
        assertNull(sheet.getCell(2, 0, false));
        // expand the summed scope: its records below
        ctx.setClickRowNum(1);
        // Column 4 is the remark scope column.
        ctx.setClickColNum(4);
        assertEquals("", DatatraceEventStrategyFactory.getStrategy(DataTraceStrategyTypeEnum.EXPAND_SUMMARY).execute(ctx));
        // Record rows carry a null origin, unlike the empty string in the dynamic-calculation
        // expansion. Their amounts, 5 and 8, add up to the 13 shown on row 1.
        assertEquals(Arrays.<Object>asList("5", null, "Actual|Actual", "Opening"), row(sheet, 2));
        assertEquals(Arrays.<Object>asList("8", null, "Actual|Actual", "Closing"), row(sheet, 3));
    }

    private static List<Object> row(Sheet sheet, int r) {
        // The value column goes through String.valueOf so numbers compare as text. Column 2, the
        // algorithm, is skipped.
        return Arrays.<Object>asList(String.valueOf(sheet.getCell(r, 0).getValue()), sheet.getCell(r, 1).getValue(),
                sheet.getCell(r, 3).getValue(), sheet.getCell(r, 4).getValue());
    }
}

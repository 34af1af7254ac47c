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
import kd.epm.emr.common.spread.sheet.Sheet;
import stubhost.Store;
import stubhost.op.RecordingClientViewProxy;

public class DatatraceEventStrategyFactoryTest {
    @Test
    public void refreshFillsTheTraceSheet() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/adanalytics/md.json"));
        Sheet sheet = new Sheet("trace");
        String[] head = {"FMONEY", "origin", "algorithm", "Entity", "Account", "Period", "Scenario"};
        long[] ids = {0L, 0L, 0L, 101L, 102L, 103L, 105L};
        for (int i = 0; i < head.length; i++) {
            sheet.getCell(0, i, true).setValue(head[i]);
            sheet.getCell(0, i, true).setUserObject("number", head[i]);
            sheet.getCell(0, i, true).setUserObject("id", ids[i]);
            sheet.getCell(0, i, true).setUserObject("dimId", ids[i]);
            sheet.getCell(0, i, true).setUserObject("iscommon", String.valueOf(i > 2));
        }
        DataTraceLinkParams.Measure m = new DataTraceLinkParams.Measure();
        m.setMeasureNumber("FMONEY");
        m.setMeasureValue(100);
        Map<String, Object> members = new LinkedHashMap<>();
        members.put("Entity", "G01");
        members.put("Account", "A01");
        members.put("Period", "M_M01");
        members.put("Scenario", "Actual");
        m.setCommonMemberMap(members);
        DatatraceFormContext ctx = new DatatraceFormContext();
        ctx.setModelId(1L);
        ctx.setBizModelId(404L);
        ctx.setSheet(sheet);
        ctx.setMeasureList(new ArrayList<>(Collections.singletonList(m)));
        List<Map<String, Object>> cells = new ArrayList<>();
        ctx.setCellValues(cells);
        ctx.setDataTraceFilterConditionResult(new DataTraceFilterConditionResult());
        ctx.setNeedSumNumbers(new HashSet<>());
        ctx.setNotFilterNumbers(new HashSet<>());
        ctx.setFilterMemberMap(new LinkedHashMap<>());
        ctx.setSumFilterMemberMap(new LinkedHashMap<>());
        RecordingClientViewProxy proxy = new RecordingClientViewProxy();
        ctx.setClientViewProxy(proxy);
        ctx.setEasyInvoker(new SpreadEasyInvoker(proxy, "trace"));
        ctx.setPivot(false);
        ctx.setEntityNum("Entity");
        // refresh: one row for the clicked cell; G01 is a dynamic-calculation member
        assertEquals("", DatatraceEventStrategyFactory.getStrategy(DataTraceStrategyTypeEnum.REFRESH_DATA).execute(ctx));
        assertEquals(Arrays.<Object>asList("170", "动态计算", "+ G01|Group 01", "A01|Revenue"), row(sheet, 1));

        // a multidimensional (not extended) model has no summary expansion
        ctx.setClickRowNum(1);
        ctx.setClickColNum(3);
        assertEquals("暂无数据，无法展开。", DatatraceEventStrategyFactory.getStrategy(DataTraceStrategyTypeEnum.EXPAND_SUMMARY).execute(ctx));

        // expand it: its children with data come in below, under the row's other members
        ctx.setClickRowNum(1);
        ctx.setClickColNum(3);
        assertNull(DatatraceEventStrategyFactory.getStrategy(DataTraceStrategyTypeEnum.EXPAND_DYNAMIC_CALCULATION).execute(ctx));
        assertEquals(Arrays.<Object>asList("100", "", "E01|Company 01", "A01|Revenue"), row(sheet, 2));
        assertEquals(Arrays.<Object>asList("70", "", "E02|Company 02", "A01|Revenue"), row(sheet, 3));
        assertNull(sheet.getCell(4, 0, false));

        // a leaf has nothing to expand
        ctx.setClickRowNum(2);
        assertEquals("暂无数据，无法展开。", DatatraceEventStrategyFactory.getStrategy(DataTraceStrategyTypeEnum.EXPAND_DYNAMIC_CALCULATION).execute(ctx));
    }

    private static List<Object> row(Sheet sheet, int r) {
        return Arrays.<Object>asList(String.valueOf(sheet.getCell(r, 0).getValue()), sheet.getCell(r, 1).getValue(),
                sheet.getCell(r, 3).getValue(), sheet.getCell(r, 4).getValue());
    }
}

/*
 * Sends cube saves through RdServiceFactory.olapSave using fixtures in which E01 has already
 * submitted its flow. It then checks which cells reach the stored rows of business model 401 and
 * how the emr_mergecontrolstatus records change. In the first test Entity varies per cell, so only
 * the submitted E01 cell is dropped. In the second test Entity is fixed to E01, so the whole save
 * is dropped.
 */
package kd.epm.emr.business.aspect.impl;

import static org.junit.Assert.assertEquals;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.epm.epbs.business.aspectservice.model.OlapSaveParameter;
import kd.epm.epbs.business.relation.RdServiceFactory;
import stubhost.Store;
import stubhost.data.BizDataSection;

public class EmrOlapSaveMonitorServiceTest {
    @Test
    public void cubeSaveDropsCellsOfSubmittedOrgsAndResetsStatusOfWrittenOnes() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/allinone/flow.json"));
        // E01 has submitted its flow; G01 was merged
        Store.load(Paths.get("src/test/resources/allinone/submitted.json"));

        // Entity, Account and Currency vary per cell. Scenario, Year and Period are given once
        // below as fixed dimensions, and together these make up each cell's full address.
        String[] dims = {"Entity", "Account", "Currency"};
        CellSet cells = new CellSet(dims, new String[]{"FMONEY"});
        cells.set(new String[]{"E01", "A01", "CNY"}, "FMONEY", 150);
        cells.set(new String[]{"E02", "A01", "USD"}, "FMONEY", 75);
        SaveCommandInfo info = new SaveCommandInfo();
        info.setDimensions(dims);
        info.setMeasures(new String[]{"FMONEY"});
        info.addfixedDimension(new String[]{"Scenario", "Actual"});
        info.addfixedDimension(new String[]{"Year", "FY2024"});
        info.addfixedDimension(new String[]{"Period", "M_M01"});
        // The first argument names the target as EMR_M001_BM01 under model 1. The remaining
        // arguments are passed as true, false and null.
        RdServiceFactory.olapSave(OlapSaveParameter.of("EMR_M001_BM01", 1L, info, cells, true, false, null));

        // Each stored row is reduced to Entity=FMONEY, so the assertion compares which orgs were
        // written and with what value.
        List<String> saved = BizDataSection.get().rows(401L).stream().map(r -> r.get("Entity") + "=" + r.get("FMONEY"))
                .collect(Collectors.toList());
        // E01's 150 is missing because its flow was submitted. E02's 75 is stored.
        assertEquals(Arrays.asList("E02=75"), saved);
        // After the write, records 1906 and 1911 have mergestatus B, while record 1907 keeps C.
        assertEquals("B", Store.row("emr_mergecontrolstatus", 1906L).get("mergestatus"));
        assertEquals("C", Store.row("emr_mergecontrolstatus", 1907L).get("mergestatus"));
        assertEquals("B", Store.row("emr_mergecontrolstatus", 1911L).get("mergestatus"));
    }

    @Test
    public void cubeSaveWithEveryVerifyDimensionFixedDropsTheCellsOfASubmittedOrg() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/allinone/flow.json"));
        // E01 has submitted its flow
        Store.load(Paths.get("src/test/resources/allinone/submitted.json"));

        // Account is the only cell dimension. Entity is fixed to E01 and Currency to CNY, so every
        // cell in this save belongs to the submitted org.
        String[] dims = {"Account"};
        CellSet cells = new CellSet(dims, new String[]{"FMONEY"});
        cells.set(new String[]{"A01"}, "FMONEY", 150);
        SaveCommandInfo info = new SaveCommandInfo();
        info.setDimensions(dims);
        info.setMeasures(new String[]{"FMONEY"});
        info.addfixedDimension(new String[]{"Entity", "E01"});
        info.addfixedDimension(new String[]{"Currency", "CNY"});
        info.addfixedDimension(new String[]{"Scenario", "Actual"});
        info.addfixedDimension(new String[]{"Year", "FY2024"});
        info.addfixedDimension(new String[]{"Period", "M_M01"});
        RdServiceFactory.olapSave(OlapSaveParameter.of("EMR_M001_BM01", 1L, info, cells, true, false, null));

        // Business model 401 receives no row, because the only cell belongs to E01.
        assertEquals(0, BizDataSection.get().rows(401L).size());
    }
}

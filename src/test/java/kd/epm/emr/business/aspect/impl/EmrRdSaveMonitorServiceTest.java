/*
 * Runs a row-based save for business model 402 through the service that
 * RdServiceFactory.getSaveService picks. It checks that the row of E01, whose flow is submitted,
 * is dropped while E02's row is stored. It also checks which emr_mergecontrolstatus records get
 * their mergestatus reset after the write.
 */
package kd.epm.emr.business.aspect.impl;

import static org.junit.Assert.assertEquals;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.epm.epbs.business.relation.RdServiceFactory;
import kd.epm.epbs.business.relation.model.RdResultSetMetaData;
import kd.epm.epbs.business.relation.model.RdRow;
import kd.epm.epbs.business.relation.model.RdSaveComInfo;
import stubhost.Store;
import stubhost.data.BizDataSection;

public class EmrRdSaveMonitorServiceTest {
    @Test
    public void relationSaveDropsRowsOfSubmittedOrgsAndResetsStatusOfWrittenOnes() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/allinone/flow.json"));
        // E01 has submitted its flow of BM02 too; G01 was merged
        Store.load(Paths.get("src/test/resources/allinone/submitted.json"));
        // An inline JSON fixture adds record 1903 with flowstatus C on top of the loaded files.
        // That record still reads mergestatus C after the save.
        Store.load("{\"entities\": {\"emr_mergecontrolstatus\": [{\"id\": 1903, \"flowstatus\": \"C\"}]}}");

        // All rows share this metadata, so each row gives its values by position in this same
        // column order.
        RdResultSetMetaData meta = RdRow.buildMetaData(Arrays.asList("Entity", "Scenario", "Year", "Period", "Currency", "remark"));
        List<RdRow> rows = new ArrayList<>();
        rows.add(new RdRow(meta, Arrays.asList("E01", "Actual", "FY2024", "M_M01", "CNY", "first")));
        rows.add(new RdRow(meta, Arrays.asList("E02", "Actual", "FY2024", "M_M01", "USD", "second")));
        RdSaveComInfo info = new RdSaveComInfo(1L, 402L);
        info.setRdRows(rows);
        // The same info object both selects the save service and is passed to saveDataMult.
        RdServiceFactory.getSaveService(info).saveDataMult(info);

        List<String> saved = BizDataSection.get().rows(402L).stream().map(r -> r.get("Entity") + "=" + r.get("remark"))
                .collect(Collectors.toList());
        assertEquals(Arrays.asList("E02=second"), saved);
        // the written org's status of its currency and its parent's are reset
        assertEquals("C", Store.row("emr_mergecontrolstatus", 1903L).get("mergestatus"));
        assertEquals("B", Store.row("emr_mergecontrolstatus", 1908L).get("mergestatus"));
        assertEquals("C", Store.row("emr_mergecontrolstatus", 1909L).get("mergestatus"));
        assertEquals("B", Store.row("emr_mergecontrolstatus", 1911L).get("mergestatus"));
    }
}

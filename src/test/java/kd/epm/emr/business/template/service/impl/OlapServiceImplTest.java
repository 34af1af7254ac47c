/*
 * Saves a cell set through OlapServiceImpl for business model 401 and checks what reaches the cube
 * section of Store. The cells are keyed by Entity and Account and hold the single measure FMONEY.
 * Year is fixed to FY2024 through the save command, so every written cell carries Year=FY2024.
 */
package kd.epm.emr.business.template.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.epbs.business.datatrace.model.TraceInfoParam;
import kd.epm.epbs.common.enums.EventTypeEnum;
import kd.epm.epbs.common.util.OlapDateUtils;

import stubhost.Store;

public class OlapServiceImplTest {

    @Before
    public void load() {
        Store.clear();
        ThreadCache.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/template/olap.json"));
    }

    @Test
    public void cellsAreSavedToTheCubeOfTheBusinessModelWithDatesConverted() {
        String[] dims = {"Entity", "Account"};
        CellSet cells = new CellSet(dims, new String[]{"FMONEY"});
        cells.set(new String[]{"E01", "A01"}, "FMONEY", new BigDecimal("100"));
        // A Date value on account A05 is included to exercise the date conversion.
        cells.set(new String[]{"E01", "A05"}, "FMONEY", new Date(1700000000000L));
        SaveCommandInfo info = new SaveCommandInfo();
        info.setMeasures(new String[]{"FMONEY"});
        info.setDimensions(dims);
        info.addfixedDimension(new String[]{"Year", "FY2024"});
        // saveData rewrites the date inside the passed cell set, which the next assertion reads
        // back from the same object.
        new OlapServiceImpl(new ReportContext(1L, 401L, 301L)).saveData(info, cells, false, false, new TraceInfoParam(EventTypeEnum.A5));
        // the date account's value goes to the cube as the OLAP date text, the amount as it is
        assertEquals(OlapDateUtils.getOlapDateString(new Date(1700000000000L)), cells.get(new String[]{"E01", "A05"}, "FMONEY"));
        // The cube name EMR_M001_BM01 and the written coordinates are searched for in the text of
        // the recorded changes.
        String cube = Store.section("cube").changes().toString();
        assertTrue(cube, cube.contains("EMR_M001_BM01") && cube.contains("Year=FY2024, Entity=E01, Account=A01, FMONEY=100"));
        assertTrue(cube, cube.contains("Account=A05, FMONEY=" + OlapDateUtils.getOlapDateString(new Date(1700000000000L))));
    }
}

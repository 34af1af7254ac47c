/*
 * Runs OlapDataQueryHelper.queryData against model and cube rows loaded from JSON. It sends one
 * query with two fixed dimensions, an entity filter and names switched on. It then mutates the
 * same parameter object three times, and each broken variant must come back as a code followed by
 * a message.
 */
package kd.epm.emr.business.olap.query;

import static org.junit.Assert.assertEquals;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import kd.epm.epbs.business.olap.api.QueryOlapDataParam;
import kd.epm.epbs.business.olap.api.QueryOlapScopeParma;
import kd.epm.epbs.common.util.EpbsOperationResult;
import stubhost.Store;

public class OlapDataQueryHelperTest {
    @Test
    public void queriesTheCubeCellsOfAScopeWithNamesAndRefusesBadParameters() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/olap/query.json"));
        QueryOlapDataParam p = new QueryOlapDataParam();
        // A LinkedHashMap keeps Year before Period, and p holds this same map, so removing Period
        // further down changes the query.
        Map<String, String> fix = new LinkedHashMap<>();
        fix.put("Year", "FY2024");
        fix.put("Period", "M_M01");
        p.setFixDim(fix);
        p.setShowDims(Arrays.asList("Entity", "Account"));
        QueryOlapScopeParma entities = new QueryOlapScopeParma();
        entities.setDim("Entity");
        entities.setVal(Collections.singletonList("G01"));
        entities.setScope("40");
        p.setFilters(Collections.singletonList(entities));
        p.setIncludeName(true);

        EpbsOperationResult<?> r = OlapDataQueryHelper.queryData("EMR_M001_BM01", p);
        // With names on, each cell reads number|name for each shown dimension, in setShowDims
        // order, followed by the value. The G01 filter with its scope yields rows of E01 and E02.
        assertEquals("[[E01|Company 01, A01|Revenue, 100], [E01|Company 01, A02|Cost, 60], [E02|Company 02, A01|Revenue, 40]]",
                String.valueOf(((Map<?, ?>) r.getData()).get("datas")));

        entities.setVal(Collections.singletonList("E09"));
        assertEquals("002 dim:Entity val is not exists.", codeAndMsg(OlapDataQueryHelper.queryData("EMR_M001_BM01", p)));
        fix.remove("Period");
        // The filter still holds the unknown E09 here, yet the missing Period is reported, so
        // required fixed dimensions are checked before members.
        assertEquals("001 Period is required.", codeAndMsg(OlapDataQueryHelper.queryData("EMR_M001_BM01", p)));
        // Both earlier faults are still present, so an unknown cube number is checked before
        // anything else.
        assertEquals("001 cubeNum is not exists.", codeAndMsg(OlapDataQueryHelper.queryData("EMR_X", p)));
    }

    /**
     * Joins code and message with one space so a single string compare covers both.
     */
    private static String codeAndMsg(EpbsOperationResult<?> r) {
        return r.getCode() + " " + r.getMsg();
    }
}

/*
 * Feeds WorkBookData rows to ExchangeRateExcelImportHandler for domain 301 and rate scheme 902,
 * then checks the emr_exchangerate rows in Store. A row that matches an existing year, period,
 * source and target updates that rate; others are inserted. Any invalid row rejects the whole
 * file, with messages keyed by row number as a string.
 */
package kd.epm.emr.business.exchangerate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.epm.epbs.business.model.view.bean.vo.WorkBookData;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import stubhost.Store;

public class ExchangeRateExcelImportHandlerTest {
    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/exchangerate/rates.json"));
    }

    /**
     * Fields are keyed by their import paths. Year, target and precision are the same for every
     * row; only the period, source and rate vary.
     */
    private static Map<String, Object> row(String period, String source, String periodEnd) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("year.number", "FY2024");
        r.put("period.number", period);
        r.put("source.number", source);
        r.put("target.number", "CNY");
        r.put("precision", "2");
        r.put("periodend", periodEnd);
        return r;
    }

    private static WorkBookData run(List<Map<String, Object>> rows) {
        WorkBookData data = new WorkBookData();
        data.setFieldDataList(rows);
        // Context is model 1 from the cache, domain 301, an empty map and scheme 902. execute
        // records its outcome on the data it receives, which run returns for inspection.
        new ExchangeRateExcelImportHandler(new ExchangeRateImportContext(EpbsModelCacheHelper.get(1L), 301L,
                Collections.emptyMap(), 902L)).execute(data);
        return data;
    }

    @Test
    public void importUpdatesMatchingRateAndAddsNewOne() {
        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add(row("M_M02", "USD", "7.256"));
        rows.add(row("M_M03", "USD", "7.3"));
        run(rows);
        assertEquals(3, Store.rows("emr_exchangerate").size());
        // 7.256 at precision 2 is rounded to 7.26 and written onto existing rate 912. compareTo
        // ignores the BigDecimal scale.
        assertEquals(0, new java.math.BigDecimal("7.26").compareTo((java.math.BigDecimal) Store.row("emr_exchangerate", 912L).get("periodend")));
        Map<String, Object> added = Store.rows("emr_exchangerate").stream().filter(r -> !r.get("id").equals(911L) && !r.get("id").equals(912L))
                .findFirst().get();
        // The new M_M03 row resolves to period id 3005 and takes the context's scheme 902.
        assertEquals(3005L, ((Number) added.get("period")).longValue());
        assertEquals(902L, ((Number) added.get("ratescheme")).longValue());
    }

    @Test
    public void unknownCurrencyOrDuplicateRowFailsTheWholeFile() {
        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add(row("M_M03", "USD", "7.3"));
        rows.add(row("M_M03", "EUR", "7.3"));
        rows.add(row("M_M03", "USD", "7.4"));
        WorkBookData data = run(rows);
        assertFalse(data.getValidResult().isOk());
        // The first data row is keyed "2", so "3" is the EUR row and "4" is the USD row that
        // repeats the first one's key. The first row is valid, yet nothing is saved and the count
        // stays at the fixture's 2.
        assertEquals("“源币”编码不存在。", data.getValidResult().getValidResultMap().get("3"));
        assertEquals("财年“FY2024”期间“M_M03”源币“USD”目标币“CNY”在文件中重复。", data.getValidResult().getValidResultMap().get("4"));
        assertEquals(2, Store.rows("emr_exchangerate").size());
    }
}

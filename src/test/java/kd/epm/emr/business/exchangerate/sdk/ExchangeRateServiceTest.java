/*
 * Tests the exchange-rate sync against an in-memory store. Before each test the store is reset,
 * the shared model and two stored rate rows are loaded, and the first entry of a JSON array
 * becomes the request parameter. The first test checks that a rate already stored for January is
 * overwritten in place and that a rate for a new period is inserted. The second test checks that
 * validation messages stop the sync before any row is written.
 */
package kd.epm.emr.business.exchangerate.sdk;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.sdk.epm.emr.model.EmrRateParameter;
import kd.sdk.epm.service.EpmResult;
import stubhost.Store;

public class ExchangeRateServiceTest {
    /**
     * Rebuilt before every test, so the scheme number and currency changed in one test never reach
     * another.
     */
    private EmrRateParameter param;

    @Before
    public void load() throws Exception {
        // Clearing first means rows written by an earlier test cannot change the counts asserted
        // below.
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/exchangerate/rates.json"));
        String text = new String(Files.readAllBytes(Paths.get("src/test/resources/exchangerate/sync.json")), StandardCharsets.UTF_8);
        param = JSON.parseArray(text, EmrRateParameter.class).get(0);
    }

    @Test
    public void syncUpdatesExistingRateAndInsertsNewOneAfterLastSeq() {
        EpmResult<Boolean> r = new ExchangeRateService().syncExchangeRate(param);
        assertEquals(200, r.getCode());
        // The fixture holds two rows (the refusal test still finds two), so three means one row
        // updated and one inserted.
        assertEquals(3, Store.rows("emr_exchangerate").size());
        Map<String, Object> jan = Store.row("emr_exchangerate", 911L);
        assertEquals(0, new BigDecimal("7.11").compareTo((BigDecimal) jan.get("periodend")));
        assertEquals(0, new BigDecimal("7.05").compareTo((BigDecimal) jan.get("average")));
        // The new row's id is not known in advance, so it is located by its period id instead.
        Map<String, Object> mar = Store.rows("emr_exchangerate").stream().filter(x -> ((Number) x.get("period")).longValue() == 3005L)
                .findFirst().get();
        assertEquals(3, ((Number) mar.get("eseq")).intValue());
    }

    @Test
    public void refusesUnknownSchemeAndEqualCurrencies() {
        param.setSchemeNumber("R09");
        // The unknown scheme is reported before any rate row is examined.
        assertEquals("汇率方案不存在：R09", new ExchangeRateService().syncExchangeRate(param).getMessage());
        param.setSchemeNumber("R02");
        // Index 1 in rateData is reported as row 2 in the message below, so row numbering in
        // messages is one-based.
        param.getRateData().get(1).setSourceCurrencyNumber("CNY");
        EpmResult<Boolean> r = new ExchangeRateService().syncExchangeRate(param);
        assertEquals(500, r.getCode());
        assertEquals("第2行汇率数据的原币编码和目标币编码不能相同：CNY", r.getMessage());
        // Still only the two loaded rows, so one bad row keeps the whole batch from being written.
        assertEquals(2, Store.rows("emr_exchangerate").size());
    }
}

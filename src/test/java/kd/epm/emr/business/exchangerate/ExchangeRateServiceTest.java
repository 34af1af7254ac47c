/*
 * Covers the ExchangeRateService scheme and rate queries against rates.json: creating a default
 * scheme when a domain has none, the guards on deleting a scheme, and querying rates by scheme,
 * year and an optional period.
 */
package kd.epm.emr.business.exchangerate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.file.Paths;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import stubhost.Store;

public class ExchangeRateServiceTest {
    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/exchangerate/rates.json"));
    }

    @Test
    public void firstQueryOfADomainCreatesTheDefaultSchemeOnce() {
        // Domain 302 has no scheme in the fixture, so this query creates DefaultRate for it and
        // returns it.
        DynamicObjectCollection schemes = ExchangeRateService.queryAllRateScheme(1L, 302L);
        assertEquals(1, schemes.size());
        assertEquals("DefaultRate", schemes.get(0).getString("number"));
        long id = schemes.get(0).getLong("id");
        assertEquals(302L, ((Number) Store.row("emr_exchangeratescheme", id).get("domain")).longValue());
        assertEquals(id, ExchangeRateService.queryDefaultScheme(1L, 302L).getLong("id"));
        // Three fixture schemes plus the one created: the second call, queryDefaultScheme,
        // returned the same id without adding another.
        assertEquals(4, Store.rows("emr_exchangeratescheme").size());
    }

    @Test
    public void deleteRefusesTheDefaultAndSchemesWithRates() {
        // Scheme 901 is the preset one and 902 has rates 911 and 912, so both are refused with a
        // message. 903 has neither, and an empty string means it was deleted.
        assertEquals("预置的汇率方案不允许删除。", ExchangeRateService.deleteRateSchemeById(901L));
        assertEquals("已存在相关汇率数据，不允许删除。", ExchangeRateService.deleteRateSchemeById(902L));
        assertEquals("", ExchangeRateService.deleteRateSchemeById(903L));
        assertNull(Store.row("emr_exchangeratescheme", 903L));
        assertEquals(2, Store.rows("emr_exchangeratescheme").size());
    }

    @Test
    public void queryFiltersByYearAndPeriodInSequence() {
        // A null period returns every rate of the year, in sequence order.
        assertEquals("[911, 912]", ExchangeRateService.queryExchangeRate(902L, 4002L, null).stream()
                .map(d -> d.getLong("id")).collect(Collectors.toList()).toString());
        DynamicObjectCollection feb = ExchangeRateService.queryExchangeRate(902L, 4002L, 3004L);
        assertEquals(1, feb.size());
        DynamicObject r = feb.get(0);
        // compareTo is used because the stored scale may differ from that of 7.2.
        assertEquals(0, r.getBigDecimal("periodend").compareTo(new java.math.BigDecimal("7.2")));
    }
}

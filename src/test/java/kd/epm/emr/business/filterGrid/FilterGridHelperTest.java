/*
 * Checks how FilterGridHelper turns a serialized filter-grid condition into a QFilter on business
 * model 402, into display text and into per-field-id display strings, and how it turns a
 * serialized QFilter back into grid rows. The @Before step reloads the Store before each test, so
 * both tests start from the same model data.
 */
package kd.epm.emr.business.filterGrid;

import static org.junit.Assert.assertEquals;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.adanalytics.base.AdanalyticsModelHelper;
import kd.bos.entity.filter.FilterCondition;
import stubhost.Store;

public class FilterGridHelperTest {
    /**
     * Two grid rows: fremark with compare type 67 and value "late", then famount with compare type
     * 21 and value 5, joined by logic "1", which the expected text below renders as OR.
     */
    private static final String COND = "{\"filterRow\":[{\"fieldName\":\"fremark\",\"compareType\":\"67\",\"value\":[{\"value\":\"late\"}]},"
            + "{\"fieldName\":\"famount\",\"compareType\":\"21\",\"value\":[{\"value\":5}],\"logic\":\"1\"}]}";

    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/filtergrid/bm02.json"));
    }

    @Test
    public void conditionBecomesQFilterOnTheModelsFormAndDisplayText() {
        // the grid's filter keeps the logic its rows hold, as the text shows it
        assertEquals("fremark = late OR (famount > 5)", FilterGridHelper.getQFilter(1L, 402L, COND).toString());

        Map<String, LocaleString> compare = new HashMap<>();
        // The test supplies its own compare-type labels, so 67 prints as "=" and 21 as ">".
        compare.put("67", new LocaleString("="));
        compare.put("21", new LocaleString(">"));
        String text = FilterGridHelper.getFieldFilterConditionString(JSON.parseObject(COND, FilterCondition.class).getFilterRow(),
                f -> f.substring(1), compare);
        assertEquals(" remark = late or amount > 5", text);

        // per field id of BM02: the condition as the list shows it
        Map<Long, String> display = FilterGridHelper.getFilterConditionDisplayText(1L, 402L, COND);
        // Keys are field ids: 502 gets the remark condition and 503 the amount condition.
        assertEquals("等于late", display.get(502L));
        assertEquals("大于5", display.get(503L));
    }

    @Test
    public void qFilterBackToGridRowsKeepsAndedTextFieldsOnly() {
        // The chain builds (1 = 1 and remark = late and amount > 5) or remark = early.
        String qf = new QFilter("1", "=", 1).and(new QFilter("remark", "=", "late")).and(new QFilter("amount", ">", 5))
                .or(new QFilter("remark", "=", "early")).toSerializedString();
        FilterCondition fc = FilterGridHelper.filterFCByQFilter(AdanalyticsModelHelper.getRelationFileds(1L, 402L),
                java.util.Collections.singletonList(java.util.Collections.<String, Object>singletonMap("fieldName", "remark")),
                new FilterCondition(), qf);
        // the metric amount and the OR-ed condition are left out
        assertEquals(1, fc.getFilterRow().size());
        SimpleFilterRow row = fc.getFilterRow().get(0);
        assertEquals("remark", row.getFieldName());
        assertEquals("late", row.getValue().get(0).getValue());
    }
}

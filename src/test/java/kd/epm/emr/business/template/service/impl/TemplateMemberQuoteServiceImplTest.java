/*
 * Exercises TemplateMemberQuoteServiceImpl on emr_tplmemberquote. It covers queries by template,
 * member and business model narrowed by use type, copying quotes to a new template id, field
 * reference checks for relation model 402, and deletion by template. templates.json starts the
 * table with the quotes of its templates.
 */
package kd.epm.emr.business.template.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.cache.ThreadCache;
import kd.epm.emr.business.template.quote.TemplateMemberQuote;
import kd.epm.emr.business.template.service.ITemplateMemberQuoteService;

import stubhost.Store;

public class TemplateMemberQuoteServiceImplTest {
    private static final String QUOTE = "emr_tplmemberquote";
    private final ITemplateMemberQuoteService service = TemplateMemberQuoteServiceImpl.getInstance();

    @Before
    public void load() {
        Store.clear();
        ThreadCache.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/template/templates.json"));
    }

    private static TemplateMemberQuote fieldQuote(long fieldId) {
        // Builds a quote of template 9001 on business model 402 in area2; only the field id
        // differs between the quotes made from it.
        return new TemplateMemberQuote(1L, 9001L, 402L, 0L, 0L, "4", "4", "10", 0L, 0, "area2", fieldId, 0L, null);
    }

    @Test
    public void quotesAreQueriedCopiedCheckedAndDeleted() {
        // Narrowing template 9001 to use type "1" leaves one quote, on member 5002.
        List<TemplateMemberQuote> views = service.queryTemplateMemberQuoteByTemplate(QUOTE, Collections.singletonList(9001L),
                Collections.singletonList("1"));
        assertEquals(1, views.size());
        assertEquals(5002L, views.get(0).getMemberId().longValue());
        // Member 2002 is quoted twice across the loaded templates.
        assertEquals(2, service.queryTemplateMemberQuoteByMember(QUOTE, Collections.singletonList(2002L), null).size());
        assertEquals(2, service.queryTemplateMemberQuoteByBizModel(QUOTE, Collections.singletonList(401L),
                Collections.singletonList("5")).size());

        Map<Long, Long> copy = new HashMap<>();
        copy.put(9001L, 9005L);
        // The map goes from source id to target id, and all five quotes of 9001 are repeated under
        // 9005.
        service.copyMemberQuote(copy);
        assertEquals(5, service.queryTemplateMemberQuoteByTemplate(QUOTE, Collections.singletonList(9005L), null).size());

        // relation model 402: a column field quote on "remark" and one on a field since removed from the model
        service.saveTemplateMemberQuote(QUOTE, Arrays.asList(fieldQuote(502L), fieldQuote(599L)));
        // Field 502 is quoted under a type in the list, but field 503 is not.
        assertTrue(service.checkFieldHasRefTemplate(1L, QUOTE, 402L, 502L, Arrays.asList("3", "4")));
        assertFalse(service.checkFieldHasRefTemplate(1L, QUOTE, 402L, 503L, Arrays.asList("3", "4")));
        // Afterwards model 402 keeps a single quote of the two just saved.
        service.deleteFieldRefTemplate(1L, QUOTE, 402L, Collections.singletonList("4"));
        assertEquals(1, service.queryTemplateMemberQuoteByBizModel(QUOTE, Collections.singletonList(402L), null).size());

        // Removing every quote of 9001 and 9005 leaves five quotes belonging to other templates.
        service.deleteTemplateMemberQuote(QUOTE, Arrays.asList(9001L, 9005L));
        assertEquals(5, Store.rows(QUOTE).size());
    }
}

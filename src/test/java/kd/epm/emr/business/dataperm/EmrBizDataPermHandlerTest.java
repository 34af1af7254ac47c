/*
 * Checks EmrBizDataPermHandler, which turns catalog grants into the groups of those catalogs'
 * templates. The first test calls it in the collector's order over inline JSON rows. The second
 * goes through BizDataPermHelper.collect for the current user, relying on the handler configured
 * for tplentity.
 */
package kd.epm.emr.business.dataperm;

import static org.junit.Assert.assertEquals;

import java.nio.file.Paths;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.epm.epbs.business.permission.data.context.BizPermContext;
import kd.epm.epbs.business.permission.data.helper.BizDataPermHelper;
import kd.epm.epbs.common.cache.permset.bean.DataPermMemItem;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import stubhost.Store;

public class EmrBizDataPermHandlerTest {
    @Test
    public void catalogGrantsBecomeTheGroupsOfTheirTemplates() {
        Store.clear();
        // Templates 7101 to 7103 sit in catalog 801 under groups 901 and 902, with 902 used twice.
        // Template 7104 points at catalog 802, which has no catalog row.
        Store.load("{\"entities\": {\"emr_templatecatalog\": [{\"id\": 801, \"number\": \"C1\", \"model\": 1}],"
                + "\"emr_templateentity\": [{\"id\": 7101, \"model\": 1, \"templatecatalog\": 801, \"group\": 901},"
                + "{\"id\": 7102, \"model\": 1, \"templatecatalog\": 801, \"group\": 902},"
                + "{\"id\": 7103, \"model\": 1, \"templatecatalog\": 801, \"group\": 902},"
                + "{\"id\": 7104, \"model\": 1, \"templatecatalog\": 802, \"group\": 903}]}}");
        // as the host's permission collector drives it: context, each granted item, then the result
        EmrBizDataPermHandler handler = new EmrBizDataPermHandler();
        handler.setContext(new BizPermContext(1L, "tplentity", DataPermTypeEnum.READ_WRITE));
        // Catalog grant 801 under key "1" becomes groups 901 and 902, with the repeated 902
        // collapsed. Group grant 905 under "2" passes through unchanged even though no template
        // uses it.
        handler.beforeCollect("1", new DataPermMemItem(801L, "emr_templatecatalog"));
        handler.beforeCollect("2", new DataPermMemItem(905L, "emr_templategroup"));
        Map<String, Collection<Long>> res = new TreeMap<>();
        handler.afterCollect(false).forEach((k, v) -> res.put(k, new TreeSet<>(v)));
        assertEquals("{1=[901, 902], 2=[905]}", res.toString());
        // getAllMemberIds gives the groups of every template in the store. That includes 903,
        // whose catalog was never granted.
        assertEquals("[901, 902, 903]", new TreeSet<>(handler.getAllMemberIds()).toString());
    }

    @Test
    public void hostCollectsTheUsersGrantsThroughTheHandler() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/dataperm/grants.json"));
        // user 1 holds catalog 8701 (template group 9701) and group 9702; another user has no rows: all groups
        assertEquals("{2=[9701, 9702]}", collect());
        // The user is switched back in finally so the shared RequestContext stays on user 1 for
        // other tests.
        RequestContext.get().setCurrUserId(2L);
        try {
            assertEquals("{2=[9701, 9702, 9703]}", collect());
        } finally {
            RequestContext.get().setCurrUserId(1L);
        }
    }

    private static String collect() {
        // no handler on the context: the one host/permhandlers.json names for tplentity
        BizPermContext ctx = new BizPermContext(1L, "tplentity", DataPermTypeEnum.READ_WRITE);
        Map<String, Collection<Long>> res = new TreeMap<>();
        ((Map<String, Collection<Long>>) BizDataPermHelper.collect(ctx, null)).forEach((k, v) -> res.put(k, new TreeSet<>(v)));
        return res.toString();
    }
}

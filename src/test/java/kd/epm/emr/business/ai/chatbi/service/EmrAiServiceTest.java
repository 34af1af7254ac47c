/*
 * Checks two chat-BI services against fixture data. The first test pages through the dimension
 * members that match a text filter and reads the parent tree returned with that page. The second
 * reads a report template's model, business model and page, row and column axes, then lists the
 * templates for one id. Before each test, Store is emptied and refilled from three JSON fixtures.
 */
package kd.epm.emr.business.ai.chatbi.service;

import static org.junit.Assert.assertEquals;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.epm.emr.business.ai.chatbi.DimensionMembersResult;
import kd.epm.emr.business.ai.chatbi.QueryDimensionMembersParam;
import kd.epm.emr.business.ai.chatbi.ReportStructureResult;
import stubhost.Store;

public class EmrAiServiceTest {

    @Before
    public void load() {
        // Clearing first stops rows from the other test leaking in; the three loads that follow
        // together make up the whole data set.
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/ai/chatbi.json"));
        Store.load(Paths.get("src/test/resources/template/templates.json"));
    }

    @Test
    public void memberPageOfFilterAndTreeOfParents() {
        QueryDimensionMembersParam p = new QueryDimensionMembersParam();
        p.setBaseId(101L);
        p.setStart(2);
        p.setLength(2);
        p.setFilter("E0");
        DimensionMembersResult.DimensionMembersData data = new EmrAiBdService().queryDimensionMembers(p).getData();
        // E01, E02 and the share member E02 match; page 2 of size 2 holds the third
        assertEquals(3, data.getTotal());
        assertEquals(1, data.getRows().size());
        // The one row left on the second page is checked by its own id 1006, not by its number.
        assertEquals("1006", data.getRows().get(0).getId());
        // Each node becomes number<parentId, so order and parent links are checked in one string.
        List<String> tree = new ArrayList<>();
        for (DimensionMembersResult.TreeNode n : data.getTree()) {
            tree.add(n.getNumber() + "<" + n.getParentId());
        }
        // The root prints with nothing after "<", so its parent id is an empty string rather than
        // null, which would print "null". G01 and G02 hang under 1001.
        assertEquals("[Entity<, G01<1001, G02<1001]", tree.toString());
    }

    @Test
    public void templateStructureNamesPageRowColumnDimensions() {
        EmrAiTemplateService service = new EmrAiTemplateService();
        ReportStructureResult r = service.buildTemplateDataMap(9001L);
        assertEquals("T01", r.getTemplateNumber());
        assertEquals("M001", r.getModelNumber());
        ReportStructureResult.DataArea area = r.getDataArea().get(0);
        assertEquals("BM01", area.getBizModelNum());
        assertEquals("Entity", area.getPage().get(0).getFieldNumber());
        assertEquals("Account", area.getRow().get(0).getFieldNumber());
        // The column axis is checked by dimension id 103, not by field number.
        assertEquals(Long.valueOf(103L), area.getCol().get(0).getDimId());
        assertEquals(2, service.queryTemplates(1L).size());
    }
}

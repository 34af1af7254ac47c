/*
 * Exercises the helpers behind the adjustment entry pages against an in-memory store that is
 * rebuilt before each test. The helpers covered are the entity tree filtered by write permission,
 * detection of detail rows booked on members the user may not use, the business-model enabled
 * check, and zero-padded group and sequence numbering. Every expectation rests on what load() puts
 * in the store, so the files it reads and their order are part of each assertion.
 */
package kd.epm.emr.business.adjust.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.model.dimension.FilterOrgStructParam;
import kd.epm.emr.common.adjust.enums.AdjustLoadTypeEnum;
import kd.epm.emr.common.adjust.model.row.IDynamicRow;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import stubhost.Store;

/** Trees, permissions and numbering the entry pages rest on. */
public class AdjustEntryPageHelpersTest {
    @Before
    public void load() {
        // Clearing first keeps rows put by one test, such as the disabled business model below,
        // from reaching the next test; each later file is layered over the earlier ones.
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/adjust/model.json"));
        Store.load(Paths.get("src/test/resources/adjust/entries.json"));
        Store.load(Paths.get("src/test/resources/adjust/perm.json"));
    }

    /**
     * Flattens the tree depth first, parent before its children, so the asserted list also checks
     * placement: Entity comes first, then G01 and its whole subtree, then G02 and its subtree. A
     * node whose children are null is a leaf and adds only its own text.
     */
    private static List<String> texts(TreeNode node, List<String> out) {
        out.add(node.getText());
        if (node.getChildren() != null) {
            for (TreeNode c : node.getChildren()) {
                texts(c, out);
            }
        }
        return out;
    }

    @Test
    public void entityTreeShowsOnlyWritableMembersAndTheirParents() {
        TreeNode root = AdjustTreeStructHelper.initMainEntity(1L, 101L, 201L, ShowTypeEnum.SHOWNUMBER, true,
                new FilterOrgStructParam(1L, 301L, 101L, 5002L, 4002L, 3003L));
        // E02 under G01 may not be seen; its share member under G02 carries no such row
        assertEquals(java.util.Arrays.asList("Entity", "G01", "E01", "G02", "E02", "EntityNone"), texts(root, new ArrayList<>()));
    }

    @Test
    public void rowsWithAMemberWithoutPermissionAreFlagged() {
        // Loads the detail rows of entry 9001 as dynamic rows, the shape getNoPermDetailIds takes.
        List<IDynamicRow> rows = AdjustQueryServiceHelper.loadByStrategy(AdjustLoadTypeEnum.DataSetRow, "emr_adjustdata_t1",
                null, new QFilter("adjust", "=", 9001L).toArray(), null);
        // the cost row is booked on E02
        assertEquals(Collections.singleton(9102L), AdjustPermServiceHelper.getNoPermDetailIds(1L, 403L, rows));
    }

    @Test
    public void disabledBusinessModelIsRefused() {
        Map<String, Object> off = new HashMap<>();
        off.put("id", 403L);
        off.put("enable", false);
        // Overrides business model 403 as disabled; the empty modelcache section is loaded after
        // it, and the expected refusal depends on the disabled flag being read.
        Store.put("emr_bizmodel", off);
        Store.load("{\"modelcache\": {}}");
        try {
            AdjustCommonServiceHelper.checkBizModelStatus(1L, 403L);
            fail();
        } catch (KDBizException e) {
            assertEquals("数据模型Adjustments(BM03)已被禁用，操作失败。", e.getMessage());
        }
        // Numbers are zero-padded to the given width: 7 at width 3 becomes 007 behind the G
        // prefix, and 12 at width 4 becomes 0012.
        assertEquals("G007", AdjustCommonServiceHelper.createNewGroupNum(7, 3));
        assertEquals("0012", AdjustCommonServiceHelper.createNewDseqNum(12, 4));
    }
}

/*
 * Checks AdjustCatalogHelper. Building the catalog tree of business model 403 creates a root
 * catalog row with seven dimensions, and the default designer layout splits those between the head
 * and the sheet. A saved catalog loaded by id keeps its one fixed member and spreads the other
 * dimensions.
 */
package kd.epm.emr.business.adjust.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.tree.TreeNode;
import kd.epm.emr.common.adjust.model.scheme.AdjustCatalogScheme;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import stubhost.Store;

public class AdjustCatalogHelperTest {
    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/adjust/model.json"));
        Store.load(Paths.get("src/test/resources/adjust/entries.json"));
    }

    @Test
    public void treeCreatesRootAndDefaultLayoutSplitsCommonAndSpreadDimensions() {
        TreeNode root = AdjustCatalogHelper.getAdjustCatalogTreeNode(1L, 403L, ShowTypeEnum.SHOWNUMBERNAME);
        assertEquals("root 分录分类", root.getText());
        // The tree node id is a string, so it is parsed to a Long to find the stored catalog row.
        Map<String, Object> row = Store.row("emr_adjustcatalog_new", Long.valueOf(root.getId()));
        assertEquals(7, ((java.util.List<?>) row.get("dimset")).size());
        // scenario, year, period, process, currency on the head; entity and account in the sheet; route hidden
        AdjustCatalogScheme layout = AdjustCatalogHelper.queryDesignerPageLayout(1L, 403L, 0L);
        // LinkedHashSet equality is Set equality, so only membership is checked, not order.
        assertEquals(new LinkedHashSet<>(Arrays.asList(105L, 104L, 103L, 107L, 106L)), layout.getCommonDimMemMap().keySet());
        assertEquals(new LinkedHashSet<>(Arrays.asList(101L, 102L)), layout.getSpreadDimMemSet());
    }

    @Test
    public void savedCatalogKeepsItsMembersAndSpreadsTheOtherDimensions() {
        AdjustCatalogScheme scheme = AdjustCatalogHelper.queryAdjustCatalogById(950L);
        // Catalog 950 comes from entries.json and belongs to business model 403.
        assertEquals(Long.valueOf(403L), scheme.getBizModelId());
        assertEquals("Actual", scheme.getCommonDimMemMap().get(105L));
        assertEquals(1, scheme.getCommonDimMemMap().size());
        assertTrue(scheme.getSpreadDimMemSet().containsAll(Arrays.asList(101L, 102L, 103L, 104L, 106L, 107L)));
        assertTrue(!scheme.getSpreadDimMemSet().contains(108L));
    }
}

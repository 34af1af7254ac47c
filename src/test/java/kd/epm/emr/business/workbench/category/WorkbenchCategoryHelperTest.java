/*
 * Exercises WorkbenchCategoryHelper on the catalog fixture of model 1. The tests save, read, build
 * the tree of, move, rename and delete workbench catalogs, check the helper's validation messages,
 * and check that a root catalog is created only once. In the fixture, root 801 has the sibling
 * catalogs 802 (number A, name Sales) and 803. Catalog 804, number A1, sits under 802. load()
 * clears Store and reloads both fixtures before each test, so the deletes in one test never reach
 * another.
 */
package kd.epm.emr.business.workbench.category;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.epm.emr.business.workbench.category.dto.WorkbenchCatelogDto;
import kd.epm.emr.business.workbench.category.dto.WorkbenchCatelogReportRelation;
import stubhost.Store;

public class WorkbenchCategoryHelperTest {
    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/workbench/catalogs.json"));
    }

    /**
     * Builds a catalog of model 1 whose name equals its number, placed under the given parent and
     * linked to template 861 with relation type 1. The other two relation lists are empty but
     * mutable. No id is set, so saving the result inserts a new catalog unless the caller sets
     * one.
     */
    private static WorkbenchCatelogDto dto(String number, Long parent) {
        WorkbenchCatelogDto d = new WorkbenchCatelogDto();
        d.setNumber(number);
        d.setName(number);
        d.setParentId(parent);
        d.setModelId(1L);
        WorkbenchCatelogReportRelation r = new WorkbenchCatelogReportRelation();
        r.setId(861L);
        r.setType("1");
        d.setReportRelationList(new ArrayList<>(Collections.singletonList(r)));
        d.setReportQueryRelationList(new ArrayList<>());
        d.setFidmReportRelationList(new ArrayList<>());
        return d;
    }

    @Test
    public void saveReadMoveAndDeleteCatalogs() {
        // A2 becomes the second child of 802, after 804. It gets sequence 2, level 3 (root 1, 802
        // at 2) and a long number made of its parent's long number root.A and its own number.
        Long id = WorkbenchCategoryHelper.saveCatalog(dto("A2", 802L));
        Map<String, Object> row = Store.row("emr_workbench_catalog", id);
        assertEquals("root.A.A2", row.get("longnumber"));
        assertEquals(2, ((Number) row.get("sequence")).intValue());
        assertEquals(3, ((Number) row.get("level")).intValue());
        // Reading it back resolves the parent's name and the linked template's number and catalog
        // name.
        WorkbenchCatelogDto read = WorkbenchCategoryHelper.getModel(id);
        assertEquals("Sales", read.getParentName());
        assertEquals("RPT01", read.getReportRelationList().get(0).getNumber());
        assertEquals("Monthly", read.getReportRelationList().get(0).getCatelogName());

        // The first tree node is root 801; its first child, 802, now holds 804 and the new
        // catalog.
        TreeNode root = WorkbenchCategoryHelper.getTreeList(1L).get(0);
        assertEquals("801", root.getId());
        assertEquals(2, root.getChildren().get(0).getChildren().size());

        // Moving 803 up swaps places with 802: 803 goes from sequence 2 to 1 and 802 from 1 to 2.
        WorkbenchCategoryHelper.up(803L);
        assertEquals(1, ((Number) Store.row("emr_workbench_catalog", 803L).get("sequence")).intValue());
        assertEquals(2, ((Number) Store.row("emr_workbench_catalog", 802L).get("sequence")).intValue());

        // Deleting 802 returns its parent, 801. It also removes 802's whole subtree, both the new
        // catalog and 804. The doc model row 871 ends up with parentid 801.
        assertEquals(Long.valueOf(801L), WorkbenchCategoryHelper.deleteCatalog(1L, 802L));
        assertNull(Store.row("emr_workbench_catalog", id));
        assertNull(Store.row("emr_workbench_catalog", 804L));
        assertEquals(801L, ((Number) Store.row("emr_docmodel", 871L).get("parentid")).longValue());
    }

    @Test
    public void renamingACatalogRenumbersItsSubCatalogs() {
        // With id 802 set, the save updates the existing catalog. Renaming it to A9 rewrites the
        // long number of its child 804, and the later delete still removes that child.
        WorkbenchCatelogDto a = dto("A9", null);
        a.setId(802L);
        WorkbenchCategoryHelper.saveCatalog(a);
        assertEquals("root.A9.A1", Store.row("emr_workbench_catalog", 804L).get("longnumber"));
        WorkbenchCategoryHelper.deleteCatalog(1L, 802L);
        assertNull(Store.row("emr_workbench_catalog", 804L));
    }

    @Test
    public void refusesBadOrDuplicateNumbersAndMovesBeyondTheEdge() {
        // Each message is compared exactly with the KDBizException text. The cases are a number B
        // that already exists, a number a..b with consecutive dots, an unknown parent 999 (which
        // only gets the generic save-failed message), moving the top sibling 802 up and moving
        // root 801 down.
        expect("编码已存在。", () -> WorkbenchCategoryHelper.saveCatalog(dto("B", 802L)));
        expect("编码只可包含半角数字、半角字母、半角小数点、半角横线，不可以小数点、半角横线开头，小数点不可连续。",
                () -> WorkbenchCategoryHelper.saveCatalog(dto("a..b", 802L)));
        expect("保存失败，详情请查看日志。", () -> WorkbenchCategoryHelper.saveCatalog(dto("C", 999L)));
        expect("该分析分类已是当前父节点的最顶层，不能上移。", () -> WorkbenchCategoryHelper.up(802L));
        expect("根节点不允许操作。", () -> WorkbenchCategoryHelper.down(801L));
    }

    @Test
    public void rootIsCreatedOnceForAModelWithoutOne() {
        // Model 2 has no catalogs. The first getRoot creates a root with long number root, and the
        // second returns the same id instead of creating another.
        Store.load("{\"entities\": {\"epbs_model\": [{\"id\": 2, \"number\": \"M002\"}]}}");
        Long id = WorkbenchCategoryHelper.getRoot(2L).getId();
        assertEquals(id, WorkbenchCategoryHelper.getRoot(2L).getId());
        assertEquals("root", Store.row("emr_workbench_catalog", id).get("longnumber"));
    }

    /**
     * The test fails if the action throws nothing. Only KDBizException is caught, so any other
     * exception propagates and fails the test with that exception.
     */
    private static void expect(String message, Runnable r) {
        try {
            r.run();
            fail("expected: " + message);
        } catch (KDBizException e) {
            assertEquals(message, e.getMessage());
        }
    }
}

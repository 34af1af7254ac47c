/*
 * Builds the page cache of the report list form by hand: the filter dimensions, the entity view,
 * the chosen entity and the entity and template trees. From that cache it derives the filter
 * parameters and has ReportListService save the list. It then reads the saved list rows back as
 * "entity/template" mapped to "status/report" and compares them.
 */
package kd.epm.emr.business.report.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.file.Paths;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.tree.TreeNode;
import kd.epm.emr.business.report.helper.EmrEditReportHelper;
import kd.epm.emr.business.report.helper.ReportFilterParamVO;
import kd.epm.emr.business.template.model.ReportAreaDimInfo;
import kd.epm.emr.common.template.ReportRecordDimMember;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import stubhost.Store;
import stubhost.op.MapPageCache;

public class ReportListServiceTest {

    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/report/records.json"));
    }

    /**
     * Builds a filter dimension info that uses the field name for both of its field arguments. Its
     * member is loaded for model 1 from the thread cache, and the info is stored under its own
     * sign, as the list form's cache expects.
     */
    private static void dim(Map<String, ReportAreaDimInfo> dims, String dim, String field, long memberId) {
        ReportAreaDimInfo info = new ReportAreaDimInfo(dim, field, field, null, false, false);
        info.setDimMember(ReportRecordDimMember.loadReportRecordDimMember(EpbsThreadCache.findMemberBeanById(1L, dim, memberId), 1L));
        dims.put(info.getSign(), info);
    }

    /**
     * Builds a tree node whose id and text are both the given id. The node gets a "group" entry in
     * its data only when a group is given, and the children are attached in the order passed.
     */
    private static TreeNode node(String id, Object group, TreeNode... children) {
        TreeNode n = new TreeNode(null, id, id);
        if (group != null) {
            n.setData(Collections.singletonMap("group", group));
        }
        for (TreeNode c : children) {
            n.addChild(c);
        }
        return n;
    }

    @Test
    public void listHoldsOneRowPerEntityAndTemplateWithTheRecordStatus() {
        // the list form's page cache: filter dimensions, the entity view, the chosen entity and template trees
        Map<String, ReportAreaDimInfo> dims = new LinkedHashMap<>();
        dim(dims, "Year", "year", 4002L);
        dim(dims, "Period", "period", 3003L);
        dim(dims, "Currency", "dim1", 6002L);
        ReportAreaDimInfo view = new ReportAreaDimInfo("Entity", "entityview", "entityview", null, false, false);
        ReportRecordDimMember entityView = new ReportRecordDimMember();
        entityView.setId(201L);
        entityView.setNumber("Entity_V");
        view.setDimMember(entityView);
        dims.put(view.getSign(), view);
        MapPageCache cache = new MapPageCache();
        EmrEditReportHelper.cacheReportListDimInfo(cache, dims);
        cache.put("entityActiveId", "1003");
        cache.put("MAINDIM_TREE", JSON.toJSONString(node("1002", null, node("1003", null), node("1004", null))));
        // Templates 911 and 912 share group 951, and 913 is alone in group 952.
        cache.put("TEMPLATE_TREE", JSON.toJSONString(node("0", null, node("911", 951), node("912", 951), node("913", 952))));
        // With 0 as the second argument and "1" as the fifth, no parameters are built and the
        // result is null.
        assertNull(EmrEditReportHelper.getReportFilterParamVO(1L, 0L, cache, view.getSign(), "1", 0L));

        ReportFilterParamVO vo = EmrEditReportHelper.getReportFilterParamVO(1L, 611L, cache, view.getSign(), "2", 0L);
        // The active entity 1003 is a leaf of the entity tree, so the main-dimension members are
        // only 1003.
        assertEquals(Collections.singleton(1003L), vo.getMainDimMems());
        cache.put("entityActiveId", "1002");
        vo = EmrEditReportHelper.getReportFilterParamVO(1L, 611L, cache, view.getSign(), "2", 0L);
        // After switching to the parent 1002, three of the four cached dimension infos come back
        // as list dimensions.
        assertEquals(3, vo.getReportListDimInfos().size());
        new ReportListService(vo).saveReportListData("g1");

        // A TreeMap sorts the keys, so the string below has a fixed order whatever order the rows
        // were saved in.
        Map<String, Object> rows = new TreeMap<>();
        for (Map<String, Object> r : Store.rows("emr_reportlistentity")) {
            rows.put(r.get("maindimmem") + "/" + r.get("template"), r.get("reportstatus") + "/" + r.get("report"));
        }
        // all levels from the parent 1002 (in range: the scheme has no entity scope); T13 is quoted for E02 only;
        // E02's record of T13 is in USD, so CNY lists it as not compiled
        assertEquals("{1002/911=A/null, 1002/912=A/null, 1003/911=B/711, 1003/912=A/null, 1004/911=A/null, 1004/912=A/null, 1004/913=A/null}", rows.toString());
    }
}

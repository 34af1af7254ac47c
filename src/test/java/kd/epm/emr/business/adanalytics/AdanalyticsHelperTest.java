/*
 * JUnit tests for building, repairing and checking analysis schemes against fixture data:
 * model.json and adanalytics/md.json hold the model 1, its business models 401, 402 and 404 and
 * their fields. Each test starts from a freshly loaded Store. The tests create new schemes, feed
 * hand-made saved schemes through the validators and assert the dimension layout and the business
 * error messages each check raises.
 */
package kd.epm.emr.business.adanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.epm.emr.business.adanalytics.dto.AdanalyticsSavaDto;
import kd.epm.emr.business.adanalytics.dto.HeadAreaDto;
import kd.epm.emr.business.adanalytics.dto.MuiltModelParam;
import kd.epm.emr.business.adanalytics.dto.RelationModelParam;
import kd.epm.emr.business.adanalytics.dto.RightAreaDto;
import kd.epm.emr.common.template.EmrDefaultDimMember;
import stubhost.Store;

public class AdanalyticsHelperTest {
    @Before
    public void load() {
        // Clearing before loading keeps one test's changes to the Store from leaking into the
        // next.
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/adanalytics/md.json"));
    }

    /**
     * Every scheme in these tests belongs to model 1; only the business model changes, which
     * selects the cube layout (404) or the relation layout (402).
     */
    private static HeadAreaDto head(long bizModelId) {
        HeadAreaDto head = new HeadAreaDto();
        head.setModelId(1L);
        head.setBizModelId(bizModelId);
        return head;
    }

    private static List<String> numbers(List<EmrDefaultDimMember> members) {
        return members.stream().map(EmrDefaultDimMember::getNumber).collect(Collectors.toList());
    }

    @Test
    public void newSchemeLaysOutDimensionsAndFields() {
        // The default business model of model 1 in the fixture is 401, and 101 is taken as its
        // main entity dimension.
        AdanalyticsSavaDto dto = AdanalyticsHelper.createNewSaveDto(1L);
        assertEquals(Long.valueOf(401L), dto.getHeadAreaDto().getBizModelId());
        assertEquals(Long.valueOf(101L), dto.getHeadAreaDto().getMainEntityId());

        // Business model 404 yields type "1", a cube scheme with a MuiltModelParam; 402 yields
        // type "2", a relation scheme.
        RightAreaDto md = AdanalyticsHelper.createNewRightAreaDto(1L, 404L);
        assertEquals("1", md.getType());
        MuiltModelParam mp = md.getMuiltModelParam();
        assertEquals(Arrays.asList("EntityNone"), numbers(mp.getColMap().get(101L)));
        assertEquals(Arrays.asList("AccountNone"), numbers(mp.getRowMap().get(102L)));
        // The page map keeps insertion order, so the expected order 103 then 105 follows the order
        // the fields are laid out in.
        assertEquals(Arrays.asList(103L, 105L), new java.util.ArrayList<>(mp.getPageMap().keySet()));
        assertEquals(Arrays.asList("Actual"), numbers(mp.getPageMap().get(105L)));

        RightAreaDto rd = AdanalyticsHelper.createNewRightAreaDto(1L, 402L);
        assertEquals("2", rd.getType());
        RelationModelParam rp = rd.getRelationModelParam();
        assertEquals(Arrays.asList(101L), new java.util.ArrayList<>(rp.getRowMap().keySet()));
        assertEquals(Arrays.asList(105L), new java.util.ArrayList<>(rp.getPageMap().keySet()));
        // For the relation model, field 502 starts hidden and 503 is the only measure.
        assertEquals(Arrays.asList(502L), new java.util.ArrayList<>(rp.getHideMap().keySet()));
        assertEquals(Arrays.asList(503L), rp.getValList());
    }

    @Test
    public void savedSchemeIsRepaired() {
        // a saved MD scheme: an unknown dimension is dropped, the dimensions it lacks go to page with all members
        AdanalyticsSavaDto saved = new AdanalyticsSavaDto();
        saved.setHeadAreaDto(head(404L));
        RightAreaDto right = new RightAreaDto();
        MuiltModelParam mp = new MuiltModelParam();
        LinkedHashMap<Long, List<EmrDefaultDimMember>> row = new LinkedHashMap<>();
        EmrDefaultDimMember a01 = new EmrDefaultDimMember();
        a01.setId(2002L);
        a01.setNumber("A01");
        row.put(102L, Arrays.asList(a01));
        // 999 is not a dimension of the model, so validation must drop it rather than fail.
        row.put(999L, Collections.<EmrDefaultDimMember>emptyList());
        mp.setRowMap(row);
        right.setMuiltModelParam(mp);
        saved.setRightAreaDto(right);
        AdanalyticsSavaDto valid = AdanalyticsHelper.getValidSaveDto(saved);
        assertEquals(Long.valueOf(101L), valid.getHeadAreaDto().getMainEntityId());
        assertEquals("1", valid.getRightAreaDto().getType());
        MuiltModelParam vp = valid.getRightAreaDto().getMuiltModelParam();
        assertEquals(Arrays.asList(102L), new java.util.ArrayList<>(vp.getRowMap().keySet()));
        assertEquals(Arrays.asList("A01"), numbers(vp.getRowMap().get(102L)));
        // Three dimensions the saved scheme lacked are added to page; an empty member list there
        // stands for all members, as 103 shows.
        assertEquals(3, vp.getPageMap().size());
        assertEquals(0, vp.getPageMap().get(103L).size());

        // a relation scheme with the value at the end of the row area (index -1) gets its real position
        RelationModelParam rp = AdanalyticsRelationHelper.createNewDto(1L, 402L);
        rp.setValIsInCol(false);
        rp.setValAreaType(1);
        RelationModelParam vr = AdanalyticsRelationHelper.converToValiadRelationModelParam(head(402L), rp);
        assertEquals(1, vr.getValAreaType());
        // With one row field (101) ahead of the measure, the resolved position is 1.
        assertEquals(1, vr.getValIndex());
    }

    @Test
    public void checksRefuseIncompleteSchemes() {
        // An empty head fails on the system check first; a head with a system but business model 0
        // fails on the business model check.
        expect("体系不能为空。", () -> AdanalyticsHelper.checkHead(new HeadAreaDto()));
        HeadAreaDto noBiz = head(0L);
        expect("业务模型不能为空。", () -> AdanalyticsHelper.checkHead(noBiz));
        HeadAreaDto h = head(404L);
        AdanalyticsHelper.checkHead(h);
        // A passing checkHead also fills in the main entity dimension, as the assertion on 101
        // shows.
        assertEquals(Long.valueOf(101L), h.getMainEntityId());

        MuiltModelParam mp = AdanalyticsMultiHelper.createNewDto(1L, 404L);
        AdanalyticsMultiHelper.checkMuiltModelParam(h, mp);
        // A column dimension with no members selected is refused; removing every column dimension
        // is refused with a different message.
        mp.getColMap().put(101L, Collections.<EmrDefaultDimMember>emptyList());
        expect("请给列维选择维度成员。", () -> AdanalyticsMultiHelper.checkMuiltModelParam(h, mp));
        mp.getColMap().clear();
        expect("列维不能为空，需保留至少一个维度。", () -> AdanalyticsMultiHelper.checkMuiltModelParam(h, mp));

        HeadAreaDto rh = head(402L);
        RelationModelParam rp = AdanalyticsRelationHelper.createNewDto(1L, 402L);
        // A fresh relation scheme passes and reports value area type 0.
        assertEquals(0, AdanalyticsRelationHelper.checkModelParam(rh, rp).getValAreaType());
        // Emptying the members of row field 101 makes the check name that field by its number,
        // Entity.
        rp.getRowMap().get(101L).getMembers().clear();
        expect("请给行维中的“Entity”选择维度成员。", () -> AdanalyticsRelationHelper.checkModelParam(rh, rp));
        // Row 101 still has no members here, yet the measure message is expected, so the
        // empty-measure check must run before the member check.
        rp.setValList(Collections.<Long>emptyList());
        expect("度量不能为空。", () -> AdanalyticsRelationHelper.checkModelParam(rh, rp));
    }

    @Test
    public void savedRelationSchemeWithoutANewFieldStillPasses() {
        // a relation scheme saved before field 105 (Scenario) was in the model: the field goes to hide with its default member
        HeadAreaDto rh = head(402L);
        RelationModelParam rp = AdanalyticsRelationHelper.createNewDto(1L, 402L);
        // Removing field 105 from page mimics a scheme saved before that field existed; the check
        // must restore it rather than refuse it.
        rp.getPageMap().remove(105L);
        RelationModelParam checked = AdanalyticsRelationHelper.checkModelParam(rh, rp);
        assertEquals(Arrays.asList("Actual"), numbers(checked.getHideMap().get(105L).getMembers()));
    }

    /**
     * Passes only when a KDBizException with exactly this message is thrown; no exception fails
     * the test, and other exception types propagate.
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

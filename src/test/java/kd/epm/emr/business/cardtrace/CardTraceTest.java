/*
 * Traces one clicked cube cell through the card-trace flow. Init builds the cell's card from
 * serialized link parameters. The resulting dataLocator is then sent back inside each event
 * request to the named handlers. The events expand Entity member 1002 into detail rows and a child
 * tree, load tree children, search, query details and page a list, and one request is refused as
 * an error event.
 */
package kd.epm.emr.business.cardtrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.epm.emr.business.cardtrace.query.CardTraceQueryContext;
import kd.epm.emr.business.datatrace.DataTraceLinkParams;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import stubhost.Store;

public class CardTraceTest {
    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/adanalytics/md.json"));
    }

    /** The clicked report cell G01/A01/M_M01/Actual of the cube model 404. */
    private static JSONObject init() {
        // The dimension infos list is empty. The single measure carries the value 170 and the
        // cell's four common members.
        DataTraceLinkParams link = new DataTraceLinkParams();
        link.setBizModelId(404L);
        link.setDataTraceDimensionInfos(new ArrayList<>());
        DataTraceLinkParams.Measure m = new DataTraceLinkParams.Measure();
        m.setMeasureValue(170);
        Map<String, Object> members = new LinkedHashMap<>();
        members.put("Entity", "G01");
        members.put("Account", "A01");
        members.put("Period", "M_M01");
        members.put("Scenario", "Actual");
        m.setCommonMemberMap(members);
        link.setMeasureList(Collections.singletonList(m));
        // The link list is serialized to bytes before building, since the builder takes it in that
        // form.
        Map<String, Object> data = CardTraceInitDataBuilder.build(1L,
                ObjectSerialUtil.toByteSerialized(new ArrayList<>(Collections.singletonList(link))));
        assertEquals("init", data.get("event"));
        assertEquals("FMONEY", data.get("measureNumber"));
        // The dto comes back as a JSON string, so it is parsed before the assertions navigate it.
        return JSON.parseObject((String) data.get("dto"));
    }

    /**
     * Every event runs with the same query context: model 1, business model 404 and measure
     * FMONEY.
     */
    private static Map<String, Object> event(String name, JSONObject params) {
        return CardTraceEventHandlerFactory.getHandler(name).handle(params.toJSONString(), new CardTraceQueryContext(1L, 404L, "FMONEY"));
    }

    private static List<String> numbers(Object nodes, String key) {
        // Nodes go through a JSON round trip, so any list of beans or maps can be read as
        // JSONObjects by key.
        return JSON.parseArray(JSON.toJSONString(nodes)).stream().map(n -> ((JSONObject) n).getString(key)).collect(Collectors.toList());
    }

    @Test
    public void initThenEventsTraceTheCell() {
        JSONObject dto = init();
        // The measure value 170 is formatted with two decimals.
        assertEquals("170.00", dto.getJSONObject("measure").getString("formattedValue"));
        assertEquals(Collections.nCopies(1, "G01"), numbers(dto.getJSONObject("dataLocator").getJSONArray("dimensions").subList(0, 1), "number"));

        JSONObject p = new JSONObject();
        JSONObject card = new JSONObject();
        // The dataLocator goes into currentCard as a JSON string, not as a nested object.
        card.put("dataLocator", dto.getJSONObject("dataLocator").toJSONString());
        p.put("currentCard", card);
        p.put("dimensionNumber", "Entity");
        p.put("dimensionName", "Entity");
        // 1002 is the Entity member to expand. The same params object is reused and extended by
        // the later events.
        p.put("expandDimMemId", "1002");
        p.put("treeCardId", "t1");
        p.put("rowId", "r1");

        Map<String, Object> detail = event("expandToDetail", p);
        assertEquals("r1", detail.get("rowId"));
        // G01's 170 splits into two detail rows. E01 with 100 comes first, and the two rows carry
        // genType 4 and 7.
        assertEquals(2, detail.get("total"));
        List<Map<String, Object>> rows = (List<Map<String, Object>>) detail.get("rows");
        assertEquals("E01", rows.get(0).get("$Entity$code"));
        assertEquals(100, rows.get(0).get("FMONEY"));
        assertEquals("4", rows.get(0).get("$genType"));
        assertEquals("7", rows.get(1).get("$genType"));

        Map<String, Object> tree = event("expandToChild", p);
        // The child tree lists G01 itself and then E01 and E02. Their amounts are 170, 100 and 70,
        // so the children add up to the parent.
        assertEquals(java.util.Arrays.asList("G01", "E01", "E02"), numbers(tree.get("nodes"), "number"));
        assertEquals(java.util.Arrays.asList("170.00", "100.00", "70.00"), numbers(tree.get("nodes"), "amountFormatted"));
        // Children are loaded for node 1002, which returns nodes 1003 and 1004.
        p.put("parentNodeId", "1002");
        assertEquals(java.util.Arrays.asList("1003", "1004"), numbers(event("loadTreeChildren", p).get("nodes"), "nodeId"));
        p.put("keyword", "E01");
        assertEquals(java.util.Arrays.asList("E01"), numbers(event("searchTree", p).get("matchedNodes"), "number"));
        assertEquals("R4", String.valueOf(event("queryDetail", p).get("targetGenType")));

        // a list page without its expand type is refused with an error event, not thrown
        Map<String, Object> refused = event("queryListPage", p);
        assertEquals("listCardData", refused.get("event"));
        p.put("expandType", "expandAll");
        // With expandType set to expandAll, the same page request succeeds and reports two rows.
        assertEquals(2, event("queryListPage", p).get("total"));
        // No handler is registered under jumpToReport, so the factory returns null.
        assertNull(CardTraceEventHandlerFactory.getHandler("jumpToReport"));
    }
}

/*
 * Tests the node handlers of the rule task designer. Node content JSON is written onto a
 * MapDataModel page, and buildNode reads it back into a RuleTaskNode. The handler that the factory
 * returns for the node type then validates the node and collects the task's references into a
 * caller-owned set. The container test builds its node from the front end's map of nodes keyed by
 * id, not from a page. Every test starts from the model and flow fixtures.
 */
package kd.epm.emr.business.rules.ruletask.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.epm.emr.business.rules.ruletask.enums.RuleTaskNodeTypeEnum;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskNode;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskRef;
import kd.epm.emr.business.rules.ruletask.utils.RuleTaskExecuteNodeUtil;
import stubhost.Store;
import stubhost.op.MapDataModel;

/** The task designer's node editing: node content to the page and back, nodes from the front end's map. */
public class RuleTaskNodeHandlerFactoryTest {
    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/ruletask/flow.json"));
    }

    @Test
    public void ruleNodeContentToPageAndBack() {
        MapDataModel page = new MapDataModel("emr_rule_task_node");
        // Ids not in the store, here 999, are dropped, and the others keep the order of the ids
        // array, so the entry shows R02 before R01.
        RuleTaskExecuteNodeUtil.nodeContentJson2Page(page, "{\"@type\":\"common\",\"ids\":[902,999,901]}", RuleTaskNodeTypeEnum.RULE);
        DynamicObjectCollection rows = page.getEntryEntity("ruleentry");
        assertEquals(Arrays.asList("R02", "R01"), rows.stream().map(r -> r.getString("rulenumber")).collect(Collectors.toList()));
        OrmLocaleValue name = new OrmLocaleValue();
        name.setLocaleValue("Rules");
        page.setValue("nodename", name);
        page.setValue("nodenumber", "n1");
        // Name, number and type are set after the content has filled the entry and before
        // buildNode, so the built node carries them.
        page.setValue("nodetype", "1");
        RuleTaskNode node = RuleTaskExecuteNodeUtil.buildNode(page);
        RuleTaskNodeHandler handler = RuleTaskNodeHandlerFactory.getHandler(RuleTaskNodeTypeEnum.RULE);
        // An empty string means the node passed validation.
        assertEquals("", handler.validNode(node));
        // A LinkedHashSet keeps insertion order, so the order of the references can be asserted.
        Set<RuleTaskRef> refs = new LinkedHashSet<>();
        handler.buildTaskRef(node, refs);
        assertEquals(Arrays.asList(902L, 901L), refs.stream().map(RuleTaskRef::getRefId).collect(Collectors.toList()));

        page.deleteEntryData("ruleentry");
        // An empty rule entry is reported as a returned message, whereas the bad number below is
        // thrown as an exception.
        assertTrue(handler.validNode(RuleTaskExecuteNodeUtil.buildNode(page)).contains("规则设置不能为空"));
        // A number containing a blank is refused by throwing, and the message quotes the number.
        page.setValue("nodenumber", "n 1");
        try {
            handler.validNode(RuleTaskExecuteNodeUtil.buildNode(page));
            fail("a number with a blank passed");
        } catch (kd.bos.exception.KDBizException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("n 1"));
        }
    }

    @Test
    public void subTaskNodeContentToPageAndBack() {
        MapDataModel page = new MapDataModel("emr_rule_task_node");
        // The model id is on the page before the content is loaded; the sub-task content refers to
        // dimension 101 and member 1003 of that model.
        page.setValue("model_id", 1L);
        RuleTaskExecuteNodeUtil.nodeContentJson2Page(page,
                "{\"@type\":\"subTask\",\"taskId\":802,\"subTaskParamList\":[{\"dimId\":101,\"mid\":{\"1003\":10}}]}", RuleTaskNodeTypeEnum.SUB_TASK);
        page.setValue("nodenumber", "sub1");
        page.setValue("nodetype", "4");
        RuleTaskNode node = RuleTaskExecuteNodeUtil.buildNode(page);
        Set<RuleTaskRef> refs = new LinkedHashSet<>();
        RuleTaskNodeHandlerFactory.getHandler(RuleTaskNodeTypeEnum.SUB_TASK).buildTaskRef(node, refs);
        // The task id comes first, then each parameter's dimension id and member ids: 802, 101,
        // 1003. The value 10 in mid does not appear among the references.
        assertEquals(Arrays.asList(802L, 101L, 1003L), refs.stream().map(RuleTaskRef::getRefId).collect(Collectors.toList()));
    }

    /**
     * Mimics one entry of the front end's map: an id plus a data map with type, label, number,
     * serialized content and child ids. The number is n followed by the id.
     */
    private static Map<String, Object> frontNode(String id, String type, String content, Object children) {
        Map<String, Object> data = new HashMap<>();
        data.put("type", type);
        data.put("label", "node " + id);
        data.put("number", "n" + id);
        data.put("content", content);
        data.put("children", children);
        Map<String, Object> node = new HashMap<>();
        node.put("id", id);
        node.put("data", data);
        return node;
    }

    @Test
    public void containerNodeFromTheFrontEndMap() {
        Map<Long, Map<String, Object>> all = new HashMap<>();
        // Children are keyed by long id, and each child's content is an array of property
        // wrappers: a type 1 node on 901 and a type 2 node on 951.
        all.put(11L, frontNode("11", "1", "[{\"property\":{\"@type\":\"common\",\"ids\":[901]}}]", null));
        all.put(12L, frontNode("12", "2", "[{\"property\":{\"@type\":\"common\",\"ids\":[951]}}]", null));
        RuleTaskNodeHandler container = RuleTaskNodeHandlerFactory.getHandler(RuleTaskNodeTypeEnum.CONTAINER);
        // Child ids arrive as strings and are resolved through the map keyed by long ids. The
        // details keep the child ids, in order, as their node data.
        RuleTaskNode node = container.buildNodeByNodeMap(frontNode("10", "5", null, Arrays.asList("11", "12")), all);
        assertEquals(Arrays.asList(11L, 12L), node.getDetail().stream().map(d -> d.getNodeData()).collect(Collectors.toList()));
        assertEquals("", container.validNode(node));
        Set<RuleTaskRef> refs = new LinkedHashSet<>();
        container.buildTaskRef(node, refs);
        // Each child contributes its reference under its own node type, so the set must equal refs
        // 1/901 and 2/951.
        assertEquals(new LinkedHashSet<>(Arrays.asList(new RuleTaskRef("1", 901L), new RuleTaskRef("2", 951L))), refs);
        RuleTaskNode single = container.buildNodeByNodeMap(frontNode("13", "5", null, Arrays.asList("11")), all);
        // A container with a single child fails validation, because at least two inner nodes are
        // required.
        assertTrue(container.validNode(single).contains("至少需要包含两个节点"));

        MapDataModel page = new MapDataModel("emr_rule_task_node");
        // Loading container content puts one row per inner node on the page, showing the node type
        // by its display name.
        container.nodeContentJson2Page(page, com.alibaba.fastjson.JSON.parseArray(
                "[" + RuleTaskExecuteNodeUtil.generateNodeByType(RuleTaskNodeTypeEnum.RULE, "10") + "]"));
        assertEquals("业务规则", page.getEntryEntity("containerentry").get(0).getString("container_nodetype"));
    }
}

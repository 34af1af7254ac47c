/*
 * Tests the task helper's main paths against the flow fixture. Tasks 801 to 804 are executed
 * through a context with one entity member, and their run logs are read from the store. Other
 * tests cover save checks for duplicate numbers and cycles, task generation from rule category
 * 951, list actions (status, stop flags, running checks, lock messages), rules resolved from a
 * request, and an ETL node that calls a registered service. The tests write to the store, so each
 * one starts from a reloaded fixture.
 */
package kd.epm.emr.business.rules.ruletask.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskEntity;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskNode;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskNodeRelation;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskRef;
import kd.epm.emr.business.rules.ruletask.service.RuleTaskDataServiceImpl;
import kd.epm.emr.business.rules.ruletask.service.RuleTaskExecuteContext;
import kd.epm.epbs.business.rules.api.Rules;
import kd.epm.epbs.business.rules.core.BizRuleExecParam;
import kd.epm.epbs.business.rules.support.vo.RuleExecuteRequestParam;
import kd.epm.epbs.common.enums.RuleStatusEnum;
import kd.epm.epbs.common.util.EpbsOperationResult;
import stubhost.Store;

public class RuleTaskHelperTest {
    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/ruletask/flow.json"));
    }

    /**
     * One entity member, E01, and a parameter size of one, so a task runs a single combination.
     */
    private static RuleTaskExecuteContext context() {
        BizRuleExecParam param = new BizRuleExecParam();
        param.addCommonParamPair("Entity", 1003L, "E01");
        param.setParamSize(1);
        RuleTaskExecuteContext context = new RuleTaskExecuteContext();
        context.setBizRuleExecParam(param);
        return context;
    }

    @Test
    public void executesFlowThroughContainerAndConditionAndLogsTheRun() {
        RuleTaskExecuteContext context = context();
        EpbsOperationResult<String> result = RuleTaskHelper.executeRuleTask(801L, context);
        assertTrue(result.getMsg(), result.isSuccess());
        // every node ran, the container's two inner nodes in parallel
        assertEquals(6, context.getStatusMap().size());
        // A run is logged even on success: status "2" marks a finished run, and ruletask holds the
        // task id.
        Map<String, Object> log = Store.rows("emr_rule_task_log").get(0);
        assertEquals("2", log.get("status"));
        assertEquals(801L, ((Number) log.get("ruletask")).longValue());
    }

    @Test
    public void failingRuleStopsTheFlowAndIsLogged() {
        EpbsOperationResult<String> result = RuleTaskHelper.executeRuleTask(802L, context());
        assertFalse(result.isSuccess());
        Map<String, Object> log = Store.rows("emr_rule_task_log").get(0);
        // Failure is logged with status "3", and the description names the failing rule and
        // carries its error text for E01.
        assertEquals("3", log.get("status"));
        String desc = (String) log.get("opdesc");
        assertTrue(desc, desc.contains("Failing") && desc.contains("R03") && desc.contains("no data for E01"));
    }

    /**
     * Builds an unsaved task with one begin node. relations is read in pairs as source then
     * target, so 1, 2, 2, 3 gives edges 1→2 and 2→3; its length must be even.
     */
    private static RuleTaskEntity task(Long id, String number, long... relations) {
        RuleTaskEntity e = new RuleTaskEntity();
        e.setId(id);
        e.setModel(1L);
        e.setDomain(301L);
        e.setNumber(number);
        e.setName(number);
        RuleTaskNode begin = new RuleTaskNode();
        begin.setId(1L);
        begin.setNodeType("A");
        e.setRuleTaskNodeList(Collections.singletonList(begin));
        List<RuleTaskNodeRelation> list = new java.util.ArrayList<>();
        for (int i = 0; i < relations.length; i += 2) {
            RuleTaskNodeRelation r = new RuleTaskNodeRelation();
            r.setSourceNode(relations[i]);
            r.setTargetNode(relations[i + 1]);
            list.add(r);
        }
        e.setRuleTaskNodeRelationList(list);
        return e;
    }

    /**
     * Passes only when the save throws a business exception whose message contains the given text.
     */
    private static void assertRefused(RuleTaskEntity e, String message) {
        try {
            RuleTaskHelper.saveTaskEntity(e);
            fail("saved");
        } catch (KDBizException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains(message));
        }
    }

    @Test
    public void saveRefusesDuplicateNumbersAndCycles() {
        // A null id makes the save insert a new task and return its new id.
        long id = RuleTaskHelper.saveTaskEntity(task(null, "T09", 1, 2, 2, 3));
        assertEquals("T09", Store.row("emr_rule_task_entity", id).get("number"));
        // T01 already exists in the fixture, so the number is refused and the message names it.
        assertRefused(task(null, "T01"), "T01");
        // Edges 1→2, 2→3 and 3→1 form a loop inside one task.
        assertRefused(task(null, "T10", 1, 2, 2, 3, 3, 1), "循环引用");
        // 802 refers to 801 as a sub-task; 801 referring to 802 closes the loop
        RuleTaskEntity t2 = RuleTaskDataServiceImpl.getInstance().query(802L);
        t2.setRuleTaskRefList(Collections.singletonList(new RuleTaskRef("4", 801L)));
        // This save must succeed, because only the next save closes the loop across tasks.
        RuleTaskHelper.saveTaskEntity(t2);
        RuleTaskEntity t1 = RuleTaskDataServiceImpl.getInstance().query(801L);
        t1.setRuleTaskRefList(Collections.singletonList(new RuleTaskRef("4", 802L)));
        assertRefused(t1, "循环引用");
    }

    @Test
    public void generatesTheCategoryTaskOnceAndDropsItWithoutRules() {
        // The second call must not create a second task for the same category.
        RuleTaskHelper.generateTask(1L, 301L, 951L);
        RuleTaskHelper.generateTask(1L, 301L, 951L);
        List<Map<String, Object>> generated = Store.rows("emr_rule_task_entity").stream()
                .filter(r -> Long.valueOf(951L).equals(r.get("rulecatalog"))).collect(Collectors.toList());
        assertEquals(1, generated.size());
        Map<String, Object> task = generated.get(0);
        // The generated task takes the number C01 and holds three node entries.
        assertEquals("C01", task.get("number"));
        assertEquals(3, ((List<?>) task.get("ruleentry")).size());
        // Account is no task parameter
        assertEquals(Arrays.asList(101L, 103L, 104L, 105L, 106L), ((List<Map<String, Object>>) task.get("paramentry")).stream()
                .map(p -> ((Number) p.get("dimension")).longValue()).collect(Collectors.toList()));
        // Disabling both of the category's rules and then regenerating must remove the generated
        // task.
        Store.load("{\"entities\": {\"emr_rule_entity\": [{\"id\": 901, \"status\": \"0\"}, {\"id\": 902, \"status\": \"0\"}]}}");
        RuleTaskHelper.generateTask(1L, 301L, 951L);
        assertFalse(Store.rows("emr_rule_task_entity").stream().anyMatch(r -> Long.valueOf(951L).equals(r.get("rulecatalog"))));
    }

    @Test
    public void listActions() {
        // Passing the task's own id, 801, excludes it from the clash check.
        assertTrue(RuleTaskHelper.checkExistNum(301L, "T01", null));
        assertFalse(RuleTaskHelper.checkExistNum(301L, "T01", 801L));
        // The unknown id 999 does not stop 801 from being disabled.
        RuleTaskHelper.updateStatus(new java.util.HashSet<>(Arrays.asList(801L, 999L)), RuleStatusEnum.DISABLE);
        assertEquals("0", Store.row("emr_rule_task_entity", 801L).get("status"));
        // The stop flag is set and cleared by id.
        RuleTaskHelper.setStop(7L);
        assertTrue(RuleTaskHelper.isStop(7L));
        RuleTaskHelper.removeStop(7L);
        assertFalse(RuleTaskHelper.isStop(7L));
        // A log with status "1" counts as running, while 802's log with status "2" does not.
        Store.load("{\"entities\": {\"emr_rule_task_log\": [{\"id\": 1, \"ruletask\": 801, \"status\": \"1\"}, {\"id\": 2, \"ruletask\": 802, \"status\": \"2\"}]}}");
        assertTrue(RuleTaskHelper.isTaskRunning(801L));
        assertEquals(Collections.singleton(801L), RuleTaskHelper.getRunningTaskIds(new java.util.HashSet<>(Arrays.asList(801L, 802L))));

        // With no lock held on 801, p2 of the result is null.
        assertEquals(null, RuleTaskExecuteUtil.requestMutex(801L).p2);
        Store.load("{\"entities\": {\"bos_user\": [{\"id\": 2, \"name\": \"Alice\"}]}}");
        StringBuilder sb = new StringBuilder();
        // The lock info's last field is user id 2. The message must join the task's number_name,
        // that user's name from bos_user and the given suffix.
        RuleTaskHelper.buildMutexMessage(Collections.singletonMap("801",
                new kd.bos.mutex.impl.MutexLockDataInfo("801", "emr_rule_task_entity", "op_modify", "modify", "2")),
                Collections.singletonMap(801L, kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(801L, "emr_rule_task_entity")), sb, "cannot run");
        assertTrue(sb.toString(), sb.toString().contains("T01_Task one") && sb.toString().contains("Alice") && sb.toString().contains("cannot run"));
    }

    @Test
    public void resolvesRulesOfARequest() {
        // A category request yields the category's rules, 901 then 902; a single-rule request
        // yields only that rule.
        List<Rules> byCategory = RuleTaskHelper.getRules(new RuleExecuteRequestParam(1L, 301L, 951L, RuleExecuteRequestParam.RuleType.CATEGORY_RULE));
        assertEquals(Arrays.asList(901L, 902L), byCategory.stream().map(Rules::getId).collect(Collectors.toList()));
        List<Rules> single = RuleTaskHelper.getRules(new RuleExecuteRequestParam(1L, 301L, 903L, RuleExecuteRequestParam.RuleType.SINGLE_RULE));
        assertEquals("R03", single.get(0).getNumber());
    }

    @Test
    public void subTaskRunsTheReferencedTaskPerMember() {
        // T03 runs T01 once for each child of G01
        assertTrue(RuleTaskHelper.executeRuleTask(803L, context()).isSuccess());
        // Task 803 logs itself first, then one T01 log for each member it runs.
        assertEquals(Arrays.asList("T03", "T01", "T01"), Store.rows("emr_rule_task_log").stream()
                .map(l -> l.get("ruletasknumber")).collect(Collectors.toList()));
    }

    /** The data-collection app's service, as the ETL node calls it. */
    public static class EtlService {
        final List<Object> calls = new java.util.ArrayList<>();

        public kd.epm.epbs.business.mservice.EPDMDataResponse<Object> runningEtlTask(Long etlTaskId, List<Map<String, Object>> params) {
            calls.add(etlTaskId + " " + params);
            return new kd.epm.epbs.business.mservice.EPDMDataResponse<>(500, "collection engine busy");
        }
    }

    @Test
    public void etlNodeSendsTheRunMembersToTheCollectionTask() {
        EtlService etl = new EtlService();
        // Registered before the task runs, under the app and service names the ETL node looks up.
        stubhost.Host.registerService("epdm", "EtlTaskMsService", etl);
        EpbsOperationResult<String> result = RuleTaskHelper.executeRuleTask(804L, context());
        assertFalse(result.isSuccess());
        assertTrue(result.getMsg(), result.getMsg().contains("Collect") && result.getMsg().contains("collection engine busy"));
        // The context holds only the entity, so the value is E01 with the {Year} placeholder left
        // in the text.
        assertEquals(Collections.singletonList("77 [{number=org, value=E01-{Year}}]"), etl.calls);
    }
}

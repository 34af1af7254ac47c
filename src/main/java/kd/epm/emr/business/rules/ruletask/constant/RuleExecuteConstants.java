/*
 * Holds string keys shared by the rule-task execution code, grouped by prefix: toolbar items, page
 * payload fields, task and node controls, container, subtask and ETL settings, cache keys, and
 * confirm or close-back callback ids. It also holds a compiled pattern for code-like text, the set
 * of dimension types counted as required, and two enums naming request and response kinds. Nothing
 * here holds state beyond these final values. Changing any string therefore changes the key that
 * every user of that constant reads or writes.
 */
package kd.epm.emr.business.rules.ruletask.constant;

import com.google.common.collect.Sets;

import java.util.Set;
import java.util.regex.Pattern;

import kd.epm.epbs.common.enums.model.DimTypeEnum;

public class RuleExecuteConstants {


    public static final String BAR_SAVE = "bar_save";
    public static final String BAR_REFRESH = "bar_refresh";
    public static final String BAR_ENABLE = "bar_enable";
    public static final String BAR_DISABLE = "bar_disable";


    public static final String BAR_EXECUTE = "bar_execute";
    public static final String BAR_EXECUTELOG = "bar_executelog";


    public static final String BAR_CLOSE = "bar_close";


    public static final String RULE_TOOLBARAP = "ruletoolbarap";


    public static final String ADD_RULE = "addrule";

    public static final String ADD_NODETYPE = "addnodetype";

    /**
     * The PAGE_ values mix lowercase and camelCase, such as isCycle; string lookups are
     * case-sensitive, so the casing is part of each key.
     */
    public static final String PAGE_NODE_ID = "id";
    public static final String PAGE_NUMBER = "number";
    public static final String PAGE_DESC = "desc";
    public static final String PAGE_CONTENT = "content";
    public static final String PAGE_LABEL = "label";
    public static final String PAGE_ISCYCLE = "isCycle";
    public static final String PAGE_NODE = "node";
    public static final String PAGE_TYPE = "type";
    public static final String PAGE_RESULT = "result";
    public static final String PAGE_ISVALID = "isValid";
    public static final String PAGE_ISSAVE = "isSave";

    public static final String PAGE_ISONLY_UPDATENONNULL = "isOnlyUpdateNonNull";

    /**
     * Two distinct keys exist for a selected container: this one is curSelectedContainerId, while
     * PAGE_SELECTEDCONTAINERID below is selectedContainerId, so the two are not interchangeable.
     */
    public static final String PAGE_SELECTCONTAINERID = "curSelectedContainerId";
    public static final String PAGE_POSITION = "position";
    public static final String PAGE_LAYERS = "layers";
    public static final String PAGE_MESSAGE = "message";
    public static final String PAGE_DATA = "data";
    public static final String PAGE_STATUS = "status";
    public static final String PAGE_SELECTEDCONTAINERID = "selectedContainerId";


    public static final String BIZLABEL = "bizlabel";
    public static final String TASK_FLEX = "taskflex";
    public static final String TASK_ID = "taskid";

    public static final String TASK_SOURCETYPE = "tasksourcetype";
    public static final String TASK_NAME = "taskname";
    public static final String TASK_NUMBER = "tasknumber";
    public static final String TASK_DESC = "taskdesc";
    /**
     * Unlike its neighbours, this value carries no task prefix and is just mergetype.
     */
    public static final String TASK_MERGETYPE = "mergetype";
    public static final String TASK_STATUS = "taskstatus";
    public static final String TASK_PARAMENTITY = "taskparamentity";
    public static final String TASK_DIM = "taskdim";
    public static final String TASK_REQUIRE = "taskrequire";
    public static final String TASK_MEMBER = "taskmember";
    public static final String TASK_SUCCESSNOTICE = "tasksuccessnotice";
    public static final String TASK_SUCCESSNOTICE_OBJECT = "tasksuccessnotice_object";
    public static final String TASK_SUCCESSNOTICE_CONTENT = "tasksuccessnotice_content";
    public static final String TASK_FAILNOTICE = "taskfailnotice";
    public static final String TASK_FAILNOTICE_OBJECT = "taskfailnotice_object";
    public static final String TASK_FAILNOTICE_CONTENT = "taskfailnotice_content";
    public static final String TASKMEMBER_SELECT = "taskmember_select";

    public static final String NODE_FLEX = "nodeflex";
    public static final String NODE_ID = "nodeid";
    public static final String NODE_NAME= "nodename";
    public static final String NODE_NUMBER = "nodenumber";
    public static final String NODE_DESC = "nodedesc";
    public static final String NODE_TYPE = "nodetype";
    public static final String NODE_RULESETTING = "noderulesetting";
    /**
     * The rule keys drop the node prefix; NODE_RULEENTITY holds ruleentry, the same string as
     * RuleTaskConstant.RULEENTRY.
     */
    public static final String NODE_RULEID = "ruleid";
    public static final String NODE_RULEENTITY = "ruleentry";
    public static final String NODE_RULENUMBER = "rulenumber";
    public static final String NODE_RULENAME = "rulename";

    public static final String NODE_RULECATEGORYDETAIL = "rulecategorydetail";

    public static final String NODE_CONTAINERSETTING = "nodecontainersetting";
    public static final String NODE_CONTAINERENTRY = "containerentry";

    public static final String NODE_CONTAINER_NODEID = "container_nodeid";
    public static final String NODE_CONTAINER_NODETYPE = "container_nodetype";
    public static final String NODE_CONTAINER_NODENUMBER = "container_nodenumber";
    public static final String NODE_CONTAINER_NODENAME = "container_nodename";


    public static final String NODE_SUBTASKSETTING = "nodesubtasksetting";
    public static final String NODE_SUBTASKENTTRY = "subtaskenttry";
    public static final String NODE_SUBTASK = "subtask";
    public static final String NODE_SUBTASK_TASKDIM = "subtask_taskdim";
    public static final String NODE_SUBTASK_TASKMEMBER = "subtask_taskmember";
    public static final String NODE_SUBTASK_MEMBERSELECT = "subtask_memberselect";
    public static final String NODE_SUBTASK_ADVCONAP = "subtask_advconap";

    public static final String NODE_ETLTASKSETTING = "nodeetltasksetting";
    public static final String NODE_ETLTASKENTRY = "etltaskenttry";

    /**
     * The constant name and its value eltlask are spelled differently, so tracing its uses needs
     * both the constant and the literal string.
     */
    public static final String NODE_ETLTASK = "eltlask";

    public static final String NODE_ETLTASK_PARAM = "etltask_param";
    public static final String NODE_ETLTASK_PARAMVALUE = "etltask_paramvalue";

    public static final String CUSTOMCONTROLAP = "customcontrolap";

    public static final String NODE_STATUS = "nodestatus";

    /**
     * Only CACHE_IS_MODIFY carries a ruleexecute segment, so these cache keys share no common
     * prefix beyond cache_.
     */
    public static final String CACHE_IS_SELECTNODE = "cache_is_selectnode";
    public static final String CACHE_IS_MODIFY = "cache_ruleexecute_is_modify";
    public static final String CACHE_IS_INIT = "cache_is_init";
    public static final String CACHE_IS_IGNORE_NODESELECT = "cache_is_ignore_nodeselect";


    /**
     * Matches one or more ASCII letters, digits, underscores or hyphens. With
     * matcher(...).matches() the whole text must qualify: rule_01 passes, while an empty string, a
     * space or a non-ASCII letter fails. find() would instead accept any text containing one such
     * character.
     */
    public static final java.util.regex.Pattern PATTERN = java.util.regex.Pattern.compile("[0-9a-zA-Z_-]+");

    public static final String CONFIRM_REFRESH = "confirm_refresh";
    public static final String CONFIRM_CLOSE = "confirm_close";

    public static final String CLOSEBACK_NODETYPE_SELECT = "closeback_nodetype_select";
    public static final String CLOSEBACK_RULE_SELECT = "closeback_rule_select";

    //锁定使用的id
    public static final String CACHE_LOCKID = "cache_lockid";


    /**
     * Guava's Sets.newHashSet builds a mutable HashSet from the Entity, Year and Period dimension
     * type values, so a membership test compares against exactly those three strings unless a
     * caller changes the set.
     */
    public static final Set<String> REQUIRE_DIMS = Sets.newHashSet(DimTypeEnum.Entity.getValue(),
                                                        DimTypeEnum.Year.getValue(),
                                                        DimTypeEnum.Period.getValue());


    /**
     * Kinds of incoming events, as bare constants with no fields; only their names and ordinals
     * identify them.
     */
    public enum RequestType {
        EVENT_NODE_UPDATE,
        EVENT_NODES_UPDATE,
        EVENT_SAVE,
        EVENT_INIT,
        EVENT_NODE_GENERATE,
        EVENT_CREATE,
        EVENT_DELETE_CONTAINER
    }

    /**
     * Kinds of outgoing responses, likewise bare constants identified only by name and ordinal.
     */
    public enum ResponseType {
        DATA_NODE_SELECT,
        DATA_SAVE,
        DATA_ERROR_MESSAGE,
        DATA_INIT,
        DATA_CHANGE,
        DATA_NODE_GENERATE,
        DATA_CHILDNODE_ADD

    }

}

/*
 * Holds entry keys for rule task data and two key prefixes; the execute-status prefix begins with
 * the stop prefix emr_task_, so keys from both share that start.
 */
package kd.epm.emr.business.rules.ruletask.constant;

public class RuleTaskConstant {


    public static final String	RULEENTRY		= "ruleentry";	// 业务规则
    public static final String	FLOWNODERELATION		= "flownoderelation";	// 节点关联关系
    public static final String	PARAMENTRY		= "paramentry";	// 参数
    public static final String	BASEDATAREF		= "basedataref";	// 引用主数据
    public static final String	NODEDETAIL		= "nodedetail";


    public static final String STOP_FLAG_PREFIX = "emr_task_";
    public static final String EXECUTE_STATUS_FLAG_PREFIX = "emr_task_execute_";



}

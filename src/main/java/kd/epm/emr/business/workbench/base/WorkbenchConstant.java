package kd.epm.emr.business.workbench.base;

/**
 * Holds constants shared by the workbench code.
 */
public class WorkbenchConstant {
	public static final String EMRAPPID = "emr";//编制管理应用id
	public static final String WORKBENCHCATELOGID = "workbenchCatelogId";//视图关联的工作台目录
	
}

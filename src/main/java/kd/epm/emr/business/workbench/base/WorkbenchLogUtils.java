/*
 * Writes operation-log entries for the "emr_workbench_catalog" form under the app id "emr".
 * workbenchCategory picks a localized success message from the operation type, and writeLog passes
 * that message to OperationLogUtil.
 */
package kd.epm.emr.business.workbench.base;

import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;

public class WorkbenchLogUtils {

	public static void workbenchCategory(IOperationTypeInfo opName, String number) {

		// ADD, UPDATE and SAVE share the save message; any type not checked here writes no log at
		// all.
		if (opName == OperationTypeEnum.ADD || opName == OperationTypeEnum.UPDATE || opName == OperationTypeEnum.SAVE) {
			writeLog("emr_workbench_catalog", opName, OperationMsgUtil.getSaveSucTipWithNumber(number));

		} else if (opName == OperationTypeEnum.DELETE) {
			writeLog("emr_workbench_catalog", opName, OperationMsgUtil.getDeleteSucWithNumber(number));

		} else if (opName == OperationTypeEnum.UP) {
			writeLog("emr_workbench_catalog", opName, getUpSucWithNumber(number));

		} else if (opName == OperationTypeEnum.DOWN) {
			writeLog("emr_workbench_catalog", opName, getDonwSucWithNumber(number));
		}
	}

	private static void writeLog(String formId, IOperationTypeInfo opName, MultiLangEnumBridge opDescriotion) {
		// The last argument is passed as an empty string.
		OperationLogUtil.writeLog(WorkbenchConstant.EMRAPPID, formId, opName, opDescriotion, "");
	}
	
	private static MultiLangEnumBridge getUpSucWithNumber(String number) {

		// %s is filled with number, so "A01" yields 编码：“A01”，上移成功。
		return new MultiLangEnumBridge("编码：“%s”，上移成功。", "WorkbenchLogUtils_0", "epm-emr-business",
				new Object[] { number });
	}

	private static MultiLangEnumBridge getDonwSucWithNumber(String number) {

		return new MultiLangEnumBridge("编码：“%s”，下移成功。", "WorkbenchLogUtils_1", "epm-emr-business",
				new Object[] { number });
	}
}

/*
 * Declares OLAP data operations: saving a cell set and adjusting data types on a save command.
 */
package kd.epm.emr.business.template.service;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.epm.epbs.business.datatrace.model.TraceInfoParam;
import kd.epm.epbs.business.olap.IOlapConstant;
import kd.epm.epbs.business.olap.VerifyResult;

public interface IOlapService extends IOlapConstant {
	
	/**
	 * The isVerify and isTrace flags choose whether verification and tracing run; traceInfoParam
	 * supplies trace details.
	 */
	VerifyResult saveData(SaveCommandInfo saveCommandInfo, CellSet cs, boolean isVerify, boolean isTrace,
			TraceInfoParam traceInfoParam);
	
	void handleDataType(SaveCommandInfo saveCommandInfo, CellSet cellSetGT);

}

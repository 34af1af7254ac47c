/*
 * Common entry point through which each execute service is run.
 */
package kd.epm.emr.business.allinone.service;

public interface IExecuteService {

	public void executeService();

}

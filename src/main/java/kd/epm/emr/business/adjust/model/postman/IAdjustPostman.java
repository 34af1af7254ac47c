/*
 * Read-only view of the ids and open status a postman carries.
 */
package kd.epm.emr.business.adjust.model.postman;

import kd.bos.bill.OperationStatus;

public interface IAdjustPostman {

	long getModelId();

	long getBizModelId();

	/**
	 * 获取单据ID，新增的场景没有值，编辑的场景有值
	 *
	 * @return 单据ID
	 */
	long getPkId();

	OperationStatus getOpenStatus();


}

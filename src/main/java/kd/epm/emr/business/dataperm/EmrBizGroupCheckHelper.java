/*
 * Builds a BizGroupChecker for one template group from a read-write EmrBizPermContext with key
 * "tplentity" for the model, and calls init(null) before returning it.
 */
package kd.epm.emr.business.dataperm;

import kd.epm.epbs.business.permission.data.handler.wrn2no.biz.BizGroupChecker;
import kd.epm.epbs.common.enums.DataPermTypeEnum;

/**
 * 内务组权限检查
 * 
 */
public class EmrBizGroupCheckHelper {

	public static BizGroupChecker newInstance(long modelId,long domaidId,long tmpGroupId) {
		EmrBizPermContext tplentity = new EmrBizPermContext(modelId, "tplentity", DataPermTypeEnum.READ_WRITE);
		BizGroupChecker emrBizGroupChecker = new BizGroupChecker(tmpGroupId, tplentity);
		emrBizGroupChecker.init(null);
		return emrBizGroupChecker;
	}

}

/*
 * Flags cells that the template marks as locked, checking one dimension-member combination at a
 * time.
 */
package kd.epm.emr.business.bizstatus.access;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.business.bizstatus.helper.BizStatusAccessFactory;
import kd.epm.emr.business.bizstatus.model.EmrBizStatusContext;
import kd.epm.emr.business.bizstatus.model.QueryParmInfo;
import kd.epm.emr.business.bizstatus.model.SimpleDimMember;

public class TemplateCellLockControl  extends AbstractBizStatusAccess {

    public TemplateCellLockControl(EmrBizStatusContext context, QueryParmInfo queryParmInfo) {
        super(context, queryParmInfo);
    }

    @Override
    public int getStatusCode() {
        return BizStatusAccessFactory.StatusCodeEnum.TEMPLATECELLCONTROL.getCode();
    }

    @Override
    protected String doCheckSingle(Map<String, SimpleDimMember> comb) {
        // Only a complete check looks at locked cells. The combination is packed into a key by the
        // query's key packer and looked up in the template's locked-cell collection, giving the
        // tip on a match and null otherwise. When the check is not complete, every combination
        // gets null.
        if (isCompleteCheck()) {
            // 模板锁定单元格
            return queryInfo.getTemplateLockCells().contains(queryInfo.getKeyPacker().apply(comb)) ? getTips() : null;
        }
        return null;
    }

    /**
     * Returns the localized lock message when tips are to be shown, otherwise the inherited
     * constant CONSTATSTR.
     */
    protected String getTips() {
        return isShowTips()
                ? ResManager.loadKDString("当前单元格在模板内已设置锁定，不允许修改。", "TemplateCellLockControl_0", "epm-emr-business", new Object[0])
                : CONSTATSTR;
    }
}

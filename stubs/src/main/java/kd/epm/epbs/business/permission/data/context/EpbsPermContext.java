// Stand-in for the host platform: a dimension member permission check on a model.
package kd.epm.epbs.business.permission.data.context;

import kd.epm.epbs.common.enums.DataPermTypeEnum;

public class EpbsPermContext extends PermContext<EpbsPermContext> {
    public EpbsPermContext(Long modelId, DataPermTypeEnum dataPermType) {
        super(modelId, dataPermType);
    }
}

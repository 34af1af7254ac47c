// Stand-in for the host platform: what a permission check is about: the model and the permission level asked for.
package kd.epm.epbs.business.permission.data.context;

import kd.epm.epbs.common.enums.DataPermTypeEnum;

public interface IPermContext {
    Long getModelId();

    DataPermTypeEnum getDataPermType();
}

// Stand-in for the host platform: an upgrade service the platform runs once (excute), optionally turning each
// old data object into its new form (upgrade).
package kd.epm.epbs.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.common.util.EpbsOperationResult;

public interface IUpgrade {
    EpbsOperationResult excute();

    default DynamicObject upgrade(DynamicObject data) {
        return data;
    }
}

/*
 * Dynamic entity object bound to the emr_propertydefined entity; the Long constructor also assigns
 * the given id.
 */
package kd.epm.emr.business.rules.articulationcheck;

import kd.epm.epbs.common.model.DynaEntityObject;

public class CustomProperty extends DynaEntityObject {

    private static final long serialVersionUID = 1L;

    public CustomProperty() {
        setDataEntityNumber("emr_propertydefined");
    }

    public CustomProperty(Long properyId) {
        this();
        setId(properyId);
    }
}

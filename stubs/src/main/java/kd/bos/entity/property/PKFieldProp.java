// Stand-in for the host platform: the primary key field "id".
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class PKFieldProp extends DynamicProperty {
    public PKFieldProp(String name) {
        super(name);
        setPropertyType(Long.class);
    }

    /** The stand-in types have only their own pk, no pk of a referenced entity. */
    public boolean isRefId() {
        return false;
    }
}

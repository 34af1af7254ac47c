// Stand-in for the host platform: a multi-language text field; loaded values are OrmLocaleValue.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MuliLangTextProp extends DynamicProperty {
    public MuliLangTextProp(String name) {
        super(name);
        setPropertyType(String.class);
    }
}

// Stand-in for the host platform: the type of a DynamicObject, its named properties. Properties are added
// as values are set on unknown names (the stand-in store is schemaless).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, java.io.Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public synchronized DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public synchronized IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    /** Adds the property, replacing one of the same name. */
    public synchronized IDataEntityProperty addProperty(IDataEntityProperty property) {
        IDataEntityProperty old = properties.get(property.getName());
        if (old != null) {
            properties.set(properties.indexOf(old), property);
        } else {
            properties.add(property);
        }
        return property;
    }

    @Override
    public String toString() {
        return name;
    }
}

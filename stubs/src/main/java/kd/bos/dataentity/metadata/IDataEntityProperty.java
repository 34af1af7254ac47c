// Stand-in for the host platform: a property of an entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty extends IMetadata {
    String getAlias();

    LocaleString getDisplayName();

    Class<?> getPropertyType();

    boolean isDbIgnore();

    /** The value held by the data entity, as it is (references not loaded). */
    Object getValueFast(Object dataEntity);

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);
}

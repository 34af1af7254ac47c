// Stand-in for the host platform: entity types from the stand-in schema and store.
package kd.bos.entity;

import stubhost.Types;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        return Types.full(entityName);
    }
}

// Stand-in for the host platform: entity types from the stand-in schema and store.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import stubhost.Types;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entityName) {
        return Types.full(entityName);
    }
}

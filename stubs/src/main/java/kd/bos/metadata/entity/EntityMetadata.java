// Stand-in for the host platform: an entity's design metadata (head, entries and their fields).
package kd.bos.metadata.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.commonfield.Field;

public class EntityMetadata extends AbstractMetadata {

    private final Entity rootEntity;
    private final Map<String, Entity> entries = new LinkedHashMap<>();
    private String dbRouteKey;

    public EntityMetadata(String number, String name, String tableName) {
        setKey(number);
        setName(name);
        this.rootEntity = new Entity(number, name, tableName);
    }

    public Entity getRootEntity() {
        return rootEntity;
    }

    public Map<String, Entity> getEntries() {
        return entries;
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    /** The field with that key on the head or any entry, or null. */
    public Field<?> getFieldByKey(String key) {
        for (Field<?> f : rootEntity.getFields()) {
            if (f.getKey().equals(key)) {
                return f;
            }
        }
        for (Entity entry : entries.values()) {
            for (Field<?> f : entry.getFields()) {
                if (f.getKey().equals(key)) {
                    return f;
                }
            }
        }
        return null;
    }
}

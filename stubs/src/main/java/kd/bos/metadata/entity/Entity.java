// Stand-in for the host platform: the head or an entry of an entity's metadata, with its table and fields.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.entity.commonfield.Field;

public class Entity {

    private final String key;
    private final String name;
    private String tableName;
    private final BusinessControl businessControl = new BusinessControl();
    private final List<Field<?>> fields = new ArrayList<>();

    public Entity(String key, String name, String tableName) {
        this.key = key;
        this.name = name;
        this.tableName = tableName;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public BusinessControl getBusinessControl() {
        return businessControl;
    }

    public List<Field<?>> getFields() {
        return fields;
    }
}

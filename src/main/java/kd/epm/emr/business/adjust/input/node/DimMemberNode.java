/*
 * Holds a resolved member's fixed id, name and number, plus a mutable leaf flag and an open
 * property map. notFoundNode is one shared instance with id 0 and a null name and number.
 */
package kd.epm.emr.business.adjust.input.node;

import java.util.HashMap;
import java.util.Map;

/**
 * 录入值解析出的维度成员：id、名称、编码、是否明细，以及按维度类型附加的属性（视图、借贷方向、数据类型、币别、长编码）
 */
public class DimMemberNode {

    /** Marks an id that matched no member, so a miss can be cached (it is never returned). */
    public static final DimMemberNode notFoundNode = new DimMemberNode(0L, null, null);

    private final Long id;
    private final String name;
    private final String number;
    /**
     * Defaults to false until setLeaf is called.
     */
    private boolean leaf;
    /**
     * Keys are free strings: adding an existing key overwrites the earlier value, and a key never
     * added reads back as null.
     */
    private final Map<String, Object> properties = new HashMap<>(8);

    public DimMemberNode(Long id, String name, String number) {
        this.id = id;
        this.name = name;
        this.number = number;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public void addProperty(String key, Object value) {
        properties.put(key, value);
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }
}

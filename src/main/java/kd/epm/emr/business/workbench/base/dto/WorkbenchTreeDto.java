/*
 * A serializable workbench tree node that holds the ids as strings, with a parent id and an
 * optional type, in plain fields.
 */
package kd.epm.emr.business.workbench.base.dto;

import java.io.Serializable;

/**
 * A node of a workbench tree; ids are strings. With a type the tree node id is "id + type".
 */
public class WorkbenchTreeDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * There is no equals or hashCode, so nodes compare by identity. Two nodes with the same id
     * count as different keys in sets and maps.
     */
    private String id;
    private String number;
    private String name;
    /**
     * Stored as given. Nothing here checks that it points to an existing node.
     */
    private String parentId;
    private String type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}

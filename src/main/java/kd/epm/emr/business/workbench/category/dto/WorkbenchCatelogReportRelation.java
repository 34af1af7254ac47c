/*
 * Describes one item linked to a workbench catalog as a serializable bean of id, number, name,
 * catalog name, type code and type display name. It has no behavior, and type and typeName are
 * stored separately, so setting one never updates the other.
 */
package kd.epm.emr.business.workbench.category.dto;

import java.io.Serializable;

/**
 * A report, template or template catalog linked to a workbench catalog; type is a WorkbenchCatalogTypeEnum code.
 */
public class WorkbenchCatelogReportRelation implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    /**
     * Held as plain text; no catalog id is stored beside it.
     */
    private String catelogName;
    private String type;
    private String typeName;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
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

    public String getCatelogName() {
        return catelogName;
    }

    public void setCatelogName(String catelogName) {
        this.catelogName = catelogName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }
}

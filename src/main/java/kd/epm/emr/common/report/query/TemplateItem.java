/*
 * Serializable bean describing a report template by five strings. The no-argument constructor
 * leaves all five null so they can be set one by one. The full constructor takes them in the order
 * id, number, name, description, version.
 */
package kd.epm.emr.common.report.query;

import java.io.Serializable;

/** A report template: id, number, name, description, version. */
public class TemplateItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String number;
    private String name;
    private String description;
    private String version;

    public TemplateItem() {
    }

    /**
     * Every parameter is a String, so the compiler cannot catch two swapped arguments. Each value
     * is stored as given, with no null or blank checks.
     */
    public TemplateItem(String id, String number, String name, String description, String version) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.description = description;
        this.version = version;
    }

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}

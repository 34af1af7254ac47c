/*
 * Mutable string id, number and name, created empty and filled one by one through setters.
 */
package kd.epm.emr.business.analysis.qing.dto;

import java.io.Serializable;

public class BizModelInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The id is a String here, unlike BaseInfoDTO's Long id, so a numeric id must be turned into
     * text.
     */
    private String id;
    private String number;
    private String name;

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
}

/*
 * Holds a template id with an optional previous template id, number and name, plus two dynamic
 * object types that are only set through setters. Each constructor fills a subset of fields and
 * leaves the rest null.
 */
package kd.epm.emr.business.rules.articulationcheck;

import java.io.Serializable;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MultiTemplateModel implements Serializable {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType type;
    private DynamicObjectType basetype;
    private Long tempId;
    private Long lastTempId;
    private String number;
    private String name;

    public DynamicObjectType getType() {
        return type;
    }

    public DynamicObjectType getBasetype() {
        return basetype;
    }

    public void setBasetype(DynamicObjectType basetype) {
        this.basetype = basetype;
    }

    public void setType(DynamicObjectType type) {
        this.type = type;
    }

    public Long getTempId() {
        return tempId;
    }

    public Long getLastTempId() {
        return lastTempId;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    /**
     * lastTempId is only set here; the shorter constructors leave it null.
     */
    public MultiTemplateModel(Long tempId, Long lastTempId, String number, String name) {
        this.tempId = tempId;
        this.lastTempId = lastTempId;
        this.number = number;
        this.name = name;

    }

    public MultiTemplateModel(Long tempId, String number) {
        this.tempId = tempId;
        this.number = number;
    }

    public MultiTemplateModel(Long tempId) {
        this.tempId = tempId;
    }

    @Override
    public String toString() {
        // Name is not part of the text, so two models differing only by name print the same.
        return "MultiTemplateModel{" + "type=" + type + ", basetype=" + basetype + ", tempId=" + tempId
                + ", lastTempId=" + lastTempId + ", number='" + number + '\'' + '}';
    }
}

/*
 * A serializable holder of what one report-section component is saved with: its string id, type,
 * number and name, the model id, a report scheme or a template, and an area range. It only has
 * plain accessors, so nothing here checks that just one of scheme and template is set, or that a
 * range comes with a template.
 */
package kd.epm.emr.business.template.componentedit;

import java.io.Serializable;

import kd.epm.emr.business.fidm.dto.RptSchemeDisplayInfo;
import kd.epm.emr.business.fidm.dto.TemplateDisplayInfo;

/**
 * What a report-section component is saved with: the component (id, type, number, name), the
 * model, and either a report scheme or a template with an area range.
 */
public class ComponentSaveDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The component id is a String, while modelId is a Long. Keep the two types apart when copying
     * values between them.
     */
    private String id;
    private String type;
    private String number;
    private String name;
    private Long modelId;
    /**
     * The scheme and template fields are independent. Setting one does not clear the other, so a
     * saver has to decide which of them counts when both are present.
     */
    private RptSchemeDisplayInfo rptSchemeInfo;
    /**
     * The template info is stored by reference. A caller that changes the object after setting it
     * changes what this DTO holds.
     */
    private TemplateDisplayInfo templateInfo;
    /**
     * 模板区域范围
     */
    private String range;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public RptSchemeDisplayInfo getRptSchemeInfo() {
        return rptSchemeInfo;
    }

    public void setRptSchemeInfo(RptSchemeDisplayInfo rptSchemeInfo) {
        this.rptSchemeInfo = rptSchemeInfo;
    }

    public TemplateDisplayInfo getTemplateInfo() {
        return templateInfo;
    }

    public void setTemplateInfo(TemplateDisplayInfo templateInfo) {
        this.templateInfo = templateInfo;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }
}

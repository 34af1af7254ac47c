/*
 * Serializable transfer shape of a share rule: its base fields, the templates it is assigned to
 * and its logics. Unlike the rule's own string ids, the nested TemplateDto holds primitive long
 * ids for a template and its group, so callers convert between the two forms when they fill it.
 */
package kd.epm.emr.business.rules.sharerule.dto;

import java.io.Serializable;
import java.util.List;

/**
 * A share rule: base data, the templates it is assigned to and its logics. Ids are strings.
 */
public class ShareRuleDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    /**
     * Model and domain ids, kept as strings like the rule id; null until set.
     */
    private String modelId;
    private String domainId;
    private String number;
    private String name;
    private String description;
    private String sourceType;
    private String status;
    /**
     * Primitive int, so an unset sequence reads as 0.
     */
    private int sequence;
    private String categoryId;
    // true: the logics are also saved as the committed (executable) content
    private boolean commit;
    /**
     * Null until set rather than empty, so readers must handle null as well as an empty list.
     */
    private List<TemplateDto> templates;
    /**
     * Logics keep the order of the caller's list; no sorting happens here.
     */
    private List<ShareRuleLogicDto> logics;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getDomainId() {
        return domainId;
    }

    public void setDomainId(String domainId) {
        this.domainId = domainId;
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

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public boolean isCommit() {
        return commit;
    }

    public void setCommit(boolean commit) {
        this.commit = commit;
    }

    public List<TemplateDto> getTemplates() {
        return templates;
    }

    public void setTemplates(List<TemplateDto> templates) {
        this.templates = templates;
    }

    public List<ShareRuleLogicDto> getLogics() {
        return logics;
    }

    public void setLogics(List<ShareRuleLogicDto> logics) {
        this.logics = logics;
    }

    /**
     * A template (and its template group) the rule is assigned to.
     */
    public static class TemplateDto implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Primitive longs, so unset template and group ids read as 0 rather than null, unlike the
         * outer rule's string ids.
         */
        private long templateId;
        private long templateGroupId;

        public long getTemplateId() {
            return templateId;
        }

        public void setTemplateId(long templateId) {
            this.templateId = templateId;
        }

        public long getTemplateGroupId() {
            return templateGroupId;
        }

        public void setTemplateGroupId(long templateGroupId) {
            this.templateGroupId = templateGroupId;
        }
    }
}

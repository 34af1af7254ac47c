// Stand-in for the host platform: a rule being edited: header, assigned templates (id, group), logics and referenced share factors/mappings.
package kd.epm.epbs.business.rules.models;

import java.util.List;
import java.util.Set;

import kd.epm.epbs.common.util.Pair;

public class RuleBean implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    public RuleBean() {
    }

    public RuleBean(String id) {
        this.id = id;
    }
    private String id;
    private String modelId;
    private String domainId;
    private String number;
    private String name;
    private String description;
    private String sourceType;
    private String ruleType;
    private String status;
    private int sequence;
    private String categoryId;
    private String categoryName;
    private List<Pair<Long, Long>> templates = new java.util.ArrayList<>();
    private List<RuleLogic> logics = new java.util.ArrayList<>();
    private Set<String> shareFactorIds = new java.util.LinkedHashSet<>();
    private Set<String> shareMappingIds = new java.util.LinkedHashSet<>();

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

    public String getRuleType() {
        return ruleType;
    }

    public void setRuleType(String ruleType) {
        this.ruleType = ruleType;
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

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public List<Pair<Long, Long>> getTemplates() {
        return templates;
    }

    public void setTemplates(List<Pair<Long, Long>> templates) {
        this.templates = templates;
    }

    public List<RuleLogic> getLogics() {
        return logics;
    }

    public void setLogics(List<RuleLogic> logics) {
        this.logics = logics;
    }

    public Set<String> getShareFactorIds() {
        return shareFactorIds;
    }

    public void setShareFactorIds(Set<String> shareFactorIds) {
        this.shareFactorIds = shareFactorIds;
    }

    public Set<String> getShareMappingIds() {
        return shareMappingIds;
    }

    public void setShareMappingIds(Set<String> shareMappingIds) {
        this.shareMappingIds = shareMappingIds;
    }

    public void addRuleLogic(RuleLogic logic) {
        logics.add(logic);
    }

    /** Script and calculation rules are written as script, not as configured logics. */
    public boolean isSimilarScriptRule() {
        return kd.epm.epbs.common.enums.RuleTypeEnum.SCRIPT.getValue().equals(ruleType)
                || kd.epm.epbs.common.enums.RuleTypeEnum.CONFIG_CAL.getValue().equals(ruleType);
    }
}

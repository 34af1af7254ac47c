// Stand-in for the host platform: a rule (id, model, domain, type) and its segments; the segments come from the rule entity in the store or are registered directly.
package kd.epm.epbs.business.rules.api;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.business.rules.core.RuleScript;
import kd.epm.epbs.common.enums.RuleStatusEnum;
import kd.epm.epbs.common.enums.RuleTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public class Rules extends ArrayList<Rule> {
    private static final long serialVersionUID = 1L;
    private long id;
    private long modelId;
    private long domainId;
    private String number;
    private int type;
    private boolean debug;

    /** Loads the rule with its segments from the model's rule entity. */
    protected Rules(long modelId, long id) {
        this(modelId, id, false);
    }

    protected Rules(long modelId, long id, boolean isDebug) {
        this.modelId = modelId;
        this.id = id;
        this.debug = isDebug;
        if (id > 0) {
            String entity = EpbsModelCacheHelper.get(modelId).getMetaDataEntity("epbs_rule_entity");
            DynamicObject dy = BusinessDataServiceHelper.loadSingle(id, entity);
            if (dy != null) {
                Object domain = dy.get("domain");
                this.domainId = domain instanceof DynamicObject ? ((DynamicObject) domain).getLong("id")
                        : domain instanceof Number ? ((Number) domain).longValue() : 0L;
                this.number = dy.getString("number");
                this.type = dy.getInt("ruletype");
                RuleTypeEnum typeEnum = RuleTypeEnum.getEnumFromValue(String.valueOf(type));
                registerRuleSegment(isDebug, typeEnum == null ? RuleTypeEnum.CONFIG_CAL : typeEnum,
                        dy.getDynamicObjectCollection("entryentity"));
            }
        }
    }

    protected Rules(long modelId, long domainId, String content) {
        this(modelId, domainId, "script", content);
    }

    protected Rules(long modelId, long domainId, String scriptName, String content) {
        this.modelId = modelId;
        this.domainId = domainId;
        this.number = scriptName;
        this.type = RuleTypeEnum.SCRIPT.getType();
        add(new RuleScript(scriptName, content));
    }

    protected Rules(long id, Long modelId, Long domainId, String number, int seq, int type) {
        this.id = id;
        this.modelId = modelId == null ? 0L : modelId;
        this.domainId = domainId == null ? 0L : domainId;
        this.number = number;
        this.type = type;
    }

    /** Adds the enabled segments: the script for script/calculation rules, the configuration otherwise; debug runs use the unsubmitted text. */
    public void registerRuleSegment(boolean isDebug, RuleTypeEnum ruleType, DynamicObjectCollection segments) {
        if (segments == null) {
            return;
        }
        boolean script = ruleType == RuleTypeEnum.SCRIPT || ruleType == RuleTypeEnum.CONFIG_CAL;
        for (DynamicObject seg : segments) {
            Object enable = seg.get("segment_isenable");
            if (Boolean.FALSE.equals(enable) || RuleStatusEnum.RuleLogicStatusEnum.DisEnabled.getValue().equals(String.valueOf(enable))) {
                continue;
            }
            String field = script ? (isDebug ? "segment_jsexpr" : "segment_commitjsexpr")
                    : (isDebug ? "segment_expression" : "segment_commitexpression");
            Object owner = seg.get("segment_ownermodel");
            Long bizModelId = owner instanceof DynamicObject ? Long.valueOf(((DynamicObject) owner).getLong("id"))
                    : owner instanceof Number ? Long.valueOf(((Number) owner).longValue()) : null;
            add(new Rule(seg.getLong("id"), seg.getString("segment_name"), seg.getString(field), bizModelId));
        }
    }

    public void register(Rule rule) {
        add(rule);
    }

    /** The executor for this rule's type; the base knows only script rules. */
    public RuleExecutor getRuleExecutor() {
        return new ScriptRuleExecutor();
    }

    public long getId() {
        return id;
    }

    public Long getModelId() {
        return modelId;
    }

    public long getDomainId() {
        return domainId;
    }

    public void setDomainId(long domainId) {
        this.domainId = domainId;
    }

    public String getNumber() {
        return number;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isDebug() {
        return debug;
    }
}

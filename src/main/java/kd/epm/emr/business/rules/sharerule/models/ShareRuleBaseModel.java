/*
 * Holds the configuration and identity of one share rule logic entry during execution and loads
 * what it lacks on demand. One constructor takes the rule's content string and parses it at once
 * with ShareRuleHelper. The others take a logic entry id and query the rule entity for that
 * entry's debug or committed expression, together with the rule id and number. The origin, factor
 * and target page settings are read through the parsed page VO. The rule number and the source and
 * factor business model beans are fetched lazily and kept in fields, so a first call may reach the
 * database or the model cache.
 */
package kd.epm.emr.business.rules.sharerule.models;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.rules.sharerule.utils.ShareRuleHelper;
import kd.epm.epbs.business.rules.support.RuleExecParam;
import kd.epm.epbs.common.enums.RuleLogTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/**
 * 分摊规则执行基础模型
 */
public class ShareRuleBaseModel {

    public static final int DEFAULT_SCALE = 15;

    // 模型ID
    private final long modelId;

    // 逻辑项ID
    private long ruleLogicId;

    // 是否是调试
    private boolean isDebug;

    // 分摊规则逻辑项配置内容
    private ShareRulePageVo shareRulePageVo;

    // 通用参数
    private RuleExecParam.RuleExecCommonParam commonParam;

    // 规则ID
    private long ruleId;

    private String ruleNumber;

    // 分摊规则日志类型
    private RuleLogTypeEnum ruleLogTypeEnum;

    // 触发器id
    private long triggerId;

    // 因子模型ID
    private long factorBizModelId;

    // 来源模型对象
    private BizModelBean sourceBizModelBean;

    // 因子模型对象
    private BizModelBean factorBizModelBean;

    // 目标字段的对应源头字段编码
    private List<String> targetRefSourceMetricFieldNumbers;

    /**
     * Content path: ruleLogicId stays 0, isDebug stays false and ruleNumber stays null, so
     * getRuleNumber later queries the number by ruleId.
     */
    public ShareRuleBaseModel(long modelId, long ruleId, String content,
                              RuleExecParam.RuleExecCommonParam commonParam) {
        this.modelId = modelId;
        this.ruleId = ruleId;
        this.commonParam = commonParam;
        initShareRulePageVo(content);
    }

    /**
     * Logic id path: the query in queryShareRulePageVo also fills ruleId and ruleNumber, while
     * commonParam stays null here.
     */
    public ShareRuleBaseModel(long modelId, long ruleLogicId, boolean isDebug) {
        this.modelId = modelId;
        this.ruleLogicId = ruleLogicId;
        this.isDebug = isDebug;
        initShareRulePageVo();
    }

    /**
     * commonParam is assigned only after the delegated constructor has already run the query, so
     * queryShareRulePageVo cannot use it.
     */
    public ShareRuleBaseModel(long modelId, long ruleLogicId, boolean isDebug, RuleExecParam.RuleExecCommonParam commonParam) {
        this(modelId, ruleLogicId, isDebug);
        this.commonParam = commonParam;
    }

    private void initShareRulePageVo() {
        shareRulePageVo = queryShareRulePageVo(ruleLogicId, isDebug);
    }

    private void initShareRulePageVo(String content) {
        shareRulePageVo = ShareRuleHelper.parseShareRulePageVo(content);
    }


    /**
     * 查询逻辑项的配置信息
     *
     * @param ruleLogicId 规则逻辑ID
     * @param isDebug 是否是调试
     * @return 分摊规则逻辑项配置内容
     */
    private ShareRulePageVo queryShareRulePageVo(long ruleLogicId, boolean isDebug) {
        // The chosen field name is used both in the select list and to read the value back, so the
        // two always stay in step.
        String selectField = isDebug ? "entryentity.segment_expression" : "entryentity.segment_commitexpression";
        // The filter is on the entry id, but the id and number read back are the rule header's,
        // which is how ruleId and ruleNumber get filled as a side effect.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("emr_rule_entity", selectField + ",id,number", new QFilter[] {
                new QFilter("entryentity.id", "=", ruleLogicId)
        });
        ruleId = dynamicObject.getLong("id");
        ruleNumber = dynamicObject.getString("number");
        return ShareRuleHelper.parseShareRulePageVo(dynamicObject.getString(selectField));
    }

    public String getRuleNumber() {
        // Queries only while no number is held and a rule id is known; with ruleId 0 or no
        // matching row it returns null, and a later call tries again.
        if (ruleNumber == null && this.ruleId !=0) {
            // 查询规则编码
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("emr_rule_entity", "number", new QFilter[] {
                    new QFilter("id", "=", ruleId)
            });
            if (dynamicObject != null) {
                ruleNumber = dynamicObject.getString("number");
            }
        }
        return ruleNumber;
    }

    public String getRuleLogicName() {
        // An empty string is returned instead of null when no page VO is held.
        if (shareRulePageVo == null) {
            return "";
        }
        return shareRulePageVo.getLogicName();
    }

    public RuleLogTypeEnum getRuleLogTypeEnum() {
        return ruleLogTypeEnum;
    }

    public void setRuleLogTypeEnum(RuleLogTypeEnum ruleLogTypeEnum) {
        this.ruleLogTypeEnum = ruleLogTypeEnum;
    }

    public long getTriggerId() {
        return triggerId;
    }

    public void setTriggerId(long triggerId) {
        this.triggerId = triggerId;
    }

    public boolean isDebug() {
        return isDebug;
    }

    public void setDebug(boolean debug) {
        isDebug = debug;
    }

    public long getModelId() {
        return modelId;
    }

    public long getRuleLogicId() {
        return ruleLogicId;
    }

    public long getRuleId() {
        return ruleId;
    }


    public RuleExecParam.RuleExecCommonParam getCommonParam() {
        return commonParam;
    }


    public ShareRulePageVo getShareRulePageVo() {
        return shareRulePageVo;
    }

    /**
     * Unlike getRuleLogicName, this getter and the two after it dereference shareRulePageVo
     * directly, so they need a parsed configuration.
     */
    public ShareRuleOriginPageVo getShareRuleOriginPageVo() {
        return shareRulePageVo.getShareRuleOriginPageVo();
    }

    public ShareRuleFactorPageVo getShareRuleFactorPageVo() {
        return shareRulePageVo.getShareRuleFactorPageVO();
    }

    public ShareRuleTargetPageVo getShareRuleTargetPageVo() {
        return shareRulePageVo.getShareRuleTargetPageVo();
    }

    public long getFactorBizModelId() {
        return factorBizModelId;
    }

    public void setFactorBizModelId(long factorBizModelId) {
        this.factorBizModelId = factorBizModelId;
    }

    public BizModelBean getSourceBizModelBean() {
        // Resolved once from the origin page's business model id through the model cache, then
        // reused; a null lookup is not kept, so the next call looks it up again.
        if (this.sourceBizModelBean == null) {
            long modelId = getModelId();
            // 业务模型标识
            long bizModelId = getShareRuleOriginPageVo().getBizModelId();
            // 缓存中获取
            this.sourceBizModelBean = EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        }
        return this.sourceBizModelBean;
    }

    public BizModelBean getFactorBizModelBean() {
        // A factor business model id of 0 means none was set and yields null without touching the
        // cache. Call setFactorBizModelId before the first lookup, because the bean stays cached
        // even if the id changes later.
        if (this.factorBizModelBean == null) {
            long modelId = getModelId();
            // 业务模型标识
            long bizModelId = getFactorBizModelId();
            // 没有填取值模型
            if (bizModelId == 0) {
                return null;
            }
            // 缓存中获取
            this.factorBizModelBean = EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        }
        return this.factorBizModelBean;
    }

    public void setTargetRefSourceMetricFieldNumbers(List<String> targetRefMetricFieldNumbers) {
        this.targetRefSourceMetricFieldNumbers = targetRefMetricFieldNumbers;
    }

    public List<String> getTargetRefSourceMetricFieldNumbers() {
        // A missing list yields a new empty list on each call, so items added to that list are not
        // stored in the model.
        if (this.targetRefSourceMetricFieldNumbers == null) {
            return new ArrayList<>(10);
        }
        return targetRefSourceMetricFieldNumbers;
    }

}

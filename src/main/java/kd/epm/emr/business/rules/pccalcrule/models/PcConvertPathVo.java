/*
 * Serializable pair of maps keyed by field id, as PcCalcRuleModel.getPcCalcRoute reads them:
 * origin values are member ids, and target values are strings that getTargetMemberId resolves to
 * member ids.
 */
package kd.epm.emr.business.rules.pccalcrule.models;

import java.io.Serializable;
import java.util.Map;

/**
 * 外币折算路径
 * 
 */
public class PcConvertPathVo implements Serializable {

    private static final long serialVersionUID = 3546645186940159520L;
    /**
     * 维度-成员
     */
    private Map<Long, Long> originCurrency;
    /**
     * 维度-成员
     */
    private Map<Long, String> targetCurrency;

    /**
     * Leaves both maps null, and nothing in this class sets them afterwards.
     */
    public PcConvertPathVo() {
	}

    public PcConvertPathVo(Map<Long, Long> originCurrency, Map<Long, String> targetCurrency) {
        this.originCurrency = originCurrency;
        this.targetCurrency = targetCurrency;
    }

    public Map<Long, Long> getOriginCurrency() {
        return originCurrency;
    }

    public Map<Long, String> getTargetCurrency() {
        return targetCurrency;
    }
}

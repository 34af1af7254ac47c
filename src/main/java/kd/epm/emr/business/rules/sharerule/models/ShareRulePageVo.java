/*
 * A serializable bean that carries the full setting of one share logic: its identity, the
 * execution condition, the import-rule switch with its rule id and timing, how tail differences,
 * negative factors and all-zero factors are handled, the result precision, the save type, and one
 * object per tab. It has only plain accessors with no checks, except the import flag, which reads
 * an unset value as false. Any combination of values can be stored.
 */
package kd.epm.emr.business.rules.sharerule.models;

import java.io.Serializable;
import java.util.List;

import kd.epm.epbs.business.rules.models.RuleScopeDim;

/**
 * 分摊规则逻辑页面对象: the whole setting of one share logic (origin, factor and target tabs plus
 * the logic options), stored as JSON (gzip + base64) in the logic's segment expression.
 */
public class ShareRulePageVo implements Serializable {

    /**
     * Fixed at 1, so Java serialization accepts instances written before a compatible field
     * change. An incompatible change, such as a changed field type, still breaks reading older
     * data.
     */
    private static final long serialVersionUID = 1L;

    private Long logicId;
    private String logicNumber;
    private String logicName;
    //执行条件
    private List<RuleScopeDim> executeCondValue;
    //是否引入规则
    private Boolean isImportRule;
    /**
     * No check ties this id to the import flag. It can be set while the flag is false, and it can
     * stay null while the flag is true.
     */
    private Long importRuleId;
    //引入规则执行时机 ShareImportRuleExecuteTypeEnum
    private String importRuleExecute;
    //尾差处理方式 ShareRuleTailProcessMethodEnum
    private String tailProcessMethod;
    //因子负数处理 ShareFactorNegativeValueHandleMethodEnum
    private String factorNegativeVal;
    //因子全为0处理
    private String factorAllZeroVal;
    //结果精度
    private Integer resultPrecision;
    //结果保存方式 SaveResultTypeEnum
    private String saveResultType;

    /**
     * Each tab object is held as given, and the getters return the same instance. A caller that
     * changes a returned tab object changes this page object too.
     */
    private ShareRuleOriginPageVo shareRuleOriginPageVo;
    /**
     * The field and its two accessors end in "VO", unlike the other two tabs. A rename has to
     * change all three together, or the getter and setter will no longer pair up as one property.
     */
    private ShareRuleFactorPageVo shareRuleFactorPageVO;
    private ShareRuleTargetPageVo shareRuleTargetPageVo;

    public Long getLogicId() {
        return logicId;
    }

    public void setLogicId(Long logicId) {
        this.logicId = logicId;
    }

    public String getLogicNumber() {
        return logicNumber;
    }

    public void setLogicNumber(String logicNumber) {
        this.logicNumber = logicNumber;
    }

    public String getLogicName() {
        return logicName;
    }

    public void setLogicName(String logicName) {
        this.logicName = logicName;
    }

    public List<RuleScopeDim> getExecuteCondValue() {
        return executeCondValue;
    }

    public void setExecuteCondValue(List<RuleScopeDim> executeCondValue) {
        this.executeCondValue = executeCondValue;
    }

    /**
     * An unset flag reads as false.
     */
    public Boolean getIsImportRule() {
        // null and FALSE both give false. The field itself keeps null: after
        // setIsImportRule(null), the field is still null but getIsImportRule() returns false.
        return Boolean.TRUE.equals(isImportRule);
    }

    public void setIsImportRule(Boolean isImportRule) {
        this.isImportRule = isImportRule;
    }

    public Long getImportRuleId() {
        return importRuleId;
    }

    public void setImportRuleId(Long importRuleId) {
        this.importRuleId = importRuleId;
    }

    public String getImportRuleExecute() {
        return importRuleExecute;
    }

    public void setImportRuleExecute(String importRuleExecute) {
        this.importRuleExecute = importRuleExecute;
    }

    public String getTailProcessMethod() {
        return tailProcessMethod;
    }

    public void setTailProcessMethod(String tailProcessMethod) {
        this.tailProcessMethod = tailProcessMethod;
    }

    public String getFactorNegativeVal() {
        return factorNegativeVal;
    }

    public void setFactorNegativeVal(String factorNegativeVal) {
        this.factorNegativeVal = factorNegativeVal;
    }

    public String getFactorAllZeroVal() {
        return factorAllZeroVal;
    }

    public void setFactorAllZeroVal(String factorAllZeroVal) {
        this.factorAllZeroVal = factorAllZeroVal;
    }

    /**
     * A boxed Integer with no default, so an unset precision comes back as null. Callers must
     * handle null before they unbox it.
     */
    public Integer getResultPrecision() {
        return resultPrecision;
    }

    public void setResultPrecision(Integer resultPrecision) {
        this.resultPrecision = resultPrecision;
    }

    public String getSaveResultType() {
        return saveResultType;
    }

    public void setSaveResultType(String saveResultType) {
        this.saveResultType = saveResultType;
    }

    public ShareRuleOriginPageVo getShareRuleOriginPageVo() {
        return shareRuleOriginPageVo;
    }

    public void setShareRuleOriginPageVo(ShareRuleOriginPageVo shareRuleOriginPageVo) {
        this.shareRuleOriginPageVo = shareRuleOriginPageVo;
    }

    public ShareRuleFactorPageVo getShareRuleFactorPageVO() {
        return shareRuleFactorPageVO;
    }

    public void setShareRuleFactorPageVO(ShareRuleFactorPageVo shareRuleFactorPageVO) {
        this.shareRuleFactorPageVO = shareRuleFactorPageVO;
    }

    public ShareRuleTargetPageVo getShareRuleTargetPageVo() {
        return shareRuleTargetPageVo;
    }

    public void setShareRuleTargetPageVo(ShareRuleTargetPageVo shareRuleTargetPageVo) {
        this.shareRuleTargetPageVo = shareRuleTargetPageVo;
    }
}

/*
 * Carries the inputs for computing amortization factors as one mutable bean. It holds the model,
 * the year and period members as string-to-long pairs, the special start flag and method, the
 * amortize method and input type codes, the metric number, the ratio maps, the common execution
 * parameters and the data rows. AmortizeFactorStrategyFactory reads the amortize method from it to
 * choose a strategy and passes this same instance to that strategy's constructor. Every field the
 * strategy needs must therefore be set before the factory is called. Unset fields read as null,
 * false or zero.
 */
package kd.epm.emr.business.rules.sharerule.context;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.algo.Row;
import kd.epm.epbs.business.rules.support.RuleExecParam;
import kd.epm.epbs.common.util.Pair;

/**
 * 摊销因子上下文
 */
public class AmortizeFactorContext {

    /**
     * 模型
     */
    private long modelId;

    /**
     * 年度成员
     */
    private Pair<String, Long> yearMemberNumberPair;

    /**
     * 期间成员
     */
    private Pair<String, Long> periodMemberNumberPair;

    /**
     * 是否特殊起始期间
     */
    private boolean isSpecStart;

    /**
     * 特殊起始期间计算方式
     */
    private String specMethod;

    /**
     * 摊销方向计算摊销数相关计算方法
     */
    private Function<List<Row>, List<Integer>> amortizeNum;

    /**
     * 摊销比率
     */
    private List<Map<Integer, BigDecimal>> ratioMapList;

    /**
     * 摊销计算方式
     */
    private String amortizeMethod;

    /**
     * 摊销因子输入方式
     */
    private String amortizeInputType;

    /**
     * 摊销指标编码
     */
    private String amortizeMetricNumber;

    /**
     * 通用参数
     */
    private RuleExecParam.RuleExecCommonParam commonParam;

    /**
     * 数据行
     */
    private List<Row> rows;

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public Pair<String, Long> getYearMemberNumberPair() {
        return yearMemberNumberPair;
    }

    public void setYearMemberNumberPair(Pair<String, Long> yearMemberNumberPair) {
        this.yearMemberNumberPair = yearMemberNumberPair;
    }

    public Pair<String, Long> getPeriodMemberNumberPair() {
        return periodMemberNumberPair;
    }

    public void setPeriodMemberNumberPair(Pair<String, Long> periodMemberNumberPair) {
        this.periodMemberNumberPair = periodMemberNumberPair;
    }

    public boolean isSpecStart() {
        return isSpecStart;
    }

    /**
     * The parameter is named specStart but writes the isSpecStart field, matching the isSpecStart
     * getter in boolean bean style.
     */
    public void setSpecStart(boolean specStart) {
        isSpecStart = specStart;
    }

    public String getSpecMethod() {
        return specMethod;
    }

    public void setSpecMethod(String specMethod) {
        this.specMethod = specMethod;
    }

    /**
     * Only the function object is held here; it maps a list of rows to a list of integers and is
     * applied by whoever reads it, never by this class.
     */
    public Function<List<Row>, List<Integer>> getAmortizeNum() {
        return amortizeNum;
    }

    public void setAmortizeNum(Function<List<Row>, List<Integer>> amortizeNum) {
        this.amortizeNum = amortizeNum;
    }

    /**
     * Each list element maps integer keys to BigDecimal ratios; the setter stores the caller's
     * list itself, so later changes to it through any holder are seen here.
     */
    public List<Map<Integer, BigDecimal>> getRatioMapList() {
        return ratioMapList;
    }

    public void setRatioMapList(List<Map<Integer, BigDecimal>> ratioMapList) {
        this.ratioMapList = ratioMapList;
    }

    public String getAmortizeMethod() {
        return amortizeMethod;
    }

    public void setAmortizeMethod(String amortizeMethod) {
        this.amortizeMethod = amortizeMethod;
    }

    public void setAmortizeInputType(String amortizeInputType) {
        this.amortizeInputType = amortizeInputType;
    }

    public String getAmortizeInputType() {
        return this.amortizeInputType;
    }

    public void setCommonParam(RuleExecParam.RuleExecCommonParam commonParam) {
        this.commonParam = commonParam;
    }

    public RuleExecParam.RuleExecCommonParam getCommonParam() {
        return commonParam;
    }

    /**
     * The row list reference is stored and returned directly, so rows a caller adds after setRows
     * also appear through this getter.
     */
    public List<Row> getRows() {
        return rows;
    }

    public void setRows(List<Row> rows) {
        this.rows = rows;
    }

    public void setAmortizeMetricNumber(String amortizeMetricNumber) {
        this.amortizeMetricNumber = amortizeMetricNumber;
    }

    public String getAmortizeMetricNumber() {
        return this.amortizeMetricNumber;
    }
}

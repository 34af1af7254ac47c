/*
 * Collects the debit and credit totals of one balance-check group, works out their difference
 * once, and builds a text of the debit and credit formulas behind it. Callers add amounts through
 * setDebitSum and setCreditSum and formula pieces through addDebitFormula and addCreditFormula,
 * then read getDiffSum, isDataBalance, getDebitSubCreditWithAbs or getComputeFormula. The
 * difference is cached on first read, so every amount must be added before any of these reads.
 */
package kd.epm.emr.business.adjust.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.epm.epbs.common.util.StringUtils;

/**
 * 借贷平衡校验分组模型
 *
 */
public class AdjustBalanceCheckModel<T> {
    private String groupKey;
    /**
     * Totals start at zero so the first add has a value to add to.
     */
    private BigDecimal debitSum = BigDecimal.ZERO;
    private BigDecimal creditSum = BigDecimal.ZERO;
    private List<T> rows = new ArrayList<T>(10);
    /**
     * Stays null until getDiffSum first runs, and is not recomputed afterwards.
     */
    private BigDecimal diffSum;

    private boolean isDefualtBalance = Boolean.TRUE;//默认自动平衡
    private String[] computeFormula;//借方、贷方计算公式


    public AdjustBalanceCheckModel(String groupKey) {
        this.groupKey = groupKey;
    }

    public String getGroupKey() {
        return groupKey;
    }

    public BigDecimal getDebitSum() {
        return debitSum;
    }

    /**
     * Adds to the running total instead of replacing it: set(5) then set(3) leaves 8.
     */
    public void setDebitSum(BigDecimal debitSum) {
        this.debitSum = this.debitSum.add(debitSum);
    }

    public BigDecimal getCreditSum() {
        return creditSum;
    }

    public void setCreditSum(BigDecimal creditSum) {
        this.creditSum = this.creditSum.add(creditSum);
    }

    public List<T> getRows() {
        return rows;
    }

    /**
     * 借减贷差额的绝对值是否等于配置的平衡值
     */
    public boolean isDataBalance(BigDecimal configBalance) {
        // compareTo ignores scale, so 10.0 matches 10.00, and abs makes debit 100 / credit 90 and
        // debit 90 / credit 100 both match 10; with the flag false the result is false.
        if (isDefualtBalance && this.getDiffSum().abs().compareTo(configBalance) == 0) {
            return true;
        }
        return false;
    }

    /***
     * 获取借减贷得值
     */
    public BigDecimal getDiffSum() {
        if (diffSum == null) {
            // Debit minus credit, for example 120 - 100 = 20.
            diffSum = getDebitSum().subtract(getCreditSum());
        }
        return diffSum;
    }

    /**
     * 返回借减贷后的值，去除末尾零
     */
    public String getDebitSubCreditWithAbs() {
        // The sign is kept (-20.50 gives "-20.5"); toPlainString after stripTrailingZeros turns
        // 100, which strips to 1E+2, back into "100".
        return this.getDiffSum().stripTrailingZeros().toPlainString();
    }

    public boolean isDefualtBalance() {
        return isDefualtBalance;
    }

    public String getComputeFormula() {
        if (computeFormula == null) {
            return "";
        }


        // With both sides present this gives "(a+b)-(c)=20"; otherwise the one side is joined with
        // the empty other, so debit only gives "a=20" and credit only gives "c=-5".
        if (!StringUtils.isEmpty(computeFormula[0]) && !StringUtils.isEmpty(computeFormula[1])) {
            return "(" + computeFormula[0] + ")" + "-" + "(" + computeFormula[1] + ")"
                    + "=" + this.getDiffSum().stripTrailingZeros().toPlainString();
        } else {
            return computeFormula[0] + computeFormula[1]
                    + "=" + this.getDiffSum().stripTrailingZeros().toPlainString();
        }
    }

    public void addDebitFormula(String formula) {
        if (computeFormula == null) {
            // Created lazily, so getComputeFormula returns "" until some formula has been added.
            computeFormula = new String[]{"", ""};
        }
        // Pieces are joined with "+": adding "a" and then "b" gives "a+b".
        computeFormula[0] = StringUtils.isNotEmpty(computeFormula[0]) ? computeFormula[0] + "+" + formula : formula;
    }

    public void addCreditFormula(String formula) {
        if (computeFormula == null) {
            computeFormula = new String[]{"", ""};
        }
        // Credit pieces are joined in the same way into the second slot.
        computeFormula[1] = StringUtils.isNotEmpty(computeFormula[1]) ? computeFormula[1] + "+" + formula : formula;


    }
}

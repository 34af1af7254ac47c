/*
 * Holds one articulation check for one accounting entity: the left and right expression
 * environments, their evaluated results and the relation used to decide the outcome. A caller
 * builds it with the expression environments, then calls setLeftresult and setRightresult with a
 * CalculateService (or the BigDecimal setters) before asking isPass, getResult or getBalance,
 * which all read the stored results. Evaluation errors are kept as messages and make the check
 * fail. A String result on either side switches the whole model to text comparison through the
 * shared isText flag. The check effect set through setCheckEffect decides whether a failure is
 * reported as FAIL or REMIND.
 */
package kd.epm.emr.business.rules.articulationcheck;

import java.math.BigDecimal;
import java.util.Locale;

import kd.epm.emr.business.rules.articulationcheck.enums.CHKCheckEffectEnum;
import kd.epm.emr.business.rules.articulationcheck.enums.CHKTypeEnum;
import kd.epm.emr.business.rules.articulationcheck.enums.CheckResultenum;
import kd.epm.epbs.business.computing.fel.common.FelConstant;
import kd.epm.epbs.business.formula.calculate.CalculateService;
import kd.epm.epbs.business.rules.support.parse.ExpressStatus;

import org.apache.commons.lang.StringUtils;

/**
 * 校验结果内存模型
 *
 */
public class ChkResultModel {

    private ExpressStatus leftstatus;//当前会计主体公式左表达式环境
    private ExpressStatus rightstatus;//当前会计主体公式右表达式环境
    private BigDecimal leftresult;//左公式计算结果
    private BigDecimal rightresult;//右公式计算结果
    private long setid;//会计主体id
    private long tmpid;
    private String leftformla;//删除国家货币之前的左公式
    private String rightformula;//删除国家货币之前的右公式
    private String leftformlatemp;//替换之前的左公式
    private String rightformulatemp;//替换之前的右公式
    private CHKCheckEffectEnum checkEffect;//检查效力
    private CHKTypeEnum opera;//校验关系
    /**
     * Tolerance for EQUAL, LARGE_EQUALS and LESS_EQUALS: isPass compares its absolute value with
     * the absolute difference of the two results.
     */
    private double allowamount;
    private ChkFormulaModel ckm;
    private String lefttext;
    private String righttext;
    /**
     * Set by either side's evaluation and never cleared here, so one text side makes the whole
     * check textual.
     */
    private boolean isText;//计算结果是否为文本

    /**
     * When true, isPass returns true before any error or value is looked at.
     */
    private boolean forcePass;//是否强制pass

    // 处理表外计算异常的情况
    private String leftFormulaErr;
    /**
     * Both error messages are filled by setLeftresult or setRightresult when evaluation yields an
     * Exception; either one fails isPass unless forcePass is set.
     */
    private String rightFormulaErr;

    private String process;// 流程步骤编码
    private String currency;//币种
    private String fulllformula;//完整左公式
    private String fullrformula;//完整右公式

    private String expandLFormula;//左侧报表检查-公式展开公式
    private String expandRFormula;//右侧报表检查-公式展开公式

    // 左公式结果是否为真，true为通过、否则不通过
    private boolean judge;

    /**
     * Single-sided form: only the left expression is kept, so the right side, opera and all
     * results stay unset until the setters run.
     */
    public ChkResultModel(ExpressStatus leftstatus,
                          String leftformlatemp,
                          String leftformla,
                          long setid) {
        this.leftstatus = leftstatus;
        this.leftformlatemp = leftformlatemp;
        this.leftformla = leftformla;
        this.setid = setid;
    }

    /**
     * Two-sided form; opera arrives as an index and is mapped through
     * CHKTypeEnum.getCHKTypeEnumByIndex.
     */
    public ChkResultModel(ExpressStatus leftstatus,
                          ExpressStatus rightstatus,
                          String leftformlatemp,
                          String rightformulatemp,
                          String leftformla,
                          String rightformula,
                          int opera,
                          long setid) {
        this(leftstatus, leftformlatemp, leftformla, setid);
        this.rightstatus = rightstatus;
        this.rightformulatemp = rightformulatemp;
        this.rightformula = rightformula;
        this.opera = CHKTypeEnum.getCHKTypeEnumByIndex(opera);
    }

    public CHKCheckEffectEnum getCheckEffect() {
        return checkEffect;
    }

    public void setCheckEffect(CHKCheckEffectEnum checkEffect) {
        this.checkEffect = checkEffect;
    }

    public String getLeftformlatemp() {
        return leftformlatemp;
    }

    public String getRightformulatemp() {
        return rightformulatemp;
    }

    /**
     * Text for the difference column: a left evaluation error first, then a right one, each cut to
     * its first 200 characters; null for text comparisons; otherwise left minus right in plain
     * notation, e.g. 100.50 and 100 give "0.50". Both numeric results must already be set.
     */
    public String getBalance() {
        // 表外计算报错时,误差列显示异常内容
        if (StringUtils.isNotEmpty(leftFormulaErr)) {
            return leftFormulaErr.length() > 200 ? leftFormulaErr.substring(0, 200) : leftFormulaErr;
        }

        if (StringUtils.isNotEmpty(rightFormulaErr)) {
            return rightFormulaErr.length() > 200 ? rightFormulaErr.substring(0, 200) : rightFormulaErr;
        }

        if (isText) {
            return null;
        }

        BigDecimal re = leftresult.subtract(rightresult);
        return re.toPlainString();
    }

    /**
     * Maps the pass state to a result by check effect: TipAndNotReport and NoteAndReport report a
     * failure as FAIL, TipAndReport as REMIND; any other effect, including null, gives null.
     */
    public CheckResultenum getResult() {
        if (CHKCheckEffectEnum.TipAndNotReport == getCheckEffect()) {
            if (isPass()) {
                return CheckResultenum.SUCCESS;
            }
            return CheckResultenum.FAIL;
        } else if (CHKCheckEffectEnum.TipAndReport == getCheckEffect()) {
            if (isPass()) {
                return CheckResultenum.SUCCESS;
            }
            return CheckResultenum.REMIND;
        } else if (CHKCheckEffectEnum.NoteAndReport == getCheckEffect()) {
            if (isPass()) {
                return CheckResultenum.SUCCESS;
            }
            return CheckResultenum.FAIL;
        }
        return null;
    }

    public void setForcePass(boolean forcePass) {
        this.forcePass = forcePass;
    }

    public boolean isForcePass() {
        return forcePass;
    }

    /**
     * Decides in this order: forcePass, evaluation errors, text comparison, then the numeric
     * difference re = left - right against opera. EQUAL, LARGE_EQUALS and LESS_EQUALS also pass
     * when |re| is within |allowamount|; LARGE_THAN, LESS_THAN and NOT_EQUALS have no tolerance.
     */
    public boolean isPass() {
        if (forcePass) {
            return true;
        }

        // 表外计算报错时不通过
        if (StringUtils.isNotEmpty(leftFormulaErr) || StringUtils.isNotEmpty(rightFormulaErr)) {
            return false;
        }
        if (isText) {
            // In judge mode the left text alone decides: it passes only when it reads "true" in
            // any letter case.
            if (judge) {
                return lefttext != null && StringUtils.equals(Boolean.TRUE.toString(), lefttext.toLowerCase(Locale.ENGLISH));
            }

            return isTextPass();
        }

        BigDecimal re = leftresult.subtract(rightresult);
        switch (opera) {
            case EQUAL:
                // Example: left 100.5, right 100 and allowamount 1 give re 0.5, and 1 >= 0.5, so
                // the check passes.
                return re.compareTo(BigDecimal.ZERO) == 0 || BigDecimal.valueOf(getAllowamount()).abs().compareTo(re.abs()) >= 0;
            case LARGE_THAN:
                return re.compareTo(BigDecimal.ZERO) > 0;
            case LARGE_EQUALS:
                // With allowamount 1, re -0.4 still passes although it is below zero.
                return re.compareTo(BigDecimal.ZERO) >= 0 || BigDecimal.valueOf(getAllowamount()).abs().compareTo(re.abs()) >= 0;
            case LESS_THAN:
                return re.compareTo(BigDecimal.ZERO) < 0;
            case LESS_EQUALS:
                return re.compareTo(BigDecimal.ZERO) <= 0 || BigDecimal.valueOf(getAllowamount()).abs().compareTo(re.abs()) >= 0;
            case NOT_EQUALS:
                return re.compareTo(BigDecimal.ZERO) != 0;
            default:
                return false;
        }
    }

    /**
     * Two equal texts pass for EQUAL, LARGE_EQUALS and LESS_EQUALS unless they carry the
     * InvalidParamException prefix; unequal texts, or a missing text, pass only for NOT_EQUALS. An
     * empty text facing a numeric side that is null or FelConstant.Zero counts as equal.
     */
    private boolean isTextPass() {
        if (lefttext != null && righttext != null) {
            if (lefttext.equals(righttext)) {
                return !lefttext.contains("kd.epm.epbs.business.formula.calculate.exception.InvalidParamException: ") && getResultByOpera();
            }
            return (opera == CHKTypeEnum.NOT_EQUALS);
        }
        if (isEmptyStringAndZero(lefttext, rightresult) || isEmptyStringAndZero(righttext, leftresult)) {
            return getResultByOpera();
        }
        return (opera == CHKTypeEnum.NOT_EQUALS);
    }

    /**
     * True for the relations that accept equality, false for LARGE_THAN, LESS_THAN and NOT_EQUALS.
     */
    private boolean getResultByOpera() {
        switch (opera) {
            case EQUAL:
            case LARGE_EQUALS:
            case LESS_EQUALS:
                return true;
            default:
                return false;
        }
    }

    private boolean isEmptyStringAndZero(String text, BigDecimal number) {
        return "".equals(text) && (number == null || (number == FelConstant.Zero));
    }


    public long getSetid() {
        return setid;
    }

    public CHKTypeEnum getOpera() {
        return opera;
    }

    /**
     * Evaluates rightstatus and stores the outcome: an Exception result becomes rightFormulaErr
     * and returns false; a String marks the model as text; a BigDecimal is kept; anything else is
     * parsed from toString. A parse failure also makes it text, a NullPointerException (such as
     * from a null result) sets zero, and an ArithmeticException whose message mentions Division
     * returns false; other arithmetic errors return true with the result unset.
     */
    public boolean setRightresult(CalculateService service) {
        boolean is = true;
        Object express = null;
        try {
            express = service.evalExpress(rightstatus);
            if (express instanceof Exception) {
                rightFormulaErr = ((Exception) express).getMessage();
                return false;
            }

            if (express instanceof String) {
                isText = true;
                righttext = String.valueOf(express);
            } else {
                if (express instanceof BigDecimal) {
                    this.rightresult = (BigDecimal) express;
                } else {
                    this.rightresult = new BigDecimal(express.toString());
                }
            }
        } catch (NumberFormatException ex) {
            isText = true;
            righttext = String.valueOf(express);
        } catch (ArithmeticException e) {
            if (e.getMessage().contains("Division")) {
                is = false;
            }
        } catch (NullPointerException ire) {
            this.rightresult = BigDecimal.ZERO;
        }
        return is;
    }

    public void setRightresult(BigDecimal rightresult) {
        this.rightresult = rightresult;
    }

    /**
     * Same steps as setRightresult for the left side; because isText is shared, either side
     * turning text affects the comparison of both.
     */
    public boolean setLeftresult(CalculateService service) {
        boolean is = true;
        Object express = null;
        try {
            express = service.evalExpress(leftstatus);
            if (express instanceof Exception) {
                leftFormulaErr = ((Exception) express).getMessage();
                return false;
            }

            if (express instanceof String) {
                isText = true;
                lefttext = String.valueOf(express);
            } else {
                if (express instanceof BigDecimal) {
                    this.leftresult = (BigDecimal) express;
                } else {
                    this.leftresult = new BigDecimal(express.toString());
                }
            }
        } catch (NumberFormatException ex) {
            isText = true;
            lefttext = String.valueOf(express);
        } catch (ArithmeticException e) {
            if (e.getMessage().contains("Division")) {
                is = false;
            }
        } catch (NullPointerException ire) {
            this.leftresult = BigDecimal.ZERO;
        }
        return is;
    }

    public void setLeftresult(BigDecimal leftresult) {
        this.leftresult = leftresult;
    }

    public BigDecimal getLeftresult() {
        return leftresult;
    }

    public BigDecimal getRightresult() {
        return rightresult;
    }

    public ExpressStatus getLeftstatus() {
        return leftstatus;
    }

    public ExpressStatus getRightstatus() {
        return rightstatus;
    }

    public String getLeftformla() {
        return leftformla;
    }

    public String getRightformula() {
        return rightformula;
    }


    public void setAllowamount(double allowamount) {
        this.allowamount = allowamount;
    }

    public double getAllowamount() {
        return allowamount;
    }

    public long getTmpid() {
        return tmpid;
    }

    public void setTmpid(long tmpid) {
        this.tmpid = tmpid;
    }

    public ChkFormulaModel getCkm() {
        return ckm;
    }

    public void setCkm(ChkFormulaModel ckm) {
        this.ckm = ckm;
    }

    public void setProcess(String process) {
        this.process = process;
    }

    public String getProcess() {
        return process;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getCurrency() {
        return currency;
    }

    public String getFulllformula() {
        return fulllformula;
    }

    public void setFulllformula(String fulllformula) {
        this.fulllformula = fulllformula;
    }

    public String getFullrformula() {
        return fullrformula;
    }

    public void setFullrformula(String fullrformula) {
        this.fullrformula = fullrformula;
    }

    public boolean getJudge() {
        return judge;
    }

    public void setJudge(boolean judge) {
        this.judge = judge;
    }

    public boolean isText() {
        return isText;
    }

    public String getExpandLFormula() {
        return expandLFormula;
    }

    public void setExpandLFormula(String expandLFormula) {
        this.expandLFormula = expandLFormula;
    }

    public String getExpandRFormula() {
        return expandRFormula;
    }

    public void setExpandRFormula(String expandRFormula) {
        this.expandRFormula = expandRFormula;
    }
}

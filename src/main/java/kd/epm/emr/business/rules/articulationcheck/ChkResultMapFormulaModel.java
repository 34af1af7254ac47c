/*
 * Turns a concrete check formula and its evaluated result into a map from each formula variable to
 * the number it produced, plus a display expression with #{name} placeholders. The constructor
 * stores both strings and calls init. init first parses both strings into abstract form with one
 * shared EncoderService. It then splits the result along the abstract formula's variables.
 * Failures in the splitting step are logged, not thrown, so fields can be left null.
 */
package kd.epm.emr.business.rules.articulationcheck;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.business.rules.support.formulas.IFormula;
import kd.epm.epbs.business.rules.support.parse.ExpressParser;
import kd.epm.epbs.common.formula.EncoderService;
import kd.epm.epbs.common.formula.ParseException;
import kd.epm.epbs.common.util.Pair;

public class ChkResultMapFormulaModel extends HashMap<String, String> {

	private static final Log log = LogFactory.getLog(ChkResultMapFormulaModel.class);
	private static final long serialVersionUID = 1L;

	/**
	 * 实体具体公式
	 */
	private String concreteFormula;
	/**
	 * 校验运算的结果
	 */
	private String result;

	/**
	 * 实体抽象公式
	 */
	private String abstractFormula;
	/**
	 * 校验后的表达式
	 */
	private String formulaExpression;
	/**
	 * 结果映射
	 */
	private String resultMap;


	public final void init() {
		
		anlysis2AbstractFormula();
		try {
			analysisResult();
		} catch (Exception e) {
			log.error("analysis error!",e);
		}
	}

	public ChkResultMapFormulaModel(String concreteFormula, String result) {
		super();
		this.concreteFormula = concreteFormula;
		this.result = result;
		init();
	}

	/**
	 * 将具体公式解析为抽象公式
	 */
	public final void anlysis2AbstractFormula() {

		// Both parses run before either field is assigned. On ParseException, abstractFormula
		// becomes "A" and result keeps its concrete text; any other exception leaves
		// abstractFormula null.
		ExpressParser parser = new ExpressParser();
		EncoderService coder = new EncoderService();

		try {
			Pair<String, List<IFormula>> pair = parser.parseForArt(concreteFormula, coder);
			Pair<String, List<IFormula>> pair1 = parser.parseForArt(result, coder);
			abstractFormula = pair.p1;
			result = pair1.p1;
		} catch (ParseException e) {
			abstractFormula = "A";
		} catch (Exception e) {
			log.error("analysis error!",e);
		}
	}

	/**
	 * 按抽象公式中的变量拆分运算结果,生成变量到数值的映射及校验后的表达式
	 */
	public final void analysisResult() {
		// An evaluation error in the result text ends the step early, leaving the map empty and
		// formulaExpression null.
		if (result.contains("kd.epm.epbs.business.formula.calculate.exception.InvalidParamException: ")) {
			return;
		}
		// Function-style formulas are not split: the whole result goes under "A" and also becomes
		// the expression.
		if (isJudgeFormula(concreteFormula)) {
			formulaExpression = result;
			put("A",result);
			return;
		}
		int length = abstractFormula.length();
		// Text before the first 'A' is copied unchanged; with no 'A', the whole abstract formula
		// becomes the expression and no variables are mapped.
		int startIndex = abstractFormula.indexOf('A');
		char[] results = result.toCharArray();
		char[] formulas = abstractFormula.toCharArray();
		StringBuilder formulaExpressinSb = new StringBuilder();
		if(startIndex >= 0) {
			formulaExpressinSb.append(abstractFormula, 0, startIndex);
		} else {
		    formulaExpressinSb.append(abstractFormula);
		}
		if(startIndex >= 0) {
			StringBuilder sb = new StringBuilder();
			int currentIndex = startIndex;
			// Counts the formula characters between variables, so the result scan skips as many
			// operator characters. Example: abstract A+B with result 5+-3 maps A to 5 and B to -3,
			// giving #{A}+(#{B}).
			int difference = 0;
			StringBuilder absF = new StringBuilder();
			for (int i = startIndex; i < length; i++) {
				if (Character.isUpperCase(formulas[i]) || Character.isLowerCase(formulas[i])) {
					if(currentIndex + difference < results.length) {
						boolean isNumber = false;
						// Digits, dots, commas and one leading minus form a single number; the
						// scan stops at the last character of the result.
						while (Character.isDigit(results[currentIndex + difference]) || '.' == results[currentIndex + difference] || ',' == results[currentIndex + difference] || (!isNumber && '-' == results[currentIndex + difference])) {
							currentIndex += difference;
							difference = 0;
							sb.append(results[currentIndex]);
							isNumber = true;
							currentIndex++;
							if(currentIndex > results.length - 1) {
								currentIndex = results.length - 1;
								break;
							}
						}
					}
					absF.append(formulas[i]);
					// Consecutive letters form one variable name, such as AB.
					while (i + 1 < length && (Character.isLowerCase(formulas[i + 1]) || Character.isUpperCase(formulas[i + 1]))) {
						absF.append(formulas[i + 1]);
						i++;
					}
					if(!result.equalsIgnoreCase("false") && !result.equalsIgnoreCase("true")) {
						this.put(String.valueOf(absF), sb.toString());
					} else {
						// For a true or false result, each variable maps to that result, keyed by
						// the last letter of its name.
						this.put(String.valueOf(formulas[i]), result);
					}
					try{
						// Placeholders for negative numbers are wrapped in parentheses; an empty
						// or comma-grouped value throws NumberFormatException and gets the plain
						// placeholder.
						if(Double.valueOf(sb.toString()).compareTo(Double.valueOf(0)) < 0) {
							formulaExpressinSb.append('(');
							formulaExpressinSb.append("#{");
							formulaExpressinSb.append(absF);
							formulaExpressinSb.append('}');
							formulaExpressinSb.append(')');
						} else {
							formulaExpressinSb.append("#{");
							formulaExpressinSb.append(absF);
							formulaExpressinSb.append('}');
						}
					}catch (NumberFormatException e) {
						formulaExpressinSb.append("#{");
						formulaExpressinSb.append(absF);
						formulaExpressinSb.append('}');
					}
					sb.setLength(0);
					absF.setLength(0);
				}else if(!result.equalsIgnoreCase("false") && !result.equalsIgnoreCase("true")){
					formulaExpressinSb.append(formulas[i]);
					difference++;
				}
			}

		}
		formulaExpression = formulaExpressinSb.toString();
	}

	public static void main(String[] args) {
		ExpressParser parser = new ExpressParser();
		EncoderService coder = new EncoderService();

		Pair<String, List<IFormula>> pair = Pair.onePair(null, null);
		try {
			pair = parser.parseForArt("(11+7*(9+10))*8", coder);
		} catch (Exception e) {
		}

	}

	public String getConcreteFormula() {
		return concreteFormula;
	}

	public String getResult() {
		return result;
	}

	public String getAbstractFormula() {
		return abstractFormula;
	}

	public String getFormulaExpression() {
		return formulaExpression;
	}

	public void setResultMap(String resultMap) {
		this.resultMap = resultMap;
	}

	public String getResultMap() {
		return resultMap;
	}

	private boolean isJudgeFormula(String formula) {

		boolean isJudge = false;
		// A fixed locale makes the function-name checks case-insensitive whatever the default
		// locale is.
		formula = formula.toUpperCase(java.util.Locale.ENGLISH);
		if (formula.contains("IF(") || formula.contains("AND(") || formula.contains("OR(") || formula.contains("ROUND(")
				|| formula.contains("ABS(") || formula.contains("LEN(")) {
			isJudge = true;
		}
		return isJudge;
	}
}

/*
 * Single-method strategy contract; DIM_EXPRESS_FORMAT joins a dimension and a member with @.
 */
package kd.epm.emr.business.rules.pccalcrule.strategy;

/**
 * 折算策略类
 *
 */
@FunctionalInterface
public  interface PcCalcStrategy {

	/**
	 * 维度@成员表达式格式
	 */
	public static final String DIM_EXPRESS_FORMAT="%s@%s";


	Object handle();
}

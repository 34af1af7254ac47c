/*
 * Names of the formula language as compile-time strings, so they can serve as switch labels:
 * lower-case comparison names used inside conditions, upper-case mode functions for dimension and
 * metric cells, and the AND/OR combinators.
 */
package kd.epm.emr.business.template.expression;

public interface ExpressionConstants {

    /**
     * 逻辑表达式
     */
    String EQ = "eq";
    String NOT_EQ = "noteq";
    String IN = "in";
    String NOT_IN = "notin";
    String LIKE = "like";
    String NOT_LIKE = "notlike";
    String GT = "gt";
    String GTE = "gte";
    String LT = "lt";
    String LTE = "lte";
    String IS_NULL = "isnull";
    String NOT_NULL = "notnull";


    /**
     * 维度模式函数
     */
    String FLD_FUN_DATA = "DATA"; // 数据模式
    String FLD_FUN_FIXED ="FIXED"; // 汇总模式
    String FLD_FUN_LIST = "LIST"; // 扩展模式

    /**
     * 指标模式函数
     */
    String MTR_FUN_SUM = "SUM";
    String MTR_FUN_COUNT = "COUNT";
    String MTR_FUN_AVG = "AVG";
    String MTR_FUN_MAX = "MAX";
    String MTR_FUN_MIN = "MIN";


    /**
     * 逻辑运算符
     */
    String AND = "AND";
    String OR = "OR";

}

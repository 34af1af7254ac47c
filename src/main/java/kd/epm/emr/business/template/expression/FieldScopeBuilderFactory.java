/*
 * Maps a function name to a new builder: FIXED, DATA and LIST each get their own, and the five
 * aggregates share MetricFieldScopeBuilder. Matching is exact and case-sensitive, and unknown
 * names raise a KDBizException. A null name throws NullPointerException from the string switch.
 */
package kd.epm.emr.business.template.expression;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public class FieldScopeBuilderFactory implements ExpressionConstants {


    public static FieldScopeBuilder createBuilder(String funName) {
        switch (funName) {
            case FLD_FUN_FIXED:
                return new FixedFieldScopeBuilder();

            case FLD_FUN_DATA:
                return new DataFieldScopeBuilder();

            case FLD_FUN_LIST:
                return new ListFieldScopeBuilder();

            case MTR_FUN_SUM:
            case MTR_FUN_AVG:
            case MTR_FUN_MAX:
            case MTR_FUN_MIN:
            case MTR_FUN_COUNT:
                return new MetricFieldScopeBuilder();
        }


        throw new KDBizException(ResManager.loadKDString("不支持的函数类型: %s", "FieldScopeBuilderFactory_1", "epm-emr-business", funName));
    }

}

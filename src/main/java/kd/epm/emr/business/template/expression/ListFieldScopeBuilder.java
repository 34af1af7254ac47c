/*
 * Turns a LIST(...) function expression, with the name matched ignoring case, into a floating
 * FieldScopeDTO, and returns null for anything else. Up to three parameters are read in order: a
 * scope function, display text for the float start position, and display text for the float
 * member. Only display strings are stored here, not a numeric start position. With no parameters
 * the DTO is only marked as floating.
 */
package kd.epm.emr.business.template.expression;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.emr.business.template.areasetting.FieldScope;
import kd.epm.emr.business.template.areasetting.FieldScopeDTO;
import kd.epm.epbs.common.formula.expr.Expression;
import kd.epm.epbs.common.formula.expr.FunctionExpr;
import kd.epm.epbs.common.util.CollectionUtils;

public class ListFieldScopeBuilder implements FieldScopeBuilder {

    private final static Log log = LogFactory.getLog(ListFieldScopeBuilder.class);

    @Override
    public FieldScopeDTO build(ExpressionContext ctx, Expression expression) throws KDBizException {
        FieldScopeDTO dto = null;
        FunctionExpr func = null;
        if (expression instanceof FunctionExpr
                && "LIST".equalsIgnoreCase((func = (FunctionExpr) expression).getFuncionName())) {
            dto = createFieldScopeDTO(ctx, expression);
            dto.setFloat(true);
            if (CollectionUtils.isNotEmpty(func.getParameters())) {
                // For example, LIST(W(...), "B3", "m") passes, and a fourth parameter is an error.
                if (func.getParameters().size() > 3) {
                    throw new KDBizException(ResManager.loadKDString("表达式错误。",
                            "ListFieldScopeBuilder_1", "epm-emr-business"));
                }
                Object scopeExpr = func.getParameters().get(0);
                // Parameters that are absent are passed as null to getStringValue.
                Object floatStartPosExpr = func.getParameters().size() > 1 ? func.getParameters().get(1) : null;
                Object floatMemberExpr = func.getParameters().size() > 2 ? func.getParameters().get(2) : null;
                dto.setFloatStartPosDisplay(ExpressionTransHelper.getStringValue(floatStartPosExpr));
                dto.setFloatMemberDisplay(ExpressionTransHelper.getStringValue(floatMemberExpr));
                // A first parameter that is not a function leaves the scopes unset without an
                // error.
                if (scopeExpr instanceof FunctionExpr) {
                    List<FieldScope.ScopeEntry> scopes = new ArrayList<>(16);
                    try {
                        dto.setScopes(ExpressionTransHelper.getScopeEntries(scopes, (FunctionExpr) scopeExpr));
                    } catch (KDBizException e) {
                        throw e;
                    } catch (Exception e) {
                        log.error("ListFieldScopeBuilder#build", e);
                        throw new KDBizException(ResManager.loadKDString("表达式错误。",
                                "ListFieldScopeBuilder_1", "epm-emr-business"));
                    }
                }
            }
        }
        return dto;
    }
}

/*
 * Turns a FIXED(...) function expression, with the name matched ignoring case, into a
 * FieldScopeDTO in sum mode with the single-or-sum option shown and a default localized summary
 * title. Any other expression gives null. The optional first parameter must be a string and, when
 * not blank, replaces the title. The optional second parameter, when it is a function, is parsed
 * into scope entries. Malformed input raises KDBizException.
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
import kd.epm.epbs.common.formula.expr.StringExpr;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.StringUtils;

public class FixedFieldScopeBuilder implements FieldScopeBuilder {

    private final static Log log = LogFactory.getLog(FixedFieldScopeBuilder.class);

    @Override
    public FieldScopeDTO build(ExpressionContext ctx, Expression expression) throws KDBizException {
        FieldScopeDTO dto = null;
        FunctionExpr func = null;
        if (expression instanceof FunctionExpr
                && "FIXED".equalsIgnoreCase((func = (FunctionExpr) expression).getFuncionName())) {
            dto = createFieldScopeDTO(ctx, expression);
            dto.setShowSingleOrSum(true);
            dto.setSum(true);
            dto.setSumTitle(ResManager.loadKDString("汇总", "FixedFieldScopeBuilder_1", "epm-emr-business"));
            if (CollectionUtils.isNotEmpty(func.getParameters())) {
                Object titleExpr;
                // At most two parameters, and the first must be a StringExpr: FIXED("Total",
                // W(...)) passes, while FIXED(W(...)) fails.
                if (func.getParameters().size() > 2 || !((titleExpr = func.getParameters().get(0)) instanceof StringExpr)) {
                    throw new KDBizException(ResManager.loadKDString("表达式错误。",
                            "FixedFieldScopeBuilder_2", "epm-emr-business"));
                }
                String sumTitle = ExpressionTransHelper.getStringValue(titleExpr);
                // A blank title keeps the default title set above.
                if (StringUtils.isNotBlank(sumTitle)) {
                    dto.setSumTitle(sumTitle);
                }
                if (func.getParameters().size() > 1) {
                    Object scopeExpr = func.getParameters().get(1);
                    // A second parameter that is not a function is ignored, and no scopes are set.
                    if (scopeExpr instanceof FunctionExpr) {
                        List<FieldScope.ScopeEntry> scopes = new ArrayList<>(16);
                        try {
                            dto.setScopes(ExpressionTransHelper.getScopeEntries(scopes, (FunctionExpr) scopeExpr));
                        } catch (KDBizException e) {
                            throw e;
                        } catch (Exception e) {
                            log.error("FixedFieldScopeBuilder#build", e);
                            throw new KDBizException(ResManager.loadKDString("表达式错误。",
                                    "FixedFieldScopeBuilder_2", "epm-emr-business"));
                        }
                    }
                }
            }
        }
        return dto;
    }
}

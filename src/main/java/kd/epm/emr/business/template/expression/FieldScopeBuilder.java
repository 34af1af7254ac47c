/*
 * Contract for turning a parsed formula function into a FieldScopeDTO, with
 * FieldScopeBuilderFactory picking the implementation by function name. The default helper seeds
 * the DTO with model ids, the expression and, when a field is known, its number.
 */
package kd.epm.emr.business.template.expression;

import kd.bos.exception.KDBizException;
import kd.epm.emr.business.template.areasetting.FieldScopeDTO;
import kd.epm.epbs.common.formula.expr.Expression;

/**
 * 表达式解析类
 *
 */
public interface FieldScopeBuilder {

    FieldScopeDTO build(ExpressionContext ctx, Expression expression) throws KDBizException;

    /**
     * ctx must not be null, since its getters are called without a check.
     */
    default FieldScopeDTO createFieldScopeDTO(ExpressionContext ctx, Expression expression){
        FieldScopeDTO dto = new FieldScopeDTO();

        dto.setModelId(ctx.getModelId());
        dto.setBizModelId(ctx.getBizModelId());
        dto.setExpression(expression);

        if(ctx.getFieldBean()!= null) {
            dto.setFieldNum(ctx.getFieldBean().getNumber());
        }

        return dto;
    }

}

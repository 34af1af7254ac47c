/*
 * Turns a parsed DATA(...) call into a FieldScopeDTO that holds one equality condition on its
 * first argument. Anything else returns null: no context, an expression that is not a function
 * call, another function name, or no parameters. The DTO is seeded by createFieldScopeDTO and
 * marked non-summary. The condition is added only when the context carries a field, and for
 * enum-typed fields its display text is looked up through SpreadDataModelUtil.
 */
package kd.epm.emr.business.template.expression;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.emr.business.template.SpreadDataModelUtil;
import kd.epm.emr.business.template.areasetting.FieldScope;
import kd.epm.emr.business.template.areasetting.FieldScopeDTO;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.formula.expr.Expression;
import kd.epm.epbs.common.formula.expr.FunctionExpr;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.EnumValueBean;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.Tuple;

public class DataFieldScopeBuilder implements FieldScopeBuilder {
    private static final Log log = LogFactory.getLog(DataFieldScopeBuilder.class);
    @Override
    public FieldScopeDTO build(ExpressionContext ctx, Expression expression) throws KDBizException {
        if (ctx == null || !(expression instanceof FunctionExpr)) {
            return null;
        }

        FunctionExpr func = (FunctionExpr) expression;
        List<Object> params = func.getParameters();
        if (!ExpressionConstants.FLD_FUN_DATA.equals(func.getFuncionName())
                || !CollectionUtils.isNotEmpty(params)) {
            return null;
        }

        // A StringExpr argument gives its unquoted text; a null first argument returns null.
        String param = ExpressionTransHelper.getStringValue(params.get(0));
        if(param == null) return null;

        FieldScopeDTO dto = createFieldScopeDTO(ctx, expression);

        dto.setSum(false);

        BizModelFieldBean fieldBean = ctx.getFieldBean();
        // Without a field bean the DTO is returned with no scopes.
        if (fieldBean != null) {
            String dispValue = param, value = param;

            // 对于枚举字段，转换为名称
            if (BizModelErDataTypeEnum.ENUMTP == fieldBean.getDataType()) {
                // The stored value stays the raw code and only the display text becomes the enum
                // name, so a failed lookup leaves the code on both.
                Tuple<String, EnumValueBean, String> enumValue = SpreadDataModelUtil
                        .getEnumValue(ctx.getModelId(), fieldBean.getEnumId(), dispValue);
                if (enumValue != null && enumValue.p2 != null) {
                    dispValue = enumValue.p2.getNameString();
                }
            }

            dto.setScopes(Lists.newArrayList(new FieldScope.ScopeEntry("=", value, dispValue, false)));
        }

        return dto;
    }
}

/*
 * Builds a metric FieldScopeDTO from a function expression whose name is in
 * ExpressionTransHelper.MTR_FUNCTIONS, and returns null for anything else. Only SUM is accepted,
 * and other names in that set raise a not-supported error. SUM takes a field number and an
 * optional scope function. The field number must resolve to a field bean for the context's model
 * and business model before the DTO is created. The DTO is then flagged as metric, given the field
 * number, and given scope entries when the second parameter is a function.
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
import kd.epm.epbs.common.model.bean.relation.RelationModelBeanProvider;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.StringUtils;

public class MetricFieldScopeBuilder implements FieldScopeBuilder, ExpressionConstants {

    private final static Log log = LogFactory.getLog(MetricFieldScopeBuilder.class);

    @Override
    public FieldScopeDTO build(ExpressionContext ctx, Expression expression) throws KDBizException {
        FieldScopeDTO dto = null;
        FunctionExpr func;
        if (expression instanceof FunctionExpr
                && ExpressionTransHelper.MTR_FUNCTIONS.contains((func = (FunctionExpr) expression).getFuncionName())) {
            String funcName = func.getFuncionName();
            if (!"SUM".equals(funcName)) {
                throw new KDBizException(String.format(ResManager.loadKDString("函数%s暂不支持。",
                        "MetricFieldScopeBuilder_1", "epm-emr-business"), funcName));
            }
            List<Object> params = func.getParameters();
            String fieldNum = null;
            // Requires one or two parameters and a first parameter with a non-empty string value:
            // SUM("amount") passes, while SUM() and three-parameter calls fail.
            if (params == null || CollectionUtils.isEmpty(params)
                    || params.size() > 2 || StringUtils.isEmpty(fieldNum = ExpressionTransHelper.getStringValue(params.get(0)))) {
                throw new KDBizException(ResManager.loadKDString("表达式错误。",
                        "MetricFieldScopeBuilder_2", "epm-emr-business"));
            }
            // validate field num
            if (RelationModelBeanProvider.getRelationFieldBean(ctx.getModelId(), ctx.getBizModelId(), fieldNum) == null) {
                throw new KDBizException(ResManager.loadKDString("请输入正确的度量字段编码。",
                        "MetricFieldScopeBuilder_3", "epm-emr-business"));
            }
            dto = createFieldScopeDTO(ctx, expression);
            dto.setMetric(true);
            dto.setFieldNum(fieldNum);
            // Scopes come only from a second parameter, and only when it is a function; otherwise
            // the DTO has no scopes.
            if (params.size() == 2) {
                Object scopeExpr = params.get(1);
                if (scopeExpr instanceof FunctionExpr) {
                    List<FieldScope.ScopeEntry> scopes = new ArrayList<>(16);
                    try {
                        dto.setScopes(ExpressionTransHelper.getScopeEntries(scopes, (FunctionExpr) scopeExpr));
                    } catch (KDBizException e) {
                        throw e;
                    } catch (Exception e) {
                        log.error("MetricFieldScopeBuilder#build", e);
                        throw new KDBizException(ResManager.loadKDString("表达式错误。",
                                "MetricFieldScopeBuilder_2", "epm-emr-business"));
                    }
                }
            }
        }
        return dto;
    }
}

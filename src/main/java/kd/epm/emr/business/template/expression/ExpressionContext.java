/*
 * Carries the ids, field and function name from exprStr2FieldScope to a FieldScopeBuilder. Values
 * are fixed in the constructor and there are no setters. The field bean may be null, and builders
 * check it before reading it.
 */
package kd.epm.emr.business.template.expression;

import kd.epm.epbs.common.model.bean.BizModelFieldBean;

/**
 * 将元数据信息传递到函数处理的上下文类
 *
 */
public class ExpressionContext {
    private long modelId;
    private long bizModelId;
    private BizModelFieldBean fieldBean;
    private String funcName;

    public ExpressionContext(long modelId, long bizModelId, BizModelFieldBean fieldBean, String funcName) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
        this.fieldBean = fieldBean;
        this.funcName = funcName;
    }

    public long getModelId() {
        return modelId;
    }

    public long getBizModelId() {
        return bizModelId;
    }

    public BizModelFieldBean getFieldBean() {
        return fieldBean;
    }

    public String getFuncName() {
        return funcName;
    }

}

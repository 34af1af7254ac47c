/*
 * Resolves raw adjustment inputs into money nodes or into sets of dimension member nodes by
 * delegating to handlers from InputHandlerFactory. Each handler is created on first use and then
 * reused for the life of the reader, and all of them share the reader's context.
 */
package kd.epm.emr.business.adjust.input;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.emr.business.adjust.factory.InputHandlerFactory;
import kd.epm.emr.business.adjust.input.handler.IInputHandler;
import kd.epm.emr.business.adjust.input.node.CurrencyMoneyNode;
import kd.epm.emr.business.adjust.input.node.DimMemberNode;
import kd.epm.emr.business.adjust.model.context.AdjustOperationContext;
import kd.epm.epbs.common.enums.model.DimTypeEnum;

public class AdjustInputMemberReader {
    private AdjustOperationContext ctx;
    /**
     * Both kinds of handler live in this one map: the money handler under its String sign and
     * dimension handlers under their Long dimension id, so the two key types cannot collide.
     */
    private final Map<Object, IInputHandler> invokeHandlerMap = Maps.newHashMap();

    public AdjustInputMemberReader(AdjustOperationContext ctx) {
        this.ctx = ctx;
    }

    private <T> T resolveInputValue(String sign, Object inputValue) {
        return this.<T>getHandler(sign).resolveInputValue(inputValue);
    }

    private <T> IInputHandler<T> getHandler(String sign) {
        return invokeHandlerMap.computeIfAbsent(sign, (s) -> InputHandlerFactory.getHandler(sign, getDefaultctx()));
    }

    public CurrencyMoneyNode resolveInputMoney(CurrencyMoneyNode inputValue) {
        return (CurrencyMoneyNode) resolveInputValue("CommonMoney", inputValue);
    }

    /**
     * The first call for a dimension id fixes that handler's dimType and viewIdList; later calls
     * with the same id reuse it and ignore those arguments.
     */
    public Set<DimMemberNode> resolveDimInputValue(DimTypeEnum dimType, long dimId, List<Long> viewIdList, Object inputValue) {
        return (Set<DimMemberNode>) this.invokeHandlerMap.computeIfAbsent(dimId, (s) -> InputHandlerFactory.getDimInputHandler(getDefaultctx(), dimType, dimId, viewIdList)).resolveInputValue(inputValue);
    }

    /**
     * When no context was supplied, a context built from 0L is created on first call and kept for
     * later calls.
     */
    public AdjustOperationContext getDefaultctx() {
        if(this.ctx == null) {
            this.ctx = new AdjustOperationContext(0L);
        }
        return this.ctx;
    }

}

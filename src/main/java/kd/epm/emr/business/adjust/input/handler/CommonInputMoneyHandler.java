/*
 * Normalizes an entered money node in place. A zero total clears debit, credit and total;
 * otherwise the total is rounded and copied to exactly one side, as is to debit or negated to
 * credit.
 */
package kd.epm.emr.business.adjust.input.handler;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.epm.emr.business.adjust.input.node.CurrencyMoneyNode;
import kd.epm.emr.business.adjust.model.context.AdjustOperationContext;
import kd.epm.emr.common.adjust.util.AdjustCommonUtil;

public class CommonInputMoneyHandler implements IInputHandler<CurrencyMoneyNode> {
    private final AdjustOperationContext ctx;

    public CommonInputMoneyHandler(AdjustOperationContext ctx) {
        this.ctx = ctx;
    }

    @Override
    public CurrencyMoneyNode resolveInputValue(Object input) {
        // Anything other than a CurrencyMoneyNode yields null.
        if(input instanceof CurrencyMoneyNode) {
            CurrencyMoneyNode moneyNode = (CurrencyMoneyNode) input;
            if (AdjustCommonUtil.isZeroBigDecimal(moneyNode.getSummoney())) {
                moneyNode.setDebit(null);
                moneyNode.setCredit(null);
                moneyNode.setSummoney(null);
            } else {
                // Rounds to fourteen decimal places, half up: 1.000000000000005 becomes
                // 1.00000000000001.
                int newScale = 14;
                BigDecimal newSummoney = moneyNode.getSummoney().setScale(newScale, RoundingMode.HALF_UP);
                moneyNode.setSummoney(newSummoney);
                boolean isDebit = moneyNode.isDebitDirect(_ctx().getModelId(), _ctx().getBizModelId());
                // The side is chosen in this order: a non-zero debit already on the node, then a
                // non-zero credit, then the node's debit direction for the model and business
                // model. Example: total 100 with only credit filled gives credit -100 and debit
                // null.
                if (!AdjustCommonUtil.isZeroBigDecimal(moneyNode.getDebit())) {
                    moneyNode.setDebit(moneyNode.getSummoney());
                    moneyNode.setCredit(null);
                } else if (!AdjustCommonUtil.isZeroBigDecimal(moneyNode.getCredit())) {
                    moneyNode.setCredit(moneyNode.getSummoney().negate());
                    moneyNode.setDebit(null);
                } else if (isDebit) {
                    moneyNode.setDebit(moneyNode.getSummoney());
                    moneyNode.setCredit(null);
                } else {
                    moneyNode.setCredit(moneyNode.getSummoney().negate());
                    moneyNode.setDebit(null);
                }
            }
            return moneyNode;
        }
        return null;
    }
    public AdjustOperationContext _ctx() {
        return ctx;
    }

}

/*
 * Shared base for amortization factor strategies: it keeps the context given at construction and
 * serves both that context and its rows, so subclasses only have to build the factor maps.
 */
package kd.epm.emr.business.rules.sharerule.strategy;

import java.util.List;

import kd.bos.algo.Row;
import kd.epm.emr.business.rules.sharerule.context.AmortizeFactorContext;

public abstract class AbstractAmortizeFactorStrategy implements AmortizeFactorStrategy {

    protected final AmortizeFactorContext amortizeFactorContext;

    public AbstractAmortizeFactorStrategy(AmortizeFactorContext amortizeFactorContext) {
        this.amortizeFactorContext = amortizeFactorContext;
    }

    @Override
    public AmortizeFactorContext getAmortizeFactorContext() {
        return amortizeFactorContext;
    }

    @Override
    public List<Row> getFactorRows() {
        return amortizeFactorContext.getRows();
    }

}

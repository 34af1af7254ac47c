/*
 * Chooses the amortization factor strategy from the amortize method code held in the context and
 * hands that same context to the chosen strategy. Only the AVERAGE and CUSTOM codes are
 * recognised. All methods are static, so callers use the class directly.
 */
package kd.epm.emr.business.rules.sharerule.factory;

import kd.epm.emr.business.enums.ShareFactorAmortizeMethodEnum;
import kd.epm.emr.business.rules.sharerule.context.AmortizeFactorContext;
import kd.epm.emr.business.rules.sharerule.strategy.AmortizeFactorStrategy;
import kd.epm.emr.business.rules.sharerule.strategy.AverageAmortizeFactorStrategy;
import kd.epm.emr.business.rules.sharerule.strategy.CustomAmortizeFactorStrategy;

public class AmortizeFactorStrategyFactory {
    
    private AmortizeFactorStrategyFactory() {
        // 私有构造函数防止实例化
    }
    
    /**
     * Checks the AVERAGE code first, then CUSTOM; a code matching neither, for example an unset
     * method, ends in IllegalArgumentException with the code in its text.
     */
    public static AmortizeFactorStrategy getStrategy(AmortizeFactorContext context) {
        String amortizeMethod = context.getAmortizeMethod();
        if(ShareFactorAmortizeMethodEnum.AVERAGE.getCode().equals(amortizeMethod)) {
            return new AverageAmortizeFactorStrategy(context);
        } else if(ShareFactorAmortizeMethodEnum.CUSTOM.getCode().equals(amortizeMethod)) {
            return new CustomAmortizeFactorStrategy(context);
        } else {
            throw new IllegalArgumentException("Invalid amortize method: " + amortizeMethod);
        }
    }
}

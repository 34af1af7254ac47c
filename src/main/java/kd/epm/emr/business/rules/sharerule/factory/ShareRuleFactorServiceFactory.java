/*
 * Picks the factor service for a share rule factor model by its type. Only the AMORTIZE type is
 * handled, yielding an AmortizeFactorService built on that model.
 */
package kd.epm.emr.business.rules.sharerule.factory;

import kd.epm.emr.business.enums.ShareFactorTypeEnum;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleFactorModel;
import kd.epm.emr.business.rules.sharerule.service.AbstractShareRuleFactorService;
import kd.epm.emr.business.rules.sharerule.service.AmortizeFactorService;

/**
 * 分摊因子服务工厂
 */
public class ShareRuleFactorServiceFactory {
    public static AbstractShareRuleFactorService getFactorService(ShareRuleFactorModel shareRuleFactorModel) {
        // Identity comparison suits enum constants, so a null or any other type fails the check
        // and reaches the IllegalArgumentException.
        if (ShareFactorTypeEnum.AMORTIZE == shareRuleFactorModel.getType()) {
            return new AmortizeFactorService(shareRuleFactorModel);
        } else {
            throw new IllegalArgumentException("Invalid factor type: " + shareRuleFactorModel.getType());
        }

    }
}

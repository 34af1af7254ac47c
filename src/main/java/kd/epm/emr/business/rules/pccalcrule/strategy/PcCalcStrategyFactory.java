/*
 * Turns each logic entry of the rule model's page view into a calculation strategy chosen by its
 * method code. Order is kept, and one strategy is produced per entry. A code that does not
 * resolve, or resolves to a method with no case here, throws KDBizException, so no list is
 * returned at all.
 */
package kd.epm.emr.business.rules.pccalcrule.strategy;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.emr.business.enums.PcCalcMethodEnum;
import kd.epm.emr.business.rules.pccalcrule.models.PcCalcLogicEntiesPageVo;
import kd.epm.emr.business.rules.pccalcrule.models.PcCalcRuleModel;

/**
 * 折算策略工厂类
 *
 */
public class PcCalcStrategyFactory {
	public static List<PcCalcStrategy> getPcCalcStrategies(PcCalcRuleModel pcCalcRuleModel) {

		return pcCalcRuleModel.getPcCalcLogicPageVo()
				.getLogicEnties()
				.stream()
				.map(pcCalcLogicEntiesPageVo -> {
					// getEnumByCode may give null for an unknown code; that case and the default
					// case both drop through to the throw below, whose message carries the raw
					// code.
					PcCalcMethodEnum pcMethod=PcCalcMethodEnum.getEnumByCode(pcCalcLogicEntiesPageVo.getPcMethod());
					if(pcMethod!=null) {
						switch (pcMethod){
							case PCPRE_RATE:return new BeforeCalc(pcCalcRuleModel, pcCalcLogicEntiesPageVo);
							case PCPRECURR_RATE:return new CurrentPeriodBeforeCalc(pcCalcRuleModel, pcCalcLogicEntiesPageVo);
							case PCPREYTD_RATE:return new CurrentYearBeforeCalc(pcCalcRuleModel, pcCalcLogicEntiesPageVo);
							case PCLAST_CHG_RATE:return new LastPeriodAfterCalcAndCurPeriodBeforeCalc(pcCalcRuleModel, pcCalcLogicEntiesPageVo);
							case PCBEGYR_YTD_RATE:return new LastYearAfterCalcAndCurYearBeforeCalc(pcCalcRuleModel, pcCalcLogicEntiesPageVo);
							default:
									//nothing to do
						}
					}
					throw new KDBizException(String.format(ResManager.loadKDString("当前折算方式“%s”不支持，请检查配置。", "PcCalcStrategy_1", "epm-emr-business", new Object[0])
							, pcCalcLogicEntiesPageVo.getPcMethod()));

				}).collect(Collectors.toList());


	}

}

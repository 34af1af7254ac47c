/*
 * Exposes exchange-rate synchronization through the SDK service interface by delegating to
 * ExchangeRateSyncHelper and turning the outcome into an EpmResult. Success gives code 200 with
 * data true. Any exception gives code 500 with data false after logging the parameter serialized
 * as JSON.
 */
package kd.epm.emr.business.exchangerate.sdk;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.emr.business.exchangerate.ExchangeRateSyncHelper;
import kd.epm.epbs.common.util.JSONUtils;
import kd.sdk.epm.emr.model.EmrRateParameter;
import kd.sdk.epm.emr.service.exchangerate.IExchangeRateService;
import kd.sdk.epm.service.EpmResult;

/**
 * 汇率相关服务接口实现类
 */
public class ExchangeRateService implements IExchangeRateService {
    private static final Log log = LogFactory.getLog(ExchangeRateService.class);

    /**
     * 成功返回码
     */
    public static final int SUCCESS_CODE = 200;
    /**
     * 错误返回码
     */
    public static final int ERROR_CODE = 500;

    @Override
    public EpmResult<Boolean> syncExchangeRate(EmrRateParameter parameter) {
        try {
            ExchangeRateSyncHelper.syncExchangeRate(parameter);
            return new EpmResult<>(SUCCESS_CODE,
                ResManager.loadKDString("汇率同步成功", "ExchangeRateService_5",
                    "epm-emr-business", new Object[0]),
                true);
        } catch (KDBizException e) {
            // A business exception's own message goes back to the caller unchanged. Any other
            // exception is reported with a localized message that embeds its text.
            log.error("汇率同步失败，参数: " + JSONUtils.toString(parameter), e);
            return new EpmResult<>(ERROR_CODE, e.getMessage(), false);
        } catch (Exception e) {
            log.error("汇率同步异常，参数: " + JSONUtils.toString(parameter), e);
            return new EpmResult<>(ERROR_CODE,
                ResManager.loadKDString("汇率同步处理异常: %s",
                    "ExchangeRateService_6", "epm-emr-business", new Object[]{e.getMessage()}),
                false);
        }
    }

}

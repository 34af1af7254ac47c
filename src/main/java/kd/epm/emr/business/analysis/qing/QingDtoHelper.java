/*
 * Turns light-analysis results and errors into what the front end receives. dealException records
 * an exception on a result object as error code 1001 for business exceptions or 1002 otherwise,
 * with a localized message wrapping the exception text. getJSONData logs the result under a label
 * and returns it serialized with SerializationUtils.
 */
package kd.epm.emr.business.analysis.qing;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.emr.business.analysis.qing.base.ResultBase;
import kd.epm.emr.business.analysis.qing.dto.GetDataResult;

/**
 * QING发送结果给前端
 * 
 */
public class QingDtoHelper {

  private static final Log log = LogFactory.getLog(QingDtoHelper.class);

  public static void dealException(Exception ex, ResultBase resultDto) {
    log.error("emr qing dealException fail:", ex);
    resultDto.setErrorCode(1002);
    if (ex instanceof KDBizException) {
      resultDto.setErrorCode(1001);
    }
    resultDto.setErrorMsg(String
        .format(ResManager.loadKDString("轻分析服务接口错误：%1$s。", "QingHelper_0", "epm-emr-business", new Object[0]), ex.getMessage()));
  }

  public static String getJSONData(String tips, ResultBase resultDto) {
    try {
      // Data results are logged only by row count, so large payloads stay out of the log. Logging
      // failures are caught and never block the returned JSON.
      if (resultDto instanceof GetDataResult) {
        log.info("QingCheckHelper."+tips+" Result: " + ((GetDataResult)resultDto).getData().size());
      } else {
        log.info("QingCheckHelper."+tips+" Result: " + JSON.toJSONString(resultDto));
      }
    } catch (Exception ex) {
      log.error("QingCheckHelper getJSONData Result", ex);
    }
    return SerializationUtils.toJsonString(resultDto);
  }
}

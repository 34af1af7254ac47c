/*
 * Validates and unpacks request parameters for light-analysis calls. check rejects a null map and
 * logs the parameters as JSON under the given label; a logging failure is only recorded and does
 * not stop the request. The three id getters each read a primary key, fall back to an alternative
 * key, and throw a localized KDBizException when neither holds an id that LongUtil.isvalidLong
 * accepts. getDimFiled loads a data-model field and accepts it only when it exists and carries a
 * dimension bean.
 */
package kd.epm.emr.business.analysis.qing;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.emr.business.adanalytics.base.AdanalyticsModelHelper;
import kd.epm.emr.common.util.TypeUtils;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.util.LongUtil;

/**
 * 轻分析校验
 * 
 */
public class QingCheckHelper {

  private static final Log log = LogFactory.getLog(QingCheckHelper.class);

  public static void check(Map<String, Object> params, String tips) {
    if (params == null) {
      throw new KDBizException(
          ResManager.loadKDString("请求参数为空或不存在。", "QingHelper_1", "epm-emr-business", new Object[0]));
    }
    try {
        log.info("QingCheckHelper."+tips+" params:" + JSON.toJSONString(params));
    } catch (Exception ex) {
      log.error("QingCheckHelper params log failed", ex);
    }
  }

  /**
   * params is read without a null check, so call check first. When modelId is missing or not
   * valid, databaseId is used instead.
   */
  public static Long checkAndGetModelId(Map<String, Object> params) {
    Long modelId = TypeUtils.convertToLong(params.get("modelId"));
    if (!LongUtil.isvalidLong(modelId)) {
      modelId = TypeUtils.convertToLong(params.get("databaseId"));
    }
    if (!LongUtil.isvalidLong(modelId)) {
      throw new KDBizException(
              ResManager.loadKDString("体系id参数为空或不存在。", "QingHelper_2", "epm-emr-business", new Object[0]));
    }
    return modelId;
  }
  public static Long checkAndGetBizModelId(Map<String, Object> params) {
    Long modelId = TypeUtils.convertToLong(params.get("bizModelId"));
    if (!LongUtil.isvalidLong(modelId)) {
      modelId = TypeUtils.convertToLong(params.get("cubeId"));
    }
    if (!LongUtil.isvalidLong(modelId)) {
      throw new KDBizException(
              ResManager.loadKDString("数据模型id参数为空或不存在。", "QingHelper_3", "epm-emr-business", new Object[0]));
    }
    return modelId;
  }
   /**
    * This follows the same pattern: fieldId first, then dimensionId as the fallback.
    */
   public static Long checkAndGetFieldId(Map<String, Object> params) {
    Long modelId = TypeUtils.convertToLong(params.get("fieldId"));
    if (!LongUtil.isvalidLong(modelId)) {
      modelId = TypeUtils.convertToLong(params.get("dimensionId"));
    }
    if (!LongUtil.isvalidLong(modelId)) {
      throw new KDBizException(
              ResManager.loadKDString("字段id参数为空或不存在。", "QingHelper_4", "epm-emr-business", new Object[0]));
    }
    return modelId;
  }

    public static BizModelFieldBean getDimFiled(Long modelId, Long bizModelId, Long fieldId) {
      BizModelFieldBean fieldBean= AdanalyticsModelHelper.getRelationFiled(modelId,bizModelId,fieldId);
        if (fieldBean == null) {
            throw new KDBizException(
                    ResManager.loadKDString("字段不存在。", "QingHelper_5", "epm-emr-business", new Object[0]));
        }
        // Only fields with a dimension bean can open the dimension popup, so a plain field is
        // rejected with its own message.
        if(fieldBean.getDimensionBean()==null){
            throw new KDBizException(
                    ResManager.loadKDString("字段非维度字段，不能进行维度F7弹窗操作。", "QingHelper_6", "epm-emr-business", new Object[0]));
        }
        return fieldBean;
    }
}

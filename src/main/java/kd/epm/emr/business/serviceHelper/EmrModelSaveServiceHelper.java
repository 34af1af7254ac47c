/*
 * Write-side wrapper around BizModelSaveServiceHelper for report data. Every operation first runs
 * field-mapping conversion on the request and then delegates the DML. It throws KDBizException
 * when the response is unsuccessful, and only after that check writes a data-trace log, and only
 * for relation models whose request carries trace info. saveDataForReport also attaches trace info
 * with a new id and picks a full save or full upsert for relation models. executeByType dispatches
 * a DmlTypeEnum to the matching operation.
 */
package kd.epm.emr.business.serviceHelper;

import java.util.Collections;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DBServiceHelper;
import kd.epm.emr.business.report.helper.BizDataSaveUtil;
import kd.epm.emr.business.serviceHelper.enums.DmlTypeEnum;
import kd.epm.emr.business.serviceHelper.model.EmrModelCUDRequest;
import kd.epm.epbs.business.datatrace.DataTraceHelper;
import kd.epm.epbs.business.datatrace.model.TraceInfoParam;
import kd.epm.epbs.business.mservice.BizDataModelCUDResponse;
import kd.epm.epbs.business.mservice.helper.BizModelSaveServiceHelper;

public class EmrModelSaveServiceHelper {

  /**
   * Save data model with field mapping conversion
   *
   * @param request         Model CUD request for the save operation
   * @param traceInfoParam  Trace information parameter for the operation
   * @param isRelationList  Flag to indicate save mode
   * @return BizDataModelCUDResponse Response containing operation result and error details
   */
  public static BizDataModelCUDResponse saveDataForReport(EmrModelCUDRequest request,
                                                          TraceInfoParam traceInfoParam,
                                                          boolean isRelationList) {
    // Trace info is optional. When given, it is attached and gets a new global long id before
    // conversion, so the trace logged after a successful save carries that id.
    if (traceInfoParam != null) {
      request.setTraceInfo(traceInfoParam);
      traceInfoParam.setId(DBServiceHelper.genGlobalLongId());
    }
    // 字段映射转换
    EmrConvertProcessHelper.convertProcess(request);
    BizDataSaveUtil.printRequest(request, true);
    BizDataModelCUDResponse response;
    // For relation models, isRelationList true selects saveFull and false selects upsertFull.
    // Non-relation models always use plain save, whatever the flag says.
    if (request.getBizModel().isRelationModel()) {
      if (isRelationList) {
        response = BizModelSaveServiceHelper.saveFull(request);
      }
      else {
        response = BizModelSaveServiceHelper.upsertFull(request);
      }
    }
    else {
      response = BizModelSaveServiceHelper.save(request);
    }

    // The response is printed before the success check, so failed saves are logged too.
    BizDataSaveUtil.printResponse(response);
    checkResponse(response);
    // Runs only after checkResponse passes; a failed save throws first and writes no trace.
    logDataTrace(request);
    return response;
  }

  /**
   * Sets up no trace info of its own, so a trace is logged only if the caller already put trace
   * info on a relation-model request.
   */
  public static BizDataModelCUDResponse save(EmrModelCUDRequest request) {
    //是否需要转换做数据权限过滤
    EmrConvertProcessHelper.convertProcess(request);
    BizDataModelCUDResponse response = BizModelSaveServiceHelper.save(request);
    //对结果进行检查，失败时抛异常
    checkResponse(response);
    logDataTrace(request);
    return response;
  }

  private static void logDataTrace(EmrModelCUDRequest request) {
    // Both conditions must hold: a non-relation model never logs a trace, even when trace info is
    // present.
    if (request.getBizModel().isRelationModel()
        && request.getTraceInfo() != null) {
      DataTraceHelper.logDataTrace(Collections.singletonList(request.getTraceInfo()));
    }
  }

  /**
   * delete data
   * @param request
   * @return
   */
  public static BizDataModelCUDResponse delete(EmrModelCUDRequest request) {
    EmrConvertProcessHelper.convertProcess(request);
    BizDataModelCUDResponse response = BizModelSaveServiceHelper.delete(request);
    checkResponse(response);
    logDataTrace(request);
    return response;
  }

  /**
   * insert data
   * @param request
   * @return
   */
  public static BizDataModelCUDResponse insert(EmrModelCUDRequest request) {
    EmrConvertProcessHelper.convertProcess(request);
    BizDataModelCUDResponse response = BizModelSaveServiceHelper.insert(request);
    checkResponse(response);
    logDataTrace(request);
    return response;
  }

  /**
   * update data
   * @param request
   * @return
   */
  public static BizDataModelCUDResponse update(EmrModelCUDRequest request) {
    EmrConvertProcessHelper.convertProcess(request);
    BizDataModelCUDResponse response = BizModelSaveServiceHelper.update(request);
    checkResponse(response);
    logDataTrace(request);
    return response;
  }

  /**
   * update insert data
   * @param request
   * @return
   */
  public static BizDataModelCUDResponse upsert(EmrModelCUDRequest request) {
    EmrConvertProcessHelper.convertProcess(request);
    BizDataModelCUDResponse response = BizModelSaveServiceHelper.upsert(request);
    checkResponse(response);
    logDataTrace(request);
    return response;
  }

  private static void checkResponse(BizDataModelCUDResponse response) {
    //对结果进行检查，失败时抛异常
    if (!response.isSuccess()) {
      throw new KDBizException(
          new ErrorCode(String.valueOf(response.getCode()), response.getMessage()));
    }
  }

  /**
   * 执行数据操作
   * @param request 请求对象
   * @param type 操作类型
   * @return 执行结果
   */
  public static BizDataModelCUDResponse executeByType(EmrModelCUDRequest request, DmlTypeEnum type) {
    // Any type not listed here throws.
    switch (type) {
      case INSERT:
        return insert(request);
      case UPDATE:
        return update(request);
      case DELETE:
        return delete(request);
      case SAVE:
        // SAVE maps to plain save, not saveDataForReport, so no trace id is generated and no full
        // save is chosen for relation models.
        return save(request);
      default:
        throw new KDBizException(ResManager.loadKDString("不支持的DML类型", "EmrModelSaveServiceHelper_1", "epm-emr-business"));
    }
  }

}

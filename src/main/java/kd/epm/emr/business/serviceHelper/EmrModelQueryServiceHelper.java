/*
 * Wraps the base model query service for report reads. Each single or stream query may first
 * convert the request for permission processing. It then adds data-permission filters unless the
 * user has root permission on the model, and may assign a fresh session id. The query itself goes
 * to BizModelQueryServiceHelper, and for converted requests the illegal rows are removed from the
 * response afterwards. The request object is changed in place, so these steps run in a fixed
 * order: conversion, then permission filters, then session, then the query. The batch path runs
 * the same steps per request. close ends a session through the base helper.
 */
package kd.epm.emr.business.serviceHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.dataperm.EmrRefModelPermHandler;
import kd.epm.emr.business.serviceHelper.model.EmrModelRequest;
import kd.epm.emr.business.serviceHelper.model.EmrQueryConvertProcessContext;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.business.mservice.BizDataModelResponse;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.mservice.helper.BizModelQueryServiceHelper;
import kd.epm.epbs.business.mservice.helper.QueryBatchHandler;
import kd.epm.epbs.business.permission.data.context.EpbsPermContext;
import kd.epm.epbs.business.permission.data.context.PermContext;
import kd.epm.epbs.business.permission.data.factory.DimPermFactory;
import kd.epm.epbs.business.permission.data.service.RelationalModelPermService;
import kd.epm.epbs.business.permission.model.ModelPermHelper;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.cache.permset.bean.RefModelPermBean;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.util.GlobalIdUtil;

/**
 * 结果穿透只读接口Helper
 * 控制编制访问模型接口的一些报表特定的功能行为
 * 实际调用BizModelQueryServiceHelper
 *
 */
public class EmrModelQueryServiceHelper {

  /**
   * Used only by close to log which session is being closed.
   */
  private static final Log log = LogFactory.getLog(EmrModelQueryServiceHelper.class);

  /**
   * 根据MDL查询请求执行查询
   *
   * @param request 查询请求对象，{@link EmrModelRequest}
   * @return 查询响应对象，{@link BizDataModelResponse}
   */
  public static BizDataModelResponse query(EmrModelRequest request) {
    //是否需要转换做数据权限过滤
    Optional<EmrQueryConvertProcessContext> convertContext = handleConvertProcess(request);
    //是否需要基于报表的数据权限做数据过滤
    handlePermissionFilter(request);
    //是否需要生成session，为后面分页查出在内存里
    generateSessionId(request);
    //实际执行查询
    BizDataModelResponse response = BizModelQueryServiceHelper.query(request);
    //对查询结果进行检查，失败时抛异常
    checkResponse(response);
    //对非法行进行清理
    convertContext.filter(EmrQueryConvertProcessContext::isNeedFilterData)
        .ifPresent(
            context -> EmrConvertProcessHelper.filterIllegeRows(context, response, request.getBizModel()));
    return response;
  }

  /**
   * if request need gen session ,gen it.
   * @param request
   */
  private static void generateSessionId(EmrModelRequest request) {
    // When the flag is off, any session already on the request is passed to the query unchanged.
    if (request.isGenerateNewSession()) {
      request.setSession(GlobalIdUtil.genStringId());
    }
  }

  /**
   * Runs the batch conversion once for the whole map, then adds permission filters and a session
   * to each request, then issues one batch query. Illegal rows are removed only for keys whose
   * context exists and needs filtering and whose response is present and successful. Responses are
   * not passed through checkResponse here, so an unsuccessful response comes back in the map as it
   * is instead of raising an exception.
   */
  public static Map<String, BizDataModelResponse> queryBatch(
      Map<String, EmrModelRequest> requests,
      QueryBatchHandler handler) {

    // 2. 转换查询请求
    Map<String, EmrQueryConvertProcessContext> contextMap = handleBatchConvertProcess(
        requests);
    // 批量处理权限过滤
    requests.forEach((k, v) -> {
      // Adds this request's own permission filters to its filter list before the batch query reads
      // the map.
      handlePermissionFilter(v);
      generateSessionId(v);
    });

    // 3. 调用底层批量查询
    Map<String, BizDataModelResponse> responseMap = BizModelQueryServiceHelper.queryBatch(requests,
        handler);

    // 4. 转换结果批量过滤非法行
    Optional.ofNullable(contextMap).ifPresent(contexts -> contexts.forEach((key, context)

        -> Optional.ofNullable(context).filter(EmrQueryConvertProcessContext::isNeedFilterData)
        .ifPresent(ctx -> Optional.ofNullable(responseMap.get(key)).filter(EPDMDataResponse::isSuccess)
            .ifPresent(response -> EmrConvertProcessHelper.filterIllegeRows(ctx, response,
                requests.get(key).getBizModel())))));

    // The map comes from the base helper; row filtering has already changed the response objects
    // inside it.
    return responseMap;
  }

  /**
   * 基于查询请求准备流式计算接口
   *
   * @param request 查询请求对象，{@link EmrModelRequest}
   * @return 查询响应对象，{@link BizDataModelResponse}
   */
  public static BizDataModelResponse queryStream(EmrModelRequest request) {
    //是否需要转换做数据权限过滤
    Optional<EmrQueryConvertProcessContext> convertContext = handleConvertProcess(request);
    //是否需要基于报表的数据权限做数据过滤
    handlePermissionFilter(request);
    //是否需要生成session，为后面分页查出在内存里
    generateSessionId(request);
    //实际执行查询
    BizDataModelResponse response = BizModelQueryServiceHelper.queryStream(request);
    //对查询结果进行检查，失败时抛异常
    checkResponse(response);
    //对非法行进行清理
    convertContext.filter(EmrQueryConvertProcessContext::isNeedFilterData)
        .ifPresent(
            context -> EmrConvertProcessHelper.filterIllegeRows(context, response, request.getBizModel()));
    return response;
  }

  /**
   * Turns an unsuccessful response into a KDBizException carrying the response code as text and
   * its message. So query and queryStream never return a failed response, and illegal-row
   * filtering only ever sees successful results.
   */
  private static void checkResponse(BizDataModelResponse response) {
    if (!response.isSuccess()) {
      throw new KDBizException(
          new ErrorCode(String.valueOf(response.getCode()), response.getMessage()));
    }
  }

  /**
   * 关闭查询session
   *
   * @param session 需关闭的session
   */
  public static void close(String session) {
    // A null session is logged as empty text but is still passed as null to the base close.
    log.info("emr BizModelQueryServiceHelper close session:" + (session == null ? "" : session));
    BizModelQueryServiceHelper.close(session);
  }

  /**
   * 判断是否需要数据权限转换，需要则执行
   *
   * @param request
   */
  private static Optional<EmrQueryConvertProcessContext> handleConvertProcess(
      EmrModelRequest request) {
    // Conversion runs only when the request asks for it. A null context from the converter becomes
    // an empty Optional, so no row filtering happens afterwards.
    return request.isConvertProcess() ? Optional.ofNullable(
        EmrConvertProcessHelper.convertQueryRequest(request)) : Optional.empty();
  }

  /**
   * 判断是否需要数据权限转换，需要则执行
   *
   * @param requests
   */
  private static Map<String, EmrQueryConvertProcessContext> handleBatchConvertProcess(
      Map<String, EmrModelRequest> requests) {
    // If any request has the flag, the whole map goes to the batch converter. For example, with
    // three requests and one flagged, all three are handed over. If none is flagged the result is
    // null, which queryBatch treats as nothing to filter.
    return requests.values().stream().anyMatch(EmrModelRequest::isConvertProcess) ?
        EmrConvertProcessHelper.convertQueryRequest(requests) : null;
  }

  /**
   * 判断是否需要做权限过滤，需要则执行
   *
   * @param request
   */
  private static void handlePermissionFilter(EmrModelRequest request) {
    // With the flag off, the request's filters are left exactly as the caller built them.
    if (request.isNeedPermissionFilter()) {
      // A user with root permission on the model for EMR gets no extra filters and so sees
      // unfiltered data.
      if (ModelPermHelper.isUserHasRootPermByModel(request.getModelId(), AppTypeEnum.EMR)) {
        return;
      }
      List<QFilter> filters = request.getFilters();
      // Creates the list and attaches it to the request, so the filters added below reach the
      // query.
      if (filters == null) {
        filters = new ArrayList<>(16);
        request.setFilters(filters);
      }
      BizModelBean bizModel = EmrModelCacheHelper.get(request.getModelId())
          .getBizModelById(request.getBizModelId());
      // Relation models get a single QFilter from the relational permission service. It is cached
      // per thread under the getRefModelPermBean key with the model and bizmodel ids, so repeated
      // queries in one thread reuse it.
      if (bizModel.isRelationModel()) {
        // todo 关系模型走中间表权限还是纬度权限
        RefModelPermBean<Set<String>> permBean = (RefModelPermBean<Set<String>>) EpbsThreadCache.get(
            "getRefModelPermBean",
            request.getModelId(),
            request.getBizModelId(),
            () -> new RelationalModelPermService(new EmrRefModelPermHandler()).get(
                new EpbsPermContext(request.getModelId(), null), request.getBizModelId()));
        filters.add(permBean.getQFilter());
      } else {
        // Dimension models get one "in" filter for each permission-controlled dimension, listing
        // the member numbers allowed for READ_WRITE. For example, two controlled dimensions append
        // two filters.
        PermContext ctx = new EpbsPermContext(request.getModelId(), DataPermTypeEnum.READ_WRITE);
        Collection<String> permControlDims = DimPermFactory.getInstance().getPermControlDims(ctx);
        for (String permControlDim : permControlDims) {
          filters.add(new QFilter(permControlDim, "in",
              DimPermFactory.getInstance().getAllMembNums(ctx, permControlDim)));
        }
      }

    }
  }
}

/*
 * Fetches rows from a business data model for light analysis and returns them as text. getData
 * checks the two ids, reads the model definition from cache, turns the caller's dimension filters
 * into in-filters with createQFilters, and runs query. query opens a remote session, reads each
 * row by column position and closes the session in a finally block. The values become strings, and
 * for relation or extended multi models, datetime and enum columns are then rewritten in place as
 * formatted dates and enum names. Column positions follow the order of the field-number list,
 * which query may extend with the money field.
 */
package kd.epm.emr.business.analysis.qing;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.analysis.AnalysisDateUtil;
import kd.epm.emr.business.analysis.DataQueryHelper;
import kd.epm.emr.business.analysis.dto.AnalysisDataResult;
import kd.epm.emr.business.analysis.dto.AnalysisDataResultRow;
import kd.epm.emr.business.analysis.qing.dto.GetDataResult;
import kd.epm.emr.business.serviceHelper.EmrModelQueryServiceHelper;
import kd.epm.emr.business.serviceHelper.model.EmrModelRequest;
import kd.epm.emr.common.util.TypeUtils;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizDataModelResponse;
import kd.epm.epbs.business.mservice.BizResultDataSet;
import kd.epm.epbs.business.relation.model.RdResultSet;
import kd.epm.epbs.business.relation.model.RdRow;
import kd.epm.epbs.common.enums.model.FacTabFieldDefEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.EnumBean;
import kd.epm.epbs.common.model.bean.EnumValueBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsEnumCache;
import kd.epm.epbs.common.model.cache.EpbsEnumCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.OlapDateUtils;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 轻分析取数工具类
 * 
 */
public class QingCalcHelper {

  private static final Log log = LogFactory.getLog(QingCalcHelper.class);

  /**
   * Invalid model or data-model ids give an empty GetDataResult instead of an exception.
   */
  public static GetDataResult getData(Long modelId, Long bizModelId, List<String> dimensionNumbers, List<String> measureNumbers,
      List<Map<String, Object>> filterObjects) {
    GetDataResult getDataResult = new GetDataResult();
    if (!LongUtil.isvalidLong(modelId)) {
      // 体系ID为空，返回空
      return getDataResult;
    }
    if (!LongUtil.isvalidLong(bizModelId)) {
      // 数据模型ID为空，返回空
      return getDataResult;
    }
    EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId.longValue());
    BizModelBean bizModelBean = epbsModelCache.getBizModelById(bizModelId);
    Collection<IBizModelDim> fields = bizModelBean.getBizModelDimCollection(true);
    List<String> fieldNumbers = new ArrayList<>(fields.size());
    // Columns come out in this order: all dimension numbers, then all measure numbers. The
    // capacity is only a size hint.
    fieldNumbers.addAll(dimensionNumbers);
    fieldNumbers.addAll(measureNumbers);
    String fMoneyField ="";
    // For models that are neither relation nor extended multi, the money field is taken out of the
    // select list and handed to query separately. query appends it to fieldNumbers after the call,
    // so it becomes the last column. remove drops only its first occurrence. For other models
    // fMoneyField stays empty and nothing is appended.
    if(!bizModelBean.isRelationModelOrExtMultiModel()){
        fMoneyField=FacTabFieldDefEnum.FIELD_MONEY.getField();
        fieldNumbers.remove(fMoneyField);
    }
    List<QFilter> filters = createQFilters(bizModelBean, filterObjects);
    AnalysisDataResult dataResult = query(modelId,bizModelId,fieldNumbers,fMoneyField,filters,0);
    List<List<String>> rows = new ArrayList<>(dataResult.getRows().size());
    for (AnalysisDataResultRow row : dataResult.getRows()) {
      List<String> rowVals = new ArrayList<>(row.getValueList().size());
      for (Object val : row.getValueList()) {
        // Nulls become empty strings, so every cell in the result is a non-null String.
        rowVals.add(val == null ? "" : val.toString());
      }
      rows.add(rowVals);
    }
    // The rows are set before the display conversion, but the same lists are changed in place, so
    // the result still sees the converted text.
    getDataResult.setData(rows);
    // 时间和枚举 转文本
    changeDisplayText(bizModelBean,rows,fieldNumbers);
    return getDataResult;
  }

  /**
   * 枚举，日期转文本
   * @param bizModelBean
   * @param rows
   * @param fieldNumbers
   */
  protected static void changeDisplayText(BizModelBean bizModelBean, List<List<String>> rows, List<String> fieldNumbers) {
    if (bizModelBean == null) {
      return;
    }
    if(!bizModelBean.isRelationModelOrExtMultiModel()){
        return ;
    }
    // 字段类型
    for (int colIndex = 0; colIndex < fieldNumbers.size(); colIndex++) {
      String fieldNumber = fieldNumbers.get(colIndex);
      IBizModelDim bizModelDim = bizModelBean.getBizModelDim(fieldNumber);
      if (bizModelDim == null) {
        continue;
      }
      if (LongUtil.isvalidLong(bizModelDim.getDimensionId())) {
        // 维度
        continue;
      }
      switch (bizModelDim.getDataType()) {
        case DATETIME:
          // 时间
          changeDisplayTextByDateTime(rows, colIndex);
          break;
        case ENUMTP:
          // 枚举
          changeDisplayTextByEnum(rows, colIndex, bizModelDim);
          break;
        default:
          break;
      }
    }
  }

  protected  static  void changeDisplayTextByDateTime(List<List<String>> rows, int colIndex) {
    if (rows == null || rows.size() == 0 || colIndex < 0) {
      return;
    }
    for(int rowIndex=0;rowIndex<rows.size();rowIndex++){
      Object valObj = rows.get(rowIndex).get(colIndex);
      if (valObj == null) {
        continue;
      }
      try {
        // Any parse failure is swallowed below and leaves the original text in the cell; a null
        // parse result is skipped the same way.
        Date date = OlapDateUtils.getDate(valObj);
        if (date == null) {
          continue;
        }
        SimpleDateFormat sdf = AnalysisDateUtil.getSimpleDateFormat();
        String result = sdf.format(date);
        rows.get(rowIndex).set(colIndex, result);
      } catch (Exception ex) {
      }
    }
  }
  protected  static  void changeDisplayTextByEnum(List<List<String>> rows, int colIndex, IBizModelDim bizModelDim) {
    if (!LongUtil.isvalidLong(bizModelDim.getEnumId())) {
      return;
    }
    if (rows == null || rows.size() == 0 || colIndex < 0) {
      return;
    }
    try {
      // The enum is looked up by the field's model id and enum id. Raw cell text is matched
      // against the keys of the enum's value map, and values with no match stay as they are.
      EpbsEnumCache enumCache = EpbsEnumCacheHelper.get(bizModelDim.getModeId(), bizModelDim.getEnumId());
      EnumBean enumBean = enumCache.getEnum();
      if (enumBean == null) {
        return;
      }
      for(int rowIndex=0;rowIndex<rows.size();rowIndex++){
        Object valObj = rows.get(rowIndex).get(colIndex);
        if (valObj == null) {
          continue;
        }
        EnumValueBean enumValueBean = enumBean.getEnumValueBeanMap().get(valObj.toString());
        if (enumValueBean == null) {
          continue;
        }
        rows.get(rowIndex).set(colIndex, enumValueBean.getNameString());
      }
    } catch (Exception ex) {
      // A failure is logged and ends the loop, so rows after the failing one keep their raw
      // values.
      log.error("changeDisplayTextByEnum fail", ex);
    }
  }

  protected static AnalysisDataResult query(Long modelId,Long bizModelId,
                                            List<String> fieldNumbers, String fMoneyField, List<QFilter> qFilters, int top) {
    // 如果有条件为1！=1，表示查询数据0条。不需要数据了，直接返回
    if (qFilters != null && qFilters.toString().equals("1 != 1")) {
      RdResultSet rdResultSet = new RdResultSet();
      rdResultSet.setRows(new RdRow[0]);
      return new AnalysisDataResult();
    }
    // 构建BizDataModelRequest
    List<BizDataModelRequest.SelectField> selectFields = fieldNumbers.stream()
            .map(fieldNumber -> new BizDataModelRequest.SelectField(fieldNumber, fieldNumber)).collect(Collectors.toList());
    BizDataModelResponse bizDataModelResponse = null;
    try {
      EmrModelRequest emrModelRequest = new EmrModelRequest(modelId, bizModelId);
      if (top > 0) {
        emrModelRequest.setTop(top);
      }
      emrModelRequest.setSelects(selectFields);
      // Filters are attached only when the list is non-empty; otherwise the request carries no
      // filter.
      if (qFilters != null && qFilters.size() > 0) {
        emrModelRequest.setFilters(qFilters);
      }

      BizDataModelRequest.MDDConfig mddCfg = new BizDataModelRequest.MDDConfig();
      // 是否剔除数据未在客户端形成位空间内的数据
      mddCfg.setExcludeDynaData(false);
      // 是否包含空值（底层生成空值记录）
      mddCfg.setIncludeNull(true);
      // 是否排除生成的空位数据（结果包含空值的话，排除生成的部分空位数据）
      mddCfg.setExcludeNullData(false);
      emrModelRequest.setMddCfg(mddCfg);

      // 设置会话ID
      emrModelRequest.setSession("qing_emr_cal_" + GlobalIdUtil.genGlobalLongId());
      long beginTime = System.currentTimeMillis();
      log.info("emr QingCalcHelper query 01:" + DataQueryHelper.getEmrModelRequestString(emrModelRequest));
      // 调用数据模型获取数据
      bizDataModelResponse = EmrModelQueryServiceHelper.query(emrModelRequest);
      log.info("emr QingCalcHelper query 02:" + (System.currentTimeMillis() - beginTime));
      // This exception is caught by the KDBizException handler below and rethrown with the
      // localized fetch-failed text wrapped around the service message.
      if (!bizDataModelResponse.isSuccess()) {
        throw new KDBizException(bizDataModelResponse.getMessage());
      }
      // Appending changes the caller's list, so after this call getData's fieldNumbers also ends
      // with the money field.
      if (!StringUtils.isEmpty(fMoneyField)) {
        fieldNumbers.add(fMoneyField);
      }
      int fieldLength = fieldNumbers.size();
      BizResultDataSet resultDataSet = (BizResultDataSet) bizDataModelResponse.getData();
      List<AnalysisDataResultRow> rowList = new ArrayList<>(resultDataSet.getFetchSize());
      while (resultDataSet.hasNext()) {
        Row row = resultDataSet.next();
        List<Object> valList = new ArrayList<>(fieldLength);
        // 获取行度量指标的值
        for (int i = 0; i <fieldLength; i++) {
          valList.add(row.get(i));
        }
        rowList.add(new AnalysisDataResultRow(valList));
      }
      log.info("emr QingCalcHelper query 03:" + (System.currentTimeMillis() - beginTime) + " rowSize:" + rowList.size());
      return new AnalysisDataResult(fieldNumbers, rowList);
    } catch (KDBizException kdBizException) {
      throw new KDBizException(ResManager.loadKDString("取数失败：“%s”。", "DataQueryAnalysisHelper_6", "epm-emr-business",
          new Object[]{kdBizException.getMessage()}));
    } catch (Exception ex) {
      log.error("emr QingCalcHelper query failed",ex);
      throw new KDBizException(ResManager.loadKDString("取数失败，请联系运维人员处理。", "DataQueryAnalysisHelper_5", "epm-emr-business", new Object[0]));
    } finally {
      // 关闭远程会话
      if (bizDataModelResponse != null) {
        EmrModelQueryServiceHelper.close(bizDataModelResponse.getSession());
      }
    }
  }

  protected static List<QFilter> createQFilters(final BizModelBean bizModelBean, List<Map<String, Object>> filterObjects) {
    // filterObjects must not be null. An entry is skipped when its field is unknown, it has no
    // members, or the field has no dimension bean.
    Map<String, List<String>> paramValues = new LinkedHashMap<>(filterObjects.size());
    for (Map<String, Object> entry : filterObjects) {
      String dimensionNumber = TypeUtils.convertToString(entry.get("dimensionNumber"));
      List<String> memberNumbers = (List<String>)entry.get("memberNumbers");
      IBizModelDim bizModelDim = bizModelBean.getBizModelDim(dimensionNumber);
      if (bizModelDim == null || memberNumbers == null || memberNumbers.size() <= 0) {
        continue;
      }
      DimensionBean dimensionBean = bizModelDim.getDimensionBean();
      if (dimensionBean == null) {
        continue;
      }
      // Entries are keyed by the field's own number, so a later entry for the same field replaces
      // the earlier members but keeps the original position.
      paramValues.put(bizModelDim.getNumber(), memberNumbers);
    }
    List<QFilter> filters = new ArrayList<>(paramValues.size());
    for (Map.Entry<String, List<String>> fieldMember : paramValues.entrySet()) {
      List<String> array = fieldMember.getValue();
      if (array != null && array.size() > 0) {
        // For example, an entry with dimensionNumber X and members a and b becomes the filter X in
        // (a, b). Each field gets one filter.
        filters.add(new QFilter(fieldMember.getKey(), "in", array.toArray(new String[0])));
      }
    }
    return filters;
  }
}

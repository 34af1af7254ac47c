/*
 * Builds the JSON payloads that the pivot front end receives. Each public builder puts its
 * parameters in a map and passes it to createSendToVue, which adds the data type, current time and
 * language header and then copies the parameters in. The update and tree-click payloads carry a
 * whole PivotModel and are marked asynchronous, so convertVueToFile writes the full object to a
 * temporary JSON file and returns a small header holding its URL. The scheme-save payload is sent
 * inline. setStyleData separately loads fields and config from a serialized model string into a
 * PivotModel.
 */
package kd.epm.emr.business.analysis.pivot;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.emr.business.analysis.pivot.base.PivotConstant;
import kd.epm.emr.business.analysis.pivot.dto.PivotModel;
import kd.epm.emr.business.file.FileHelper;
import kd.epm.emr.common.util.JsonHelper;
import kd.epm.epbs.common.util.GlobalIdUtil;

/**
 * emr pivotstyle 工具类
 * 
 */
public class PivotStyleHelper {
	
	private static final Log logger = LogFactory.getLog(PivotStyleHelper.class);

    /**
     * Both sections are copied only when the string contains both. If either is missing, the model
     * is left unchanged, so fields and config are never set out of step.
     */
    public  static void setStyleData( PivotModel pivotModel, String pivotModelStr) {
		JSONObject fields = JsonHelper.getJsonObject(pivotModelStr, "fields");
        JSONObject config =JsonHelper.getJsonObject(pivotModelStr, "config");
        if (fields != null && config != null) {
         pivotModel.setConfig(config);
         pivotModel.setFields(fields);
         }
	}


	public static  JSONObject pivotSchemeSave(Long schemeId) {
    // 设置回传VUE的data,
    Map<String, Object> params = new LinkedHashMap<>(2);
    params.put("schemeId", schemeId);
    return  createSendToVue(params, PivotConstant.PropsDataType.DATA_PIVOTSCHEME_SAVE,false);

  }


    public  static  JSONObject pivotUpdate(PivotModel pivotModel) {

    Map<String, Object> params = new LinkedHashMap<>(2);
    params.put(PivotConstant.PIVOTMODEL, pivotModel);
    params.put(PivotConstant.HASDATASET, -1L);
    return createSendToVue(params, PivotConstant.PropsDataType.PIVOT_UPDATE, true);
  }

    public  static  JSONObject pivotTreeclickScheme(PivotModel pivotModel) {

    Map<String, Object> params = new LinkedHashMap<>(2);
    params.put(PivotConstant.PIVOTMODEL, pivotModel);
    params.put(PivotConstant.HASDATASET, -1L);
    return createSendToVue(params, PivotConstant.PropsDataType.PIVOT_TREECLICK_SCHEME, true);
  }

  /**
   * 创建发送到VUE的数据
   *
   * @param params
   * @param evtName
   * @param isAync  是否异步处理
   * @return
   */
  protected static JSONObject createSendToVue(Map<String, Object> params, PivotConstant.PropsDataType evtName, boolean isAync) {
    JSONObject dataObj = new JSONObject();
    dataObj.put(PivotConstant.KEY_DATATYPE, evtName);
    dataObj.put(PivotConstant.KEY_TIME, TimeServiceHelper.now());
    dataObj.put(PivotConstant.KEY_I18N, getI18n());
    // Parameters are copied after the header keys, so a parameter named dataType, t or i18n would
    // overwrite that header value. A null map gives a header-only payload.
    if (Objects.nonNull(params)) {
      for (Map.Entry<String, Object> entry : params.entrySet()) {
        String key = entry.getKey();
        Object value = entry.getValue();
        dataObj.put(key, value);
      }
    }
    if (isAync) {
      dataObj = convertVueToFile(dataObj);
    }
    return dataObj;
  }


  /**
   * 将数据写入临时文件，转为异步获取；失败时返回原对象
   *
   * @param source VUE格式的对象
   * @return VUE格式的对象
   */
  protected static JSONObject convertVueToFile(JSONObject source) {
    if (source == null) {
      return null;
    }
    try {
      String fileName = String.valueOf(GlobalIdUtil.genGlobalLongId());
      // Circular-reference detection is off, so an object reached twice is written out in full
      // rather than as a fastjson reference path that the reader would have to resolve.
      ByteArrayInputStream byteIns = new ByteArrayInputStream(JSON.toJSONString(source, SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8));
      String tempUrl = FileHelper.uploadTempFile(byteIns, fileName, FileHelper.getUrlPrefix(), ".json", 7200);
      tempUrl = FileHelper.addTicket(tempUrl);
      JSONObject dataObj = new JSONObject();
      // getString turns the enum stored by createSendToVue into its name, so the short header
      // names the same data type as the full payload in the file.
      dataObj.put(PivotConstant.KEY_DATATYPE,  source.getString(PivotConstant.KEY_DATATYPE));
      dataObj.put(PivotConstant.KEY_TIME, TimeServiceHelper.now());
      dataObj.put(PivotConstant.KEY_I18N, getI18n());
      dataObj.put(PivotConstant.KEY_AYNCFILEURL, tempUrl);
      return dataObj;
    } catch (Exception ex) {
      logger.error("emr convertVueToFile fail",ex);
      // Returning the original object means the caller still gets the full payload inline, only
      // without the file indirection.
      return source;
    }
  }

  /**
   * 获取当前语言
   *
   * @return
   */
  protected static Object getI18n() {
    Lang lang = Lang.get();
    JSONObject dataObj = new JSONObject();
    dataObj.put("lang", lang.getLangTag());
    return dataObj;
  }

}

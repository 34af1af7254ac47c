package kd.epm.emr.business.cardtrace.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.HashMap;
import java.util.Map;

import kd.epm.emr.business.cardtrace.dto.DataLocatorDTO;
import kd.epm.epbs.common.util.StringUtils;

public class CardTraceHelper {

    /**
     * 将 DTO 对象转换为 Map<String, Object>。
     * 保留 null 字段、关闭循环引用检测、格式化日期。
     *
     * @param dto 待转换的 DTO 对象
     * @return String-Object Map
     */
    public static Map<String, Object> dtoToMap(Object dto) {
        // Repeated objects are written in full instead of as $ref references, null-valued keys
        // stay present, and dates become formatted strings, not Date objects.
        String json = JSON.toJSONString(dto,
                SerializerFeature.DisableCircularReferenceDetect,
                SerializerFeature.WriteMapNullValue,
                SerializerFeature.WriteDateUseDateFormat);
        return JSONObject.parseObject(json, HashMap.class);
    }

    /**
     * 反序列化 JSON 字符串为 DataLocatorDTO 对象
     *
     * @param str JSON 字符串
     * @return DataLocatorDTO，字符串为空时返回 null
     */
    public static DataLocatorDTO getDataLocatorDTO(String str) {
        // Blank or null input returns null, so callers must handle a missing locator.
        if (StringUtils.isNotBlank(str)) {
            return JSONObject.parseObject(str, DataLocatorDTO.class);
        }
        return null;
    }

}

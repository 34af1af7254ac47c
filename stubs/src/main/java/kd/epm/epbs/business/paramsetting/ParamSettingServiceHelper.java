// Stand-in for the host platform: system parameters, from the data file's common params ("<modelId>.<number>" for
// one model, else "<number>"), falling back to the platform defaults; integer parameters come as Long.
package kd.epm.epbs.business.paramsetting;

import java.util.HashMap;
import java.util.Map;

import stubhost.Values;
import stubhost.common.CommonSection;

public class ParamSettingServiceHelper {
    private static final Map<String, Object> DEFAULTS = new HashMap<>();

    static {
        DEFAULTS.put("DataAdjustExportSize", 200000L);
    }

    private static Object value(long modelId, String number) {
        Object v = CommonSection.param(modelId + "." + number);
        if (v == null) {
            v = CommonSection.param(number);
        }
        return v == null ? DEFAULTS.get(number) : v;
    }

    @SuppressWarnings("unchecked")
    public static <T> T getInt(long modelId, String number) {
        Object v = value(modelId, number);
        return (T) (v == null ? null : Values.toLong(v));
    }

    public static boolean getBoolean(long modelId, String number) {
        Object v = value(modelId, number);
        return v != null && Values.toBool(v);
    }
}

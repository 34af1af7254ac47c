// Stand-in for the host platform: turns a serialized object back into an object. Here the text is JSON.
package kd.epm.epbs.business.dataengine.computing;

import com.alibaba.fastjson.JSON;

public class KryoUtil {

    public static <T> T deserialize(String text, Class<T> type) {
        return JSON.parseObject(text, type);
    }
}

// Stand-in for the host platform: a mutable map from key, value, key, value, ...
package kd.epm.epbs.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapInitHelper {
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> ofMap(Object... keyValues) {
        if (keyValues.length % 2 != 0) {
            throw new IllegalArgumentException("keys and values must come in pairs");
        }
        Map<K, V> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((K) keyValues[i], (V) keyValues[i + 1]);
        }
        return map;
    }
}

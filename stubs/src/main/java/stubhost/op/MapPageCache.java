// Stand-in for the host platform: a page cache kept in a map.
package stubhost.op;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IPageCache;

public class MapPageCache implements IPageCache {

    private final Map<String, String> values = new LinkedHashMap<>();

    @Override
    public void put(String key, String value) {
        values.put(key, value);
    }

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public Map<String, String> getAll() {
        return values;
    }

    @Override
    public void putBigObject(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public String toString() {
        return values.toString();
    }
}

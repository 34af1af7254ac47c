// Stand-in for the host platform: a page's string cache; stubhost.op.MapPageCache keeps it in a map.
package kd.bos.form;

import java.util.Map;

public interface IPageCache {

    void put(String key, String value);

    String get(String key);

    void remove(String key);

    Map<String, String> getAll();

    void putBigObject(String key, String value);
}

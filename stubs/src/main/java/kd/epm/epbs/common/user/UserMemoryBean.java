// Stand-in for the host platform: what the current user last selected on a form of a model: values by field,
// with a JSON text per field. Remembered selections are rows of the store entity "epbs_usermemory"
// (user, app, form, model, field, value, json); the bean starts from them when the model is set.
package kd.epm.epbs.common.user;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import stubhost.Store;
import stubhost.Values;

public class UserMemoryBean implements Serializable {
    public static final String ENTITY = "epbs_usermemory";
    private static final long serialVersionUID = 1L;
    private final UserMemoryProp prop;
    private long modelId;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, JSONObject> jsons = new LinkedHashMap<>();

    public UserMemoryBean(UserMemoryProp prop) {
        this.prop = prop;
    }

    public UserMemoryProp getProp() {
        return prop;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
        long user = RequestContext.get().getCurrUserId();
        for (Map<String, Object> row : Store.rows(ENTITY)) {
            if (Values.eq(row.get("user"), user) && Values.eq(row.get("app"), prop.getAppId())
                    && Values.eq(row.get("form"), prop.getFormId()) && Values.eq(row.get("model"), modelId)) {
                String field = Values.toStr(row.get("field"));
                values.put(field, row.get("value"));
                String json = Values.toStr(row.get("json"));
                if (json != null && !json.isEmpty()) {
                    jsons.put(field, JSON.parseObject(json));
                }
            }
        }
    }

    public Object get(String field) {
        return values.get(field);
    }

    public void putLinkValue(String field, Object value) {
        values.put(field, value);
    }

    public JSONObject getSrcJson(String field) {
        return jsons.get(field);
    }

    public void replaceJson(String field, JSONObject json) {
        jsons.put(field, json);
    }

    public boolean isEmpty() {
        return values.isEmpty() && jsons.isEmpty();
    }

    /** The remembered fields (those the prop lists as F7 fields first). */
    public Map<String, Object> getValues() {
        Map<String, Object> all = new LinkedHashMap<>();
        List<String> f7 = prop.getF7Fields();
        if (f7 != null) {
            for (String f : f7) {
                if (values.containsKey(f)) {
                    all.put(f, values.get(f));
                }
            }
        }
        all.putAll(values);
        return all;
    }
}

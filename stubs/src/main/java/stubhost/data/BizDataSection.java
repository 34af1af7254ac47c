// Stand-in for the host platform: business-model data rows kept in memory, data file section "bizdata":
// {"<bizmodel id, number or cube number>": [ {field: value, ...}, ... ]}. Query and save services read and change
// them; a multi-dimensional model's rows are its cube's cells (the "cube" section keeps them here too).
package stubhost.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubhost.Section;
import stubhost.Store;
import stubhost.Values;

public class BizDataSection implements Section {

    private final Map<String, List<Map<String, Object>>> data = new LinkedHashMap<>();
    private final Map<String, Map<String, List<Map<String, Object>>>> changes = new LinkedHashMap<>();

    public static BizDataSection get() {
        return (BizDataSection) Store.section("bizdata");
    }

    @Override
    public String key() {
        return "bizdata";
    }

    @Override
    public synchronized void load(Object json) {
        Map<String, Object> m = (Map<String, Object>) json;
        for (Map.Entry<String, Object> e : m.entrySet()) {
            List<Map<String, Object>> rows = data.computeIfAbsent(e.getKey(), k -> new ArrayList<>());
            for (Object r : (List<Object>) e.getValue()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (Map.Entry<String, Object> f : ((Map<String, Object>) r).entrySet()) {
                    row.put(f.getKey(), Values.plain(f.getValue()));
                }
                rows.add(row);
            }
        }
    }

    @Override
    public synchronized Object changes() {
        return changes;
    }

    @Override
    public synchronized void clear() {
        data.clear();
        changes.clear();
    }

    /** The section key of a business model: its id when loaded under it, else its number or cube number from the store. */
    private synchronized String keyOf(Long bizModelId) {
        String id = String.valueOf(bizModelId);
        if (data.containsKey(id)) {
            return id;
        }
        Map<String, Object> bm = Store.row("emr_bizmodel", bizModelId);
        if (bm != null) {
            for (String f : new String[]{"number", "cubenumber"}) {
                if (bm.get(f) != null && data.containsKey(bm.get(f).toString())) {
                    return bm.get(f).toString();
                }
            }
            if (bm.get("cubenumber") != null && !bm.get("cubenumber").toString().isEmpty()) {
                return bm.get("cubenumber").toString();
            }
        }
        return id;
    }

    /** The live rows of a business model (created empty when there are none). */
    public synchronized List<Map<String, Object>> rows(Long bizModelId) {
        return data.computeIfAbsent(keyOf(bizModelId), k -> new ArrayList<>());
    }

    /** The live rows loaded under a key (a data table name). */
    public synchronized List<Map<String, Object>> rows(String key) {
        return data.computeIfAbsent(key, k -> new ArrayList<>());
    }

    /** A field's value, the field name matched case-insensitively. */
    public static Object value(Map<String, Object> row, String field) {
        if (row.containsKey(field)) {
            return row.get(field);
        }
        for (Map.Entry<String, Object> e : row.entrySet()) {
            if (e.getKey().equalsIgnoreCase(field)) {
                return e.getValue();
            }
        }
        // a table column: "F" + the field number (as BizModelErInitHelper.convertFieldName names it)
        if (field.length() > 1 && Character.toUpperCase(field.charAt(0)) == 'F') {
            for (Map.Entry<String, Object> e : row.entrySet()) {
                if (e.getKey().equalsIgnoreCase(field.substring(1))) {
                    return e.getValue();
                }
            }
        }
        return null;
    }

    /** Sets a field, reusing the stored spelling of its name. */
    public static void put(Map<String, Object> row, String field, Object v) {
        for (String k : row.keySet()) {
            if (k.equalsIgnoreCase(field)) {
                row.put(k, v);
                return;
            }
        }
        row.put(field, v);
    }

    public synchronized void recordChange(Long bizModelId, String kind, Map<String, Object> row) {
        recordChange(keyOf(bizModelId), kind, row);
    }

    public synchronized void recordChange(String key, String kind, Map<String, Object> row) {
        changes.computeIfAbsent(key, k -> new LinkedHashMap<>())
                .computeIfAbsent(kind.toLowerCase(Locale.ROOT), k -> new ArrayList<>())
                .add(new LinkedHashMap<>(row));
    }
}

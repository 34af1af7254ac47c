// Stand-in for the host platform: the data-model compute service (epdm ComputeService). createAndSubmitRule runs a
// rule job ("json": condition with ? and its conditionParams; jobs with bizModel, dims, metrics, express with ?, params
// C("dim@member,..,metric") and the target: update C(..) members plus insertTarget members) at once on the
// business model's rows: per combination of the dimensions that no C(..) names, among the rows the condition keeps,
// the express is computed from the params' values and written into the target row.
package stubhost.data;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.epm.epbs.business.mservice.BizDataModelCUDRequest;
import kd.epm.epbs.business.mservice.helper.BizModelSaveServiceHelper;
import stubhost.Values;

public class ComputeService {

    private static final Pattern C = Pattern.compile("C\\(\"([^\"]*)\"\\)");

    public Map<String, Object> createAndSubmitRule(Map<String, Object> param) {
        JSONObject vo = JSON.parseObject(String.valueOf(param.get("json")));
        String condition = vo.getString("condition");
        JSONArray cps = vo.getJSONArray("conditionParams");
        for (int i = 0; cps != null && i < cps.size(); i++) {
            condition = condition.replaceFirst("\\?", Matcher.quoteReplacement("'" + cps.getJSONObject(i).getString("value") + "'"));
        }
        int count = 0;
        for (Object o : vo.getJSONArray("jobs")) {
            count += run((JSONObject) o, condition);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("code", 200);
        result.put("message", "SUCCESS");
        result.put("count", count);
        return result;
    }

    private static int run(JSONObject job, String condition) {
        Long bizModelId = job.getLong("bizModel");
        List<Map<String, String>> params = new ArrayList<>();
        List<String> paramMetric = new ArrayList<>();
        for (Object p : job.getJSONArray("params")) {
            params.add(members(p.toString(), paramMetric));
        }
        List<String> targetMetric = new ArrayList<>();
        Map<String, String> target = members(job.getString("update"), targetMetric);
        for (Object t : job.getJSONArray("insertTarget")) {
            target.putAll(members(t.toString(), new ArrayList<>()));
        }
        Set<String> named = new LinkedHashSet<>(target.keySet());
        params.forEach(p -> named.addAll(p.keySet()));
        List<String> free = new ArrayList<>();
        for (Object d : job.getJSONArray("dims")) {
            if (!named.contains(d.toString().toUpperCase())) {
                free.add(d.toString());
            }
        }
        List<Map<String, Object>> rows;
        BizDataSection section = BizDataSection.get();
        synchronized (section) {
            rows = new ArrayList<>(section.rows(bizModelId));
        }
        Map<List<Object>, Map<String, Object>> points = new LinkedHashMap<>();
        for (Map<String, Object> row : rows) {
            if (condition == null || condition.isEmpty() || test(condition, row)) {
                points.putIfAbsent(key(row, free), row);
            }
        }
        BizDataModelCUDRequest request = new BizDataModelCUDRequest(job.getLong("model"), bizModelId);
        for (Map.Entry<List<Object>, Map<String, Object>> point : points.entrySet()) {
            BigDecimal[] values = new BigDecimal[params.size()];
            boolean any = false;
            for (int i = 0; i < values.length; i++) {
                Object v = find(rows, free, point.getKey(), params.get(i), paramMetric.get(i));
                any |= v != null;
                values[i] = v == null ? BigDecimal.ZERO : Values.toDecimal(v);
            }
            if (!any) {
                continue;
            }
            Map<String, Object> out = new LinkedHashMap<>();
            for (Object d : job.getJSONArray("dims")) {
                String dim = d.toString();
                String stored = stored(point.getValue(), dim);
                out.put(stored, target.containsKey(dim.toUpperCase()) ? target.get(dim.toUpperCase()) : BizDataSection.value(point.getValue(), dim));
            }
            out.put(stored(point.getValue(), targetMetric.get(0)), calc(job.getString("express"), values));
            request.add(out);
        }
        BizModelSaveServiceHelper.save(request);
        return request.getRows().size();
    }

    private static boolean test(String condition, Map<String, Object> row) {
        return AlgoExpr.truth(AlgoExpr.eval(condition, name -> BizDataSection.value(row, name)));
    }

    /** The members of C("dim@member,..,metric") by upper-case field, the metric added to metrics; "model@.." is skipped. */
    private static Map<String, String> members(String text, List<String> metrics) {
        Matcher m = C.matcher(text);
        String inner = m.find() ? m.group(1) : text;
        Map<String, String> out = new LinkedHashMap<>();
        for (String part : inner.split(",")) {
            int at = part.indexOf('@');
            if (at < 0) {
                metrics.add(part.trim());
            } else if (!"model".equals(part.substring(0, at).trim())) {
                out.put(part.substring(0, at).trim().toUpperCase(), part.substring(at + 1).trim());
            }
        }
        return out;
    }

    private static List<Object> key(Map<String, Object> row, List<String> dims) {
        List<Object> key = new ArrayList<>();
        for (String d : dims) {
            key.add(BizDataSection.value(row, d));
        }
        return key;
    }

    private static Object find(List<Map<String, Object>> rows, List<String> free, List<Object> point,
            Map<String, String> members, String metric) {
        for (Map<String, Object> row : rows) {
            boolean same = key(row, free).equals(point);
            for (Map.Entry<String, String> m : members.entrySet()) {
                same &= m.getValue().equals(String.valueOf(BizDataSection.value(row, m.getKey())));
            }
            if (same) {
                return BizDataSection.value(row, metric);
            }
        }
        return null;
    }

    /** The row's spelling of a table column ("F" + field number). */
    private static String stored(Map<String, Object> row, String column) {
        for (String k : row.keySet()) {
            if (k.equalsIgnoreCase(column) || k.equalsIgnoreCase(column.substring(1))) {
                return k;
            }
        }
        return column.substring(1);
    }

    /** Computes an express whose ? take the values in order; ROUND(x,n) rounds half up. */
    public static BigDecimal calc(String express, BigDecimal[] values) {
        String text = express;
        for (BigDecimal v : values) {
            text = text.replaceFirst("\\?", "(" + v.toPlainString() + ")");
        }
        return eval(text);
    }

    private static BigDecimal eval(String text) {
        int at = text.toUpperCase().indexOf("ROUND(");
        while (at >= 0) {
            int open = at + "ROUND(".length();
            int depth = 1;
            int comma = -1;
            int i = open;
            for (; depth > 0; i++) {
                char c = text.charAt(i);
                depth += c == '(' ? 1 : c == ')' ? -1 : 0;
                comma = c == ',' && depth == 1 ? i : comma;
            }
            BigDecimal v = eval(text.substring(open, comma)).setScale(Integer.parseInt(text.substring(comma + 1, i - 1).trim()),
                    RoundingMode.HALF_UP);
            text = text.substring(0, at) + "(" + v.toPlainString() + ")" + text.substring(i);
            at = text.toUpperCase().indexOf("ROUND(");
        }
        return Values.toDecimal(AlgoExpr.eval(text, name -> null));
    }
}

// Stand-in for the host platform: runs business-model data queries over the "bizdata" rows in memory
// (filter, group with SUM/MAX/MIN/COUNT/AVG, order, top, page); a cube model's rows carry the money measure, a
// relation model's rows their pk (BizResultDataSet.getPkId) even when "id" is not selected.
// Flow (union) queries and jobs run through stubhost.data.FlowJob.
package kd.epm.epbs.business.mservice.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizDataModelRequest.SelectField;
import kd.epm.epbs.business.mservice.BizDataModelResponse;
import kd.epm.epbs.business.mservice.BizResultDataSet;
import kd.epm.epbs.business.mservice.BizTableRequest;
import kd.epm.epbs.business.mservice.BizUnionJsonRequest;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.common.enums.model.FacTabFieldDefEnum;
import stubhost.Filters;
import stubhost.Store;
import stubhost.data.AlgoExpr;
import stubhost.data.BizDataSection;
import stubhost.data.FlowJob;

public class BizModelQueryServiceHelper {
    private static final String MONEY = "FMONEY";

    public static BizDataModelResponse query(BizDataModelRequest request) {
        BizDataSection section = BizDataSection.get();
        List<Map<String, Object>> source;
        synchronized (section) {
            source = new ArrayList<>(request instanceof BizTableRequest
                    ? section.rows(((BizTableRequest) request).getTableName()) : section.rows(request.getBizModelId()));
        }
        final List<SelectField> selects = withSource(request, request.getSelects() == null || request.getSelects().isEmpty()
                ? allFields(source) : withMeasure(request));
        List<QFilter> filters = request.getFilters();
        QFilter[] fa = filters == null ? new QFilter[0] : filters.toArray(new QFilter[0]);
        List<Map<String, Object>> hit = new ArrayList<>();
        for (Map<String, Object> row : source) {
            if (Filters.test(fa, f -> BizDataSection.value(row, f))) {
                hit.add(row);
            }
        }
        List<Object[]> rows = project(request, selects, hit);
        // one per row hit when not grouped: a relation model's rows then keep their pk without selecting it
        List<Object[]> plain = new ArrayList<>(rows);
        if (request.getMddCfg() != null && request.getMddCfg().isExcludeNullData()) {
            rows.removeIf(r -> allMeasuresNull(r, selects));
        }
        RowMeta meta = meta(selects, rows);
        if (request.getOrderBy() != null && !request.getOrderBy().trim().isEmpty()) {
            rows.sort(order(meta, request.getOrderBy()));
        }
        if (request.getTop() > 0 && rows.size() > request.getTop()) {
            rows = new ArrayList<>(rows.subList(0, request.getTop()));
        }
        BizDataModelResponse response = paged(request, meta, rows);
        BizResultDataSet data = (BizResultDataSet) response.getData();
        if (plain.size() == hit.size() && meta.getFieldIndex("id", false) < 0) {
            for (int i = 0; i < plain.size(); i++) {
                Object pk = BizDataSection.value(hit.get(i), "id");
                if (pk != null) {
                    data.putPkId(plain.get(i), pk);
                }
            }
        }
        response.setSession(request.getSession());
        response.setCustomParam(request.getCustomParam());
        return response;
    }

    public static BizDataModelResponse queryStream(BizDataModelRequest request) {
        return query(request);
    }

    public static Map<String, BizDataModelResponse> queryBatch(Map<String, ? extends BizDataModelRequest> requests, QueryBatchHandler handler) {
        Map<String, BizDataModelResponse> out = new LinkedHashMap<>();
        for (Map.Entry<String, ? extends BizDataModelRequest> e : requests.entrySet()) {
            BizDataModelRequest request = e.getValue();
            try {
                if (handler != null) {
                    handler.before(request);
                }
                BizDataModelResponse response = query(request);
                if (handler != null) {
                    handler.after(request, response);
                }
                out.put(e.getKey(), response);
            } catch (RuntimeException ex) {
                if (handler != null) {
                    handler.onError(request, ex);
                }
                out.put(e.getKey(), new BizDataModelResponse(500, String.valueOf(ex.getMessage())));
            }
        }
        return out;
    }

    /** A flow (union) query defined as JSON: the flow's last node's rows, paged (stubhost.data.FlowJob). */
    public static BizDataModelResponse queryUnion(BizUnionJsonRequest request) {
        return runFlow(request, false);
    }

    /** Runs the flow as a job: its write-target node writes its rows (stubhost.data.FlowJob). */
    public static BizDataModelResponse submitJob(BizUnionJsonRequest request) {
        return runFlow(request, true);
    }

    private static BizDataModelResponse runFlow(BizUnionJsonRequest request, boolean write) {
        Map<String, Object> variables = new LinkedHashMap<>();
        if (request.getEnvs() != null) {
            for (FuncEnv env : request.getEnvs()) {
                variables.put(env.getName(), env.getValue());
            }
        }
        BizResultDataSet result = FlowJob.run(request.getJson(), variables, write);
        return paged(request, result.getRowMeta(), new ArrayList<>(result.getRows()));
    }

    /** A response with the request's page of the rows (all of them when it asks for no page size). */
    private static BizDataModelResponse paged(BizDataModelRequest request, RowMeta meta, List<Object[]> rows) {
        int total = rows.size();
        int size = total;
        int page = 1;
        BizDataModelRequest.Pager p = request.getPager();
        if (p != null && p.getPageSize() > 0) {
            size = p.getPageSize();
            page = Math.max(1, p.getPage());
            long from = (long) (page - 1) * size;
            int start = (int) Math.min(from, total);
            rows = new ArrayList<>(rows.subList(start, (int) Math.min(total, (long) start + size)));
        }
        BizDataModelResponse response = new BizDataModelResponse(200, "SUCCESS");
        response.setData(new BizResultDataSet(meta, rows));
        response.setPager(new EPDMDataResponse.Pager(page, size, total));
        return response;
    }

    /** Results are not cached per session here, so there is nothing to release. */
    public static void close(String session) {
    }

    /** A multi-dimensional (cube) model answers the money measure after the selected dimensions. */
    private static List<SelectField> withMeasure(BizDataModelRequest request) {
        List<SelectField> selects = request.getSelects();
        Map<String, Object> bm = request instanceof BizTableRequest ? null : Store.row("emr_bizmodel", request.getBizModelId());
        if (bm == null || bm.get("cubenumber") == null || bm.get("cubenumber").toString().isEmpty()) {
            return selects;
        }
        for (SelectField s : selects) {
            if (MONEY.equalsIgnoreCase(s.getField()) || s.getGroupAction() != null) {
                return selects;
            }
        }
        List<SelectField> out = new ArrayList<>(selects);
        out.add(new SelectField(MONEY, MONEY));
        return out;
    }

    /** With source measures asked for, the money measure's source ("FMONEY_src", the cell's fill type) follows the selects. */
    private static List<SelectField> withSource(BizDataModelRequest request, List<SelectField> selects) {
        if (!request.isWithSourceMeasure()) {
            return selects;
        }
        List<SelectField> out = new ArrayList<>(selects);
        for (SelectField s : selects) {
            if (MONEY.equalsIgnoreCase(s.getField())) {
                String src = FacTabFieldDefEnum.getSourceMeasureName(s.getField());
                out.add(new SelectField(src, src));
            }
        }
        return out;
    }

    private static List<SelectField> allFields(List<Map<String, Object>> rows) {
        Set<String> names = new LinkedHashSet<>();
        for (Map<String, Object> r : rows) {
            names.addAll(r.keySet());
        }
        List<SelectField> out = new ArrayList<>();
        for (String n : names) {
            out.add(new SelectField(n, n));
        }
        return out;
    }

    private static List<Object[]> project(BizDataModelRequest request, List<SelectField> selects, List<Map<String, Object>> hit) {
        boolean aggregate = request.getGroup() != null && !request.getGroup().trim().isEmpty();
        for (SelectField s : selects) {
            aggregate |= s.getGroupAction() != null;
        }
        List<Object[]> out = new ArrayList<>();
        if (!aggregate) {
            for (Map<String, Object> row : hit) {
                Object[] v = new Object[selects.size()];
                for (int i = 0; i < v.length; i++) {
                    v[i] = BizDataSection.value(row, selects.get(i).getField());
                }
                out.add(v);
            }
            return out;
        }
        List<String> keys = new ArrayList<>();
        if (request.getGroup() != null && !request.getGroup().trim().isEmpty()) {
            for (String g : request.getGroup().split(",")) {
                if (!g.trim().isEmpty()) {
                    keys.add(g.trim());
                }
            }
        } else {
            for (SelectField s : selects) {
                if (s.getGroupAction() == null) {
                    keys.add(s.getField());
                }
            }
        }
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        Map<List<Object>, int[]> counts = new LinkedHashMap<>();
        for (Map<String, Object> row : hit) {
            List<Object> key = new ArrayList<>();
            for (String k : keys) {
                key.add(BizDataSection.value(row, k));
            }
            Object[] acc = groups.get(key);
            if (acc == null) {
                acc = new Object[selects.size()];
                groups.put(key, acc);
                counts.put(key, new int[selects.size()]);
                for (int i = 0; i < acc.length; i++) {
                    if (selects.get(i).getGroupAction() == null) {
                        acc[i] = BizDataSection.value(row, selects.get(i).getField());
                    }
                }
            }
            int[] n = counts.get(key);
            for (int i = 0; i < acc.length; i++) {
                String action = selects.get(i).getGroupAction();
                if (action == null) {
                    continue;
                }
                action = action.toUpperCase(Locale.ROOT);
                Object v = BizDataSection.value(row, selects.get(i).getField());
                if ("COUNT".equals(action)) {
                    acc[i] = (acc[i] == null ? 0L : (Long) acc[i]) + (v == null ? 0 : 1);
                    continue;
                }
                if (v == null) {
                    continue;
                }
                n[i]++;
                if ("MAX".equals(action) || "MIN".equals(action)) {
                    int c = acc[i] == null ? 0 : AlgoExpr.compare(v, acc[i]);
                    if (acc[i] == null || ("MAX".equals(action) ? c > 0 : c < 0)) {
                        acc[i] = v;
                    }
                } else {
                    BigDecimal d = (BigDecimal) DataType.convertValue(DataType.BigDecimalType, v);
                    acc[i] = acc[i] == null ? d : ((BigDecimal) acc[i]).add(d);
                }
            }
        }
        for (Map.Entry<List<Object>, Object[]> e : groups.entrySet()) {
            Object[] acc = e.getValue();
            int[] n = counts.get(e.getKey());
            for (int i = 0; i < acc.length; i++) {
                String action = selects.get(i).getGroupAction();
                if (action != null && "AVG".equalsIgnoreCase(action) && acc[i] != null) {
                    acc[i] = ((BigDecimal) acc[i]).divide(BigDecimal.valueOf(n[i]), 10, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
                }
            }
            out.add(acc);
        }
        return out;
    }

    private static boolean allMeasuresNull(Object[] r, List<SelectField> selects) {
        boolean any = false;
        for (int i = 0; i < r.length; i++) {
            if (selects.get(i).getGroupAction() != null || r[i] instanceof BigDecimal) {
                any = true;
                if (r[i] != null) {
                    return false;
                }
            }
        }
        return any;
    }

    private static RowMeta meta(List<SelectField> selects, List<Object[]> rows) {
        Field[] fields = new Field[selects.size()];
        for (int i = 0; i < fields.length; i++) {
            DataType t = DataType.AnyType;
            for (Object[] r : rows) {
                if (r[i] != null) {
                    t = DataType.fromValue(r[i]);
                    break;
                }
            }
            if (selects.get(i).getGroupAction() != null && !"COUNT".equalsIgnoreCase(selects.get(i).getGroupAction())
                    && (t == DataType.AnyType || t == DataType.LongType || t == DataType.IntegerType)) {
                t = DataType.BigDecimalType;
            }
            fields[i] = new Field(selects.get(i).getAlias(), t);
        }
        return new RowMeta(fields);
    }

    private static Comparator<Object[]> order(RowMeta meta, String orderBy) {
        Comparator<Object[]> cmp = (a, b) -> 0;
        for (String spec : orderBy.split(",")) {
            String[] parts = spec.trim().split("\\s+");
            int idx = meta.getFieldIndex(parts[0], false);
            if (idx < 0) {
                continue;
            }
            boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
            Comparator<Object[]> c = (a, b) -> AlgoExpr.compare(a[idx], b[idx]);
            cmp = cmp.thenComparing(desc ? c.reversed() : c);
        }
        return cmp;
    }
}

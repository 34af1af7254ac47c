// Stand-in for the host platform: writes business-model data rows in the "bizdata" section. Rows are matched by
// their pk (relation models) or by their dimension fields (multi-dimensional models); a multi-dimensional row
// whose values all become null is removed, and so is a relation-model row whose fields all become null. An upsert
// matches a relation-model row given without pk by the model's unique-check fields. A relation-model row inserted
// without pk gets a new one, also set on the request's row. A save of a multi-dimensional model logs the request's
// trace info in "epbs_datatrace" (the module logs relation models' traces itself).
package kd.epm.epbs.business.mservice.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.datatrace.DataTraceHelper;
import kd.epm.epbs.business.mservice.BizDataModelCUDRequest;
import kd.epm.epbs.business.mservice.BizDataModelCUDResponse;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import stubhost.Filters;
import stubhost.Store;
import stubhost.Values;
import stubhost.data.BizDataSection;

public class BizModelSaveServiceHelper {

    public static BizDataModelCUDResponse save(BizDataModelCUDRequest request) {
        BizDataModelCUDResponse response = write(request, true, true);
        if (request.getTraceInfo() != null && new Kind(request).multi) {
            DataTraceHelper.logDataTrace(Collections.singletonList(request.getTraceInfo()));
        }
        return response;
    }

    public static BizDataModelCUDResponse upsert(BizDataModelCUDRequest request) {
        return write(request, true, true, true);
    }

    public static BizDataModelCUDResponse saveFull(BizDataModelCUDRequest request) {
        return write(request, true, true);
    }

    public static BizDataModelCUDResponse upsertFull(BizDataModelCUDRequest request) {
        return write(request, true, true, true);
    }

    public static BizDataModelCUDResponse insert(BizDataModelCUDRequest request) {
        return write(request, true, false);
    }

    public static BizDataModelCUDResponse update(BizDataModelCUDRequest request) {
        return write(request, false, true);
    }

    /** Deletes the rows matching the request's filters, and the stored rows matching the rows given. */
    public static BizDataModelCUDResponse delete(BizDataModelCUDRequest request) {
        BizDataSection section = BizDataSection.get();
        Kind kind = new Kind(request);
        int n = 0;
        synchronized (section) {
            List<Map<String, Object>> stored = section.rows(request.getBizModelId());
            List<QFilter> filters = request.getFilters();
            if (filters != null && !filters.isEmpty()) {
                QFilter[] fa = filters.toArray(new QFilter[0]);
                for (Iterator<Map<String, Object>> it = stored.iterator(); it.hasNext(); ) {
                    Map<String, Object> row = it.next();
                    if (Filters.test(fa, f -> BizDataSection.value(row, f))) {
                        it.remove();
                        section.recordChange(request.getBizModelId(), "deleted", row);
                        n++;
                    }
                }
            }
            for (Row r : request.getRows()) {
                Map<String, Object> in = toMap(r);
                Map<String, Object> old = find(stored, in, kind);
                if (old != null) {
                    stored.remove(old);
                    section.recordChange(request.getBizModelId(), "deleted", old);
                    n++;
                }
            }
        }
        return done(request, n);
    }

    private static BizDataModelCUDResponse write(BizDataModelCUDRequest request, boolean insert, boolean update) {
        return write(request, insert, update, false);
    }

    /** byUnique: an upsert matches a relation-model row without pk by the model's unique-check fields. */
    private static BizDataModelCUDResponse write(BizDataModelCUDRequest request, boolean insert, boolean update, boolean byUnique) {
        BizDataSection section = BizDataSection.get();
        Kind kind = new Kind(request);
        if (!byUnique) {
            kind.unique.clear();
        }
        int n = 0;
        synchronized (section) {
            List<Map<String, Object>> stored = section.rows(request.getBizModelId());
            for (Row r : request.getRows()) {
                Map<String, Object> in = toMap(r);
                Map<String, Object> old = find(stored, in, kind);
                if (old != null && update) {
                    for (Map.Entry<String, Object> e : in.entrySet()) {
                        Object v = e.getValue();
                        if (request.isIncrement() && !kind.isKey(e.getKey(), v) && v != null) {
                            Object prev = BizDataSection.value(old, e.getKey());
                            if (prev != null) {
                                v = Values.toDecimal(prev).add(Values.toDecimal(v));
                            }
                        }
                        BizDataSection.put(old, e.getKey(), v);
                    }
                    clearDelMeasures(request, old);
                    if (kind.multi ? valuesAllNull(old, kind) : allNullButPk(old, kind)) {
                        stored.remove(old);
                        section.recordChange(request.getBizModelId(), "deleted", old);
                    } else {
                        section.recordChange(request.getBizModelId(), "updated", old);
                    }
                    n++;
                } else if (old == null && insert) {
                    Map<String, Object> row = new LinkedHashMap<>(in);
                    clearDelMeasures(request, row);
                    if (kind.multi && valuesAllNull(row, kind)) {
                        continue;
                    }
                    if (!kind.multi && Store.isEmptyId(row.get(kind.pk))) {
                        row.put(kind.pk, Store.newId());
                        // the new pk goes back into the request's row too (callers write it into their sheet)
                        int i = ((AbstractRow) r).getRowMeta().getFieldIndex(kind.pk, false);
                        if (i >= 0) {
                            ((AbstractRow) r).values()[i] = row.get(kind.pk);
                        }
                    }
                    stored.add(row);
                    section.recordChange(request.getBizModelId(), "inserted", row);
                    n++;
                }
            }
        }
        return done(request, n);
    }

    private static void clearDelMeasures(BizDataModelCUDRequest request, Map<String, Object> row) {
        if (request.getDelMeasures() != null) {
            for (String m : request.getDelMeasures()) {
                if (m != null) {
                    BizDataSection.put(row, m, null);
                }
            }
        }
    }

    private static BizDataModelCUDResponse done(BizDataModelCUDRequest request, int n) {
        BizDataModelCUDResponse response = new BizDataModelCUDResponse(200, "SUCCESS");
        response.setCustomParam(request.getCustomParam());
        response.setData(n);
        return response;
    }

    private static Map<String, Object> toMap(Row r) {
        AbstractRow row = (AbstractRow) r;
        RowMeta meta = row.getRowMeta();
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < meta.getFieldCount(); i++) {
            m.put(meta.getFieldName(i), row.values()[i]);
        }
        return m;
    }

    private static Map<String, Object> find(List<Map<String, Object>> stored, Map<String, Object> in, Kind kind) {
        List<String> keys = new ArrayList<>();
        Object pk = BizDataSection.value(in, kind.pk);
        if (!Store.isEmptyId(pk)) {
            keys.add(kind.pk);
        } else if (kind.multi) {
            for (Map.Entry<String, Object> e : in.entrySet()) {
                if (kind.isKey(e.getKey(), e.getValue())) {
                    keys.add(e.getKey());
                }
            }
        } else {
            keys.addAll(kind.unique);
        }
        if (keys.isEmpty()) {
            return null;
        }
        for (Map<String, Object> row : stored) {
            boolean same = true;
            for (String k : keys) {
                Object a = BizDataSection.value(row, k);
                Object b = BizDataSection.value(in, k);
                if (!(a == null ? b == null : b != null && Values.eq(a, b))) {
                    same = false;
                    break;
                }
            }
            if (same) {
                return row;
            }
        }
        return null;
    }

    private static boolean valuesAllNull(Map<String, Object> row, Kind kind) {
        for (Map.Entry<String, Object> e : row.entrySet()) {
            if (!kind.isKey(e.getKey(), e.getValue()) && e.getValue() != null) {
                return false;
            }
        }
        return true;
    }

    /** A relation-model row whose fields were all set to null (the callers' way to delete it). */
    private static boolean allNullButPk(Map<String, Object> row, Kind kind) {
        for (Map.Entry<String, Object> e : row.entrySet()) {
            if (!e.getKey().equalsIgnoreCase(kind.pk) && e.getValue() != null) {
                return false;
            }
        }
        return true;
    }

    /** What identifies a row of the business model: its pk, or (multi-dimensional) its non-measure fields. */
    private static final class Kind {
        final String pk;
        final boolean multi;
        final Set<String> dims = new HashSet<>();
        final Set<String> metrics = new HashSet<>();
        /** The unique-check fields of a relation model. */
        final Set<String> unique = new HashSet<>();

        Kind(BizDataModelCUDRequest request) {
            // the data table's pk column "fid" is the "id" field that queries select
            pk = request.getPkName() == null || "fid".equalsIgnoreCase(request.getPkName()) ? "id" : request.getPkName();
            BizModelBean bm;
            try {
                bm = request.getBizModel();
            } catch (RuntimeException e) {
                // no model metadata loaded: rows are told apart by their values
                bm = null;
            }
            // domain models keep their data in the domain cube too
            multi = bm == null || !bm.isRelationModel();
            if (bm != null) {
                for (IBizModelDim d : bm.getBizModelDimCollection()) {
                    (d.isMetric() ? metrics : dims).add(d.getNumber().toLowerCase());
                    if (!multi && bm.getUniquecheck() != null
                            && java.util.Arrays.asList(bm.getUniquecheck().split(",")).contains(String.valueOf(d.getId()))) {
                        unique.add(d.getNumber());
                    }
                }
            }
        }

        boolean isKey(String field, Object value) {
            String f = field.toLowerCase();
            if (f.equals(pk.toLowerCase())) {
                return true;
            }
            if (!dims.isEmpty() || !metrics.isEmpty()) {
                return dims.contains(f);
            }
            return !(value instanceof Number) && !"fmoney".equals(f);
        }
    }
}

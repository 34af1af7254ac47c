// Stand-in for the host platform: reads a page of relation-model rows from the "bizdata" section.
package kd.epm.epbs.business.relation;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.relation.model.RdQueryComInfo;
import kd.epm.epbs.business.relation.model.RdResultSet;
import kd.epm.epbs.business.relation.model.RdResultSetMetaData;
import kd.epm.epbs.business.relation.model.RdRow;
import stubhost.Filters;
import stubhost.data.AlgoExpr;
import stubhost.data.BizDataSection;

public class RdQueryService implements IRdQueryService {

    /** Page pageNum (1-based) of pageSize rows; rows with the same distinct fields are kept once. */
    @Override
    public RdResultSet queryData(RdQueryComInfo info, int pageNum, int pageSize) {
        BizDataSection section = BizDataSection.get();
        List<Map<String, Object>> source;
        synchronized (section) {
            source = new ArrayList<>(section.rows(info.getBizModelId()));
        }
        QFilter[] fa = info.toQFilters().toArray(new QFilter[0]);
        AlgoExpr where = info.getCustomWhere() == null || info.getCustomWhere().trim().isEmpty() ? null
                : AlgoExpr.parse(info.getCustomWhere());
        List<String> selects = new ArrayList<>(info.getSelects());
        if (selects.isEmpty()) {
            Set<String> all = new LinkedHashSet<>();
            source.forEach(r -> all.addAll(r.keySet()));
            selects.addAll(all);
        }
        RdResultSetMetaData meta = RdRow.buildMetaData(selects);
        List<RdRow> hits = new ArrayList<>();
        Set<List<Object>> seen = new java.util.HashSet<>();
        for (Map<String, Object> row : source) {
            if (!Filters.test(fa, f -> BizDataSection.value(row, f)) || where != null && !matches(where, row)) {
                continue;
            }
            if (info.getDistinctFields() != null) {
                List<Object> key = new ArrayList<>();
                for (String d : info.getDistinctFields()) {
                    key.add(BizDataSection.value(row, d));
                }
                if (!seen.add(key)) {
                    continue;
                }
            }
            List<Object> v = new ArrayList<>();
            for (String s : selects) {
                v.add(BizDataSection.value(row, s));
            }
            hits.add(new RdRow(meta, v));
        }
        int total = hits.size();
        int size = pageSize <= 0 ? Math.max(total, 1) : pageSize;
        int from = (int) Math.min((long) Math.max(pageNum - 1, 0) * size, total);
        List<RdRow> page = hits.subList(from, Math.min(total, from + size));
        for (int i = 0; i < page.size(); i++) {
            page.get(i).setIndex(from + i);
        }
        RdResultSet rs = new RdResultSet();
        rs.setRows(page.toArray(new RdRow[0]));
        rs.setPager(new EPDMDataResponse.Pager(pageNum, size, total));
        return rs;
    }

    private static boolean matches(AlgoExpr where, Map<String, Object> row) {
        Field[] fields = new Field[row.size()];
        Object[] values = new Object[row.size()];
        int i = 0;
        for (Map.Entry<String, Object> e : row.entrySet()) {
            fields[i] = new Field(e.getKey(), DataType.fromValue(e.getValue()));
            values[i++] = e.getValue();
        }
        return where.test(new RowMeta(fields), values);
    }
}

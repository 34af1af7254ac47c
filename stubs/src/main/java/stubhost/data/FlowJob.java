// Stand-in for the host platform: runs an integrated-mode flow job (IntegratedModeConverter's JSON: "flow" = UiData)
// on the "bizdata" rows. Nodes run in order; a node reads the nodes that edges {"source","target"} (aliases) lead
// into it, else the node before it. Table: the rows of memo.bizModelId (datastruct) or of the table named by the
// number before "@", filtered by table.filters; Filter: filter.filters; Join: an inner join of its two inputs on
// their common columns. Table and WriteTarget nodes give table.fields: column alias (or number) = the expression
// number on the input row. WriteTarget writes its rows into memo.bizModelId (memo.writtenMode "1" accumulates), the
// target's dimensions that the fields leave out taken from the run's parameters (executeParam: dim -> member).
package stubhost.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.integratedmode.FilterConverterService;
import kd.epm.epbs.business.mservice.BizDataModelCUDRequest;
import kd.epm.epbs.business.mservice.BizResultDataSet;
import kd.epm.epbs.business.mservice.helper.BizModelSaveServiceHelper;
import kd.epm.epbs.common.integratedmode.FlowNodeSerialize;
import kd.epm.epbs.common.integratedmode.FlowNodeTypeEnum;
import kd.epm.epbs.common.integratedmode.SolutionFilterProps;
import kd.epm.epbs.common.integratedmode.TableField;
import kd.epm.epbs.common.integratedmode.UiData;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import stubhost.Filters;

public final class FlowJob {
    private FlowJob() {
    }

    /** The last node's rows; with write, a WriteTarget last node also writes them. */
    public static BizResultDataSet run(String json, Map<String, Object> variables, boolean write) {
        UiData data = JSON.parseObject(json).getJSONObject("flow").toJavaObject(UiData.class);
        Map<String, List<Map<String, Object>>> out = new LinkedHashMap<>();
        List<Map<String, Object>> rows = new ArrayList<>();
        List<String> columns = new ArrayList<>();
        for (FlowNodeSerialize node : data.getFlowNodes()) {
            List<List<Map<String, Object>>> in = inputs(data, node, out, rows);
            if (node.getType() == FlowNodeTypeEnum.Table) {
                rows = filter(source(node), node.getTable() == null ? null : node.getTable().getFilters(), variables);
            } else if (node.getType() == FlowNodeTypeEnum.Filter) {
                rows = filter(in.get(0), node.getFilter() == null ? null : node.getFilter().getFilters(), variables);
            } else if (node.getType() == FlowNodeTypeEnum.Join) {
                rows = join(in.get(0), in.get(1));
            } else {
                rows = in.get(0);
            }
            if (node.getType() == FlowNodeTypeEnum.Table || node.getType() == FlowNodeTypeEnum.WriteTarget) {
                columns = new ArrayList<>();
                rows = project(rows, node.getTable() == null ? null : node.getTable().getFields(), columns);
            } else {
                columns = new ArrayList<>(columnsOf(rows));
            }
            if (node.getType() == FlowNodeTypeEnum.WriteTarget && write) {
                write(node, rows);
            }
            out.put(node.getAlias(), rows);
        }
        Field[] fields = new Field[columns.size()];
        List<Object[]> values = new ArrayList<>();
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(columns.get(i), DataType.AnyType);
        }
        for (Map<String, Object> row : rows) {
            Object[] v = new Object[fields.length];
            for (int i = 0; i < v.length; i++) {
                v[i] = row.get(columns.get(i));
            }
            values.add(v);
        }
        return new BizResultDataSet(new RowMeta(fields), values);
    }

    private static List<List<Map<String, Object>>> inputs(UiData data, FlowNodeSerialize node,
            Map<String, List<Map<String, Object>>> out, List<Map<String, Object>> previous) {
        List<List<Map<String, Object>>> in = new ArrayList<>();
        for (Map<String, Object> edge : data.getFlowEdges()) {
            if (String.valueOf(edge.get("target")).equals(node.getAlias()) && out.containsKey(String.valueOf(edge.get("source")))) {
                in.add(out.get(String.valueOf(edge.get("source"))));
            }
        }
        if (in.isEmpty()) {
            in.add(previous);
        }
        return in;
    }

    private static List<Map<String, Object>> source(FlowNodeSerialize node) {
        BizDataSection section = BizDataSection.get();
        synchronized (section) {
            if ("datatable".equals(node.getModelType())) {
                return new ArrayList<>(section.rows(node.getNumber().split("@", 2)[0]));
            }
            return new ArrayList<>(section.rows(Long.valueOf(String.valueOf(node.getMemo().get("bizModelId")))));
        }
    }

    private static List<Map<String, Object>> filter(List<Map<String, Object>> rows, List<SolutionFilterProps> filters,
            Map<String, Object> variables) {
        QFilter f = FilterConverterService.convertToQFilter(filters, variables);
        if (f == null) {
            return rows;
        }
        List<Map<String, Object>> hit = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            if (Filters.test(f, name -> BizDataSection.value(row, name))) {
                hit.add(row);
            }
        }
        return hit;
    }

    private static List<Map<String, Object>> join(List<Map<String, Object>> left, List<Map<String, Object>> right) {
        Set<String> on = columnsOf(left);
        on.retainAll(columnsOf(right));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> a : left) {
            for (Map<String, Object> b : right) {
                boolean same = true;
                for (String c : on) {
                    same &= AlgoExpr.same(a.get(c), b.get(c));
                }
                if (same) {
                    Map<String, Object> row = new LinkedHashMap<>(b);
                    row.putAll(a);
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    private static List<Map<String, Object>> project(List<Map<String, Object>> rows, List<TableField> fields, List<String> columns) {
        if (fields == null || fields.isEmpty()) {
            columns.addAll(columnsOf(rows));
            return rows;
        }
        for (TableField f : fields) {
            columns.add(f.getAlias() == null || f.getAlias().isEmpty() ? f.getNumber() : f.getAlias());
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (int i = 0; i < fields.size(); i++) {
                m.put(columns.get(i), AlgoExpr.eval(fields.get(i).getNumber(), name -> BizDataSection.value(row, name)));
            }
            out.add(m);
        }
        return out;
    }

    private static Set<String> columnsOf(List<Map<String, Object>> rows) {
        Set<String> names = new LinkedHashSet<>();
        for (Map<String, Object> row : rows) {
            names.addAll(row.keySet());
        }
        return names;
    }

    private static void write(FlowNodeSerialize node, List<Map<String, Object>> rows) {
        Map<String, Object> memo = node.getMemo();
        BizDataModelCUDRequest request = new BizDataModelCUDRequest(Long.valueOf(String.valueOf(memo.get("modelId"))),
                Long.valueOf(String.valueOf(memo.get("bizModelId"))));
        request.setIncrement("1".equals(String.valueOf(memo.get("writtenMode"))));
        Map<String, ?> params = node.getWriteTarget() == null ? null : node.getWriteTarget().getExecuteParam();
        for (Map<String, Object> row : rows) {
            Map<String, Object> r = new LinkedHashMap<>(row);
            for (IBizModelDim dim : request.getBizModel().getBizModelDimCollection()) {
                Object member = params == null ? null : params.get(dim.getNumber());
                if (!dim.isMetric() && BizDataSection.value(r, dim.getNumber()) == null && member != null) {
                    r.put(dim.getNumber(), JSON.toJSON(member) instanceof JSONObject ? ((JSONObject) JSON.toJSON(member)).get("p2") : member);
                }
            }
            request.add(r);
        }
        BizModelSaveServiceHelper.upsert(request);
    }
}

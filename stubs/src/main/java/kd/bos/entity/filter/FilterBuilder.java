// Stand-in for the host platform: turns a filter condition into a QFilter and a readable text.
// Rows join left to right by their logic; AND binds before OR; brackets group rows.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final DynamicObjectType entityType;
    private final FilterCondition condition;
    private QFilter qFilter;
    private String filterStringDesc = "";
    private int pos;
    private int[] opens;
    private int[] closes;

    public FilterBuilder(DynamicObjectType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public String[] buildFilterScript() {
        buildFilter(false);
        return new String[]{qFilter == null ? "" : qFilter.toString()};
    }

    public void buildFilter(boolean ignored) {
        List<SimpleFilterRow> rows = condition == null || condition.getFilterRow() == null
                ? new ArrayList<>() : condition.getFilterRow();
        pos = 0;
        opens = new int[rows.size()];
        closes = new int[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            opens[i] = count(rows.get(i).getLeftBracket(), '(');
            closes[i] = count(rows.get(i).getRightBracket(), ')');
        }
        qFilter = rows.isEmpty() ? null : emit(group(rows, 0));
        filterStringDesc = rows.stream().map(this::describe).collect(Collectors.joining(" "));
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    public String getFilterStringDesc() {
        return filterStringDesc;
    }

    /** A parsed condition: a row, or an AND / OR of parts. */
    private static final class Node {
        final SimpleFilterRow row;
        final boolean and;
        final List<Node> parts = new ArrayList<>();

        Node(SimpleFilterRow row, boolean and) {
            this.row = row;
            this.and = and;
        }
    }

    /** Parses rows from pos to the end of the current bracket: an OR of AND chains. */
    private Node group(List<SimpleFilterRow> rows, int depth) {
        Node or = new Node(null, false);
        Node chain = null;
        while (pos < rows.size()) {
            boolean isOr = chain != null && String.valueOf(LogicOperate.OR.getValue()).equals(rows.get(pos).getLogic());
            Node term;
            if (opens[pos] > 0) {
                opens[pos]--;
                term = group(rows, depth + 1);
            } else {
                term = new Node(rows.get(pos), true);
                pos++;
            }
            if (chain == null || isOr) {
                chain = new Node(null, true);
                or.parts.add(chain);
            }
            chain.parts.add(term);
            if (depth > 0 && closes[pos - 1] > 0) {
                closes[pos - 1]--;
                break;
            }
        }
        return or;
    }

    /**
     * The QFilter of a node. The store reads a QFilter's nested filters as SQL does (AND before OR), so the
     * filter is built with a plain row at its root; an AND of only ORs is spread out first.
     */
    private QFilter emit(Node node) {
        if (node.row != null) {
            return toQFilter(node.row);
        }
        if (node.parts.size() == 1) {
            return emit(node.parts.get(0));
        }
        if (!node.and) {
            QFilter result = emit(node.parts.get(0));
            for (int i = 1; i < node.parts.size(); i++) {
                result = result.or(emit(node.parts.get(i)));
            }
            return result;
        }
        List<Node> parts = new ArrayList<>();
        flattenAnd(node, parts);
        for (Node p : parts) {
            if (p.row != null) {
                QFilter result = toQFilter(p.row);
                for (Node other : parts) {
                    if (other != p) {
                        result = result.and(emit(other));
                    }
                }
                return result;
            }
        }
        // (x OR y ...) AND rest = (x AND rest) OR (y AND rest) ...
        Node first = parts.get(0);
        Node spread = new Node(null, false);
        for (Node alt : first.parts) {
            Node chain = new Node(null, true);
            chain.parts.add(alt);
            chain.parts.addAll(parts.subList(1, parts.size()));
            spread.parts.add(chain);
        }
        return emit(spread);
    }

    private static Node unwrap(Node node) {
        return node.row == null && node.parts.size() == 1 ? unwrap(node.parts.get(0)) : node;
    }

    private static void flattenAnd(Node node, List<Node> parts) {
        for (Node p : node.parts) {
            p = unwrap(p);
            if (p.row == null && p.and) {
                flattenAnd(p, parts);
            } else {
                parts.add(p);
            }
        }
    }

    private QFilter toQFilter(SimpleFilterRow row) {
        CompareTypeEnum type = CompareTypeEnum.getById(row.getCompareType());
        List<Object> values = row.getValue() == null ? new ArrayList<>()
                : row.getValue().stream().map(FilterValue::getValue).collect(Collectors.toList());
        if (type == CompareTypeEnum.BETWEEN) {
            return new QFilter(row.getFieldName(), ">=", values.get(0)).and(new QFilter(row.getFieldName(), "<=", values.get(1)));
        }
        if (type == CompareTypeEnum.IN || type == CompareTypeEnum.NOTIN) {
            return new QFilter(row.getFieldName(), type.getCp(), values);
        }
        return new QFilter(row.getFieldName(), type.getCp(), values.isEmpty() ? null : values.get(0));
    }

    private String describe(SimpleFilterRow row) {
        IDataEntityProperty p = entityType == null ? null : entityType.getProperty(row.getFieldName());
        String field = p != null && p.getDisplayName() != null ? p.getDisplayName().getLocaleValue() : row.getFieldName();
        String values = row.getValue() == null ? "" : row.getValue().stream().map(v -> String.valueOf(v.getValue())).collect(Collectors.joining(","));
        String logic = String.valueOf(LogicOperate.OR.getValue()).equals(row.getLogic()) ? LogicOperate.OR.getName() : LogicOperate.AND.getName();
        return (row == condition.getFilterRow().get(0) ? "" : logic + " ") + row.getLeftBracket() + field + " "
                + CompareTypeEnum.getById(row.getCompareType()).getCp() + " " + values + row.getRightBracket();
    }

    private static int count(String s, char c) {
        return s == null ? 0 : (int) s.chars().filter(x -> x == c).count();
    }
}

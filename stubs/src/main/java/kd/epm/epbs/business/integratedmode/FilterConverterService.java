// Stand-in for the host platform: the filters of a flow's table node as one QFilter; "variable" filters take the run's variable values.
package kd.epm.epbs.business.integratedmode;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.rules.enums.FieldConditionEnum;
import kd.epm.epbs.business.rules.support.vo.VirtualInterPeriod;
import kd.epm.epbs.common.integratedmode.SolutionFilterProps;

public class FilterConverterService {
    public static QFilter convertToQFilter(List<SolutionFilterProps> filters, Map<String, Object> variables) {
        QFilter result = null;
        if (filters == null) {
            return null;
        }
        for (SolutionFilterProps filter : filters) {
            QFilter f = toQFilter(filter, variables);
            if (f != null) {
                result = result == null ? f : result.and(f);
            }
        }
        return result;
    }

    static QFilter toQFilter(SolutionFilterProps filter, Map<String, Object> variables) {
        String field = filter.getFieldNumber();
        Object value = filter.getValue();
        String condition = filter.getCondition();
        if ("variable".equals(condition)) {
            Object v = variables == null ? null : variables.get(field);
            if (v == null && variables != null) {
                v = variables.get(String.valueOf(value));
            }
            if (v instanceof VirtualInterPeriod) {
                return ((VirtualInterPeriod) v).toQFilter();
            }
            if (v == null) {
                return null;
            }
            return v instanceof Collection ? new QFilter(field, "in", v) : new QFilter(field, "=", v);
        }
        FieldConditionEnum cond = FieldConditionEnum.getEnumFromCodeOrNull(condition);
        String cp = cond == null ? "=" : cond.getCondition();
        if ((cond == FieldConditionEnum.IN || cond == FieldConditionEnum.NOT_IN) && value instanceof String) {
            value = java.util.Arrays.asList(((String) value).split(","));
        }
        return new QFilter(field, cp, value);
    }
}

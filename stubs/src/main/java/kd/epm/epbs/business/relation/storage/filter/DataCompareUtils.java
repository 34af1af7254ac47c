// Stand-in for the host platform: checks a value against a compare type (=, <>, >, >=, <, <=, in, like, ...) and a value.
package kd.epm.epbs.business.relation.storage.filter;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import stubhost.Filters;

public class DataCompareUtils {

    public static boolean matchSuite(Object dataValue, Object compareValue, String qcpType, BizModelErDataTypeEnum type) {
        return Filters.test(new QFilter("v", qcpType, compareValue), f -> dataValue);
    }
}

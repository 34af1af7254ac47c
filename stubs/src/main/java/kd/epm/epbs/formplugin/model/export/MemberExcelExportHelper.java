// Stand-in for the host platform: the member Excel export; a cell shows the row's value of that column.
package kd.epm.epbs.formplugin.model.export;

import kd.bos.algo.Row;
import kd.epm.epbs.business.model.view.context.MemberContext;

public class MemberExcelExportHelper {

    protected String getShowValue(Row rowData, String columnNum, MemberContext context) {
        Object value = rowData.get(columnNum);
        return value == null ? "" : String.valueOf(value);
    }
}

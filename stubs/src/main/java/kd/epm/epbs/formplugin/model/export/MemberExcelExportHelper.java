// Stand-in for the host platform: the member Excel export; a cell shows the row's value of that column.
package kd.epm.epbs.formplugin.model.export;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.view.context.MemberContext;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import stubhost.Schema;

public class MemberExcelExportHelper {

    protected String getShowValue(Row rowData, String columnNum, MemberContext context) {
        Object value = rowData.get(columnNum);
        return value == null ? "" : String.valueOf(value);
    }

    /** The export's sheet: a head row of the columns, then one row per member of the dimension (dseq order). */
    public List<List<String>> export(long modelId, long dimensionId, List<String> columns) {
        MemberContext context = new MemberContext(EpbsModelCacheHelper.get(modelId), dimensionId);
        if (context.getDimension() == null) {
            throw new KDBizException("dimension " + dimensionId + " is not in model " + modelId);
        }
        String entity = context.getDimension().getMemberTreemodel();
        StringBuilder fields = new StringBuilder("id,createtime");
        for (String c : columns) {
            if (!Schema.of(entity).isEntry(c)) {
                fields.append(',').append(c);
            }
        }
        List<List<String>> sheet = new ArrayList<>();
        sheet.add(new ArrayList<>(columns));
        try (DataSet ds = QueryServiceHelper.queryDataSet("memberExport", entity, fields.toString(),
                new QFilter("dimension", "=", dimensionId).toArray(), "dseq")) {
            for (Row row : ds) {
                List<String> line = new ArrayList<>();
                for (String c : columns) {
                    line.add(getShowValue(row, c, context));
                }
                sheet.add(line);
            }
        }
        return sheet;
    }
}

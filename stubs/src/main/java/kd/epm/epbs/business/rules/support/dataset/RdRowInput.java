// Stand-in for the host platform: rows of a relational model query, as a data set input (columns typed by their data type codes).
package kd.epm.epbs.business.rules.support.dataset;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.epm.epbs.business.relation.model.RdColumn;
import kd.epm.epbs.business.relation.model.RdResultSetMetaData;
import kd.epm.epbs.business.relation.model.RdRow;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;

public class RdRowInput extends CommonInput {
    public RdRowInput(RdRow[] rows, RdResultSetMetaData metaData) {
        super(toArrays(rows), toRowMeta(metaData));
    }

    private static List<Object[]> toArrays(RdRow[] rows) {
        List<Object[]> list = new ArrayList<>(rows.length);
        for (RdRow row : rows) {
            list.add(row.toArray());
        }
        return list;
    }

    private static RowMeta toRowMeta(RdResultSetMetaData metaData) {
        List<Field> fields = new ArrayList<>();
        if (metaData.getColMetaDatas() != null) {
            for (RdColumn c : metaData.getColMetaDatas()) {
                String t = c.getDataType();
                DataType type = BizModelErDataTypeEnum.NUMBER.getCode().equals(t) || BizModelErDataTypeEnum.CURRENCY.getCode().equals(t)
                        ? DataType.BigDecimalType : BizModelErDataTypeEnum.DATETIME.getCode().equals(t) ? DataType.TimestampType : DataType.StringType;
                fields.add(new Field(c.getMdName(), type, true));
            }
        }
        return new RowMeta(fields.toArray(new Field[0]));
    }
}

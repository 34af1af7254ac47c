// Stand-in for the host platform: names and row layout of the tables behind relation business models.
package kd.epm.epbs.business.model.bizmodel.er;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.util.Pair;

public class BizModelErInitHelper {
    /** The catalog that generated business-model tables are filed under. */
    public static final String TABLE_CATALOG = "emr_bizmodel_table";

    /** The column of a field: "F" + the field number in upper case. */
    public static String convertFieldName(String fieldNumber) {
        return "F" + fieldNumber.toUpperCase(Locale.ROOT);
    }

    /** Row layout of the model's fields (by number) plus the extra columns given. */
    public static RowMeta createRowMeta(BizModelBean bizModel, List<Pair<String, DataType>> otherFields) {
        List<String> names = new ArrayList<>();
        List<DataType> types = new ArrayList<>();
        for (IBizModelDim d : bizModel.getBizModelDimCollection()) {
            names.add(d.getNumber());
            BizModelErDataTypeEnum t = d.getDataType();
            if (t == BizModelErDataTypeEnum.DATETIME) {
                types.add(DataType.DateType);
            } else if (t == BizModelErDataTypeEnum.LONG) {
                types.add(DataType.LongType);
            } else if (t == BizModelErDataTypeEnum.INTEGER) {
                types.add(DataType.IntegerType);
            } else if (t != null && t.isDigital()) {
                types.add(DataType.BigDecimalType);
            } else {
                types.add(DataType.StringType);
            }
        }
        if (otherFields != null) {
            for (Pair<String, DataType> p : otherFields) {
                names.add(p.p1);
                types.add(p.p2);
            }
        }
        return RowMetaFactory.createRowMeta(names.toArray(new String[0]), types.toArray(new DataType[0]));
    }
}

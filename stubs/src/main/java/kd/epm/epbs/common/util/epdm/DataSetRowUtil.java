// Stand-in for the host platform: dataset rows of business-model data: built from a map (the model's fields,
// plus "id" when asked, plus any other keys of the map) or from a row meta and values; values set in place.
package kd.epm.epbs.common.util.epdm;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.RowFactory;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;

public class DataSetRowUtil {
    public static Row createRow(Map<String, Object> values, BizModelBean bizModel, boolean withId) {
        Set<String> names = new LinkedHashSet<>();
        List<DataType> types = new ArrayList<>();
        if (withId) {
            names.add("id");
            types.add(DataType.LongType);
        }
        for (IBizModelDim dim : bizModel.getBizModelDimCollection()) {
            if (names.add(dim.getNumber())) {
                types.add(typeOf(dim.getDataType()));
            }
        }
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (names.add(e.getKey())) {
                types.add(DataType.fromValue(e.getValue()));
            }
        }
        String[] fieldNames = names.toArray(new String[0]);
        Object[] row = new Object[fieldNames.length];
        for (int i = 0; i < fieldNames.length; i++) {
            row[i] = values.get(fieldNames[i]);
        }
        return RowFactory.createRow(RowMetaFactory.createRowMeta(fieldNames, types.toArray(new DataType[0])), row);
    }

    public static Row createRow(RowMeta rowMeta, Object[] values) {
        return RowFactory.createRow(rowMeta, values);
    }

    private static DataType typeOf(BizModelErDataTypeEnum type) {
        if (type == null) {
            return DataType.StringType;
        }
        switch (type) {
            case NUMBER:
            case CURRENCY:
            case RATIO:
                return DataType.BigDecimalType;
            case INTEGER:
                return DataType.IntegerType;
            case LONG:
                return DataType.LongType;
            case DATETIME:
                return DataType.DateType;
            default:
                return DataType.StringType;
        }
    }

    /** Sets a field of a row that holds its own values. */
    public static void setValue(Row row, String field, Object value) {
        int index = row.getRowMeta().getFieldIndex(field, false);
        if (index < 0) {
            throw new IllegalArgumentException("row has no field " + field);
        }
        if (!(row instanceof AbstractRow)) {
            throw new IllegalArgumentException("row cannot be changed: " + row.getClass().getName());
        }
        ((AbstractRow) row).values()[index] = value;
    }

    /** Parses "yyyy-MM-ddTHH:mm:ss" (with optional fraction and zone); null when it does not fit. */
    public static Date toDate(String text) {
        if (text == null) {
            return null;
        }
        String s = text.trim();
        int cut = s.length();
        for (int i = 19; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '.' || c == '+' || c == 'Z' || c == '-') {
                cut = i;
                break;
            }
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(s.substring(0, Math.min(cut, s.length())));
        } catch (ParseException e) {
            return null;
        }
    }
}

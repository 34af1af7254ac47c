// Stand-in for the host platform: a dataset row over an Object[] (values() is the live array).
package kd.bos.algo.dataset;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public abstract class AbstractRow implements Row {

    public abstract RowMeta getRowMeta();

    public abstract Object[] values();

    public int size() {
        return values().length;
    }

    public Object get(int index) {
        return values()[index];
    }

    public Object get(String field) {
        return values()[getRowMeta().getFieldIndex(field)];
    }

    public String getString(int index) {
        return (String) DataType.convertValue(DataType.StringType, get(index));
    }

    public String getString(String field) {
        return (String) DataType.convertValue(DataType.StringType, get(field));
    }

    public Long getLong(int index) {
        return (Long) DataType.convertValue(DataType.LongType, get(index));
    }

    public Long getLong(String field) {
        return (Long) DataType.convertValue(DataType.LongType, get(field));
    }

    public Integer getInteger(int index) {
        return (Integer) DataType.convertValue(DataType.IntegerType, get(index));
    }

    public Integer getInteger(String field) {
        return (Integer) DataType.convertValue(DataType.IntegerType, get(field));
    }

    public BigDecimal getBigDecimal(int index) {
        return (BigDecimal) DataType.convertValue(DataType.BigDecimalType, get(index));
    }

    public BigDecimal getBigDecimal(String field) {
        return (BigDecimal) DataType.convertValue(DataType.BigDecimalType, get(field));
    }

    public Boolean getBoolean(int index) {
        return (Boolean) DataType.convertValue(DataType.BooleanType, get(index));
    }

    public Boolean getBoolean(String field) {
        return (Boolean) DataType.convertValue(DataType.BooleanType, get(field));
    }

    public Date getDate(int index) {
        return (Date) DataType.convertValue(DataType.DateType, get(index));
    }

    public Date getDate(String field) {
        return (Date) DataType.convertValue(DataType.DateType, get(field));
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(values());
    }
}

/*
 * Defines the contract for row readers: the caller runs beforeRead once with the column layout and
 * row count, then readRow for each row. The default helpers turn cells into values and convert
 * dates for the spreadsheet.
 */
package kd.epm.emr.business.adanalytics.spreadv2.read;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.epm.emr.business.adanalytics.AdanalyticsHelper;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;

public interface IReadData {
    /**
     * 初始化 下标 groups  metricFields
     * @param fieldIndexMap 维度在数据中的下标
     * @param groups 维度
     * @param metricFields 数值字段
     */
    void beforeRead(Map<String, Integer> fieldIndexMap, List<String> groups, List<String> metricFields,int totalRowSize);

    /**
     * 读取一行数据
     * @param row  一行数据
     * @throws ParseException
     */
    void readRow(Row row) throws ParseException;
    /**
     * A cell that is a Date or Timestamp, or is declared DATETIME, is passed through
     * AdanalyticsHelper.getOADateForSpreadJs. Other values are returned unchanged.
     */
    default Object readRowCell(Row row, int index, BizModelErDataTypeEnum bizModelErDataTypeEnum) throws ParseException  {
        Object val = row.get(index);
        if (val instanceof Date || val instanceof Timestamp
                || (bizModelErDataTypeEnum!=null && bizModelErDataTypeEnum==BizModelErDataTypeEnum.DATETIME)){
            //时间类型处理
            val= AdanalyticsHelper.getOADateForSpreadJs(val);
        }
        return val;
    }
    /**
     * Passes no data type, so only real Date or Timestamp cells are converted; a null cell yields
     * "".
     */
    default String readRowCellString(Row row, int index) throws ParseException {
        Object val = readRowCell(row, index,null);
        return val==null ? "" :val.toString();
    }
}

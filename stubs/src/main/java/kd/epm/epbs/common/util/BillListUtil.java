// Stand-in for the host platform: builds list columns whose values the code fills.
package kd.epm.epbs.common.util;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.list.DynamicTextListColumn;

public class BillListUtil {
    public static DynamicTextListColumn createDynamicTextListColumn(String key, String caption) {
        DynamicTextListColumn column = new DynamicTextListColumn();
        column.setKey(key);
        column.setListFieldKey(key);
        column.setFieldName(key);
        column.setCaption(new LocaleString(caption));
        return column;
    }

    /** A column that can also be filtered and sorted (the data type is the filter's value type). */
    public static DynamicTextListColumn createDynamicTextListColumnByFilter(String key, String caption, DataType dataType) {
        DynamicTextListColumn column = createDynamicTextListColumn(key, caption);
        column.setColumnFilter(true);
        column.setColumnOrder(true);
        return column;
    }
}

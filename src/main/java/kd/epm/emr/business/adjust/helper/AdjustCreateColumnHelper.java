/*
 * Builds the list columns described by an AdjustCreateColumnParam. createColumns walks the
 * parameter's column list and turns each entry into a ListColumn through createListColumn, which
 * fills the shared settings in setCommonColumn and then lets blank fields be sorted and filtered.
 * When creation is disabled, no columns are built.
 */
package kd.epm.emr.business.adjust.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.list.AbstractListColumn;
import kd.bos.list.ListColumn;
import kd.epm.emr.business.adjust.model.colmun.AdjustColumn;
import kd.epm.emr.business.adjust.model.colmun.AdjustCreateColumnParam;

public class AdjustCreateColumnHelper {


    public static List<AbstractListColumn> createColumns(AdjustCreateColumnParam param) {
        if (!param.isEnableCreate()) {
            // Collections.emptyList is immutable, so callers must not add to the list returned in
            // this case.
            return Collections.emptyList();
        }
        List<AbstractListColumn> columnList = new ArrayList<>(10);
        for (AdjustColumn col : param.getColumnList()) {
            String fieldKey = col.getFieldKey();
            // Detail columns live on the entry form, so their key is converted with
            // convertEntryFormName; other columns keep the key as given.
            if (col.isDetail()) fieldKey = AdjustDDLServiceHelper.convertEntryFormName(fieldKey);
            columnList.add(createListColumn(fieldKey, col.getCaption(), col.isFilter(), col.isOrder(),
                    col.isHyperlink(), col.isVisible()));
        }
        return columnList;
    }

    /**
     * 创建普通字段列
     *
     * @param fieldKey  字段标识
     * @param caption   多语言标题
     * @return ListColumn
     */
    public static ListColumn createListColumn(String fieldKey, LocaleString caption,
                                              boolean filter, boolean order,
                                              boolean hyperlink,boolean isVisible) {
        ListColumn column = new ListColumn();
        setCommonColumn(column, fieldKey, caption, filter, order,hyperlink,isVisible);

        column.setBlankFieldCanOrderAndFilter(true);

        return column;
    }

    private static void setCommonColumn(AbstractListColumn column, String fieldKey,
                                        LocaleString caption, boolean filter, boolean order,boolean hyperlink,boolean isVisible) {
        // One key is used as the column key, field name and list field key, so the column binds to
        // the field of that name.
        column.setKey(fieldKey);
        column.setFieldName(fieldKey);
        column.setListFieldKey(fieldKey);
        column.setColumnFilter(filter);
        column.setColumnOrder(order);
        column.setHyperlink(hyperlink);
        column.setCaption(caption);
        // Every column gets the same fixed width of 120px.
        column.setWidth(new LocaleString("120px"));
        // Visibility is passed as an int: 11 for a visible column, 0 for a hidden one.
        column.setVisible(isVisible? 11 : 0);
    }

}

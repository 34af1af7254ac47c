/*
 * Static converters for table requests: a row/column info list keyed by number, two optional EPDM
 * filters merged into one, and a relation-model selected item copied into a table selected item;
 * the methods share no state.
 */
package kd.epm.emr.business.adanalytics.spreadv2.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.emr.business.adanalytics.dto.RelationModelParam;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableRowColInfo;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableSelectedItem;
import kd.epm.epbs.business.mservice.EPDMFilter;

public class DtoUtils {


    /**
     * For a duplicate number the later entry wins, but the key keeps its first position in
     * iteration order.
     */
    public static Map<String, TableRowColInfo> convertToMap(List<TableRowColInfo> rowColPageInfos) {
        Map<String, TableRowColInfo> rowDims = new LinkedHashMap<>(1);

        for (TableRowColInfo rowColPageInfo : rowColPageInfos) {
            rowDims.put(rowColPageInfo.getNumber(), rowColPageInfo);
        }

        return rowDims;
    }

    public static EPDMFilter epdmFilterAnd(EPDMFilter epdmFilter1, EPDMFilter epdmFilter2) {

        // Both null yields null; when both exist, and is called on the first filter and that same
        // object is returned.
        if (epdmFilter1 == null) {
            epdmFilter1 = epdmFilter2;
        } else {
            if (epdmFilter2 != null) {
                epdmFilter1.and(epdmFilter2);
            }
        }

        return epdmFilter1;
    }


    public static TableSelectedItem convertToTableSelectedItem(RelationModelParam.SelectedItem selectedItem){

        TableSelectedItem rowDims = new TableSelectedItem();
        // A null item yields an empty TableSelectedItem rather than null.
        if (selectedItem!=null){
            rowDims.setValText(selectedItem.getValText());
            rowDims.setMembers(selectedItem.getMembers());
            if (selectedItem.getEnumItems()!=null && selectedItem.getEnumItems().size()>0){
                // Appends one copy per source item, with id, number and name, to the target's
                // current enum list.
                List<TableSelectedItem.EnumItem> enumItems = new ArrayList<>(rowDims.getEnumItems());
                for (RelationModelParam.EnumItem enumItem : selectedItem.getEnumItems()) {
                    enumItems.add(new TableSelectedItem.EnumItem(enumItem.getId(),enumItem.getNumber(),enumItem.getName()));
                }
                rowDims.setEnumItems(enumItems);
            }
        }

        return rowDims;
    }
}

/*
 * Holds one field's selection in one of four forms, each defaulting to an empty list, except the
 * text, which starts null. The constructors fill either the member form or the value-and-enum
 * form, and the nested EnumItem reuses RelationModelParam's enum item.
 */
package kd.epm.emr.business.adanalytics.dto.spreadv2;

import java.util.ArrayList;
import java.util.List;

import kd.epm.emr.business.adanalytics.dto.RelationModelParam;
import kd.epm.emr.common.template.EmrDefaultDimMember;

/**
 * What a table field selects: dimension members, metric numbers (valList), enum values or a text.
 */
public class TableSelectedItem {

    /**
     * Each list starts empty, so a getter for a form that no constructor filled returns an empty
     * list rather than null.
     */
    private List<EmrDefaultDimMember> members = new ArrayList<>(1);
    private List<String> valList = new ArrayList<>(1);
    private List<EnumItem> enumItems = new ArrayList<>(1);
    /**
     * The only form with no default; it reads null until setValText runs.
     */
    private String valText;

    public TableSelectedItem() {
    }

    /**
     * Leaves valList and enumItems at their empty defaults.
     */
    public TableSelectedItem(List<EmrDefaultDimMember> members) {
        this.members = members;
    }

    /**
     * Leaves members at its empty default; valList has no setter, so this constructor is the only
     * way to fill it.
     */
    public TableSelectedItem(List<String> valList, List<EnumItem> enumItems) {
        this.valList = valList;
        this.enumItems = enumItems;
    }

    public List<EmrDefaultDimMember> getMembers() {
        return members;
    }

    public void setMembers(List<EmrDefaultDimMember> members) {
        this.members = members;
    }

    public List<String> getValList() {
        return valList;
    }

    public List<EnumItem> getEnumItems() {
        return enumItems;
    }

    public void setEnumItems(List<EnumItem> enumItems) {
        this.enumItems = enumItems;
    }

    public String getValText() {
        return valText;
    }

    public void setValText(String valText) {
        this.valText = valText;
    }

    /**
     * A selected enum value; the same item as RelationModelParam's.
     */
    public static class EnumItem extends RelationModelParam.EnumItem {

        private static final long serialVersionUID = 1L;

        /**
         * Passes all three values to the parent item unchanged.
         */
        public EnumItem(Long id, String number, String name) {
            super(id, number, name);
        }
    }
}

/*
 * Describes the layout of a single-model template: a filter, an ordered map of selected items for
 * each area (column, row, page, hidden), the value-area id list and where the value area sits.
 * Each area map links a Long id to a SelectedItem holding dimension members, non-dimension
 * EnumItems or a value-area text. All fields start non-null, and getters return the live
 * instances, so code filling a map through its getter changes this object directly.
 */
package kd.epm.emr.business.adanalytics.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import kd.epm.emr.common.template.EmrDefaultDimMember;

/**
 * Description:单报表模型的对象
 *
 */
public class RelationModelParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 过滤器的对象
     */
    private FiltersResult filtersResult = new FiltersResult();

    /**
     * 保存列区域的数据
     */
    private LinkedHashMap<Long, SelectedItem> colMap = new LinkedHashMap<>(20);

    /**
     * 保存行区域的数据
     */
    private LinkedHashMap<Long, SelectedItem> rowMap = new LinkedHashMap<>(20);

    /**
     * 保存页面区域的数据
     */
    private LinkedHashMap<Long, SelectedItem> pageMap = new LinkedHashMap<>(20);

    /**
     * 保存隐藏区域的数据
     */
    private LinkedHashMap<Long, SelectedItem> hideMap = new LinkedHashMap<>(20);

    /**
     * 值区域
     */
    private List<Long> valList = new ArrayList<>(10);

    /**
     * 值是否在列区域
     */
    private boolean valIsInCol = true;

    /**
     * Both this and valIndex start at -1, which is what a new instance reports until a setter
     * runs; the setters accept any int.
     */
    private int valAreaType=-1;

    private int valIndex = -1;

    public FiltersResult getFiltersResult() {
        return filtersResult;
    }

    public void setFiltersResult(FiltersResult filtersResult) {
        this.filtersResult = filtersResult;
    }

    public LinkedHashMap<Long, SelectedItem> getColMap() {
        return colMap;
    }

    public void setColMap(LinkedHashMap<Long, SelectedItem> colMap) {
        this.colMap = colMap;
    }

    public LinkedHashMap<Long, SelectedItem> getRowMap() {
        return rowMap;
    }

    public void setRowMap(LinkedHashMap<Long, SelectedItem> rowMap) {
        this.rowMap = rowMap;
    }

    public LinkedHashMap<Long, SelectedItem> getPageMap() {
        return pageMap;
    }

    public void setPageMap(LinkedHashMap<Long, SelectedItem> pageMap) {
        this.pageMap = pageMap;
    }

    public LinkedHashMap<Long, SelectedItem> getHideMap() {
        return hideMap;
    }

    public void setHideMap(LinkedHashMap<Long, SelectedItem> hideMap) {
        this.hideMap = hideMap;
    }

    public List<Long> getValList() {
        return valList;
    }

    public void setValList(List<Long> valList) {
        this.valList = valList;
    }

    public boolean isValIsInCol() {
        return valIsInCol;
    }

    public void setValIsInCol(boolean valIsInCol) {
        this.valIsInCol = valIsInCol;
    }

    /**
     * One area entry. Each constructor sets at most one of members or valText, and enumItems gets
     * content only through its setter, so a new item has empty lists and null text apart from what
     * its constructor filled.
     */
    public static class SelectedItem implements Serializable {

        /**
         * 维度
         */
        private List<EmrDefaultDimMember> members = new ArrayList<>(1);

        /**
         * 非维度 (方案、版本、期间、币种)
         */
        private List<EnumItem> enumItems = new ArrayList<>(1);

        /**
         * 值区域：评论、附件、脚注、度量
         */
        private String valText;

        public SelectedItem() {
        }

        /**
         * Keeps the passed list reference; a null argument leaves members null rather than empty.
         */
        public SelectedItem(List<EmrDefaultDimMember> members) {
            this.members = members;
        }

        public SelectedItem(String valText) {
            this.valText = valText;
        }

        public List<EmrDefaultDimMember> getMembers() {
            return members;
        }

        public void setMembers(List<EmrDefaultDimMember> members) {
            this.members = members;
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
    }

    /**
     * Id, number and name triple for a non-dimension choice; the no-argument constructor leaves
     * all three null.
     */
    public static class EnumItem implements Serializable {

        private Long id;

        /**
         * 编码
         */
        private String number;

        /**
         * 名称
         */
        private String name;

        public EnumItem() {
        }

        public EnumItem(Long id, String number, String name) {
            this.id = id;
            this.number = number;
            this.name = name;
        }

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    public int getValIndex() {
        return valIndex;
    }

    public void setValIndex(int valIndex) {
        this.valIndex = valIndex;
    }

    public int getValAreaType() {
        return valAreaType;
    }

    public void setValAreaType(int valAreaType) {
        this.valAreaType = valAreaType;
    }
}

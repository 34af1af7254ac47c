// Stand-in for the host platform: what an import template looks like: name, sheet title and notes, headers by
// column index (as text), drop-down lists by column index.
package kd.epm.epbs.common.fileImport.entity;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class ImportEntity implements Serializable {
    private static final long serialVersionUID = 1L;
    private String templateName;
    private String sheetTitle;
    private String sheetNotes;
    private boolean showNumberRow;
    private Map<String, Header> sheetHeaderMap = new LinkedHashMap<>();
    private Map<Integer, String[]> comboBoxList = new LinkedHashMap<>();

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getSheetTitle() {
        return sheetTitle;
    }

    public void setSheetTitle(String sheetTitle) {
        this.sheetTitle = sheetTitle;
    }

    public String getSheetNotes() {
        return sheetNotes;
    }

    public void setSheetNotes(String sheetNotes) {
        this.sheetNotes = sheetNotes;
    }

    public boolean isShowNumberRow() {
        return showNumberRow;
    }

    public void setShowNumberRow(boolean showNumberRow) {
        this.showNumberRow = showNumberRow;
    }

    public Map<String, Header> getSheetHeaderMap() {
        return sheetHeaderMap;
    }

    public void setSheetHeaderMap(Map<String, Header> sheetHeaderMap) {
        this.sheetHeaderMap = sheetHeaderMap;
    }

    public Map<Integer, String[]> getComboBoxList() {
        return comboBoxList;
    }

    public void setComboBoxList(Map<Integer, String[]> comboBoxList) {
        this.comboBoxList = comboBoxList;
    }
}

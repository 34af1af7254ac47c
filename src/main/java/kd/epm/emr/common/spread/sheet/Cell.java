/*
 * Holds its grid position, a Variant value, an optional formula, flags, and a UserObject created
 * on first need. setValue normalises input to a Variant and sets changeVal when the value differs;
 * the flag stays set until setChangeVal(false). The position changes through package-private
 * moveTo, which AbstractSheet calls when rows or columns shift, so getKey and getExcelAxis follow
 * inserts and deletes.
 */
package kd.epm.emr.common.spread.sheet;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;

import kd.epm.emr.common.spread.common.variant.Variant;
import kd.epm.emr.common.spread.model.CellData;
import kd.epm.emr.common.spread.model.UserObject;
import kd.epm.epbs.common.util.ICell;

/** One cell of a sheet: position, typed value, formula, flags and user object. */
public class Cell implements ICell, Serializable {

    private static final long serialVersionUID = 1L;

    private int row;
    private int col;
    private Variant data;
    private String formula;
    private boolean floatCell;
    private boolean changeVal;
    private UserObject userObject;

    public Cell(int row, int col) {
        this.row = row;
        this.col = col;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    /**
     * Keys and axes are computed from the current position, so a key stored earlier can name a
     * different cell after a shift.
     */
    void moveTo(int row, int col) {
        this.row = row;
        this.col = col;
    }

    /** Position key "row,col". */
    public String getKey() {
        return row + "," + col;
    }

    /** Position as an Excel address, e.g. B3. */
    public String getExcelAxis() {
        StringBuilder sb = new StringBuilder();
        // Example: col 27 and row 2 give c = 28. The first step gives m = 1, which is B, and c =
        // 1; the next gives m = 0, which is A. The result is AB3.
        int c = col + 1;
        while (c > 0) {
            int m = (c - 1) % 26;
            sb.insert(0, (char) ('A' + m));
            c = (c - 1) / 26;
        }
        return sb.append(row + 1).toString();
    }

    public Object getValue() {
        return data == null ? null : data.getValue();
    }

    public Variant getVariant() {
        return data;
    }

    public void setCellData(CellData cellData) {
        // Replaces the value without touching changeVal; a null argument clears the value.
        this.data = cellData == null ? null : cellData.getData();
    }

    /**
     * Sets the value (numbers are kept as BigDecimal). A different value marks the cell changed, so
     * it is sent to the client and saved; returns whether the value changed.
     */
    public boolean setValue(Object value) {
        Object v = value instanceof Variant ? ((Variant) value).getValue() : value;
        // Converting through toString keeps the printed digits: Integer 5 becomes 5, and Double
        // 0.1 becomes 0.1 rather than its binary expansion.
        if (v instanceof Number && !(v instanceof BigDecimal)) {
            v = new BigDecimal(v.toString());
        }
        Variant nv = v == null ? null : new Variant(v);
        // A null new value counts as a change only if the old value existed and is not null by
        // isNull; otherwise the values are compared with equals.
        boolean changed = nv == null ? data != null && !data.isNull() : data == null || !nv.equals(data);
        this.data = nv;
        if (changed) {
            changeVal = true;
        }
        return changed;
    }

    /** Same as setValue. */
    public boolean updateValue(Object value) {
        return setValue(value);
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public boolean hasFormula() {
        // A formula made only of whitespace counts as none.
        return formula != null && !formula.trim().isEmpty();
    }

    public boolean isFloatCell() {
        return floatCell;
    }

    public void setFloatCell(boolean floatCell) {
        this.floatCell = floatCell;
    }

    public boolean isChangeVal() {
        return changeVal;
    }

    public void setChangeVal(boolean changeVal) {
        this.changeVal = changeVal;
    }

    public Map<String, Object> getUserObject() {
        if (userObject == null) {
            userObject = new UserObject();
        }
        return userObject;
    }

    public Object getUserObject(String key) {
        return userObject == null ? null : userObject.get(key);
    }

    public void setUserObject(String key, Object value) {
        getUserObject().put(key, value);
    }

    /** Replaces the whole user object. */
    public void setUserObject(Map<String, Object> map) {
        if (map == null) {
            // A UserObject is stored by reference and shared with the caller, any other map is
            // copied, and null drops the object.
            userObject = null;
        } else if (map instanceof UserObject) {
            userObject = (UserObject) map;
        } else {
            userObject = new UserObject(map);
        }
    }

    public Object removeUserObject(String key) {
        // Neither removing nor clearing creates the object; clearing keeps the now-empty instance.
        return userObject == null ? null : userObject.remove(key);
    }

    public void clearAllUserObject() {
        if (userObject != null) {
            userObject.clear();
        }
    }

    @Override
    public String toString() {
        return getExcelAxis() + "=" + getValue();
    }
}

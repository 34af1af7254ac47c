/*
 * Keeps per-cell flags in the cell's user-object map under short keys. The lock, no-permission and
 * enum marks are stored as true and cleared by removing the key, so a missing key always reads as
 * false. An enum cell carries two keys, the mark and the stored number, while the cell's own value
 * holds the shown name. updateEnumCellVal is the entry point for writing a value: it routes an
 * EnumValueBean through setUserObjectForEnumCell and drops a stale mark otherwise. The relation
 * row id is stored only when non-zero, and is read back from a number or from numeric text.
 */
package kd.epm.emr.common.spread.util;

import java.util.function.Consumer;

import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.epbs.common.model.bean.EnumValueBean;

/** Reads and writes the flags a cell keeps in its user object (lock, no permission, enum value, row id). */
public class CellUserObjectHelper {

    /** Locked cell. */
    public static final String LOCK = "l";
    /** Cell whose value the user may not see (set by the lock service). */
    public static final String NO_PERM = "p";
    /** Cell holding an enum value: the shown text is the name, the enum number is kept here. */
    public static final String ENUM = "isEnum";
    /**
     * Key of the enum number, which is only read while the ENUM mark is also set.
     */
    public static final String ENUM_VAL = "enumVal";
    /** Id of the relation (detail) row shown in an auto-floating row. */
    public static final String RELATION_DATA_ID = "rdId";

    private CellUserObjectHelper() {
    }

    public static boolean isLock(Cell cell) {
        // Boolean.TRUE.equals makes a missing key, null or a non-Boolean value read as not locked.
        return cell != null && Boolean.TRUE.equals(cell.getUserObject(LOCK));
    }

    public static void setLock(Cell cell, boolean lock) {
        if (lock) {
            cell.setUserObject(LOCK, true);
        } else {
            // Removing the key instead of storing false keeps the user object free of empty flags;
            // isLock reads both the same way.
            cell.removeUserObject(LOCK);
        }
    }

    public static boolean isNoPermCell(Cell cell) {
        return cell != null && Boolean.TRUE.equals(cell.getUserObject(NO_PERM));
    }

    public static boolean isEnumCell(Cell cell) {
        return cell != null && Boolean.TRUE.equals(cell.getUserObject(ENUM));
    }

    public static void setEnumCell(Cell cell, boolean isEnum) {
        if (cell == null) {
            return;
        }
        if (isEnum) {
            cell.setUserObject(ENUM, true);
        } else {
            cell.removeUserObject(ENUM);
            // Both keys are cleared together so a later getEnumCellVal never returns an old enum
            // number for a plain cell.
            cell.removeUserObject(ENUM_VAL);
        }
    }

    /** Marks the cell as an enum cell holding the enum number trueVal. */
    public static void setUserObjectForEnumCell(Cell cell, Object trueVal) {
        // The mark is set before the number because getEnumCellVal reads the number only under the
        // mark.
        setEnumCell(cell, true);
        cell.setUserObject(ENUM_VAL, trueVal);
    }

    /** The enum number for an enum cell, else the cell's value. */
    public static Object getEnumCellVal(Cell cell) {
        if (cell == null) {
            return null;
        }
        // An enum mark with no stored number falls back to the cell value, that is, the shown
        // name.
        if (isEnumCell(cell) && cell.getUserObject(ENUM_VAL) != null) {
            return cell.getUserObject(ENUM_VAL);
        }
        return cell.getValue();
    }

    /**
     * Puts val into the cell: an enum value is kept by number and shown by name; anything else clears
     * the enum mark. The shown value goes to setter (when given) and is returned.
     */
    public static Object updateEnumCellVal(Cell cell, Object val, Consumer<Object> setter) {
        Object show = val;
        if (val instanceof EnumValueBean) {
            EnumValueBean bean = (EnumValueBean) val;
            show = bean.getNameString();
            if (cell != null) {
                // Example: a bean numbered 1 and named High leaves 1 under ENUM_VAL, and setter
                // receives High.
                setUserObjectForEnumCell(cell, bean.getNumber());
            }
        } else if (cell != null && isEnumCell(cell)) {
            // Only an existing enum mark is cleared, so writing a plain value to a plain cell
            // touches no user object.
            setEnumCell(cell, false);
        }
        if (setter != null) {
            setter.accept(show);
        }
        return show;
    }

    /** The relation row id kept in the cell, 0 when none. */
    public static long getAutoFloatRelationDataId(Cell cell) {
        Object id = cell == null ? null : cell.getUserObject(RELATION_DATA_ID);
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        // Empty text counts as no id; non-numeric text makes Long.parseLong throw
        // NumberFormatException.
        if (id instanceof String && !((String) id).isEmpty()) {
            return Long.parseLong((String) id);
        }
        return 0L;
    }

    public static void setAutoFloatRelationDataId(Cell cell, Long id) {
        // Zero and null both mean no row, which matches the 0 that getAutoFloatRelationDataId
        // returns for a missing key.
        if (id == null || id == 0L) {
            cell.removeUserObject(RELATION_DATA_ID);
        } else {
            cell.setUserObject(RELATION_DATA_ID, id);
        }
    }
}

/*
 * Immutable description of a group expand/collapse node placed in one cell, turned into a client
 * map by toValueMap. All values are fixed by the constructor. type is meant to be a
 * GroupNodeTypeEnum index, though any int is accepted.
 */
package kd.epm.emr.common.spread.command.style;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** An expand/collapse node shown in a cell: type (GroupNodeTypeEnum index), level, indent and spacing. */
public class CellGroupNodeInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int row;
    private final int col;
    private final int type;
    private final int level;
    private final int vAlign;
    private final int radix;
    private final int spaceRight;
    private final boolean vertical;

    public CellGroupNodeInfo(int row, int col, int type, int level, int vAlign, int radix, int spaceRight, boolean vertical) {
        this.row = row;
        this.col = col;
        this.type = type;
        this.level = level;
        this.vAlign = vAlign;
        this.radix = radix;
        this.spaceRight = spaceRight;
        this.vertical = vertical;
    }

    /**
     * Builds a new ordered map on every call, so callers may change it freely. row and col are
     * written under the short keys "r" and "c", and vertical under "isVertical".
     */
    public Map<String, Object> toValueMap() {
        Map<String, Object> map = new LinkedHashMap<>(8);
        map.put("r", row);
        map.put("c", col);
        map.put("type", type);
        map.put("level", level);
        map.put("vAlign", vAlign);
        map.put("radix", radix);
        map.put("spaceRight", spaceRight);
        map.put("isVertical", vertical);
        return map;
    }
}

/*
 * Fluent style holder: each "of" method writes one key into an insertion-ordered map and returns
 * this. toMap hands out that live map, so later "of" calls still change a map already returned.
 */
package kd.epm.emr.common.spread.command.style;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** A cell style sent to the spread client, as a map of style keys. */
public class CellStyleInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> style = new LinkedHashMap<>();

    /** Background colour, e.g. "#66CDAA". */
    public CellStyleInfo ofBkc(String color) {
        style.put("bkc", color);
        return this;
    }

    public Map<String, Object> toMap() {
        return style;
    }
}

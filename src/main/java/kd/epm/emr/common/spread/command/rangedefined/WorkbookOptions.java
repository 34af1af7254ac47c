/*
 * Fluent builder for spread workbook options, collected in an insertion-ordered map that
 * ISpreadContainer.setWorkbookOptions receives. Each "of" method puts one key and returns this, so
 * calls can be chained. Calling the same method twice overwrites its key, and a null Boolean is
 * stored as null.
 */
package kd.epm.emr.common.spread.command.rangedefined;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** Options of the spread workbook, sent to the client as a map. */
public class WorkbookOptions implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> options = new LinkedHashMap<>();

    public WorkbookOptions ofShowVerticalScrollbar(Boolean show) {
        options.put("showVerticalScrollbar", show);
        return this;
    }

    public WorkbookOptions ofShowHorizontalScrollbar(Boolean show) {
        options.put("showHorizontalScrollbar", show);
        return this;
    }

    public WorkbookOptions ofClipBoardOptions(int clipBoardOptions) {
        options.put("clipBoardOptions", clipBoardOptions);
        return this;
    }

    public Map<String, Object> getOptions() {
        return options;
    }
}

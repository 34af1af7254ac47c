/*
 * Maps each node mark to the int index that CellGroupNodeInfo carries as its type.
 */
package kd.epm.emr.common.spread.command.style;

/** The expand/collapse mark drawn in a header cell. */
public enum GroupNodeTypeEnum {
    NONE(0), EXPEND(1), COLLAPSE(2);

    private final int index;

    GroupNodeTypeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}

/*
 * Holds the four margins of a member-tree field's style. Each is a boxed Integer, so a side never
 * set stays null and can be told apart from 0.
 */
package kd.epm.emr.business.analysis.f7.style;

import java.io.Serializable;

public class ModelExtendF7Margin implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Declared in the order top, right, bottom, left; nothing here supplies a default or a unit.
     */
    private Integer top;
    private Integer right;
    private Integer bottom;
    private Integer left;

    public Integer getTop() {
        return top;
    }

    public void setTop(Integer top) {
        this.top = top;
    }

    public Integer getRight() {
        return right;
    }

    public void setRight(Integer right) {
        this.right = right;
    }

    public Integer getBottom() {
        return bottom;
    }

    public void setBottom(Integer bottom) {
        this.bottom = bottom;
    }

    public Integer getLeft() {
        return left;
    }

    public void setLeft(Integer left) {
        this.left = left;
    }
}

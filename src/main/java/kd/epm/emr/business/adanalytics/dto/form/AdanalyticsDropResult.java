/*
 * Reports the outcome of a drop: whether it succeeded, the index to insert at, the new source
 * element string, and whether the target is a separately added condition. A default instance
 * stands for failure, with success false, addIndex -1, the flag false and an empty element string.
 */
package kd.epm.emr.business.adanalytics.dto.form;

import java.io.Serializable;

public class AdanalyticsDropResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean success = false;
    /**
     * -1 means there is no insert position. Only the four-field constructor or setAddIndex
     * replaces it.
     */
    private int addIndex = -1;
    //是否是单独添加条件
    private boolean isTargetSingleF7 = false;
    private String newSourceElement  = "";

    public AdanalyticsDropResult() {
    }

    /**
     * Always sets success to true, so this constructor is for successful drops only. A failure
     * uses the no-argument constructor instead.
     */
    public AdanalyticsDropResult(int addIndex, String newSourceElement,boolean isTargetSingleF7 ) {
        this.success = true;
        this.addIndex = addIndex;
        this.newSourceElement = newSourceElement;
        this.isTargetSingleF7 = isTargetSingleF7;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getAddIndex() {
        return addIndex;
    }

    public void setAddIndex(int addIndex) {
        this.addIndex = addIndex;
    }

    public boolean isTargetSingleF7() {
        return isTargetSingleF7;
    }

    public void setTargetSingleF7(boolean targetSingleF7) {
        isTargetSingleF7 = targetSingleF7;
    }

    public String getNewSourceElement() {
        return newSourceElement;
    }

    public void setNewSourceElement(String newSourceElement) {
        this.newSourceElement = newSourceElement;
    }
}

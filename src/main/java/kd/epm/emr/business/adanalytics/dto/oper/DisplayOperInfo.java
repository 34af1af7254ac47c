/*
 * Operation info, as an IOperInfo, that holds the display style for member names as a number
 * string from FloatMemberDisplayEnum.
 */
package kd.epm.emr.business.adanalytics.dto.oper;

import java.io.Serializable;

import kd.epm.emr.business.adanalytics.base.IOperInfo;
import kd.epm.emr.common.template.enums.FloatMemberDisplayEnum;

/**
 * 名称显示方式
 */
public class DisplayOperInfo implements IOperInfo, Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Defaults to the number of the NUMBERANDNAME entry when the no-argument constructor is used.
     */
    private String  displayStyle = FloatMemberDisplayEnum.NUMBERANDNAME.getNumber();

    public DisplayOperInfo() {
    }

    public DisplayOperInfo(String displayStyle) {
        this.displayStyle = displayStyle;
    }

    public String getDisplayStyle() {
        return displayStyle;
    }

    public void setDisplayStyle(String displayStyle) {
        this.displayStyle = displayStyle;
    }


}

/*
 * Shared result codes for success, parameter-check failure and exception, two necessity labels,
 * and the id and number of the measure field.
 */
package kd.epm.emr.business.analysis.qing.base;

import kd.epm.epbs.common.enums.model.FacTabFieldDefEnum;

public class QingConstant {

    //成功
    public static final int ERROR_CODE_SUCCESS = 0;

    //参数校验失败
    public static final int ERROR_CODE_CHECK_PARAM = 1001;

    //异常
    public static final int ERROR_CODE_EXCEPTION = 1002;

    /**
     * The two necessity values are plain strings, so any comparison against them must match
     * spelling and case exactly.
     */
    public static final String NECESSITY_INDISPENSABLE = "Indispensable";
    public static final String NECESSITY_ROOT_REPRESENTED = "RootRepresented";

    //度量字段的id
    public static final Long MD_MEASURE_FILED_ID = 1234567890L;
    //度量字段的number
    public static final String MD_MEASURE_FILED_NUMBER = FacTabFieldDefEnum.FIELD_MONEY.getField();

}

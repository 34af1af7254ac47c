/*
 * Holds the string keys shared by the model-extension F7 code: event names for a property change
 * and for init finish, callback and prefix keys in single and multi-select forms, and request and
 * result key pairs for opening a selection window.
 */
package kd.epm.emr.business.analysis.f7.base;

public class ModelExtendControlConstant {
    public final static String F7_PROPERTYCHANGED="f7_propertychanged";
    public final static String F7_INIT_FINISH="f7_init_finish";

    public final static String F7_SELECT_CALLBACK="emr_f7_select_callback_";
    public final static String F7_SELECT_CALLBACK_MUTIL="emr_f7_select_callback_mutil";

    public final static String F7_PREFIX="emr_f7_";
    public final static String F7_PREFIX_MUTIL="emr_f7_mutil";

    /**
     * Separator placed between member values when several are joined into one string.
     */
    public final static String MembersSplitString=",";

    public final static String F7_OPEN_WINDOW_REQUST="f7_open_window_requst";
    public final static String F7_OPEN_WINDOW_RESULT="f7_open_window_result";

    public final static String F7_DIM_OPEN_WINDOW_REQUST="f7_dim_open_window_requst";
    public final static String F7_DIM_OPEN_WINDOW_RESULT="f7_dim_open_window_result";
}

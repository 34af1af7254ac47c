/*
 * Holds shared string keys for the share factor pages. The constants name form controls, buttons,
 * callback ids, page cache keys, page parameters and amortization fields, plus one pattern for
 * checking numbers. The class has only static final strings and no behaviour, so any reader must
 * match these exact literal values.
 */
package kd.epm.emr.business.rules.sharerule.sharefactor.constant;

public class ShareFactorConstants {

    /**
     * These two constants use lowercase names, unlike the rest of the class; their values are the
     * same words.
     */
    public static final String model = "model";
    public static final String domain = "domain";
    public static final String DIMFIELD = "dimfield";
    public static final String BIZ_MODEL = "bizmodel";
    public static final String BTN_SAVE = "btn_save";
    public static final String BTN_CLOSE = "btn_close";
    /**
     * Callback ids that tell apart the results of the select dialog and the edit dialog for
     * dimension fields.
     */
    public static final String CALLBACK_DIMFIELD_SELECT = "callback_dimfield_select";
    public static final String CALLBACK_DIMFIELD_EDIT = "callback_dimfield_edit";
    public static final String DIMFIELD_SELECTIDS = "dimfield_selectids";
    public static final String DATAENREY_JSON = "dataenrey_json";
    public static final String CHANG_FACTOR_TYPE = "chang_factor_type";
    public static final String CHANG_BIZ_MODEL = "chang_biz_model";
    public static final String IS_EDITPAGE_MODIFY = "is_editpage_modify";
    /**
     * Matches one or more ASCII letters, digits, underscores or hyphens. It has no anchors, so
     * String.matches checks the whole input, while Matcher.find accepts any substring that fits.
     */
    public static final String NUMBER_REGEX = "[0-9a-zA-Z_-]+";
    public static final String FACTOR_FIELD = "factorfield";
    public static final String SOURCE_FACTOR_FIELD_SELECT = "source_factor_field_select";
    public static final String MEMBER = "member";

    /**
     * Keys prefixed "cache_" name values kept in the page cache, here the flags for handling a
     * change of factor type.
     */
    public static final String CACHE_ISIGNORE_TYPECHANGE = "cache_isignore_typechange";
    public static final String CACHE_ISCHANGETYPE = "cache_ischangetype";


    /**
     * The block below holds field ids for static or dynamic content and for amortization settings:
     * method, custom start period, count, ratio entity rows, period dimension, period, ratio,
     * special method, input type and metric number.
     */
    public static final String STATICDYN_CONTENT = "staticdyncontent";
    public static final String AMORTIZE_CONTENT = "amortizecontent";
    public static final String AMORTIZE_METHOD= "amortizemethod";
    public static final String AMORTIZE_IS_SPECSTART= "isspecstart";
    public static final String AMORTIZE_STARTPERIOD = "startperiod";
    public static final String AMORTIZE_NUM = "amortizenum";
    public static final String AMORTIZE_ENTITY = "amortizeratioentity";
    public static final String AMORTIZE_PERIODDIMID = "perioddimid";
    public static final String AMORTIZE_PERIOD = "amortizeperiod";
    public static final String AMORTIZE_RATIO = "amortizeratio";
    public static final String AMORTIZE_SPECMETHOD = "specmethod";
    public static final String AMORTIZE_AMORTIZEINPUTTYPE = "amortizeinputtype";
    public static final String AMORTIZE_METRICNUMBER = "amortizemetricnumber";


    /**
     * Cache key and callback id used when a period dimension member is selected.
     */
    public static final String CACHE_PERIOD_DIMENSION= "cache_period_dimension";
    public static final String CALLBACK_PERIOD_SELECT = "callback_period_select";

    public static final String CHANG_AMORTIZEMETHOD= "chang_amortizemethod";
    /**
     * Unlike the other keys, this value is upper case and matches the constant name exactly.
     */
    public static final String CACHE_ISIGNORE_AMORTIZEMETHOD_CHANGE="CACHE_ISIGNORE_AMORTIZEMETHOD_CHANGE";
    /**
     * Field id, callback id and parameter name for choosing a data range, which is passed as JSON.
     */
    public static final String DATARANGE = "datarange";
    public static final String CALLBACK_DATARANGE_SELECT = "callback_datarange_select";
    public static final String DATARANGE_JSON_PARAM = "datarangejson";

    /**
     * Cache keys and a callback for a factor that rules already reference: the referenced flag,
     * the original dimension field ids, the referencing rule ids, and opening a rule's details.
     */
    public static final String CACHE_FACTOR_REFERENCED = "cache_factor_referenced";
    public static final String CACHE_ORIGINAL_DIMFIELD_IDS = "cache_original_dimfield_ids";
    public static final String CACHE_REFERENCED_RULE_IDS = "cache_referenced_rule_ids";
    public static final String CALLBACK_OPEN_RULE_DETAIL = "callback_open_rule_detail";

}

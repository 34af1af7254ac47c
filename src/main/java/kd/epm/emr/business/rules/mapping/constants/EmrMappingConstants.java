/*
 * Holds string keys shared by the mapping pages and import code: model and business model fields,
 * mapping view and dimension field keys, button keys, page flags and a page row limit.
 */
package kd.epm.emr.business.rules.mapping.constants;

public class EmrMappingConstants {

    public final static String MODEL = "model";

    public final static String BIZ_MODEL = "bizmodel";

    //映射维度关系视图字段
    public final static String MAPPING_ID = "mapping_id";
    //映射维度关系视图号
    public final static String ORIGIN_DIMFIELD = "origin_dimfield";
    //目标维度关系视图号
    public final static String TARGET_DIMFIELD = "target_dimfield";
    //维度字段集合
    public final static String DIMFIELD_JSON = "dimfield_json";
    //映射维度集合
    public final static String ORIGIN_DIMFIELD_JSON = "origin_dimfield_json";
    //目标维度集合
    public final static String TARGET_DIMFIELD_JSON = "target_dimfield_json";
    // 编码
    public final static String NUMBER = "number";
    // 名称
    public final static String NAME = "name";

    public final static String BTN_SAVE = "btn_save";

    public final static String BTN_EDIT = "btn_edit";

    public final static String BTN_CLOSE = "btn_close";

    /**
     * A number may hold only letters, digits, underscore and hyphen, and the + requires at least
     * one character.
     */
    public final static String NUMBER_REGEX = "[0-9a-zA-Z_-]+";
    public final static String IS_DIMFIELDEDITPAGE_MODIFY = "is_dimfieldeditpage_modify";
    public final static String IS_EDITPAGE_MODIFY = "is_editpage_modify";
    public final static String IS_INIT = "isinit";
    //导入导出单页上限
    public final static int MAX_ROWN_COUNT = 100000;

}

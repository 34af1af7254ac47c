/*
 * Adds share-mapping keys for the accepting object, factor value method, mapping relation, field
 * id, and the enable and lock flags to those inherited from F7Constant.
 */
package kd.epm.emr.business.rules.mapping.constants;

import kd.epm.epbs.common.constant.F7Constant;

public class EmrShareMappingConstant extends F7Constant {

    //承担对象
    public final static String ACCEPT_OBJECT = "acceptobject";
    //维度成员取值方法
    public final static String FACTORVALUE_METHOD = "factorvaluemethod";
    //映射关系
    public final static String MAPPING_RELATION = "mappingrelation";
    //字段ID
    public final static String FIELD_ID = "fieldId";
    //是否启用承担对象
    public final static String IS_ENABLEACCEPTOBJECT = "is_enableacceptobject";
    // 是否锁定映射关系
    public final static String IS_LOCKMAPPING = "is_lockmapping";
}

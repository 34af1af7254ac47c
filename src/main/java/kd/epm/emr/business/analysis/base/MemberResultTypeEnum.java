/*
 * Codes "0" to "3" classify what a member fetch returned. They are stored as strings in the query
 * parameter beans and mapped back to constants here.
 */
package kd.epm.emr.business.analysis.base;

/**
 * 返回成员类型
 */
public enum  MemberResultTypeEnum {
    Normal("0"),
    DYNAMIC_CALC("1"),
    FieldValueEmpty("2"),
    ALL("3")
    ;
    private final String type;


    MemberResultTypeEnum(String type) {this.type = type;}

    public String getType() {
        return type;
    }

    /**
     * Unknown or null codes fall back to the given default, e.g. getEnumByType("9", Normal)
     * returns Normal.
     */
    public static MemberResultTypeEnum getEnumByType(String type, MemberResultTypeEnum defaultEnum){
        for (MemberResultTypeEnum e :MemberResultTypeEnum.values()){
            if (e.getType().equals(type)){
                return e;
            }
        }
        return defaultEnum;
    }
}

/*
 * Gives each result kind a string type code and looks up the constant for a code, with a fallback
 * when no code matches.
 */
package kd.epm.emr.business.analysis.base;

public enum  AnalysisResultTypeEnum {
    List("1"),
    //大屏取数
    Bi("2");
    private final String type;


    AnalysisResultTypeEnum(String type) {this.type = type;}

    public String getType() {
        return type;
    }

    /**
     * A linear scan over values(). A null or unknown type returns defaultEnum, because equals on a
     * non-null code against null is false.
     */
    public static AnalysisResultTypeEnum getEnumByType(String type, AnalysisResultTypeEnum defaultEnum){
        for (AnalysisResultTypeEnum e :AnalysisResultTypeEnum.values()){
            if (e.getType().equals(type)){
                return e;
            }
        }
        return defaultEnum;
    }
}

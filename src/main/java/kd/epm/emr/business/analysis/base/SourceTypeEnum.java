/*
 * String codes for the source type in DataQueryParamsInput, whose three argument-taking
 * constructors each set one of them.
 */
package kd.epm.emr.business.analysis.base;

/**
 * 来源类型 0-普通模式 1-穿透查询 2-取数模式
 */
public enum  SourceTypeEnum {
    General("0"),
    LinkQuuery("1"),
    Scheme("2")
    ;
    private final String type;


    SourceTypeEnum(String type) {this.type = type;}

    public String getType() {
        return type;
    }
}

// Stand-in for the host platform: aggregate functions of data queries.
package kd.epm.epbs.common.enums;

public enum DataQueryGroupActionEnum {
    SUM,
    AVG,
    COUNT,
    MAX,
    MIN
}

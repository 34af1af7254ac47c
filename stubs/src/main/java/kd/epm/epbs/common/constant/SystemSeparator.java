// Stand-in for the host platform: separators used in keys and texts.
package kd.epm.epbs.common.constant;

public class SystemSeparator {
    public static final Character S_SPLIT = '#';
    public static final Character DOUBLE_QUOTATION_MARKS = '"';
    public static final Character LONGNUMBER_SEPARAROT = '.';
    public static final Character NAME_AND_NUMBER = ' ';
    public static final Character DIM_MEMB_SEPARATOR = '.';
    public static final Character COLON_SPLIT = ':';
}

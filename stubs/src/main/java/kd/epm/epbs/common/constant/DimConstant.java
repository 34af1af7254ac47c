// Stand-in for the host platform: dimension constants (the key of the measure value in data rows).
package kd.epm.epbs.common.constant;

public class DimConstant {
    public static final String MEASURE_KEY = "FMONEY";
}

// Stand-in for the host platform: names of cube measure data types.
package kd.epm.epbs.common.model.bean;

public class OlapDataTypesConstant {
    public static final String ubyteEnum = "UByteEnum";
}

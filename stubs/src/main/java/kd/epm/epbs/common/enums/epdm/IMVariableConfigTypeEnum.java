// Stand-in for the host platform: how an integration variable gets its value.
package kd.epm.epbs.common.enums.epdm;

public enum IMVariableConfigTypeEnum {
    DimensionMember,
    ProgramCompute
}

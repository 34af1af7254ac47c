// Stand-in for the host platform: kinds of integration variables.
package kd.epm.epbs.common.enums.epdm;

public enum IMVariableTypeEnum {
    System,
    Custom
}

// Stand-in for the host platform: kinds of nodes of an integration flow.
package kd.epm.epbs.common.integratedmode;

public enum FlowNodeTypeEnum {
    Table,
    Filter,
    Join,
    WriteTarget
}

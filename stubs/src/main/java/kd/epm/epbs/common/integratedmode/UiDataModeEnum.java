// Stand-in for the host platform: preview a flow's result or run (save) it.
package kd.epm.epbs.common.integratedmode;

public enum UiDataModeEnum {
    PREVIEW,
    SAVE
}

// Stand-in for the host platform: import modes: add new only, or add and update.
package kd.epm.epbs.common.enums;

public enum ImportEnum {
    IMPORTTYPE_NEW,
    IMPORTTYPE_ADDANDUPADTA
}

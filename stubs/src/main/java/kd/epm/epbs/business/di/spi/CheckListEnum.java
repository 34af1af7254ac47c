// Stand-in for the host platform: checks that data integration asks for on each row.
package kd.epm.epbs.business.di.spi;

public enum CheckListEnum {
    OrgWritePermission,
    DataLock,
    EntVersion,
    Conversion,
    ConInput,
    MergeECFlowstatus
}

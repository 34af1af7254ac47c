// Stand-in for the host platform: where a member import comes from (an Excel sheet, the SDK, a system sync).
package kd.epm.epbs.business.model.view.enums;

public enum MemberImportTypeEnum {
    EXCEL, SDK, SYS
}

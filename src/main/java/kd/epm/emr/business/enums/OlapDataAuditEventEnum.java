/*
 * Provides the IOlapOpType for reports: the code is the index emr_report, the description is the
 * localized name, and the group is fixed at 0. Report is the only constant.
 */
package kd.epm.emr.business.enums;

import kd.epm.epbs.business.log.IOlapOpType;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public enum OlapDataAuditEventEnum  implements IOlapOpType {

    Report("emr_report",new MultiLangEnumBridge("报表","OlapDataAuditEventEnum_1","epm-emr-business")),

    ;
    private final String index;
    private final MultiLangEnumBridge name;

    OlapDataAuditEventEnum(String index, MultiLangEnumBridge name){
        this.index=index;
        this.name=name;
    }

    public String getIndex() {
        return index;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }

    @Override
    public String getCode() {
        return getIndex();
    }

    @Override
    public String getDesc() {
        return getName().loadKDString();
    }

    @Override
    public int getGroup() {
        return 0;
    }
}

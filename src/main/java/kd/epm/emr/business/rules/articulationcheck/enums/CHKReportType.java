/*
 * Report kinds, each identified by a lowercase sign string. Each kind is shown with localized text
 * that is reloaded on every getName call.
 */
package kd.epm.emr.business.rules.articulationcheck.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Description :报表类型
 *
 */
public enum CHKReportType {


    NORMALREPORT(getNORMALREPORT(), "normalreport"),
    CSLREPORT(getCSLREPORT(), "cslreport"),
    CWPREPORT(getCWPREPORT(), "cwpreport"),
    QUERYREPORT(getQUERYREPORT(), "queryreport"),
    mergecombine(getmergecombine(), "mergecombine");

    private String sign;

    /**
     * Only the sign is kept; the name argument is dropped.
     */
    CHKReportType(String name, String sign) {

        this.sign = sign;

    }

    public String getName() {
        // Each constant's sign matches one case, so none of them reaches the null default. A new
        // constant needs a matching case here, or getName returns null for it.
        switch (sign) {
            case "normalreport":
                return getNORMALREPORT();
            case "cslreport":
                return getCSLREPORT();
            case "cwpreport":
                return getCWPREPORT();
            case "queryreport":
                return getQUERYREPORT();
            case "mergecombine":
                return getmergecombine();
            default:
                return null;
        }
    }

    public String getSign() {

        return sign;

    }

    private static String getNORMALREPORT() {
        return ResManager.loadKDString("普通报表编制", "CHKReportType_0", "fi-bcm-common");
    }

    private static String getCSLREPORT() {
        return ResManager.loadKDString("合并报表编制", "CHKReportType_1", "fi-bcm-common");
    }

    private static String getCWPREPORT() {
        return ResManager.loadKDString("底稿式报表编制", "CHKReportType_2", "fi-bcm-common");
    }

    private static String getQUERYREPORT() {
        return ResManager.loadKDString("报表查询", "CHKReportType_3", "fi-bcm-common");
    }

    private static String getmergecombine() {
        return ResManager.loadKDString("智能合并", "CHKReportType_4", "fi-bcm-common");
    }
}

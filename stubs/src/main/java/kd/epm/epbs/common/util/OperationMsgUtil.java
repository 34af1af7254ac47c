// Stand-in for the host platform: standard operation-log texts.
package kd.epm.epbs.common.util;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public class OperationMsgUtil {
    public static MultiLangEnumBridge getSaveSucTipWithNumber(String number) {
        return new MultiLangEnumBridge("编码：“%s”，保存成功。", "OperationMsgUtil_0", "epm-epbs-common", number);
    }

    public static MultiLangEnumBridge getDeleteSucWithNumber(String number) {
        return new MultiLangEnumBridge("编码：“%s”，删除成功。", "OperationMsgUtil_1", "epm-epbs-common", number);
    }

    public static MultiLangEnumBridge getCommonSucWithNumber(String number) {
        return new MultiLangEnumBridge("编码：“%s”，操作成功。", "OperationMsgUtil_2", "epm-epbs-common", number);
    }
}

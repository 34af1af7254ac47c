/*
 * Holds the localized texts that the merge flow checks report. Each text is loaded through
 * MultiLangEnumBridge in the current language when getText is called, and the caller then fills it
 * in with String.format.
 */
package kd.epm.emr.common.allinone.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * Messages of the merge flow checks; each text is a format taking the organisation number and,
 * where it says so, a second value (currencies, organisations).
 */
public enum MergeMessage {

    HAS_SUBMIT(new MultiLangEnumBridge("组织%s的流程已提交。", "MergeMessage_1", "epm-emr-common")),
    HAS_PC_SUBMIT(new MultiLangEnumBridge("组织%s的母币流程已提交。", "MergeMessage_2", "epm-emr-common")),
    /**
     * Positional %1$s and %2$s mean the caller passes the organisation first and the currency
     * second, and a translation may reorder them without changing the call.
     */
    NEED_PCBACK(new MultiLangEnumBridge("组织%1$s的母币%2$s流程已提交，请先打回母币流程。", "MergeMessage_3", "epm-emr-common")),
    NONE_PERM(new MultiLangEnumBridge("没有组织%s的权限。", "MergeMessage_4", "epm-emr-common")),
    NOT_MERGE(new MultiLangEnumBridge("组织%s未完成合并。", "MergeMessage_5", "epm-emr-common")),
    NOT_CALC(new MultiLangEnumBridge("组织%s未完成计算。", "MergeMessage_6", "epm-emr-common")),
    NOT_SUBMIT(new MultiLangEnumBridge("组织%s的本币流程未提交。", "MergeMessage_7", "epm-emr-common")),
    NOT_CONVERT(new MultiLangEnumBridge("组织%s未完成折算。", "MergeMessage_8", "epm-emr-common")),
    HAS_PCNOTCOMMIT(new MultiLangEnumBridge("组织%1$s的下级组织%2$s的母币流程未提交。", "MergeMessage_9", "epm-emr-common")),
    ROOT_CANTPC(new MultiLangEnumBridge("组织%s是顶层组织，没有母币流程。", "MergeMessage_10", "epm-emr-common")),
    EC_FLOW_IN_PROCESS(new MultiLangEnumBridge("组织%s的本币流程处于处理中。", "MergeMessage_11", "epm-emr-common")),
    PC_FLOW_IN_PROCESS(new MultiLangEnumBridge("组织%s的母币流程处于处理中。", "MergeMessage_12", "epm-emr-common")),
    PARENT_HASSUBMIT(new MultiLangEnumBridge("组织%1$s的上级组织%2$s的流程已提交。", "MergeMessage_13", "epm-emr-common"));

    private final MultiLangEnumBridge text;

    MergeMessage(MultiLangEnumBridge text) {
        this.text = text;
    }

    public String getText() {
        // Loaded on every call rather than cached, so the text follows the current language; the
        // result is a format pattern, not a finished message.
        return text.loadKDString();
    }
}

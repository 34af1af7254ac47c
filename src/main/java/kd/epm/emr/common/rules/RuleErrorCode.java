/*
 * Enum of rule save, export and import errors, each pairing a dotted error code with a
 * multi-language message. create loads the message text for the current language through
 * MultiLangEnumBridge.loadKDString and wraps it, with the code, in a kd.bos ErrorCode. The
 * constants are immutable and shared. Messages use java.util.Formatter placeholders, either
 * positional (%1$s, %2$s) or plain (%s), so callers must pass arguments in placeholder order.
 */
package kd.epm.emr.common.rules;

import kd.bos.exception.ErrorCode;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;

/**
 * Errors of saving, exporting and importing rules, rule tasks and share rules. create() fills the
 * message's placeholders with the given values.
 */
public enum RuleErrorCode {

    /**
     * This message has two positional placeholders. When create gets arguments here it needs at
     * least two; with only one, String.format throws MissingFormatArgumentException.
     */
    SAVEONERULE_EXISTNUMBER("emr.rule.save.existnumber",
            new MultiLangEnumBridge("规则保存失败，已存在编码为%1$s的规则，请修改编码%2$s后再保存。", "RuleErrorCode_1", "epm-emr-common")),
    EXPORTRULE_CHECKSUM_FAIL("emr.rule.export.checksum",
            new MultiLangEnumBridge("规则导出文件校验码生成失败。", "RuleErrorCode_2", "epm-emr-common")),
    EXPORTRULETASK_CHECKSUM_FAIL("emr.ruletask.export.checksum",
            new MultiLangEnumBridge("规则任务导出文件校验码生成失败。", "RuleErrorCode_3", "epm-emr-common")),
    EXPORTSHARERULE_CHECKSUM_FAIL("emr.sharerule.export.checksum",
            new MultiLangEnumBridge("分摊规则导出文件校验码生成失败。", "RuleErrorCode_4", "epm-emr-common")),
    IMPORTRULE_CHECKSUM_MISMATCH("emr.rule.import.checksum",
            new MultiLangEnumBridge("规则导入文件校验失败，文件可能已被修改。", "RuleErrorCode_5", "epm-emr-common")),
    IMPORTRULE_EXISTNUMBER("emr.rule.import.existnumber",
            new MultiLangEnumBridge("规则导入失败，已存在编码为%1$s的规则，请修改编码%2$s后再导入。", "RuleErrorCode_6", "epm-emr-common")),
    IMPORTRULE_TEMPLATE_NOTFOUND("emr.rule.import.template",
            new MultiLangEnumBridge("规则导入失败，找不到规则引用的模板（%s）。", "RuleErrorCode_7", "epm-emr-common")),
    IMPORTRULETASK_PARSE_FAIL("emr.ruletask.import.parse",
            new MultiLangEnumBridge("规则任务导入文件解析失败：%s", "RuleErrorCode_8", "epm-emr-common")),
    IMPORTRULETASK_CHECKSUM_MISMATCH("emr.ruletask.import.checksum",
            new MultiLangEnumBridge("规则任务导入文件校验失败，文件可能已被修改。", "RuleErrorCode_9", "epm-emr-common")),
    IMPORTRULETASK_IDMAPPING_MISSING("emr.ruletask.import.idmapping",
            new MultiLangEnumBridge("规则任务导入失败，当前体系中找不到以下引用对象：%s", "RuleErrorCode_10", "epm-emr-common")),
    IMPORTSHARERULE_CHECKSUM_MISMATCH("emr.sharerule.import.checksum",
            new MultiLangEnumBridge("分摊规则导入文件校验失败，文件可能已被修改。", "RuleErrorCode_11", "epm-emr-common")),
    IMPORTSHARERULE_EXISTNUMBER("emr.sharerule.import.existnumber",
            new MultiLangEnumBridge("已存在编码为%s的分摊规则。", "RuleErrorCode_12", "epm-emr-common")),
    IMPORTSHARERULE_FILETYPE_MISMATCH("emr.sharerule.import.filetype",
            new MultiLangEnumBridge("文件类型不匹配，请上传分摊规则导出文件。", "RuleErrorCode_13", "epm-emr-common")),
    IMPORTSHARERULE_IDMAPPING_MISSING("emr.sharerule.import.idmapping",
            new MultiLangEnumBridge("分摊规则导入失败，当前体系中找不到以下引用对象：%s", "RuleErrorCode_14", "epm-emr-common"));

    /**
     * Stable code string passed to ErrorCode. It is kept apart from the translatable message text.
     */
    private final String errorCode;
    private final MultiLangEnumBridge message;

    RuleErrorCode(String errorCode, MultiLangEnumBridge message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public String getErrorCode() {
        return errorCode;
    }

    /**
     * With null or no arguments, the text is returned unformatted, so placeholders such as %s stay
     * as literal text. With any arguments, String.format runs: too few for the placeholders throws
     * MissingFormatArgumentException, and extra ones are ignored. Example:
     * IMPORTSHARERULE_EXISTNUMBER.create("R01") gives the message with its %s replaced by R01,
     * under the code emr.sharerule.import.existnumber.
     */
    public ErrorCode create(Object... args) {
        String text = message.loadKDString();
        return new ErrorCode(errorCode, args == null || args.length == 0 ? text : String.format(text, args));
    }
}

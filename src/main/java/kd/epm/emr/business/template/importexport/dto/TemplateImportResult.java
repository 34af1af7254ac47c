/*
 * Immutable outcome of importing one file, created only through success or fail and rendered as a
 * localized message by toString.
 */
package kd.epm.emr.business.template.importexport.dto;

import kd.bos.dataentity.resource.ResManager;

/**
 * 模板导入结果
 *
 */
public class TemplateImportResult {

    public final String fileName;
    public final boolean success;
    public final int successCount;
    public final String errorMsg;

    private TemplateImportResult(String fileName, boolean success, int successCount, String errorMsg) {
        this.fileName = fileName;
        this.success = success;
        this.successCount = successCount;
        this.errorMsg = errorMsg;
    }

    public static TemplateImportResult success(String fileName, int successCount) {
        // A success carries no error message.
        return new TemplateImportResult(fileName, true, successCount, null);
    }

    public static TemplateImportResult fail(String fileName, String errorMsg) {
        // A failure always reports zero imported templates.
        return new TemplateImportResult(fileName, false, 0, errorMsg);
    }

    @Override
    public String toString() {
        if (success) {
            // The resource text is filled positionally, with the file name first, then the count
            // here or the error message below.
            return ResManager.loadKDString("文件【%1$s】：成功导入 %2$s 个模板", "TemplateImportResult_1", "epm-emr-business", fileName, successCount);
        }
        return ResManager.loadKDString("文件【%1$s】：导入失败 - %2$s", "TemplateImportResult_2", "epm-emr-business", fileName, errorMsg);
    }
}

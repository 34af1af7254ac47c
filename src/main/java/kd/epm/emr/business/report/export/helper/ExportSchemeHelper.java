/*
 * Thin facade that forwards saving, loading and deleting of export schemes to the persistence and
 * conversion helpers, adding no logic of its own.
 */
package kd.epm.emr.business.report.export.helper;

import kd.epm.emr.business.report.export.ReportExportParamVO;

public class ExportSchemeHelper {


    /**
     * Returns the newly saved id when schemeId is null or empty, and the given schemeId on update.
     */
    public static Long saveReportExportScheme(ReportExportParamVO reportExportParamVO, Long schemeId, boolean isBaseUpdate) {
        return ExportSchemePersistenceHelper.saveReportExportScheme(reportExportParamVO, schemeId, isBaseUpdate);
    }

    public static ReportExportParamVO exportScheme2ReportExportParam(Long exportSchemeId) {
        return ExportSchemeConvertHelper.exportScheme2ReportExportParam(exportSchemeId);
    }

    /**
     * Deletes the scheme row and its member rows.
     */
    public static Integer delScheme(Object pkId) {
        return ExportSchemePersistenceHelper.delScheme(pkId);
    }
}

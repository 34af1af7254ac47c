/*
 * Writes and deletes export scheme rows together with their member rows. New schemes are saved
 * first and their id is then used for the member rows; updates save the scheme row and, unless
 * only the base data changed, replace the member rows.
 */
package kd.epm.emr.business.report.export.helper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.report.export.ReportExportParamVO;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.TXUtils;

public class ExportSchemePersistenceHelper {
    private static final WatchLogger log = EpbsLogFactory.getWatchLogInstance(true, ExportSchemePersistenceHelper.class);

    /**
     * The scheme object is built before branching, so the conversion runs for both new and
     * existing schemes. New schemes go through TXUtils.requiresNewFunc, updates through
     * TXUtils.required.
     */
    public static Long saveReportExportScheme(ReportExportParamVO reportExportParamVO, Long schemeId, boolean isBaseUpdate) {
        DynamicObject obj = ExportSchemeConvertHelper.reportExportScheme2Dyo(reportExportParamVO, schemeId, isBaseUpdate);
        if (IDUtils.isNull(schemeId)) {
            return (Long) TXUtils.requiresNewFunc(tx -> saveNewScheme(reportExportParamVO, obj));
        }
        Long finalSchemeId = schemeId;
        TXUtils.required(tx -> updateScheme(reportExportParamVO, obj, isBaseUpdate, finalSchemeId));
        return schemeId;
    }

    public static Integer delScheme(Object pkId) {
        QFilter qFilter = new QFilter("id", "=", pkId);
        // the scheme's member rows go with it, else member-reference checks still find them
        DeleteServiceHelper.delete("emr_export_scheme_mems", new QFilter("exportscheme", "=", pkId).toArray());
        return DeleteServiceHelper.delete("emr_export_scheme", qFilter.toArray());
    }

    /**
     * The saved id is written to the export context before the members are saved, because
     * saveExportSchemeDimMems reads the scheme id from there. A failed save is logged and returns
     * 0L instead of throwing, and no members are written.
     */
    private static Long saveNewScheme(ReportExportParamVO reportExportParamVO, DynamicObject obj) {
        Object[] result = SaveServiceHelper.save(new DynamicObject[]{obj});
        DynamicObject savedObject = getSavedObject(result);
        if (savedObject == null) {
            log.error("ExportSchemePersistenceHelper saveReportExportScheme fail");
            return 0L;
        }
        Long id = savedObject.getLong("id");
        if (IDUtils.isNotNull(id)) {
            reportExportParamVO.getExportContext().setExportSchemeId(id);
            ExportSchemeDimMemHelper.saveExportSchemeDimMems(reportExportParamVO, false);
        }
        return id;
    }

    /**
     * A failed update throws KDBizException, unlike a failed insert. With isBaseUpdate only the
     * scheme row is saved and the existing member rows are kept.
     */
    private static void updateScheme(ReportExportParamVO reportExportParamVO, DynamicObject obj,
                                     boolean isBaseUpdate, Long schemeId) {
        Object[] result = SaveServiceHelper.save(new DynamicObject[]{obj});
        if (getSavedObject(result) == null) {
            log.error("ExportSchemePersistenceHelper updateReportExportScheme fail, schemeId=" + schemeId);
            throw new KDBizException("ExportSchemePersistenceHelper updateReportExportScheme fail, schemeId=" + schemeId);
        }
        if (!isBaseUpdate) {
            // 保存方案成员数据
            ExportSchemeDimMemHelper.saveExportSchemeDimMems(reportExportParamVO, true);
        }
    }

    /**
     * Treats a null or empty result, or a first element that is not a DynamicObject, as a failed
     * save.
     */
    private static DynamicObject getSavedObject(Object[] result) {
        if (result == null || result.length == 0 || !(result[0] instanceof DynamicObject)) {
            return null;
        }
        return (DynamicObject) result[0];
    }

    /**
     * Stamps the current user and server time as creator and creation time; fillModifyInfo does
     * the same for the modifier fields.
     */
    static void fillCreateInfo(DynamicObject obj) {
        obj.set("creator", RequestContext.get().getCurrUserId());
        obj.set("createtime", TimeServiceHelper.now());
    }

    static void fillModifyInfo(DynamicObject obj) {
        obj.set("modifier", RequestContext.get().getCurrUserId());
        obj.set("modifytime", TimeServiceHelper.now());
    }

}

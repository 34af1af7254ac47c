/*
 * Exports one report as an Excel file for a disclosure-report section, from a JSON
 * FIDMReportExportDTO that names model, report scheme, template and record members. The report is
 * found by querying emr_reportentity on those ids plus one member per record dimension of the
 * scheme. The first match goes through MultiFileExportService, and its first download URL, or the
 * service log on failure, is returned in a ReportExportResult.
 */
package kd.epm.emr.formplugin.report.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.fidm.dto.FIDMReportExportDTO;
import kd.epm.emr.business.fidm.dto.MemberDisplayInfo;
import kd.epm.emr.business.fidm.dto.ReportExportResult;
import kd.epm.emr.business.report.export.helper.ReportExportHelper;
import kd.epm.emr.business.report.helper.ReportSchemeProvider;
import kd.epm.emr.business.report.service.MultiFileExportService;

/**
 * Exports the report a disclosure-report section names (model, report scheme, template and the scheme's record
 * members) into an Excel file, for FIDMReportSectionHelper.exportReportByFIDMDTO, which calls it by name.
 */
public class ReportExportToFIDMHelper {

    /**
     * Only static use is intended, so no instances can be made.
     */
    private ReportExportToFIDMHelper() {
    }

    /** input: a FIDMReportExportDTO as JSON. */
    public static ReportExportResult exportSingleReport(String input) {
        FIDMReportExportDTO dto = JSON.parseObject(input, FIDMReportExportDTO.class);
        ReportExportResult result = new ReportExportResult();
        // Model, scheme and template always narrow the query; the record dimensions below can only
        // narrow it further.
        QFilter filter = new QFilter("model", "=", dto.getModelId());
        filter.and("rptscheme", "=", dto.getRptSchemeId());
        filter.and("template", "=", dto.getTemplateId());
        // the scheme's record dimensions (dim id -> report field) select the report of the chosen members
        DynamicObject scheme = ReportSchemeProvider.loadReportScheme(dto.getRptSchemeId());
        // With no scheme found, the query runs on model, scheme and template alone, so any report
        // of that template can match.
        if (scheme != null) {
            for (DynamicObject dim : scheme.getDynamicObjectCollection("dims_entryentity")) {
                // The record member map is keyed by dimension id; a dimension the DTO has no entry
                // for, or an empty list for, adds no condition.
                List<MemberDisplayInfo> members = dto.getRecordMemberMap().get(dim.getLong("dim.id"));
                if (members != null && !members.isEmpty()) {
                    // Only the first member of each list is used, so selecting several members of
                    // one dimension still filters on one.
                    filter.and(dim.getString("fieldname"), "=", members.get(0).getId());
                }
            }
        }
        List<DynamicObject> reports = new ArrayList<>(QueryServiceHelper.query("emr_reportentity",
                "id as report,model.id,rptscheme.id,template.id,template.group,template.number,template.name,maindimmem.name,"
                        + "maindimmem.id,year.id,period.id,dim1,dim2,dim3,dim4,dim5,dim6,dim7,dim8,dim9,dim10",
                filter.toArray()));
        // The message is set without marking success, so the caller sees the lookup failure as an
        // unsuccessful export.
        if (reports.isEmpty()) {
            result.setMessage(ResManager.loadKDString("没有找到要导出的报表。", "ReportExportToFIDMHelper_1", "epm-emr-formplugin"));
            return result;
        }
        // Only the first matching report is exported, even when several reports pass the filter.
        MultiFileExportService service = new MultiFileExportService(ReportExportHelper.getOneFileVOList(reports.subList(0, 1)));
        // a synchronous export: nobody watches its progress
        service.setProgress((stop, done) -> {
        });
        service.exportReport();
        Map<String, Object> exported = service.getExportResult();
        // The service reports its file URLs under "data"; a missing or empty list means nothing
        // was produced, and the service's log becomes the message.
        List<?> urls = (List<?>) exported.get("data");
        if (urls == null || urls.isEmpty()) {
            result.setMessage(service.getLog());
            return result;
        }
        result.setSuccess(true);
        result.setUrl(String.valueOf(urls.get(0)));
        return result;
    }
}

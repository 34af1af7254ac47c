/*
 * Turns workbench catalog relations into report template ids, or into template catalog numbers, by
 * querying emr_templatecatalog and emr_templateentity, with every query limited to one model.
 * Category relations (code "2") and template relations (code "1") are split out by type, and
 * relations of any other type are ignored. Category ids are expanded to their descendants through
 * the longnumber path, where a child's long number extends its parent's with a dot.
 */
package kd.epm.emr.business.workbench.page;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.workbench.category.base.WorkbenchCatalogTypeEnum;
import kd.epm.emr.business.workbench.category.dto.WorkbenchCatelogReportRelation;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;

public class WorkbenchPageHelper {

    protected static WatchLogger log = EpbsLogFactory.getWatchLogInstance(true, WorkbenchPageHelper.class);

    /**
     * Returns the ids of strict descendants only: a longNumber of "A.B" matches "A.B.C" and
     * "A.B.C.D" but not "A.B" itself.
     */
    private static List<Long> getCatalogIdsByLongNumber(long modelId, String longNumber) {
        List<Long> ids = new ArrayList<>(6);
        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter("model", "=", modelId));
        qFilters.add(new QFilter("longnumber", "like", longNumber + ".%"));
        DynamicObjectCollection dys = QueryServiceHelper.query("emr_templatecatalog", "id,number", qFilters.toArray(new QFilter[0]));
        // A null result is treated as no descendants, so the result is at least an empty list.
        if (dys != null) {
            for (DynamicObject row : dys) {
                ids.add(row.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * Returns the ids of every template catalog in the model, in query order.
     */
    public static List<Long> getALLReportTemplateCateIds(Long modelId) {

        QFilter filters = new QFilter("model", "=", modelId);
        DynamicObjectCollection templateCateDys = QueryServiceHelper.query("emr_templatecatalog", "id,number,longNumber", filters.toArray());
        List<Long> allIds = new ArrayList<>(6);
        for (DynamicObject templateCateDy : templateCateDys) {
            allIds.add(templateCateDy.getLong("id"));
        }
        return allIds;
    }

    /**
     * Expands the given category ids into those categories plus all their descendants. Ids not in
     * the model drop out. There is no deduplication, so selecting both A and A.B returns A.B and
     * its children twice.
     */
    public static List<Long> getReportTemplateCateIds(Long modelId, List<Long> reportTemplateCateIds) {

        QFilter filters = new QFilter("model", "=", modelId);
        filters.and(new QFilter("id", "in", reportTemplateCateIds));
        DynamicObjectCollection templateCateDys = QueryServiceHelper.query("emr_templatecatalog", "id,number,longNumber", filters.toArray());
        List<Long> allIds = new ArrayList<>(6);
        for (DynamicObject templateCateDy : templateCateDys) {

            List<Long> ids = getCatalogIdsByLongNumber(modelId, templateCateDy.getString("longNumber"));
            if (ids.size() > 0)
                allIds.addAll(ids);

            // The category's own id is added after its descendants, because the longnumber search
            // excludes the category itself.
            allIds.add(templateCateDy.getLong("id"));
        }
        return allIds;
    }

    /**
     * Collects template ids from two sources: templates found under the selected categories and
     * their descendants, and template ids selected directly. Both sets are appended unmerged, so a
     * template reached both ways appears twice.
     */
    public static List<Long> getReportTempalte(Long modelId, List<WorkbenchCatelogReportRelation> catelogReportRelations) {
        List<Long> allReportTemplateIds = new ArrayList<>(1000);

        List<Long> reportTemplateCateIds = catelogReportRelations.stream().filter(m -> WorkbenchCatalogTypeEnum.ReportTemplateCate.getType().equalsIgnoreCase(m.getType())).map(m -> m.getId()).collect(Collectors.toList());
        // The category query runs only when at least one category relation exists.
        if (reportTemplateCateIds.size() > 0) {

            List<Long> realReportTemplateCateIds = getReportTemplateCateIds(modelId, reportTemplateCateIds);
            QFilter filters = new QFilter("model", "=", modelId);
            filters.and(new QFilter("templatecatalog.id", "in", realReportTemplateCateIds));
            DynamicObjectCollection list = QueryServiceHelper.query("emr_templateentity", "id", filters.toArray());

            List<Long> reportTemplateIds = list.stream().map(m -> m.getLong("id")).collect(Collectors.toList());
            if (reportTemplateIds.size() > 0) {
                allReportTemplateIds.addAll(reportTemplateIds);
            }
        }


        List<Long> reportTemplateIds = catelogReportRelations.stream().filter(m -> WorkbenchCatalogTypeEnum.ReportTemplate.getType().equalsIgnoreCase(m.getType())).map(m -> m.getId()).collect(Collectors.toList());
        if (reportTemplateIds.size() > 0) {
            // Directly selected template ids are added as given, without checking that they belong
            // to the model.
            allReportTemplateIds.addAll(reportTemplateIds);
        }


        return allReportTemplateIds;

    }

    /**
     * Returns catalog numbers rather than ids: the catalog of each directly selected template,
     * plus the number of each selected category. Unlike getReportTempalte, categories are not
     * expanded to their descendants here.
     */
    public static List<String> getReportTempalteCate(Long modelId, List<WorkbenchCatelogReportRelation> catelogReportRelations) {
        List<String> allReportTemplateNumbers = new ArrayList<>(1000);

        List<Long> reportTemplateCateIds = catelogReportRelations.stream().filter(m -> WorkbenchCatalogTypeEnum.ReportTemplateCate.getType().equalsIgnoreCase(m.getType())).map(m -> m.getId()).collect(Collectors.toList());
        List<Long> reportTemplateIds = catelogReportRelations.stream().filter(m -> WorkbenchCatalogTypeEnum.ReportTemplate.getType().equalsIgnoreCase(m.getType())).map(m -> m.getId()).collect(Collectors.toList());

        if (reportTemplateIds.size() > 0) {
            QFilter filters = new QFilter("model", "=", modelId);
            filters.and(new QFilter("id", "in", reportTemplateIds));
            DynamicObjectCollection templateDys = QueryServiceHelper.query("emr_templateentity", "id,templatecatalog.number", filters.toArray());
            // Several templates in one catalog each add that catalog's number, and the distinct
            // step below collapses these repeats.
            if (templateDys.size() > 0)
                allReportTemplateNumbers.addAll(templateDys.stream().map(m -> m.getString("templatecatalog.number")).collect(Collectors.toList()));
        }

        if (reportTemplateCateIds.size() > 0) {

            List<QFilter> qFilters = new ArrayList<>(6);
            qFilters.add(new QFilter("model", "=", modelId));
            qFilters.add(new QFilter("id", "in", reportTemplateCateIds));
            DynamicObjectCollection templateCateDys = QueryServiceHelper.query("emr_templatecatalog", "id,number", qFilters.toArray(new QFilter[0]));
            if (templateCateDys.size() > 0)
                allReportTemplateNumbers.addAll(templateCateDys.stream().map(m -> m.getString("number")).collect(Collectors.toList()));
        }
        // distinct keeps the first occurrence of each number, so template catalogs come before
        // selected categories in the result.
        if (allReportTemplateNumbers.size() > 0) {
            allReportTemplateNumbers = allReportTemplateNumbers.stream().distinct().collect(Collectors.toList());
        }
        return allReportTemplateNumbers;

    }


}

/*
 * Builds descriptions of report templates for the AI query layer: the active templates of a model,
 * and for one template its data areas with their page, row, column and measure fields. The
 * template record supplies the header fields, the cached template model supplies the area layout,
 * and the model's business-model cache maps each field number to a dimension or a metric. Page
 * fields are resolved one by one, while row, column and measure lists are sorted through one
 * shared helper. A failure while reading the layout is logged, and the header-only result is still
 * returned.
 */
package kd.epm.emr.business.ai.chatbi.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.ai.chatbi.ReportStructureResult;
import kd.epm.emr.business.cache.model.TemplateCacheHelper;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.ITemplateModel;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.helper.TemplateVersionHelper;
import kd.epm.emr.business.template.pagedim.IPageDimensionEntry;
import kd.epm.emr.business.template.relation.RelationAreaInfo;
import kd.epm.emr.common.report.query.TemplateItem;
import kd.epm.epbs.common.constant.DimConstant;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public class EmrAiTemplateService {

    private static final Log logger = LogFactory.getLog(EmrAiTemplateService.class);

    public ReportStructureResult buildTemplateDataMap(Long templateId) {
        // Both a null id and 0 count as "no template" and give null.
        if (templateId == null || templateId == 0) {
            return null;
        }
        return buildTemplateStructure(templateId);
    }

    private ReportStructureResult buildTemplateStructure(long templateId) {
        DynamicObject template = QueryServiceHelper.queryOne("emr_templateentity",
            "id,number,name,model,model.name,model.shownumber,description",
            new QFilter[]{new QFilter("id", "=", templateId)});
        if (template == null) {
            return null;
        }

        long modelId = template.getLong("model");
        ReportStructureResult result = new ReportStructureResult();
        result.setTemplateName(template.getString("name"));
        result.setTemplateNumber(template.getString("number"));
        result.setModelNumber(template.getString("model.shownumber"));
        result.setModelName(template.getString("model.name"));

        // If the cache lookup or any area fails, the exception is logged and the data area list is
        // never set, so the caller gets names and numbers without areas.
        try {
            ITemplateModel templateModel = TemplateCacheHelper.get(modelId, templateId);
            if (templateModel != null && templateModel.getSheetManager() != null) {

                ISheetManager sheetManager = templateModel.getSheetManager();
                List<IDataAreaSetting> areaRanges = sheetManager.getAreaRanges();

                List<ReportStructureResult.DataArea> dataAreaList = new ArrayList<>();
                if (areaRanges != null) {
                    // Each area range yields one DataArea, in the sheet manager's order.
                    for (IDataAreaSetting areaSetting : areaRanges) {
                        dataAreaList.add(buildDataArea(areaSetting, modelId));
                    }
                }
                result.setDataArea(dataAreaList);
            }
        } catch (Exception e) {
            logger.error("buildTemplateStructure extract dims failed, templateId=" + templateId, e);
        }

        return result;
    }

    private ReportStructureResult.DataArea buildDataArea(IDataAreaSetting areaSetting, long modelId) {
        ReportStructureResult.DataArea dataArea = new ReportStructureResult.DataArea();

        // The area's business model is looked up by number in the model cache; its dimensions
        // decide which fields are kept.
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
        BizModelBean bizModelBean = epbsModelCache.getBizModelByNum(areaSetting.getBizModelNum());
        dataArea.setBizModelId(bizModelBean.getId());
        dataArea.setBizModelNum(areaSetting.getBizModelNum());

        List<IPageDimensionEntry> pageEntries = areaSetting.getPagemembentry();
        List<ReportStructureResult.FieldInfo> pageFieldList = new ArrayList<>();
        if (pageEntries != null) {
            for (IPageDimensionEntry entry : pageEntries) {
                // In relation areas the page entry's own number is the field key; in other areas
                // the key is the number of the entry's dimension.
                String field = areaSetting.isRelation() ? entry.getNumber() : entry.getDimension().getNumber();
                IBizModelDim bizModelDim = bizModelBean.getBizModelDim(field);
                // Page entries with no matching business-model dimension are left out.
                if (bizModelDim != null) {
                    ReportStructureResult.FieldInfo fieldInfo = new ReportStructureResult.FieldInfo(bizModelDim.getNumber(), bizModelDim.getNameString());
                    fieldInfo.setFieldName(bizModelDim.getNameString());
                    fieldInfo.setDimId(bizModelDim.getDimensionId());
                    pageFieldList.add(fieldInfo);
                }
            }
        }
        dataArea.setPage(pageFieldList);

        if (areaSetting.isRelation()) {
            RelationAreaInfo relationAreaInfo = areaSetting.getRelationAreaInfo();
            if (relationAreaInfo != null) {
                FieldAndMeasure rowResult = separateFieldsAndMeasures(bizModelBean, relationAreaInfo.getRows());
                FieldAndMeasure colResult = separateFieldsAndMeasures(bizModelBean, relationAreaInfo.getCols());

                dataArea.setRow(rowResult.fields);
                dataArea.setCol(colResult.fields);

                // In list mode, measures are the metric fields found among the row and column
                // lists, rows first. Otherwise they come only from the metrics list, and any
                // non-metric entry in that list is dropped.
                if (areaSetting.isRelationListMode()) {
                    List<ReportStructureResult.FieldInfo> allMeasures = new ArrayList<>();
                    allMeasures.addAll(rowResult.measures);
                    allMeasures.addAll(colResult.measures);
                    dataArea.setMeasures(allMeasures);
                } else {
                    dataArea.setMeasures(separateFieldsAndMeasures(bizModelBean, relationAreaInfo.getMetrics()).measures);
                }
            }
        } else {
            // Non-relation areas take rows and columns from the area's own dimension lists and
            // report one generic measure keyed by DimConstant.MEASURE_KEY, so measures never come
            // from the row or column lists.
            dataArea.setRow(separateFieldsAndMeasures(bizModelBean, areaSetting.getRowdims()).fields);
            dataArea.setCol(separateFieldsAndMeasures(bizModelBean, areaSetting.getColdims()).fields);
            List<ReportStructureResult.FieldInfo> measures = new ArrayList<>(1);
            measures.add(new ReportStructureResult.FieldInfo(DimConstant.MEASURE_KEY, DimConstant.MEASURE_KEY));
            dataArea.setMeasures(measures);
        }

        return dataArea;
    }

    /**
     * Sorts field numbers into dimension fields and metric fields while keeping their order, and
     * drops numbers the business model does not know. For example, a list holding one known
     * metric, one known dimension and one unknown number gives one measure and one field. A null
     * list gives two empty lists.
     */
    private FieldAndMeasure separateFieldsAndMeasures(BizModelBean bizModelBean, List<String> fields) {
        FieldAndMeasure result = new FieldAndMeasure();
        if (fields == null) {
            return result;
        }
        for (String fieldNumber : fields) {
            // The field number doubles as the initial display name, and the name is replaced only
            // when a dimension is found.
            ReportStructureResult.FieldInfo fieldInfo = new ReportStructureResult.FieldInfo(fieldNumber, fieldNumber);
            IBizModelDim bizModelDim = bizModelBean.getBizModelDim(fieldNumber);
            if (bizModelDim != null) {
                fieldInfo.setFieldName(bizModelDim.getNameString());
                // Boolean.TRUE.equals treats a null metric flag as "not a metric", so such a field
                // is kept as a dimension field.
                if (Boolean.TRUE.equals(bizModelDim.isMetric())) {
                    result.measures.add(fieldInfo);
                } else {
                    // Only dimension fields get a dimension id; measures are sent without one.
                    fieldInfo.setDimId(bizModelDim.getDimensionId());
                    result.fields.add(fieldInfo);
                }
            }
        }
        return result;
    }

    /**
     * Mutable pair of lists filled in by separateFieldsAndMeasures; both lists start empty, so
     * callers can read them without null checks.
     */
    private static class FieldAndMeasure {
        List<ReportStructureResult.FieldInfo> fields = new ArrayList<>();
        List<ReportStructureResult.FieldInfo> measures = new ArrayList<>();
    }

    /**
     * Lists only templates of the model whose status is "1", with the version number formatted by
     * TemplateVersionHelper. A null id or 0 gives an immutable empty list, while other calls
     * return a new list the caller may change.
     */
    public List<TemplateItem> queryTemplates(Long modelId) {
        if (modelId == null || modelId == 0) {
            return Collections.emptyList();
        }

        QFilter modelFilter = new QFilter("model", "=", modelId);
        QFilter statusFilter = new QFilter("status", "=", "1");

        DynamicObjectCollection templateCol = QueryServiceHelper.query("emr_templateentity",
            "id,number,name,description,versionnumber",
            new QFilter[]{modelFilter, statusFilter});

        List<TemplateItem> templateItems = new ArrayList<>();
        if (templateCol != null) {
            for (DynamicObject tpl : templateCol) {
                String version = TemplateVersionHelper.formatVersionNumber(tpl.getBigDecimal("versionnumber"));
                templateItems.add(new TemplateItem(tpl.getString("id"),
                    tpl.getString("number"),
                    tpl.getString("name"),
                    tpl.getString("description"),
                    version));
            }
        }

        return templateItems;
    }
}

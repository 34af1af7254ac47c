/*
 * Supplies report tab models for one fixed model id, building each model from cached template data
 * rather than from filled report data.
 */
package kd.epm.emr.business.report.multi;

import kd.bos.form.IPageCache;
import kd.epm.emr.business.cache.model.TemplateCacheHelper;
import kd.epm.emr.business.template.ITemplateModel;
import kd.epm.emr.common.report.model.ReportTabInfo;

/**
 * Builds a tab's model from its template: the template model of the tab's template id in the model, and the sheet
 * manager from the template's stored sheet (float headers cleared, as on a report not yet filled).
 */
public class TemplateTabModelDataProvider implements IReportTabModelDataProvider {

    private final long modelId;

    public TemplateTabModelDataProvider(long modelId) {
        this.modelId = modelId;
    }

    @Override
    public ReportTabModel query4Cache(ReportTabInfo t, IPageCache cache) {
        // Template model looked up in the template cache by the model id and the tab's template
        // id.
        ITemplateModel templateModel = TemplateCacheHelper.get(modelId, t.getTemplateId());
        // ReportTabModel reloads its template with the model id kept here
        cache.put("KEY_MODEL_ID", String.valueOf(modelId));
        ReportTabModel model = new ReportTabModel(t.getTabKey(), cache);
        model.setTemplateModel(templateModel);
        // Runs after setTemplateModel, so the model already holds its template when it is
        // initialized from that template's spread json and data.
        model.initReportTabModel(templateModel.getTemplateBaseInfo().getSpreadJson(),
                templateModel.getTemplateBaseInfo().getData(), null, false);
        return model;
    }
}

/*
 * Serializable request bean naming a model and a template by id and listing per-business-model
 * query parameters. Each field stays null until its setter runs. getBizModels returns the stored
 * list itself, so adding to it changes the request.
 */
package kd.epm.emr.common.report.query;

import java.io.Serializable;
import java.util.List;

/** A request for the data of a report template. */
public class ReportQueryRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private String modelId;
    private String templateId;
    private List<BizModelQueryParam> bizModels;

    public ReportQueryRequest() {
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public List<BizModelQueryParam> getBizModels() {
        return bizModels;
    }

    public void setBizModels(List<BizModelQueryParam> bizModels) {
        this.bizModels = bizModels;
    }
}

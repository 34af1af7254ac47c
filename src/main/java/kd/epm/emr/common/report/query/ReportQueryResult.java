/*
 * Serializable result bean pairing the queried template with a list of per-business-model results.
 * It can be built empty and filled through setters, or built in one step with the two-argument
 * constructor. That constructor stores both references as given, without copying the list.
 */
package kd.epm.emr.common.report.query;

import java.io.Serializable;
import java.util.List;

/** The result of a report query: the template and the data per business model area. */
public class ReportQueryResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private TemplateItem template;
    private List<BizModelResult> bizModels;

    public ReportQueryResult() {
    }

    public ReportQueryResult(TemplateItem template, List<BizModelResult> bizModels) {
        this.template = template;
        this.bizModels = bizModels;
    }

    public TemplateItem getTemplate() {
        return template;
    }

    public void setTemplate(TemplateItem template) {
        this.template = template;
    }

    public List<BizModelResult> getBizModels() {
        return bizModels;
    }

    public void setBizModels(List<BizModelResult> bizModels) {
        this.bizModels = bizModels;
    }
}

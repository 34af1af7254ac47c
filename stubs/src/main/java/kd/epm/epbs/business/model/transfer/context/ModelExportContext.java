// Stand-in for the host platform: the source model of a model export: what to export (actions in dependency order) and filters.
package kd.epm.epbs.business.model.transfer.context;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.model.transfer.export.action.BaseExportAction;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;

public class ModelExportContext extends ModelContext {
    private boolean exportAdjust = true;
    private boolean exportReport = true;

    public ModelExportContext(long modelId) {
        super(modelId);
    }

    public List<BaseExportAction> getExportActionList() {
        return new ArrayList<>();
    }

    /** Rows of the model. */
    public QFilter getQFilterByModel() {
        return new QFilter("model", "=", getModelId());
    }

    public QFilter getTemplateQFilter() {
        return getQFilterByModel();
    }

    public QFilter getTemplateMemberQuoteQFilter() {
        return getQFilterByModel();
    }

    public Set<Long> getDomainIds() {
        Set<Long> ids = new LinkedHashSet<>();
        for (BizModelDomainBean d : getModelCache().getBizModelDomainCollection()) {
            ids.add(d.getId());
        }
        return ids;
    }

    public Set<Long> getBizModelIds() {
        Set<Long> ids = new LinkedHashSet<>();
        for (BizModelBean b : getModelCache().getBizModelCollection()) {
            ids.add(b.getId());
        }
        return ids;
    }

    public boolean isExportAdjust() {
        return exportAdjust;
    }

    public void setExportAdjust(boolean exportAdjust) {
        this.exportAdjust = exportAdjust;
    }

    public boolean isExportReport() {
        return exportReport;
    }

    public void setExportReport(boolean exportReport) {
        this.exportReport = exportReport;
    }
}

// Stand-in for the host platform: saves a business domain (emr_businessdomain row) with its dimensions and their views
// (emr_dimmodelref rows of the domain, one per given dimension-view row: dimension, view).
package kd.epm.epbs.business.model.bizmodel.action;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.model.bizmodel.BizModelService;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public class DomainSaveAction {
    private final IFormView view;
    private final long modelId;
    private final DynamicObject domainDy;
    private final DynamicObject[] dimViewList;

    public DomainSaveAction(IFormView view, long modelId, DynamicObject domainDy, DynamicObject[] dimViewList) {
        this.view = view;
        this.modelId = modelId;
        this.domainDy = domainDy;
        this.dimViewList = dimViewList;
    }

    public IFormView getView() {
        return view;
    }

    public long getModelId() {
        return modelId;
    }

    public BizModelService getBizModelSerivce() {
        return new BizModelService(modelId);
    }

    /** How many dimensions a domain may have (0: no limit). */
    public Long getModelDimLimit() {
        return 0L;
    }

    /** Saves the domain and replaces its dimension rows. */
    public void execute() {
        Map<Long, List<Long>> dimViews = new LinkedHashMap<>();
        for (DynamicObject dv : dimViewList) {
            dimViews.computeIfAbsent(dv.getLong("dimension"), k -> new ArrayList<>()).add(dv.getLong("view"));
        }
        Long limit = getModelDimLimit();
        if (limit != null && limit > 0 && dimViews.size() > limit) {
            throw new KDBizException("a business domain may have at most " + limit + " dimensions");
        }
        domainDy.set("model", modelId);
        SaveServiceHelper.save(new DynamicObject[] {domainDy});
        Object domainId = domainDy.getPkValue();
        DeleteServiceHelper.delete("emr_dimmodelref", new QFilter[] {new QFilter("businessdomain", "=", domainId),
                new QFilter("bizmodel", "=", 0L)});
        List<DynamicObject> refs = new ArrayList<>();
        int seq = 1;
        for (Map.Entry<Long, List<Long>> e : dimViews.entrySet()) {
            DynamicObject ref = BusinessDataServiceHelper.newDynamicObject("emr_dimmodelref");
            ref.set("model", modelId);
            ref.set("businessdomain", domainId);
            ref.set("bizmodel", 0L);
            ref.set("dimension", e.getKey());
            ref.set("dseq", seq++);
            for (Long v : e.getValue()) {
                ref.getDynamicObjectCollection("dimviews").addNew().set("view", v);
            }
            refs.add(ref);
        }
        SaveServiceHelper.save(refs.toArray(new DynamicObject[0]));
        EpbsModelCacheHelper.invalidateModelKeyById(modelId);
    }
}

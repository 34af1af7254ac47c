/*
 * Reassigns document records of one model to a new parent.
 */
package kd.epm.emr.business.workbench.document;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;

public class WorkbenchDocumentHelper {
    protected static WatchLogger log = EpbsLogFactory.getWatchLogInstance(true, WorkbenchDocumentHelper.class);


    /**
     * Gives every emr_docmodel record in the model whose parentid is any of parentIds the parent
     * currrentId, so children of those nodes are moved under one node. parentIds must not be null.
     */
    public static void updateParentIds(Long modelId, List<Long> parentIds, Long currrentId) {
        // An empty list returns before any query, so no filter with an empty "in" list is built.
        if (parentIds.size() == 0)
            return;
        List<QFilter> qFilters = new ArrayList<>(6);
        qFilters.add(new QFilter("model", "=", modelId));
        qFilters.add(new QFilter("parentid", "in", parentIds));

        DynamicObject[] docList = BusinessDataServiceHelper.load("emr_docmodel", "id,parentid,model", qFilters.toArray(new QFilter[0]));
        if (docList.length == 0)
            return;
        for (DynamicObject doc : docList) {
            doc.set("parentid", currrentId);
        }
        // A save failure is only logged and not rethrown, so callers cannot tell whether the
        // reparenting was stored.
        try {
            SaveServiceHelper.save(docList);
        } catch (Exception ex) {
            log.error("emr workbench doc save fail", ex);
        }

    }


}

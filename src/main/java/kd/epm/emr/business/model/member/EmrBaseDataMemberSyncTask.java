/*
 * Scheduled task that walks every emr_dimension row with a non-zero basedataid. For each row it
 * calls EmrBaseDataMemberService.syncBaseDataMember with that row's model and dimension id and 0
 * as the third argument.
 */
package kd.epm.emr.business.model.member;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.spi.EmrBaseDataMemberService;

public class EmrBaseDataMemberSyncTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("emr_dimension","id,model,basedataid",new QFilter("basedataid","<>",0L).toArray());
        for (DynamicObject dynamicObject : dynamicObjects) {
            // A fresh service instance is made per dimension; the request context and task map are
            // not read.
            EmrBaseDataMemberService baseDataMemberService= new EmrBaseDataMemberService();
            baseDataMemberService.syncBaseDataMember(dynamicObject.getLong("model"),dynamicObject.getLong("id"),0L);
        }

    }
}

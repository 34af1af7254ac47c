/*
 * Maps a merge task type to the dispatcher that runs it, creating a new instance on every call so
 * each run gets its own error state. Any other type, including null, gets a dispatcher that does
 * nothing.
 */
package kd.epm.emr.business.allinone.dispatch;

import kd.epm.emr.business.allinone.model.ExecuteContext;
import kd.epm.emr.business.allinone.model.condition.IMergeCondition;
import kd.epm.emr.common.allinone.enums.MergeTaskTypeEnum;

public class DispatcherFactory {

    public static IDispatcher getDispatcher(MergeTaskTypeEnum typeEnum){

        if(typeEnum == MergeTaskTypeEnum.SMART){
            return new SmartMergeCslServiceDispatcher();
        }
        if(typeEnum == MergeTaskTypeEnum.CALCULATE){
            return new McCalculateServiceDispatcher();
        }
        if(typeEnum == MergeTaskTypeEnum.CONVERT){
            return new McConvertServiceDispatcher();
        }

        return new NullDispatcher();
    }

    /**
     * Ignores both arguments and returns at once, so dispatching an unmapped type has no effect
     * and raises no error.
     */
    private static class NullDispatcher implements IDispatcher<IMergeCondition>{
        @Override
        public void dispatchService(ExecuteContext _ctx, IMergeCondition condition) {
            return;
        }
    }
}

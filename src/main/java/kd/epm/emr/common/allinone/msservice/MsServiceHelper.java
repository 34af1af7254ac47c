/*
 * Each invoke method deserializes the context and condition strings with ObjectSerialUtil, casts
 * the condition to the type its service expects, and runs that service synchronously for the one
 * organisation id. The casts are not checked at compile time: because arguments are evaluated left
 * to right, a condition of the wrong kind fails with ClassCastException before any service is
 * constructed.
 */
package kd.epm.emr.common.allinone.msservice;

import kd.epm.emr.business.allinone.model.ExecuteContext;
import kd.epm.emr.business.allinone.model.condition.CalculateMergeCondition;
import kd.epm.emr.business.allinone.model.condition.ConvertMergeCondition;
import kd.epm.emr.business.allinone.model.condition.MergeCondition;
import kd.epm.emr.business.allinone.service.ConvertCslExecuteService;
import kd.epm.emr.business.allinone.service.McCalculateExecuteService;
import kd.epm.emr.business.allinone.service.McConvertCslExecuteService;
import kd.epm.emr.business.allinone.service.UnitCslExecuteService;
import kd.epm.epbs.common.util.ObjectSerialUtil;

/**
 * Entry of the merge services for one organisation. The dispatchers hand over the execution
 * context and the merge condition serialized, as they would to a remote service; each call
 * restores them and runs the matching execute service in the calling thread.
 */
public class MsServiceHelper {

    private MsServiceHelper() {
    }

    /** Consolidation of one organisation. */
    public static void invokeCslCalService(String ctx, String condition, Long orgId) {
        // Casts to the base MergeCondition, while the other three entries cast to a specific
        // condition class.
        new UnitCslExecuteService(context(ctx), (MergeCondition) ObjectSerialUtil.deSerializedBytes(condition), orgId)
                .executeService();
    }

    /** Currency conversion of one organisation within a consolidation. */
    public static void invokeConvertService(String ctx, String condition, Long orgId) {
        // invokeConvertService and invokeMcConvertService take the same condition type but run
        // different services, so the caller picks the service by choosing the method.
        new ConvertCslExecuteService(context(ctx), (ConvertMergeCondition) ObjectSerialUtil.deSerializedBytes(condition), orgId)
                .executeService();
    }

    /** Stand-alone merge calculation of one organisation. */
    public static void invokeMcCalculateService(String ctx, String condition, Long orgId) {
        new McCalculateExecuteService(context(ctx), (CalculateMergeCondition) ObjectSerialUtil.deSerializedBytes(condition), orgId)
                .executeService();
    }

    /** Stand-alone currency conversion of one organisation. */
    public static void invokeMcConvertService(String ctx, String condition, Long orgId) {
        new McConvertCslExecuteService(context(ctx), (ConvertMergeCondition) ObjectSerialUtil.deSerializedBytes(condition), orgId)
                .executeService();
    }

    /**
     * Shared by all four entries, so the context string must always hold a serialized
     * ExecuteContext; any other object fails the cast.
     */
    private static ExecuteContext context(String ctx) {
        return (ExecuteContext) ObjectSerialUtil.deSerializedBytes(ctx);
    }
}

/*
 * Save context for member import that lazily caches the model's change types keyed by number and
 * hands out the entity value-object utilities. Once the context exists, both can be used in any
 * order.
 */
package kd.epm.emr.business.model.member.impor;

import java.util.Map;

import kd.epm.emr.business.invest.changetype.ChangeTypeModel;
import kd.epm.emr.business.invest.changetype.InvChangeTypeHelper;
import kd.epm.epbs.business.model.view.bean.utils.MemberVoUtils;
import kd.epm.epbs.business.model.view.context.SaveMemberContext;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCache;

import org.jetbrains.annotations.NotNull;

public class EmrSaveMemberContext extends SaveMemberContext {

    /**
     * Volatile so the double-checked load below publishes a fully built map to other threads.
     */
    private volatile Map<String, ChangeTypeModel> invChangeTypeModel;


    public EmrSaveMemberContext(@NotNull EpbsModelCache modelCache, @NotNull long dimensionId, Long viewId) {
        super(modelCache, dimensionId, viewId);
    }

    public Map<String, ChangeTypeModel> getInvChangeTypeModel() {
        // The map loads at most once per context. The second null check under the lock stops two
        // threads from both loading it.
        if (invChangeTypeModel == null) {
            synchronized(this) {
                if (invChangeTypeModel == null) {
                    invChangeTypeModel = InvChangeTypeHelper.getInvChangeTypeModel(getModel().getId());
                }
            }
        }
        return invChangeTypeModel;
    }

    @Override
    public MemberVoUtils getVoUtils() {
        DimTypeEnum dimType = this.getDimType();
        // Builds the entity utilities only on the first call for an Entity dimension. Every later
        // call, and every other dimension type, goes through the base method.
        if (voUtils == null && dimType == DimTypeEnum.Entity) {
            voUtils = new EmrEntityMemberVoUtils(this);
            return voUtils;
        }

        return super.getVoUtils();
    }
}

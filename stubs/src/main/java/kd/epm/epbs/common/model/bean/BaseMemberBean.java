// Stand-in for the host platform: the base-data part of a member (short name, default currency, data type).
package kd.epm.epbs.common.model.bean;

import java.io.Serializable;

import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public class BaseMemberBean implements Serializable {
    private static final long serialVersionUID = 1L;
    protected Long modelId;
    private String shortName;
    private Long defcurrency;
    private String dataType;

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public Long getDefcurrency() {
        return defcurrency == null ? 0L : defcurrency;
    }

    public void setDefcurrency(Long defcurrency) {
        this.defcurrency = defcurrency;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    /** The default currency as a member of the model's currency dimension, or null. */
    public MemberBean getDefCurrencyBean() {
        if (defcurrency == null || defcurrency == 0L || modelId == null) {
            return null;
        }
        EpbsModelCache mc = EpbsModelCacheHelper.get(modelId);
        DimensionBean cur = mc.getCurrencyDimension();
        return cur == null ? null : EpbsMemberCacheHelper.get(modelId, cur.getId()).getMember(defcurrency);
    }

    /** The member cache of the dimension this member belongs to, or null if it is in none. */
    public kd.epm.epbs.common.model.cache.EpbsMemberCache getMemberCache() {
        if (modelId == null) {
            return null;
        }
        for (DimensionBean d : EpbsModelCacheHelper.get(modelId).getDimensionCollection()) {
            kd.epm.epbs.common.model.cache.EpbsMemberCache mc = EpbsMemberCacheHelper.get(modelId, d.getId());
            for (MemberBean m : mc.getMemberCollection()) {
                if (m.getBaseMemberBean() == this) {
                    return mc;
                }
            }
        }
        return null;
    }
}

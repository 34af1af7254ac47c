// Stand-in for the host platform: answers from the members of a cell (dimension number -> member): its data type (an enum
// member's enum item is the "enumitem" field of its member row), and whether a member is dynamically calculated.
package kd.epm.epbs.business.model.bizmodel;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.MemberDataTypeEnum;
import kd.epm.epbs.common.enums.model.MemberStorageTypeEnum;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public class BizModelMemberServiceHelper {
    private final long modelId;

    public BizModelMemberServiceHelper(long modelId, Long bizModelId) {
        this.modelId = modelId;
    }

    public BizModelMemberServiceHelper(long modelId, String bizModelNum) {
        this.modelId = modelId;
    }

    /** Dimension -> member, for members given by number (a "number|name" value keeps its number). */
    private Map<DimensionBean, MemberBean> byNumber(Map<String, String> dimMembers) {
        Map<DimensionBean, MemberBean> map = new LinkedHashMap<>();
        EpbsModelCache mc = EpbsModelCacheHelper.get(modelId);
        for (Map.Entry<String, String> e : dimMembers.entrySet()) {
            DimensionBean d = mc.getDimension(e.getKey());
            if (d != null && e.getValue() != null) {
                MemberBean m = EpbsMemberCacheHelper.get(modelId, d.getId())
                        .getMemberOnlyForNotHasViewDim(e.getValue().split("\\|")[0]);
                if (m != null) {
                    map.put(d, m);
                }
            }
        }
        return map;
    }

    private MemberDataType typeOf(Map<DimensionBean, MemberBean> members) {
        for (Map.Entry<DimensionBean, MemberBean> m : members.entrySet()) {
            String code = m.getValue().getDataType();
            for (MemberDataTypeEnum e : MemberDataTypeEnum.values()) {
                if (e != MemberDataTypeEnum.DEFAULT && e.getCode().equals(code)) {
                    return new MemberDataType(e, e == MemberDataTypeEnum.ENUMTP ? enumOf(m.getKey(), m.getValue()) : 0L);
                }
            }
        }
        return new MemberDataType(MemberDataTypeEnum.DEFAULT, 0L);
    }

    /** An enum member's enum item (field "enumitem" of its member row). */
    private long enumOf(DimensionBean dim, MemberBean member) {
        String entity = EpbsModelCacheHelper.get(modelId).getMemberTreeModelByDimensionNumber(dim.getNumber());
        DynamicObject row = QueryServiceHelper.queryOne(entity, "id,enumitem", new QFilter[]{new QFilter("id", "=", member.getId())});
        return row == null || row.get("enumitem") == null ? 0L : row.getLong("enumitem");
    }

    /** The first data type other than the default that a member carries. */
    public MemberDataType getMemberDataType(Map<String, String> dimMembers) {
        return typeOf(byNumber(dimMembers));
    }

    /** As getMemberDataType, for members given by id. */
    public MemberDataType getMemberDataTypeById(Map<String, Object> dimMemberIds) {
        Map<DimensionBean, MemberBean> map = new LinkedHashMap<>();
        EpbsModelCache mc = EpbsModelCacheHelper.get(modelId);
        for (Map.Entry<String, Object> e : dimMemberIds.entrySet()) {
            DimensionBean d = mc.getDimension(e.getKey());
            if (d != null && e.getValue() != null) {
                MemberBean m = EpbsMemberCacheHelper.get(modelId, d.getId()).getMember(Long.valueOf(e.getValue().toString()));
                if (m != null) {
                    map.put(d, m);
                }
            }
        }
        return typeOf(map);
    }

    /** The first member that is not stored (dynamically calculated), or null. */
    public DimMember isDynamicCalcMember(Map<String, String> dimMembers) {
        for (Map.Entry<DimensionBean, MemberBean> e : byNumber(dimMembers).entrySet()) {
            String st = e.getValue().getStorageType();
            if (st != null && !MemberStorageTypeEnum.STORED.getValue().equals(st)) {
                return new DimMember(e.getKey(), e.getValue());
            }
        }
        return null;
    }

    /** As isDynamicCalcMember(dimMembers), for a write to one field of the row. */
    public DimMember isDynamicCalcMember(Map<String, String> dimMembers, String field) {
        return isDynamicCalcMember(dimMembers);
    }
}

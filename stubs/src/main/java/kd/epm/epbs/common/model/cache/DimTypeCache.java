// Stand-in for the host platform: the dimension types (rows of epbs_dimensiontype: number = DimTypeEnum name,
// membertreemodel, basemembermodel, appnumber).
package kd.epm.epbs.common.model.cache;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.DimTypeBean;

public class DimTypeCache {
    private final Map<Long, DimTypeBean> dimTypeMap = new LinkedHashMap<>();

    DimTypeCache() {
        for (DynamicObject row : QueryServiceHelper.query("epbs_dimensiontype",
                "id,number,name,membertreemodel,basemembermodel,appnumber", new kd.bos.orm.query.QFilter[0])) {
            DimTypeBean b = new DimTypeBean();
            b.setId(row.getLong("id"));
            b.setNumber(row.getString("number"));
            b.setName(row.getString("name"));
            b.setMemberTreemodel(row.getString("membertreemodel"));
            b.setBaseMemberModel(row.getString("basemembermodel"));
            b.setAppNumber(row.getString("appnumber"));
            for (DimTypeEnum e : DimTypeEnum.values()) {
                if (e.name().equalsIgnoreCase(b.getNumber())) {
                    b.setDimTypeEnum(e);
                }
            }
            dimTypeMap.put(b.getId(), b);
        }
    }

    public Map<Long, DimTypeBean> getDimTypeMap() {
        return dimTypeMap;
    }

    public DimTypeBean getDimTypeById(long id) {
        return dimTypeMap.get(id);
    }
}

// Stand-in for the host platform: one enum of a model, read from emr_enum_item (id, number, name, allowdetail, selecttype) and
// emr_enum_val (id, number, name, enumitem, isleaf).
package kd.epm.epbs.common.model.cache;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.model.bean.EnumBean;
import kd.epm.epbs.common.model.bean.EnumValueBean;

public class EpbsEnumCache {
    private final EnumBean enumBean = new EnumBean();

    EpbsEnumCache(long enumId) {
        DynamicObject row = QueryServiceHelper.queryOne("emr_enum_item", "id,number,name,allowdetail,selecttype",
                new QFilter[] {new QFilter("id", "=", enumId)});
        enumBean.setId(enumId);
        if (row != null) {
            enumBean.setNumber(row.getString("number"));
            enumBean.setName(row.getString("name"));
            enumBean.setAllowDetail(row.getBoolean("allowdetail"));
            enumBean.setSelectType(row.getString("selecttype"));
        }
        for (DynamicObject v : QueryServiceHelper.query("emr_enum_val", "id,number,name,isleaf,enumitem",
                new QFilter[] {new QFilter("enumitem", "=", enumId)})) {
            EnumValueBean b = new EnumValueBean();
            b.setId(v.getLong("id"));
            b.setNumber(v.getString("number"));
            b.setName(v.getString("name"));
            b.setLeaf(v.get("isleaf") == null || v.getBoolean("isleaf"));
            enumBean.addValue(b);
        }
    }

    public EnumBean getEnum() {
        return enumBean;
    }

    public EnumValueBean getEnumValue(String number) {
        return enumBean.getEnumValueBeanMap().get(number);
    }
}

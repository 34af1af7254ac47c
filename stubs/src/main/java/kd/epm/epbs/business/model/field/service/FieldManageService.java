// Stand-in for the host platform: reads and writes managed fields (rows of epbs_fieldmanage, named <app>_fieldmanage per app).
package kd.epm.epbs.business.model.field.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.business.model.field.entity.FieldManageBean;
import kd.epm.epbs.common.enums.model.ModelFieldDataTypeEnum;
import kd.epm.epbs.common.model.bean.RelationFieldBaseDatasBean;

public class FieldManageService {
    public static final String FORM_ID = "epbs_fieldmanage";
    private final long modelId;

    public FieldManageService(long modelId) {
        this.modelId = modelId;
    }

    public static FieldManageBean fromDynamicObject(DynamicObject dy) {
        FieldManageBean b = new FieldManageBean();
        b.setId(dy.getLong("id"));
        b.setModelId(dy.getLong("model"));
        b.setNumber(dy.getString("number"));
        b.setName(dy.getLocaleString("name"));
        b.setDescription(dy.getLocaleString("description"));
        b.setDataType(ModelFieldDataTypeEnum.getByCode(dy.getString("datatype")));
        b.setFieldSize(dy.getInt("fieldsize"));
        b.setEnable(dy.getBoolean("enable"));
        b.setMustInput(dy.getBoolean("ismustinput"));
        b.setMetric(dy.getBoolean("ismetric"));
        b.setDynamicCalc(dy.getBoolean("isdynamiccalc"));
        b.setMetricDynamicCalc(dy.getBoolean("ismetricdynamiccalc"));
        b.setCreateType(dy.getString("createtype"));
        b.setRefId(dy.getLong("refid"));
        List<Long> views = new ArrayList<>();
        for (DynamicObject v : dy.getDynamicObjectCollection("views")) {
            views.add(v.getLong("view"));
        }
        b.setViewIds(views);
        List<RelationFieldBaseDatasBean> bds = new ArrayList<>();
        for (DynamicObject v : dy.getDynamicObjectCollection("basedatas")) {
            RelationFieldBaseDatasBean bd = new RelationFieldBaseDatasBean();
            bd.setBdValue(v.getString("bdvalue"));
            bd.setBdName(v.getString("bdname"));
            bds.add(bd);
        }
        b.setBaseDatas(bds);
        return b;
    }

    /** Writes the bean into the row (a new field gets the row's id). */
    public void formatDynamicByBean(DynamicObject dy, FieldManageBean b) {
        if (b.getId() == null || b.getId() == 0L) {
            // a new record gets its id here, so its referrers can point at it before it is saved
            if (dy.getLong("id") == 0L) {
                dy.set("id", kd.bos.db.DB.genGlobalLongId());
            }
            b.setId(dy.getLong("id"));
        }
        dy.set("model", modelId);
        dy.set("number", b.getNumber());
        dy.set("name", b.getName());
        dy.set("description", b.getDescription());
        dy.set("datatype", b.getDataType() == null ? null : b.getDataType().getCode());
        dy.set("fieldsize", b.getFieldSize());
        dy.set("enable", b.isEnable());
        dy.set("ismustinput", b.isMustInput());
        dy.set("ismetric", b.isMetric());
        dy.set("isdynamiccalc", b.isDynamicCalc());
        dy.set("ismetricdynamiccalc", b.isMetricDynamicCalc());
        dy.set("createtype", b.getCreateType());
        dy.set("refid", b.getRefId());
        if (b.getViewIds() != null) {
            for (Long v : b.getViewIds()) {
                dy.getDynamicObjectCollection("views").addNew().set("view", v);
            }
        }
        if (b.getBaseDatas() != null) {
            for (RelationFieldBaseDatasBean bd : b.getBaseDatas()) {
                DynamicObject row = dy.getDynamicObjectCollection("basedatas").addNew();
                row.set("bdvalue", bd.getBdValue());
                row.set("bdname", bd.getBdName());
            }
        }
    }
}

// Stand-in for the host platform: the custom properties of one dimension, read from emr_propertydefined (id, number, name, dimension,
// proptype), emr_propertydefinedvalue (id, number, name, property) and emr_membpropval (member, property, propvalue).
package kd.epm.epbs.common.model.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.model.bean.EnumValueBean;
import kd.epm.epbs.common.model.bean.IPropValue;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.MemberPropBean;
import kd.epm.epbs.common.model.bean.PropBean;

public class EpbsPropCache {
    private final long modelId;
    private final long dimId;
    private final Map<Long, PropBean> props = new LinkedHashMap<>();

    EpbsPropCache(long modelId, long dimId) {
        this.modelId = modelId;
        this.dimId = dimId;
        for (DynamicObject r : QueryServiceHelper.query("emr_propertydefined", "id,number,name,proptype",
                new QFilter[] {new QFilter("dimension", "=", dimId)})) {
            PropBean p = new PropBean();
            p.setId(r.getLong("id"));
            p.setNumber(r.getString("number"));
            p.setName(r.getString("name"));
            if ("2".equals(r.getString("proptype"))) {
                p.setPropType(PropBean.PropType.TEXT);
            }
            props.put(p.getId(), p);
        }
        if (props.isEmpty()) {
            return;
        }
        QFilter[] byProp = {new QFilter("property", "in", new ArrayList<>(props.keySet()))};
        for (DynamicObject r : QueryServiceHelper.query("emr_propertydefinedvalue", "id,number,name,property", byProp)) {
            EnumValueBean v = new EnumValueBean();
            v.setId(r.getLong("id"));
            v.setNumber(r.getString("number"));
            v.setName(r.getString("name"));
            props.get(r.getLong("property")).getValues().put(v.getId(), v);
        }
        for (DynamicObject r : QueryServiceHelper.query("emr_membpropval", "member,property,propvalue", byProp)) {
            props.get(r.getLong("property")).getMemberValues().put(r.getLong("member"), r.getLong("propvalue"));
        }
    }

    public Collection<PropBean> getProps() {
        return props.values();
    }

    public PropBean getProp(Long id) {
        return id == null ? null : props.get(id);
    }

    public PropBean getProp(String number) {
        for (PropBean p : props.values()) {
            if (p.getNumber().equals(number)) {
                return p;
            }
        }
        return null;
    }

    /** A property value by its id, whichever property it belongs to. */
    public IPropValue getPropValue(Long valueId) {
        for (PropBean p : props.values()) {
            if (p.getValues().containsKey(valueId)) {
                return p.getValues().get(valueId);
            }
        }
        return null;
    }

    public MemberPropBean getMemberProp(Long memberId, String propNumber) {
        PropBean p = getProp(propNumber);
        if (p == null || !p.getMemberValues().containsKey(memberId)) {
            return null;
        }
        return new MemberPropBean(p, p.getValues().get(p.getMemberValues().get(memberId)));
    }

    /** The members of the view that carry the property value. */
    public List<MemberBean> getMembers(Long propValueId, Long viewId) {
        List<MemberBean> list = new ArrayList<>();
        EpbsMemberCache mc = EpbsMemberCacheHelper.get(modelId, dimId);
        for (PropBean p : props.values()) {
            for (Map.Entry<Long, Long> e : p.getMemberValues().entrySet()) {
                MemberBean m = mc.getMember(e.getKey());
                if (e.getValue().equals(propValueId) && m != null && (viewId == null || viewId.equals(m.getViewId()))) {
                    list.add(m);
                }
            }
        }
        return list;
    }

    /** The members of the view carrying one of the property's values (value ids, comma separated). */
    public List<MemberBean> getMembers(long propId, String valueIds, Long viewId) {
        List<MemberBean> list = new ArrayList<>();
        PropBean p = props.get(propId);
        if (p == null || valueIds == null) {
            return list;
        }
        for (String v : valueIds.split(",")) {
            if (!v.trim().isEmpty()) {
                for (MemberBean m : getMembers(Long.valueOf(v.trim()), viewId)) {
                    if (p.getMemberValues().containsKey(m.getId()) && !list.contains(m)) {
                        list.add(m);
                    }
                }
            }
        }
        return list;
    }

    /** The members of the view whose value of the property is one of the filter's value numbers
     * (comma separated); an empty filter takes every member that has a value. */
    public List<MemberBean> getMembersByPropValFilter(long propId, long viewId, String filterCondition) {
        List<MemberBean> list = new ArrayList<>();
        PropBean p = props.get(propId);
        if (p == null) {
            return list;
        }
        Set<String> numbers = new HashSet<>();
        if (filterCondition != null) {
            for (String n : filterCondition.split(",")) {
                if (!n.trim().isEmpty()) {
                    numbers.add(n.trim());
                }
            }
        }
        EpbsMemberCache mc = EpbsMemberCacheHelper.get(modelId, dimId);
        for (Map.Entry<Long, Long> e : p.getMemberValues().entrySet()) {
            MemberBean m = mc.getMember(e.getKey());
            EnumValueBean v = p.getValues().get(e.getValue());
            boolean match = numbers.isEmpty() || v != null && numbers.contains(v.getNumber());
            if (m != null && match && (viewId == 0L || viewId == m.getViewId())) {
                list.add(m);
            }
        }
        return list;
    }
}

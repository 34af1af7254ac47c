// Stand-in for the host platform: the member trees of one dimension, built from the rows of the dimension's
// member entity (fields id, number, name, parent, view, dseq, aggoprt, storagetype, datatype, refmember for a
// share member, currency, shortname, drcrdirect, start/end month and day for periods).
package kd.epm.epbs.common.model.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.AccountBaseMemberBean;
import kd.epm.epbs.common.model.bean.BaseMemberBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.PeriodBaseMemberBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.bean.YearMemberBean;

public class EpbsMemberCache {
    static final String FIELDS = "id,number,name,parent,view,dseq,aggoprt,storagetype,datatype,refmember,currency,"
            + "shortname,drcrdirect,startmonth,startday,endmonth,endday";
    private final EpbsModelCache modelCache;
    private final DimensionBean dimension;
    private final Map<Long, MemberBean> members = new LinkedHashMap<>();

    EpbsMemberCache(EpbsModelCache modelCache, DimensionBean dimension) {
        this.modelCache = modelCache;
        this.dimension = dimension;
        load();
    }

    private void load() {
        String entity = dimension.getMemberTreemodel();
        if (entity == null) {
            return;
        }
        DimTypeEnum type = dimension.getDimType() == null ? null : dimension.getDimType().getDimTypeEnum();
        Long modelId = modelCache.getModel().getId();
        Map<Long, Long> parents = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, FIELDS,
                new QFilter[] {new QFilter("dimension", "=", dimension.getId())})) {
            MemberBean m = type == DimTypeEnum.Year ? new YearMemberBean() : new MemberBean();
            m.setId(row.getLong("id"));
            m.setNumber(row.getString("number"));
            m.setName(row.getString("name"));
            m.setModelId(modelId);
            m.setDimensionId(dimension.getId());
            long viewId = row.getLong("view");
            m.setViewId(viewId);
            ViewBean view = modelCache.getViewById(viewId);
            if (view != null) {
                m.setViewNumber(view.getNumber());
                m.setViewGpId(view.getGroupId());
            }
            m.setDseq(row.getInt("dseq"));
            m.setAggoprt(row.getString("aggoprt"));
            m.setStorageType(row.getString("storagetype"));
            m.setDataType(row.getString("datatype"));
            m.setRefMemberId(row.getLong("refmember"));
            BaseMemberBean base;
            if (type == DimTypeEnum.Account) {
                AccountBaseMemberBean a = new AccountBaseMemberBean();
                a.setDrcrDirect(row.getString("drcrdirect"));
                base = a;
            } else if (type == DimTypeEnum.Period) {
                PeriodBaseMemberBean p = new PeriodBaseMemberBean();
                p.setStartMonth(row.getInt("startmonth"));
                p.setStartDay(row.getInt("startday"));
                p.setEndMonth(row.getInt("endmonth"));
                p.setEndDay(row.getInt("endday"));
                base = p;
            } else {
                base = new BaseMemberBean();
            }
            base.setModelId(modelId);
            base.setShortName(row.getString("shortname"));
            base.setDefcurrency(row.getLong("currency"));
            base.setDataType(m.getDataType());
            m.setBaseMemberBean(base);
            members.put(m.getId(), m);
            parents.put(m.getId(), row.getLong("parent"));
        }
        for (Map.Entry<Long, Long> e : parents.entrySet()) {
            MemberBean m = members.get(e.getKey());
            MemberBean p = members.get(e.getValue());
            if (p != null) {
                m.setParent(p);
                p.getChildren().add(m);
            }
            MemberBean ref = m.isShare() ? members.get(m.getRefMemberId()) : null;
            if (ref != null) {
                ref.getShareMembers().add(m);
            }
        }
        for (MemberBean m : members.values()) {
            m.getChildren().sort(Comparator.comparing(MemberBean::getDseq));
        }
    }

    public DimensionBean getDimension() {
        return dimension;
    }

    public MemberBean getMember(Long id) {
        return id == null ? null : members.get(id);
    }

    public MemberBean getMember(long id) {
        return members.get(id);
    }

    public MemberBean getMember(String viewNumber, String number) {
        for (MemberBean m : members.values()) {
            if (m.getNumber().equals(number) && (viewNumber == null || viewNumber.equals(m.getViewNumber()))) {
                return m;
            }
        }
        return null;
    }

    public MemberBean getMember(Long viewId, String number) {
        for (MemberBean m : members.values()) {
            if (m.getNumber().equals(number) && (viewId == null || viewId == 0L || viewId.equals(m.getViewId()))) {
                return m;
            }
        }
        return null;
    }

    /** For a dimension without views: the (non-share) member with that number. */
    public MemberBean getMemberOnlyForNotHasViewDim(String number) {
        MemberBean found = null;
        for (MemberBean m : members.values()) {
            if (m.getNumber().equals(number)) {
                if (!m.isShare()) {
                    return m;
                }
                found = found == null ? m : found;
            }
        }
        return found;
    }

    public Collection<MemberBean> getMembers() {
        return members.values();
    }

    public List<MemberBean> getMembers(long viewId) {
        List<MemberBean> list = new ArrayList<>();
        for (MemberBean m : members.values()) {
            if (m.getViewId() == viewId) {
                list.add(m);
            }
        }
        return list;
    }

    public List<MemberBean> getMembers(Collection<Long> ids) {
        List<MemberBean> list = new ArrayList<>();
        for (Long id : ids) {
            MemberBean m = members.get(id);
            if (m != null) {
                list.add(m);
            }
        }
        return list;
    }

    /** The members that the range around the member covers. */
    public List<MemberBean> getMembers(Long memberId, RangeEnum range) {
        List<MemberBean> list = new ArrayList<>();
        MemberBean m = getMember(memberId);
        if (m == null) {
            return list;
        }
        String r = range == null ? "ONLY" : range.name();
        boolean self = !r.contains("LEVEL") && !r.contains("LEAF") || r.contains("ME") || r.contains("SELF");
        if (self) {
            list.add(m);
        }
        if (r.contains("DIRECT") || r.contains("CHILD") && !r.contains("ALL")) {
            list.addAll(m.getChildren());
        } else if (r.contains("LEAF")) {
            list.addAll(m.getAllChildrenOnlyLeaf());
        } else if (r.startsWith("ALL")) {
            list.addAll(m.getAllChildren());
        }
        return list;
    }

    /** The first root of the view (members without parent). */
    public MemberBean getRootMember(Long viewId) {
        MemberBean root = null;
        for (MemberBean m : members.values()) {
            if (m.getParent() == null && (viewId == null || viewId.equals(m.getViewId()))) {
                if (root == null || m.getDseq() < root.getDseq()) {
                    root = m;
                }
            }
        }
        return root;
    }

    public List<MemberBean> getShareMembers(MemberBean member) {
        MemberBean m = member == null ? null : members.get(member.getId());
        return m == null ? new ArrayList<MemberBean>() : m.getShareMembers();
    }

    public boolean isExist(Long id) {
        return id != null && members.containsKey(id);
    }

    public List<MemberBean> getAllChildIncludeSelf(Long id) {
        return getMembers(id, null).isEmpty() ? new ArrayList<MemberBean>() : selfAndAll(members.get(id));
    }

    private static List<MemberBean> selfAndAll(MemberBean m) {
        List<MemberBean> list = new ArrayList<>();
        list.add(m);
        list.addAll(m.getAllChildren());
        return list;
    }

    /** The members of the view in tree order (pre-order, children by dseq). */
    public List<MemberBean> getMembersTreeSort(Long viewId, List<String> viewNumbers) {
        List<MemberBean> roots = new ArrayList<>();
        for (MemberBean m : members.values()) {
            if (m.getParent() == null && (viewId.equals(m.getViewId())
                    || viewNumbers != null && viewNumbers.contains(m.getViewNumber()))) {
                roots.add(m);
            }
        }
        roots.sort(Comparator.comparing(MemberBean::getDseq));
        List<MemberBean> list = new ArrayList<>();
        for (MemberBean r : roots) {
            list.addAll(selfAndAll(r));
        }
        return list;
    }

    public Long getDimensionId() {
        return dimension.getId();
    }

    public Collection<MemberBean> getMemberCollection() {
        return members.values();
    }

    /** The member of the model's route dimension that has the entity's number. */
    public MemberBean getEntityRouteMember(Long entityId) {
        MemberBean entity = getMember(entityId);
        List<DimensionBean> routes = modelCache.getDimensionsByDimType(DimTypeEnum.Route);
        if (entity == null || routes.isEmpty()) {
            return null;
        }
        return modelCache.getMemberCache(routes.get(0).getId()).getMemberOnlyForNotHasViewDim(entity.getNumber());
    }

    /** The member of the model's "From" dimension that has the entity's number. */
    public MemberBean getFromEntityMember(Long entityId) {
        MemberBean entity = getMember(entityId);
        DimensionBean from = modelCache.getFromEntityDimension(dimension.getId());
        if (entity == null || from == null) {
            return null;
        }
        return modelCache.getMemberCache(from.getId()).getMemberOnlyForNotHasViewDim(entity.getNumber());
    }

    /** Whether the view has a member with that number. */
    public boolean isExist(Long viewId, String number) {
        MemberBean m = getMember(viewId, number);
        return m != null;
    }

    public kd.epm.epbs.common.model.bean.DimTypeBean getDimTypeBean() {
        return dimension.getDimType();
    }
}

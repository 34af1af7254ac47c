// Stand-in for the host platform: the metadata of one model, read from the store: epbs_model, emr_dimension,
// emr_struct_view, emr_businessdomain, emr_bizmodel, emr_dimmodelref (dimensions of a domain or of a business
// model, with their views in the "dimviews" entry) and emr_relationmodelentity (other business-model fields).
package kd.epm.epbs.common.model.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;


import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.cache.permset.AuthSetBeanCache;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.bean.YearMemberBean;
import kd.epm.epbs.common.util.Pair;

public class EpbsModelCache {
    private final ModelBean model = new ModelBean();
    private final Map<Long, DimensionBean> dimensions = new LinkedHashMap<>();
    private final Map<Long, ViewBean> views = new LinkedHashMap<>();
    private final Map<Long, BizModelDomainBean> domains = new LinkedHashMap<>();
    private final Map<Long, BizModelBean> bizModels = new LinkedHashMap<>();
    private final Map<Long, EpbsMemberCache> memberCaches = new ConcurrentHashMap<>();

    EpbsModelCache(long modelId) {
        QFilter[] byModel = {new QFilter("model", "=", modelId)};
        DynamicObject m = QueryServiceHelper.queryOne("epbs_model", "id,number,shownumber,name,srcappnum,datasource",
                new QFilter[] {new QFilter("id", "=", modelId)});
        model.setId(modelId);
        if (m != null) {
            model.setNumber(m.getString("number"));
            model.setShowNumber(m.getString("shownumber"));
            model.setName(m.getString("name"));
            model.setSrcAppNum(m.getString("srcappnum"));
            model.setDataSource(m.getString("datasource"));
        }
        DimTypeCache types = DimTypeCacheHelper.get();
        List<DynamicObject> dimRows = new ArrayList<>(QueryServiceHelper.query("emr_dimension",
                "id,number,name,shortnumber,dseq,dtypeid,membermodel,nonemembernumber,issysdimension", byModel));
        dimRows.sort(Comparator.comparingInt(r -> r.getInt("dseq")));
        for (DynamicObject r : dimRows) {
            DimensionBean d = new DimensionBean();
            d.setId(r.getLong("id"));
            d.setNumber(r.getString("number"));
            d.setName(r.getString("name"));
            d.setShortNumber(r.getString("shortnumber"));
            d.setDseq(r.getInt("dseq"));
            d.setModelId(modelId);
            d.setDimType(types.getDimTypeById(r.getLong("dtypeid")));
            d.setMemberTreemodel(r.getString("membermodel"));
            d.setNoneMemberNumber(r.getString("nonemembernumber"));
            d.setSysDimension(r.getBoolean("issysdimension"));
            dimensions.put(d.getId(), d);
        }
        for (DynamicObject r : QueryServiceHelper.query("emr_struct_view",
                "id,number,name,dimension,isdefault,isgroup,viewgroup", byModel)) {
            ViewBean v = new ViewBean();
            v.setId(r.getLong("id"));
            v.setNumber(r.getString("number"));
            v.setName(r.getString("name"));
            v.setDimensionId(r.getLong("dimension"));
            v.setDefault(r.getBoolean("isdefault"));
            v.setGroup(r.getBoolean("isgroup"));
            v.setGroupId(r.getLong("viewgroup"));
            views.put(v.getId(), v);
        }
        List<DynamicObject> refs = new ArrayList<>();
        for (DynamicObject r : BusinessDataServiceHelper.load("emr_dimmodelref",
                "id,businessdomain,bizmodel,dimension,dseq,defaultmember,dimviews,dimviews.view", byModel)) {
            refs.add(r);
        }
        refs.sort(Comparator.comparingInt(r -> r.getInt("dseq")));
        for (DynamicObject r : QueryServiceHelper.query("emr_businessdomain", "id,number,name,isconsolidation", byModel)) {
            BizModelDomainBean b = new BizModelDomainBean();
            b.setId(r.getLong("id"));
            b.setNumber(r.getString("number"));
            b.setName(r.getString("name"));
            b.setConsolidation(r.getBoolean("isconsolidation"));
            b.setModelCache(this);
            for (DynamicObject ref : refs) {
                if (ref.getLong("businessdomain") == b.getId() && ref.getLong("bizmodel") == 0L) {
                    b.getDimViewMap().put(ref.getLong("dimension"), viewsOf(ref));
                }
            }
            domains.put(b.getId(), b);
        }
        List<DynamicObject> fieldRows = new ArrayList<>(QueryServiceHelper.query("emr_relationmodelentity",
                "id,bizmodel,number,name,dimension,ismetric,ismustinput,datatype,enumid,fieldsize,dseq,createtype,"
                        + "isext,isdynamic,enable", byModel));
        fieldRows.sort(Comparator.comparingInt(r -> r.getInt("dseq")));
        List<DynamicObject> bmRows = new ArrayList<>(QueryServiceHelper.query("emr_bizmodel",
                "id,number,name,type,businessdomainid,cubenumber,datamodelid,enable,isextmulti,storagedbtype,dynformid,"
                        + "uniquecheck,dseq", byModel));
        bmRows.sort(Comparator.comparingInt(r -> r.getInt("dseq")));
        for (DynamicObject r : bmRows) {
            BizModelBean b = new BizModelBean();
            b.setModelCache(this);
            b.setId(r.getLong("id"));
            b.setNumber(r.getString("number"));
            b.setName(r.getString("name"));
            BizModelTypeEnum type = BizModelTypeEnum.getBizModelType(r.getString("type"));
            b.setBizModelType(type == null ? BizModelTypeEnum.DOMAIN : type);
            b.setBizModelDomainId(r.getLong("businessdomainid"));
            b.setCube(r.getString("cubenumber"));
            b.setDataModelId(r.getLong("datamodelid"));
            b.setEnable(r.get("enable") == null || r.getBoolean("enable"));
            b.setExtMulti(r.getBoolean("isextmulti"));
            b.setMddx("mddx".equalsIgnoreCase(r.getString("storagedbtype")));
            b.setDynFormId(r.getString("dynformid"));
            b.setUniquecheck(r.getString("uniquecheck"));
            for (DynamicObject ref : refs) {
                boolean own = ref.getLong("bizmodel") == b.getId();
                boolean ofDomain = b.getBizModelType() == BizModelTypeEnum.DOMAIN && ref.getLong("bizmodel") == 0L
                        && ref.getLong("businessdomain") == b.getBizModelDomainId();
                if (own || ofDomain) {
                    b.addField(dimField(b, ref, ofDomain));
                }
            }
            for (DynamicObject f : fieldRows) {
                if (f.getLong("bizmodel") == b.getId()) {
                    b.addField(plainField(b, f));
                }
            }
            bizModels.put(b.getId(), b);
        }
    }

    private static List<Long> viewsOf(DynamicObject ref) {
        List<Long> list = new ArrayList<>();
        for (DynamicObject e : ref.getDynamicObjectCollection("dimviews")) {
            long v = e.getLong("view");
            if (v != 0L) {
                list.add(v);
            }
        }
        return list;
    }

    private BizModelFieldBean dimField(BizModelBean b, DynamicObject ref, boolean fromDomain) {
        DimensionBean d = dimensions.get(ref.getLong("dimension"));
        BizModelFieldBean f = new BizModelFieldBean();
        f.setBizModelBean(b);
        f.setModelId(model.getId());
        f.setId(d == null ? ref.getLong("dimension") : d.getId());
        f.setNumber(d == null ? null : d.getNumber());
        f.setName(d == null ? null : d.getNameString());
        f.setDimensionId(f.getId());
        f.setDimType(d == null || d.getDimType() == null ? null : d.getDimType().getDimTypeEnum());
        f.setDataType(BizModelErDataTypeEnum.STRING);
        // a dimension field holds member numbers, up to 200 characters
        f.setFieldSize(200);
        f.setMustInput(Boolean.TRUE);
        f.setDseq(ref.getInt("dseq"));
        f.setViewIds(viewsOf(ref));
        f.setDefaultMemberId(ref.getLong("defaultmember"));
        // a dimension a multi-dimensional model leaves disabled is pinned to its default member
        f.setEnable(ref.get("enable") == null || ref.getBoolean("enable"));
        f.setFromDomain(fromDomain);
        return f;
    }

    private BizModelFieldBean plainField(BizModelBean b, DynamicObject r) {
        BizModelFieldBean f = new BizModelFieldBean();
        f.setBizModelBean(b);
        f.setModelId(model.getId());
        f.setId(r.getLong("id"));
        f.setNumber(r.getString("number"));
        f.setName(r.getString("name"));
        long dimId = r.getLong("dimension");
        f.setDimensionId(dimId);
        DimensionBean d = dimensions.get(dimId);
        if (d != null && d.getDimType() != null) {
            f.setDimType(d.getDimType().getDimTypeEnum());
        }
        String dt = r.getString("datatype");
        f.setDataType(dt == null || dt.isEmpty() ? (r.getBoolean("ismetric") ? BizModelErDataTypeEnum.NUMBER
                : BizModelErDataTypeEnum.STRING) : BizModelErDataTypeEnum.valueOf(dt.toUpperCase()));
        f.setMetric(r.getBoolean("ismetric"));
        f.setMustInput(r.getBoolean("ismustinput"));
        f.setEnumId(r.getLong("enumid"));
        f.setFieldSize(r.getInt("fieldsize"));
        f.setDseq(r.getInt("dseq"));
        f.setCreateType(r.getString("createtype"));
        f.setExt(r.getBoolean("isext"));
        f.setDynamic(r.getBoolean("isdynamic"));
        f.setEnable(r.get("enable") == null || r.getBoolean("enable"));
        f.setFromFieldManager(true);
        return f;
    }

    EpbsMemberCache getMemberCache(long dimId) {
        return memberCaches.computeIfAbsent(dimId, id -> {
            DimensionBean d = dimensions.get(id);
            if (d == null) {
                d = new DimensionBean();
                d.setId(id);
            }
            return new EpbsMemberCache(this, d);
        });
    }

    public ModelBean getModel() {
        return model;
    }

    // ---------------------------------------------------------------- dimensions

    public Collection<DimensionBean> getDimensionCollection() {
        return dimensions.values();
    }

    public DimensionBean getDimensionById(Long id) {
        return id == null ? null : dimensions.get(id);
    }

    public DimensionBean getDimensionById(long id) {
        return dimensions.get(id);
    }

    public DimensionBean getDimension(String number) {
        for (DimensionBean d : dimensions.values()) {
            if (d.getNumber().equals(number)) {
                return d;
            }
        }
        return null;
    }

    public List<DimensionBean> getDimensionsByDimType(DimTypeEnum type) {
        List<DimensionBean> list = new ArrayList<>();
        for (DimensionBean d : dimensions.values()) {
            if (d.getDimType() != null && d.getDimType().getDimTypeEnum() == type) {
                list.add(d);
            }
        }
        return list;
    }

    public DimTypeBean getDimTypeByDimensionId(Long dimId) {
        DimensionBean d = getDimensionById(dimId);
        return d == null ? null : d.getDimType();
    }

    public DimTypeEnum getDimTypeEnumByDimNumber(String number) {
        DimensionBean d = getDimension(number);
        return d == null || d.getDimType() == null ? null : d.getDimType().getDimTypeEnum();
    }

    public DimensionBean getCurrencyDimension() {
        List<DimensionBean> list = getDimensionsByDimType(DimTypeEnum.Currency);
        return list.isEmpty() ? null : list.get(0);
    }

    /** The "From" dimension that pairs with the entity dimension. */
    public DimensionBean getFromEntityDimension(Long entityDimId) {
        List<DimensionBean> list = getDimensionsByDimType(DimTypeEnum.From);
        return list.isEmpty() ? null : list.get(0);
    }

    public String getMemberTreeModelByDimensionNumber(String number) {
        DimensionBean d = getDimension(number);
        return d == null ? null : d.getMemberTreemodel();
    }

    /** Short dimension number -> dimension number. */
    public Map<String, String> getShortDimNum2DimNum() {
        Map<String, String> map = new LinkedHashMap<>();
        for (DimensionBean d : dimensions.values()) {
            map.put(d.getShortNumber(), d.getNumber());
        }
        return map;
    }

    // ---------------------------------------------------------------- views

    public ViewBean getViewById(Long id) {
        return id == null ? null : views.get(id);
    }

    public ViewBean getViewById(long id) {
        return views.get(id);
    }

    public ViewBean getView(String dimNumber, String viewNumber) {
        DimensionBean d = getDimension(dimNumber);
        for (ViewBean v : views.values()) {
            if (d != null && d.getId().equals(v.getDimensionId()) && v.getNumber().equals(viewNumber)) {
                return v;
            }
        }
        return null;
    }

    public Collection<ViewBean> getViewCollectionByDim(Long dimId) {
        return getViewMapByDim(dimId).values();
    }

    /** View number -> view, for the dimension. */
    public Map<String, ViewBean> getViewMapByDim(Long dimId) {
        Map<String, ViewBean> map = new LinkedHashMap<>();
        for (ViewBean v : views.values()) {
            if (v.getDimensionId().equals(dimId)) {
                map.put(v.getNumber(), v);
            }
        }
        return map;
    }

    /** The dimension's default view: the one marked default, else its first non-group view. */
    public ViewBean getDefaultView(Long dimId) {
        ViewBean first = null;
        for (ViewBean v : getViewCollectionByDim(dimId)) {
            if (v.isDefault() && !v.isGroup()) {
                return v;
            }
            if (first == null && !v.isGroup()) {
                first = v;
            }
        }
        return first;
    }

    public ViewBean getDefaultView(String dimNumber) {
        DimensionBean d = getDimension(dimNumber);
        return d == null ? null : getDefaultView(d.getId());
    }

    public MemberBean getRoot(String dimNumber, Long viewId) {
        DimensionBean d = getDimension(dimNumber);
        return d == null ? null : getMemberCache(d.getId()).getRootMember(viewId);
    }

    // ---------------------------------------------------------------- business models and domains

    public Collection<BizModelBean> getBizModelCollection() {
        return bizModels.values();
    }

    public Map<Long, BizModelBean> getBizModelMap() {
        return bizModels;
    }

    public BizModelBean getBizModelById(Long id) {
        return id == null ? null : bizModels.get(id);
    }

    public BizModelBean getBizModelById(long id) {
        return bizModels.get(id);
    }

    public BizModelBean getBizModelByNum(String number) {
        for (BizModelBean b : bizModels.values()) {
            if (b.getNumber().equals(number)) {
                return b;
            }
        }
        return null;
    }

    public Collection<BizModelDomainBean> getBizModelDomainCollection() {
        return domains.values();
    }

    /** The domain with that id; given a business model's id, the model's domain. */
    public BizModelDomainBean getBizModelDomainById(Long id) {
        return id == null ? null : getBizModelDomainById(id.longValue());
    }

    public BizModelDomainBean getBizModelDomainById(long id) {
        BizModelDomainBean d = domains.get(id);
        if (d == null && bizModels.containsKey(id)) {
            d = domains.get(bizModels.get(id).getBizModelDomainId());
        }
        return d;
    }

    /** The default member of a dimension field of the business model. */
    public MemberBean getDefaultMember(Long bizModelId, Long dimId) {
        BizModelBean b = getBizModelById(bizModelId);
        return b == null || b.getBizModelDim(dimId) == null ? null : b.getBizModelDim(dimId).getDefaultMember();
    }

    // ---------------------------------------------------------------- year / period offsets

    /** The year whose number's year is the given one's plus the offset (FY2024 + 1 -> FY2025). */
    public MemberBean getYearOffsetMember(YearMemberBean year, int offset) {
        if (offset == 0) {
            return year;
        }
        String digits = year.getNumber().replaceAll("\\D", "");
        if (digits.isEmpty()) {
            return null;
        }
        String target = year.getNumber().replace(digits, String.valueOf(Integer.parseInt(digits) + offset));
        return getMemberCache(year.getDimensionId()).getMember(year.getViewId(), target);
    }

    /** Leaf periods of the same level as the member, in tree order. */
    private List<MemberBean> samePeriodLevel(MemberBean period) {
        List<MemberBean> list = new ArrayList<>();
        for (MemberBean m : getMemberCache(period.getDimensionId()).getMembersTreeSort(period.getViewId(), null)) {
            if (m.getLevel().equals(period.getLevel()) && !m.isShare()) {
                list.add(m);
            }
        }
        return list;
    }

    /** The period moved by the offset; the years crossed come back as the first value. */
    public Pair<Integer, MemberBean> getYearOffsetAndNewPeriod(MemberBean period, int offset) {
        List<MemberBean> list = samePeriodLevel(period);
        int idx = list.indexOf(period);
        if (idx < 0) {
            return Pair.onePair(0, period);
        }
        int pos = idx + offset;
        int n = list.size();
        return Pair.onePair(Math.floorDiv(pos, n), list.get(Math.floorMod(pos, n)));
    }

    public MemberBean getOffsetMember(MemberBean member, int offset) {
        if (member instanceof YearMemberBean) {
            return getYearOffsetMember((YearMemberBean) member, offset);
        }
        List<MemberBean> list = samePeriodLevel(member);
        int pos = list.indexOf(member) + offset;
        return list.indexOf(member) < 0 || pos < 0 || pos >= list.size() ? null : list.get(pos);
    }

    public Pair<MemberBean, MemberBean> getOffsetMember(MemberBean year, MemberBean period, int yearOffset,
            int periodOffset) {
        Pair<Integer, MemberBean> p = getYearOffsetAndNewPeriod(period, periodOffset);
        return Pair.onePair(getYearOffsetMember((YearMemberBean) year, yearOffset + p.p1), p.p2);
    }

    /** count year/period pairs periodOffset periods apart, from the given year/period itself when includeStart,
     * else from the one periodOffset after it (year shifted by yearOffset). */
    public List<Pair<MemberBean, MemberBean>> getOffsetMember(MemberBean year, MemberBean period, int yearOffset,
            int periodOffset, Integer count, boolean includeStart) {
        List<Pair<MemberBean, MemberBean>> list = new ArrayList<>();
        for (int i = 0; count != null && i < count; i++) {
            Pair<MemberBean, MemberBean> p = getOffsetMember(year, period, yearOffset,
                    periodOffset * (includeStart ? i : i + 1));
            if (p.p1 != null && p.p2 != null) {
                list.add(p);
            }
        }
        return list;
    }

    /** The app's own entity for a platform entity name (epbs_x -> <app>_x). */
    public String getMetaDataEntity(String entity) {
        String app = model.getSrcAppNum();
        if (entity != null && entity.startsWith("epbs_") && app != null && !app.isEmpty()) {
            return app + entity.substring(4);
        }
        return entity;
    }

    public AuthSetBeanCache getAuthSet() {
        return new AuthSetBeanCache(model.getId());
    }

    /** For subclasses: the module's own model cache builds itself the same way. */
    protected EpbsModelCache(Long modelId) {
        this(modelId.longValue());
    }
}

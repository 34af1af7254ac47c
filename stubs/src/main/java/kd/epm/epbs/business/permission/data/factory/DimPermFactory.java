// Stand-in for the host platform: the dimension member permission service, answering from the permission rows in the store and the model's members.
package kd.epm.epbs.business.permission.data.factory;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.permission.data.DimPermStore;
import kd.epm.epbs.business.permission.data.context.PermContext;
import kd.epm.epbs.business.permission.data.service.IDimPermService;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;

public class DimPermFactory implements IDimPermService {
    private static final DimPermFactory INSTANCE = new DimPermFactory();

    public static IDimPermService getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean check(PermContext<?> ctx, String dimNumber, Long memberId) {
        return DimPermStore.allows(ctx.getModelId(), dimNumber, memberId, ctx.getDataPermType());
    }

    /** Of the given members (all when null), those in the context's set. */
    @Override
    public Set<Long> getMembIds(PermContext<?> ctx, String dimNumber, Collection<Long> memberIds) {
        if (memberIds == null) {
            return getAllMembIds(ctx, dimNumber);
        }
        Set<Long> result = new LinkedHashSet<>();
        for (Long id : memberIds) {
            if (id != null && check(ctx, dimNumber, id)) {
                result.add(id);
            }
        }
        return result;
    }

    @Override
    public Set<Long> getAllMembIds(PermContext<?> ctx, String dimNumber) {
        Set<Long> result = new LinkedHashSet<>();
        for (MemberBean m : members(ctx, dimNumber)) {
            if (check(ctx, dimNumber, m.getId())) {
                result.add(m.getId());
            }
        }
        return result;
    }

    @Override
    public Set<String> getMembNums(PermContext<?> ctx, String dimNumber, Collection<String> memberNumbers) {
        Set<String> result = new LinkedHashSet<>();
        EpbsMemberCache cache = EpbsMemberCacheHelper.get(ctx.getModelId(), dimNumber);
        for (String number : memberNumbers) {
            MemberBean m = cache.getMemberOnlyForNotHasViewDim(number);
            if (m == null ? DimPermStore.selects(ctx.getDataPermType(), kd.epm.epbs.common.enums.DataPermValEnum.WRITE)
                    : check(ctx, dimNumber, m.getId())) {
                result.add(number);
            }
        }
        return result;
    }

    @Override
    public Set<String> getAllMembNums(PermContext<?> ctx, String dimNumber) {
        Set<String> result = new LinkedHashSet<>();
        for (MemberBean m : members(ctx, dimNumber)) {
            if (check(ctx, dimNumber, m.getId())) {
                result.add(m.getNumber());
            }
        }
        return result;
    }

    /** The dimensions that have permission rows for the user on this model. */
    @Override
    public Set<String> getPermControlDims(PermContext<?> ctx) {
        Set<String> dims = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(DimPermStore.ENTITY, "dimension",
                new QFilter[]{new QFilter("model", "=", ctx.getModelId())})) {
            dims.add(row.getString("dimension"));
        }
        return dims;
    }

    /** field in (the members in the context's set, plus the extra ids). */
    @Override
    public QFilter getQFitler(PermContext<?> ctx, String dimNumber, String field, List<?> extraIds) {
        Set<Object> ids = new LinkedHashSet<>(getAllMembIds(ctx, dimNumber));
        if (extraIds != null) {
            ids.addAll(extraIds);
        }
        return new QFilter(field, "in", ids);
    }

    private Collection<MemberBean> members(PermContext<?> ctx, String dimNumber) {
        return EpbsMemberCacheHelper.get(ctx.getModelId(), dimNumber).getMemberCollection();
    }
}

/*
 * Builds the query filter that limits which members of one dimension an adjustment may pick.
 * Unless the dimension is null, the filter pins the model and dimension. The entity dimension is
 * narrowed to the adjustment's subject, or for EJE and ADJ processes to its version-valid
 * descendants. Other dimensions are limited to leaves. Shared members can be excluded, and
 * non-admins get a read-write permission clause. An optional consumer can then extend the filter
 * before it is returned.
 */
package kd.epm.emr.business.adjust.provider;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.adjust.model.AdjustManualModel;
import kd.epm.emr.business.adjust.model.context.AdjustOperationContext;
import kd.epm.emr.business.model.dimension.EntityVersioningUtil;
import kd.epm.emr.business.model.dimension.FilterOrgStructParam;
import kd.epm.epbs.business.permission.data.context.EpbsPermContext;
import kd.epm.epbs.business.permission.data.context.PermContext;
import kd.epm.epbs.business.permission.data.factory.DimPermFactory;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.enums.model.MemberRefTypeEnum;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.YearMemberBean;

/**
 * @Description: 维度 过滤 内部使用
 */
public class AdjustDimensionFilterProvider {


    public static QFilter getManualDimensionScopeQFilter(AdjustOperationContext _ctx, AdjustManualModel adjustModel, DimensionBean dimensionBean, boolean isNeedFilterNoPerm, boolean isContainsShare,Consumer<QFilter> consumer) {
        if(dimensionBean == null) {
          // A null dimension gives a constant 1 = 0 condition, so the query matches no rows.
          return new QFilter("1", "=",0);
       }
        QFilter customQFilter = new QFilter("model", "=",_ctx.getModelId());
        if(Objects.equals(adjustModel.getEntityDimId(),dimensionBean.getId())) {
            //实体维，不需要填查询leaf, 且根据公司组成方案 过滤数据
            MemberBean belongSubject = EpbsThreadCache.findMemberBeanById(_ctx.getModelId(), dimensionBean.getNumber(),adjustModel.getBelongSubject());
            if(AdjustMainDimProvider.isRelaProcess(adjustModel.getProcessBean())) {
                // For relation processes the subject's descendants are filtered by entity
                // versioning for the context's scene, year and period. That id list replaces the
                // single-subject match.
                FilterOrgStructParam param = new FilterOrgStructParam(_ctx.getModelId(), _ctx.getEntityDimId(),
                        _ctx.getSceneMemberBean(), (YearMemberBean) _ctx.getFyMemberBean(), _ctx.getPeriodMemberBean());
                customQFilter.and("id", "in", EntityVersioningUtil.filterEntityByVersion(param, (Collection) belongSubject.getAllChildren().stream().map(BaseBean::getId).collect(Collectors.toSet())));
                // Permission filtering is switched off in this branch, overriding the caller's
                // flag.
                isNeedFilterNoPerm = false;
            } else {
                customQFilter.and(new QFilter("id", "=", belongSubject.getId()));
            }
        } else {
            // Non-entity dimensions keep leaf members only.
            customQFilter.and("isleaf", "=", "1");
        }
        customQFilter.and("dimension", "=", dimensionBean.getId());
        if(!isContainsShare) {
            // Shared references are excluded unless the caller asks for them.
            customQFilter.and("reftype", "!=", MemberRefTypeEnum.SHARE.getValue());
        }

        // 权限控制
        if(isNeedFilterNoPerm) {
            PermContext permContext = new EpbsPermContext(_ctx.getModelId(), DataPermTypeEnum.READ_WRITE);
            // Admins skip the permission clause.
            if(!permContext.isAdmin()){
                customQFilter.and(DimPermFactory.getInstance().getQFitler(permContext, dimensionBean.getNumber(), "id", Collections.emptyList()));
            }
        }

        if(consumer != null) {
            // The consumer gets the same instance, so whatever it adds ends up in the returned
            // filter.
            consumer.accept(customQFilter);
        }

        return customQFilter;
    }
}

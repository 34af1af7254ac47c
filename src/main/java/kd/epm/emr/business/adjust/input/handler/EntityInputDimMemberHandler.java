/*
 * Resolves inputs for the entity dimension relative to a belonging subject taken from the
 * operation context, and hands every other dimension to a lazily created default handler. When the
 * context's process member is a related process, numbers and names map to the effective
 * organization that InvChangeTypeHelper finds under the belonging subject. Otherwise any number
 * resolves to the belonging subject itself, and only its own name is known. The process member,
 * belonging subject and filter parameters are fixed in the constructor, so the handler reflects
 * the context as it was at creation.
 */
package kd.epm.emr.business.adjust.input.handler;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.epm.emr.business.adjust.model.context.AdjustOperationContext;
import kd.epm.emr.business.adjust.provider.AdjustMainDimProvider;
import kd.epm.emr.business.invest.changetype.InvChangeTypeHelper;
import kd.epm.emr.business.model.dimension.FilterOrgStructParam;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.YearMemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epdm.business.di.util.CollectionUtil;

public class EntityInputDimMemberHandler extends AbstractInputDimMemberHandler {

    private final MemberBean belongSubject;
    private MemberBean process;
    private final FilterOrgStructParam param;
    private DefaultDimInputDimMemberHandler defDimMemberHandler;

    public EntityInputDimMemberHandler(AdjustOperationContext _ctx, DimTypeEnum dimType, long dimId, List<Long> viewIdList) {
        super(_ctx, dimType, dimId, viewIdList);
        // The process member is looked up only when the model has a process main dimension;
        // otherwise process stays null.
        DimensionBean dimensionBean = AdjustMainDimProvider.getMainDimByDimType(_ctx.getModelId(), _ctx.getBizModelId(), DimTypeEnum.Process);
        if (dimensionBean != null) {
            process = EpbsThreadCache.findMemberBeanById(_ctx().getModelId(), dimensionBean.getNumber(), (Long) _ctx.getProperty("process"));
        }

        belongSubject = EpbsMemberCacheHelper.get(_ctx().getModelId(), dimId).getMember((Long) _ctx.getProperty("belongsubject"));
        // Scene, fiscal year and period from the context scope the effective-organization queries.
        param = new FilterOrgStructParam(_ctx.getModelId(), _ctx.getEntityDimId(), _ctx.getSceneMemberBean(),
                (YearMemberBean) _ctx.getFyMemberBean(), _ctx.getPeriodMemberBean());


    }

    @Override
    Set<Long> searchDimMemberByNum(String number) {
        MemberBean memberBean = null;
        // Only the context's entity dimension gets the belonging-subject rules.
        if(getDimId() == _ctx().getEntityDimId()) {
            if (AdjustMainDimProvider.isRelaProcess(process)) {
                memberBean = EpbsMemberCacheHelper.get(_ctx().getModelId(), getDimId()).getMember(
                        InvChangeTypeHelper.queryEffectiveOrg(param, belongSubject.getId(), number, false));
            } else {
                // Without a related process the number is ignored and the belonging subject is the
                // answer.
                memberBean = belongSubject;
            }
            return memberBean == null ? Collections.singleton(0L) : Collections.singleton(memberBean.getId());
        } else {
            return getDefDimMemberHandler().searchDimMemberByNum(number);
        }
    }

    @Override
    protected Set<Long> searchDimMemberByName(String nameString) {
        if (getDimId() == _ctx().getEntityDimId()) {
            Set<Long> resIds = new HashSet<>(2);
            Set<Long> result = super.searchDimMemberByName(nameString.trim());
            if (AdjustMainDimProvider.isRelaProcess(process) && !CollectionUtil.isEmpty(result)) {
                for (Long resId : result) {
                    MemberBean node = EpbsMemberCacheHelper.get(_ctx().getModelId(), getDimId()).getMember(resId);
                    if (node != null) {
                        resIds.add(InvChangeTypeHelper.queryEffectiveOrg(param, belongSubject.getId(), node.getNumber(), false));
                    }
                }
                // Removes the -1, 0 and null ids returned by the query so they do not reach
                // convertDimMemberNodeSet.
                resIds.remove(-1L);
                resIds.remove(0L);
                resIds.remove(null);
            } else if (result != null) {
                resIds.addAll(result);
            }
            return resIds;
        } else {
            return getDefDimMemberHandler().searchDimMemberByName(nameString);
        }
    }

    @Override
    void buildNameDictionary() {
        // With a related process every child of the belonging subject can be found by name;
        // otherwise only the subject itself can.
        if (AdjustMainDimProvider.isRelaProcess(process)) {
            belongSubject.getAllChildren().forEach(memberBean -> addNameDictionary(memberBean.getId(), memberBean.getNameString()));
        } else {
            addNameDictionary(belongSubject.getId(), belongSubject.getNameString());
        }
    }

    /**
     * Built once on demand with this handler's context, dimension type, id and view list.
     */
    public DefaultDimInputDimMemberHandler getDefDimMemberHandler() {
        if(this.defDimMemberHandler == null) {
            this.defDimMemberHandler = new DefaultDimInputDimMemberHandler(_ctx(), this.getDimType(), getDimId(), getViewIdList());
        }
        return this.defDimMemberHandler;
    }
}

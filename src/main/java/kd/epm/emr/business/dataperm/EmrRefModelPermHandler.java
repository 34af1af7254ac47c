/*
 * Turns the data-permission filters set on a referenced business model into filters for the model
 * being queried. init loads the referenced model's fields from the model cache. handle is then
 * called once per permission item: it collects the numbers of the fields the item names, and
 * rewrites the item's QFilter so that name-based conditions on relation fields become
 * member-number lists and property names become converted field names. Items whose filters all map
 * are OR-ed into the shared qf, and an item with any property outside the relation fields is
 * dropped.
 */
package kd.epm.emr.business.dataperm;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.orm.query.LikeHint;
import kd.bos.orm.query.NotLikeHint;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterHint;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.business.model.bizmodel.er.BizModelErInitHelper;
import kd.epm.epbs.business.permission.data.context.IPermContext;
import kd.epm.epbs.business.permission.data.handler.AbstractRefModelHanler;
import kd.epm.epbs.common.cache.permset.bean.RefModelPermValItem;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.relation.RelationTypeEnum;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.Pair;

public class EmrRefModelPermHandler extends AbstractRefModelHanler<Collection<String> >
{
    /**
     * Fields of the referenced model, keyed by field id, as returned by the cache for that model.
     */
    private Map<Long,BizModelFieldBean> relationFieldMap;
    /**
     * The same fields keyed by lower-cased number. It is built lazily by getRelationMap and
     * cleared on each init, so it never carries fields of an earlier model.
     */
    private Map<String,BizModelFieldBean> relationFieldBeanMap;
    @Override
    public void init(IPermContext _ctx, Long refModelId)
    {
        super.init(_ctx, refModelId);
        EmrModelCache emrModelCache= EmrModelCacheHelper.get(_ctx.getModelId().longValue());
        BizModelBean bizModel=emrModelCache.getBizModelById(refModelId);
        relationFieldMap=bizModel.getBizModelFieldMap();
        relationFieldBeanMap=null;
        // Field numbers collected by handle accumulate here across items, so each init starts with
        // an empty set.
        fields=new HashSet<>(16);
    }

    /**
     * Keys use Locale.ENGLISH lower case so lookups do not depend on the default locale; the
     * predicate and modifyQFilter lower-case their keys the same way, so a field numbered "Entity"
     * is found as "entity". If two numbers differ only by case, the later one in iteration order
     * wins.
     */
    public Map<String,BizModelFieldBean> getRelationMap(){
        if (relationFieldBeanMap==null){
            relationFieldBeanMap=new HashMap<>(relationFieldMap.size());
            relationFieldMap.forEach((id,bean)->{
                relationFieldBeanMap.put(bean.getNumber().toLowerCase(Locale.ENGLISH),bean);
            });
        }
        return relationFieldBeanMap;
    }

    public void handle(RefModelPermValItem bean) {
        if (MapUtils.isNotEmpty(bean.getFields()))
        bean.getFields().keySet().forEach(fid->{
            BizModelFieldBean relationFieldBean=relationFieldMap.get(IDUtils.toLong(fid));
            if (relationFieldBean!=null){
                fields.add(relationFieldBean.getNumber());
            }

        });
        if (bean.getQf()==null)return;
        QFilter itemQf=bean.getQf();

        Predicate<String> predicate=(fieldName->{
           return getRelationMap().containsKey(fieldName.toLowerCase(Locale.ENGLISH));
        });

        // Nested filters are checked first. The first one that cannot be mapped ends the call, so
        // the item adds nothing to qf although its field numbers were already collected above.
        for (QFilter.QFilterNest e : itemQf.getNests(true)) {
            if (!modifyQFilter(e.getFilter(),predicate)) return;
        }
        if (!modifyQFilter(itemQf,predicate)) return;

        // The first accepted item becomes the shared filter and each later one is OR-ed into it,
        // so a row passes if any item's condition holds.
        if (qf==null){
            this.qf=itemQf;
        }else{
            this.qf.or(itemQf);
        }
    }

    /**
     * Rewrites one filter node in place and returns whether its property is a relation field. For
     * a dotted property such as "entity.name", only the part before the first dot is kept, and a
     * ".name" comparison is translated into a comparison on member numbers by matching the given
     * names against the members held by the relation field bean. The kept property is finally
     * replaced by BizModelErInitHelper.convertFieldName.
     */
    private boolean modifyQFilter(QFilter qf,Predicate<String> predicate){
        String property=qf.getProperty();
        if (property.contains(".")){

            String[] parts=property.split("\\.");
            property=parts[0];

            BizModelFieldBean bean=this.getRelationMap().get(property.toLowerCase(Locale.ENGLISH));
            // A dotted property whose head is not a relation field rejects the whole filter.
            if (bean==null){
                return false;
            }

            if ("name".equals(parts[1]))
            {
                // compare operator of the filter
                String cp = qf.getCP();
                if ("in".equals(cp) || "not in".equals(cp))
                {
                    Collection<String> value = (Collection<String>)qf.getValue();
                    if (RelationTypeEnum.BASICDATA == bean.getRelationType()
                            || RelationTypeEnum.MODEL == bean.getRelationType())
                    {
                    }
                    else if (RelationTypeEnum.DIMLIB == bean.getRelationType())
                    {
                        // Only dimension-library relations are rewritten here: the given names are
                        // swapped for the numbers of members whose name is in the list, and the in
                        // or not in operator is kept.
                        List<MemberBean> members = bean.getMembers();
                        List<String> collect = members.stream().filter(member -> value.contains(member.getNameString()))
                                .map(member -> member.getNumber())
                                .collect(Collectors.toList());
                        qf.__setValue(collect);
                    }
                }
                else if ("=".equals(cp) || "!=".equals(cp) || "<>".equals(cp))
                {
                    // A single name becomes a list of matching member numbers, so the operator
                    // becomes a list operator: "=" becomes "in", while "!=" and "<>" become "not
                    // in".
                    Object value = qf.getValue();
                    List<MemberBean> members = bean.getMembers();
                    List<String> collect = members.stream().filter(member -> member.getNameString().equals(value))
                            .map(member -> member.getNumber())
                            .collect(Collectors.toList());
                    qf.__setValue(collect);
                    qf.__setCP("=".equals(cp) ? "in" : "not in");
                }
                else if ("like".equals(cp) || "not like".equals(cp))
                {
                    String value = (String) qf.getValue();
                    // The hint records which side of the value carries a percent sign, which
                    // decides how many characters to strip and whether to match by contains,
                    // suffix or prefix. For example, "%abc%" with both flags gives keyword "abc"
                    // and keeps members whose name contains it, while "%abc" with only the left
                    // flag gives "abc" and matches by suffix.
                    QFilterHint qFilterHint = qf.getQFilterHint();

                    List<MemberBean> members = bean.getMembers();
                    if (qFilterHint instanceof LikeHint)
                    {
                        if (((LikeHint)qFilterHint).isAppendLeftPercent())
                        {
                            if (((LikeHint)qFilterHint).isAppendRightPercent())
                            {
                                String keyword = value.substring(1, value.length() - 1);

                                List<String> collect =
                                        members.stream().filter(member -> member.getNameString().contains(keyword))
                                                .map(member -> member.getNumber())
                                                .collect(Collectors.toList());
                                qf.__setValue(collect);
                            } else {
                                String keyword = value.substring(1, value.length());
                                List<String> collect =
                                        members.stream().filter(member -> member.getNameString().endsWith(keyword))
                                                .map(member -> member.getNumber())
                                                .collect(Collectors.toList());
                                qf.__setValue(collect);
                            }
                        }
                        else
                        {
                            // With no leading percent, the last character is dropped and names are
                            // matched by prefix, so "abc%" keeps members whose name starts with
                            // "abc".
                            String keyword = value.substring(0, value.length() - 1);
                            List<String> collect =
                                    members.stream().filter(member -> member.getNameString().startsWith(keyword))
                                            .map(member -> member.getNumber())
                                            .collect(Collectors.toList());
                            qf.__setValue(collect);
                        }

                    }
                    else if (qFilterHint instanceof NotLikeHint)
                    {
                        // The not-like branch selects members the same way as the like branch; the
                        // negation is carried by the operator set below, which becomes "not in".
                        if (((NotLikeHint)qFilterHint).isAppendLeftPercent())
                        {
                            if (((NotLikeHint)qFilterHint).isAppendRightPercent())
                            {
                                String keyword = value.substring(1, value.length() - 1);
                                List<String> collect =
                                        members.stream().filter(member -> member.getNameString().contains(keyword))
                                                .map(member -> member.getNumber())
                                                .collect(Collectors.toList());
                                qf.__setValue(collect);
                            } else {
                                String keyword = value.substring(1, value.length());
                                List<String> collect =
                                        members.stream().filter(member -> member.getNameString().endsWith(keyword))
                                                .map(member -> member.getNumber())
                                                .collect(Collectors.toList());
                                qf.__setValue(collect);
                            }
                        }
                        else
                        {
                            String keyword = value.substring(0, value.length() - 1);
                            List<String> collect =
                                    members.stream().filter(member -> member.getNameString().startsWith(keyword))
                                            .map(member -> member.getNumber())
                                            .collect(Collectors.toList());
                            qf.__setValue(collect);
                        }
                    }
                    // The matched numbers are compared as a list, so "like" becomes "in" and "not
                    // like" becomes "not in".
                    qf.__setCP("like".equals(cp) ? "in" : "not in");
                }
                else if ("is null".equals(cp))
                {

                }
                else if ("is not null".equals(cp))
                {

                }
            }

        }
        // Both plain and dotted properties must name a relation field of the referenced model,
        // matched case-insensitively.
        if (!predicate.test(property)){
            return false;
        }
        qf.__setProperty(BizModelErInitHelper.convertFieldName(property));
        return true;
    }


    /**
     * Reports which ends of value carry a percent sign as a bit mask, and returns the value with
     * the signs removed: 1 for leading, 2 for trailing, 3 for both and 0 for neither. For example,
     * "%ab%" gives (3, "ab") and "ab%" gives (2, "ab").
     */
    private Pair<Integer,String> formatString(String value)
    {
        int mode = 0;
        if (value.startsWith("%"))
        {
            value = value.substring(1);
            mode++;
        }
        if (value.endsWith("%"))
        {
            mode = mode+2;
            value = value.substring(0, value.length() - 1);
        }
        return Pair.onePair(mode,value);
    }
}

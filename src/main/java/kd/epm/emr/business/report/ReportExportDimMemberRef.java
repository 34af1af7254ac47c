/*
 * Checks whether any of the given members of a dimension are used by export schemes in a model,
 * and reports each use as a reference. Matching rows of emr_export_scheme_mems are filtered by
 * model, dimension and member ids and sorted by dseq. They are then grouped by export scheme, and
 * one RefBean is built per distinct member per scheme. Any matching row makes the result a
 * failure; no rows gives success, and isPropValue is not read.
 */
package kd.epm.emr.business.report;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.memberref.IMemberRef;
import kd.epm.epbs.business.model.memberref.MemberRefResult;
import kd.epm.epbs.business.model.memberref.RefBean;
import kd.epm.epbs.common.enums.model.RefBizTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;

public class ReportExportDimMemberRef implements IMemberRef {


    @Override
    public MemberRefResult check(long modelId, long dimensionId, List<Long> memberIds, boolean isPropValue) {

        QFilter modelQFilter = new QFilter("model", "=", modelId);
        QFilter dimQFilter = new QFilter("dimension", "=", dimensionId);

        QFilter memberQFilter = new QFilter("member", "in", memberIds);

        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("emr_export_scheme_mems", "member,exportscheme,exportscheme.number,exportscheme.name,dseq", new QFilter[]{modelQFilter, dimQFilter, memberQFilter}, "dseq");


        if(CollectionUtils.isNotEmpty(dynamicObjects)){

            List<RefBean> hasRefList = new ArrayList<>(dynamicObjects.size());

            // Grouping into a plain map means schemes come out in no fixed order, while rows
            // inside one scheme keep their dseq order.
            dynamicObjects.stream().collect(Collectors.groupingBy(dyo -> dyo.getLong("exportscheme"))).forEach((k, v)->{

                // Every row in the group belongs to the same scheme, so the first row supplies its
                // number and name.
                String exportSchemeNum = v.get(0).getString("exportscheme.number");
                String exportSchemeName = v.get(0).getString("exportscheme.name");

                // The set is per scheme: member 5 listed twice in scheme A and once in scheme B
                // yields two RefBeans, one for A and one for B.
                Set<Long> memberIdSet = new HashSet<>(v.size());

                for(DynamicObject dynamicObject : v){

                    long memId = dynamicObject.getLong("member");

                    if(memberIdSet.add(memId)) {
                        RefBean refBean = new RefBean(memId, exportSchemeNum, exportSchemeName);
                        hasRefList.add(refBean);
                    }

                }

            });

            return MemberRefResult.fail(hasRefList);

        }

        return MemberRefResult.success();

    }

    @Override
    public RefBizTypeEnum getMemberRefBizType() {
        return RefBizTypeEnum.REPORT_EXPORT_MEM;
    }

}

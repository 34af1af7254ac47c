/*
 * Checks whether report records in a model hold any of the given members of a dimension. It loads
 * the model's emr_rptscheme schemes whose dims entry names the dimension and notes, per scheme,
 * which record field stores that dimension and the field-to-dimension-number pairs of all its
 * dims. It then queries emr_reportentity for those schemes, and each record whose field holds a
 * requested member becomes a RefBean with a space-joined description. Any hit returns fail with
 * the list; otherwise the result is success.
 */
package kd.epm.emr.business.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.template.helper.TemplateVersionHelper;
import kd.epm.emr.common.template.Tuple;
import kd.epm.epbs.business.model.memberref.IMemberRef;
import kd.epm.epbs.business.model.memberref.MemberRefResult;
import kd.epm.epbs.business.model.memberref.RefBean;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.enums.model.RefBizTypeEnum;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.MapUtils;

public class ReportRecordDimMemberRef implements IMemberRef {


    @Override
    public MemberRefResult check(long modelId, long dimensionId, List<Long> memberIds, boolean isPropValue) {

        QFilter modelQFilter = new QFilter("model", "=", modelId);
        QFilter dimQFilter = new QFilter("dims_entryentity.dim", "=", dimensionId);

        DynamicObject[] objects = BusinessDataServiceHelper.load("emr_rptscheme", "id,number,dims_entryentity.dim,dims_entryentity.fieldname", new QFilter[]{modelQFilter, dimQFilter});


        // Nothing to match when no members are given or no scheme of the model uses this
        // dimension.
        if(CollectionUtils.isEmpty(memberIds) || objects.length == 0){
            return MemberRefResult.success();
        }

        // Scheme id to a tuple of the dimension id and the record field name; later only tuple.v
        // is read, as the column holding the member id.
        Map<Long, Tuple<String, String>> schemeToDimMap = new HashMap<>(16);
        // Scheme id to field name and dimension number pairs, kept in entry order so the
        // description lists dimensions as the scheme defines them.
        Map<Long, Map<String, String>> numberToFieldMap = new HashMap<>(16);

        // Union of the dim field names of all loaded schemes, used as the select list of the
        // record query.
        Set<String> fieldNums = new HashSet<>(16);

        Arrays.stream(objects).forEach(d1 -> {

            DynamicObjectCollection doc = d1.getDynamicObjectCollection("dims_entryentity");

            if(CollectionUtils.isNotEmpty(doc)){

                long schemeId = d1.getLong("id");

                doc.forEach(dim -> {

                   long dimId = dim.getLong("dim.id");

                    // Only the entry for the checked dimension decides which field is tested; if a
                    // scheme listed it twice, the later entry wins.
                    if(dimensionId == dimId) {
                        schemeToDimMap.put(schemeId, Tuple.newOne(dim.getString("dim.id"), dim.getString("fieldname")));
                    }

                   // Fields of every dimension are collected, not just the checked one, so each
                   // dimension's member can be named in the description.
                   fieldNums.add(dim.getString("fieldname"));
                   numberToFieldMap.computeIfAbsent(schemeId, k1 ->new LinkedHashMap<>()).put(dim.getString("fieldname"), dim.getString("dim.number"));

                });

            }

        });

        // The loaded schemes may carry no entry for this dimension, in which case no record can
        // refer to it.
        if(MapUtils.isEmpty(schemeToDimMap)) return MemberRefResult.success();

        // Fixed columns join the dim fields; being a set, a name given twice is selected once, and
        // the joined order does not matter since columns are read by name.
        fieldNums.add("id");
        fieldNums.add("template.number");
        fieldNums.add("template.versionnumber");
        fieldNums.add("rptscheme");
        fieldNums.add("rptscheme.number");

        QFilter schemeQFilter = new QFilter("rptscheme", "in", schemeToDimMap.keySet());
        DynamicObjectCollection records = QueryServiceHelper.query("emr_reportentity", String.join(",", fieldNums), new QFilter[]{modelQFilter, schemeQFilter});

        if(CollectionUtils.isEmpty(records)){
            return MemberRefResult.success();
        }

        Set<Long> ids = new HashSet<>(memberIds);

        List<RefBean> hasRefList = new ArrayList<>(16);

        for (DynamicObject d : records) {

            long schemeId = d.getLong("rptscheme");
            String schemeNum = d.getString("rptscheme.number");
            Tuple<String, String> tuple = schemeToDimMap.get(schemeId);
            // The query is limited to schemes in the map, so this skip only guards the lookup.
            if(tuple == null) continue;

            // The member id comes from the scheme's own field for the checked dimension.
            long memberId = d.getLong(tuple.v);

            if(ids.contains(memberId)) {

                // The description runs: report type name, scheme number, one member number per
                // dimension, template number, formatted template version.
                List<String> recordDims = new ArrayList<>(16);
                recordDims.add(RefBizTypeEnum.REPORT.getName().loadKDString());
                recordDims.add(schemeNum);

                Map<String, String> map = numberToFieldMap.get(schemeId);

                if(MapUtils.isNotEmpty(map)) {

                    map.forEach((k, v) -> {
                        // Members are resolved through the thread cache by model, dimension number
                        // and id; one not found is left out, so the description can be shorter.
                        MemberBean memberBean = EpbsThreadCache.findMemberBeanById(modelId, v, d.getLong(k));
                        if (memberBean != null) {
                            recordDims.add(memberBean.getNumber());
                        }
                    });
                }

                recordDims.add(d.getString("template.number"));
                recordDims.add(TemplateVersionHelper.formatVersionNumber(d.getBigDecimal("template.versionnumber")));

                // One RefBean per matching record, so a member used by three records gives three
                // entries.
                RefBean refBean = new RefBean(memberId, String.join(" ", recordDims));

                hasRefList.add(refBean);

            }

        }

        if(CollectionUtils.isNotEmpty(hasRefList)) {
           return MemberRefResult.fail(hasRefList);
        }

        return MemberRefResult.success();
    }

    @Override
    public RefBizTypeEnum getMemberRefBizType() {
        return RefBizTypeEnum.REPORT;
    }

}

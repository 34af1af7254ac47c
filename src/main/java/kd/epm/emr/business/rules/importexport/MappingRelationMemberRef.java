/*
 * Checks whether dimension members are referenced by a model's mapping relations. Each relation's
 * origin and target mapping texts are parsed from JSON into entry objects. A requested member
 * found among an entry list's member ids is reported once per relation number, as a RefBean with
 * the relation's number and name. No reference yields success, and any reference yields a failure
 * carrying the list.
 */
package kd.epm.emr.business.rules.importexport;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.rules.mapping.model.EmrMappingRelationEntryVo;
import kd.epm.epbs.business.model.memberref.IMemberRef;
import kd.epm.epbs.business.model.memberref.MemberRefResult;
import kd.epm.epbs.business.model.memberref.RefBean;
import kd.epm.epbs.common.enums.model.RefBizTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.JSONUtils;

public class MappingRelationMemberRef implements IMemberRef {
    @Override
    public MemberRefResult check(long modelId, long dimensionId, List<Long> memberIds, boolean isPropValue) {
        QFilter[] filters = new QFilter("model", "=", modelId).toArray();
        String selectField = "number,name,mappingentry.originmappingtext,mappingentry.targetmappingtext";
        String[] selectFields = selectField.split(",");
        List<RefBean> hasRefList = new ArrayList<>();
        DynamicObjectCollection mappings = QueryServiceHelper.query("emr_mapping_relation", selectField, filters);
        // Keys are the relation number followed directly by the member id, so M01 and 101 give
        // M01101. A member found in both the origin and target text of one relation is therefore
        // reported once.
        Set<String> alreadyCheckMapMember = new HashSet<>(16);
        for (DynamicObject mapping : mappings) {
            for (String field : selectFields) {
                // Only the two mapping text columns hold JSON, while number and name are read for
                // the RefBean and skipped here.
                if (field.contains("mappingtext")) {
                    String text = mapping.getString(field);
                    List<EmrMappingRelationEntryVo> entryVoList = JSONUtils.parseArray(text, EmrMappingRelationEntryVo.class);
                    // Texts that give no entries are skipped.
                    if (CollectionUtils.isNotEmpty(entryVoList)) {
                        Set<Long> quoteMemberIds = entryVoList.stream().map(EmrMappingRelationEntryVo::getMemberId).collect(Collectors.toSet());
                        for (Long memberId : memberIds) {
                            // add returns false for a key already seen, which keeps repeats out of
                            // hasRefList.
                            if (quoteMemberIds.contains(memberId) && alreadyCheckMapMember.add(mapping.getString("number") + memberId)) {
                                hasRefList.add(new RefBean(memberId, mapping.getString("number"), mapping.getString("name")));
                            }
                        }
                    }
                }
            }
        }
        if (CollectionUtils.isNotEmpty(hasRefList)) {
            return MemberRefResult.fail(hasRefList);
        }
        return MemberRefResult.success();
    }

    @Override
    public RefBizTypeEnum getMemberRefBizType() {
        return RefBizTypeEnum.MAPPING_RELATION;
    }
}

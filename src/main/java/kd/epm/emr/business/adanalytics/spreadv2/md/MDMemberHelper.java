/*
 * Turns selected members into EPDMFilter conditions for model queries. Both methods take an
 * existing filter and, for each dimension with usable members, AND an "in" condition on the model
 * dimension number through DtoUtils.epdmFilterAnd. Callers thread one filter through several calls
 * to combine page, row and column conditions. initMembersForMD expands each selected member
 * through SpreadMemberHelper into concrete numbers, while initRowColForMD uses the numbers it is
 * given. If nothing qualifies, the input filter, possibly null, comes back unchanged.
 */
package kd.epm.emr.business.adanalytics.spreadv2.md;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.emr.business.adanalytics.spreadv2.utils.DtoUtils;
import kd.epm.emr.business.report.helper.SpreadMemberHelper;
import kd.epm.emr.common.template.EmrDefaultDimMember;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;

public class MDMemberHelper {
    private static final Log log = LogFactory.getLog(MDMemberHelper.class);

    /**
     * 构造页签检索的成员信息
     *
     * @param epdmFilter
     * @param modelId
     * @param bizModelBean
     * @param pageMap
     * @return
     */
    protected static EPDMFilter initMembersForMD(EPDMFilter epdmFilter, Long modelId, BizModelBean bizModelBean, Map<Long, List<EmrDefaultDimMember>> pageMap) {
        for (java.util.Map.Entry<Long, List<EmrDefaultDimMember>> entry : pageMap.entrySet()) {
            Long fieldId = entry.getKey();
            IBizModelDim bizModelDim = bizModelBean.getBizModelDim(fieldId);
            // 控制点
            List<EmrDefaultDimMember> cellMembers = entry.getValue();
            // Dimensions without selected members add no condition. The key must resolve to a
            // model dimension, because bizModelDim is used here without a null check.
            if (cellMembers != null && cellMembers.size() != 0) {
                // A set, so numbers produced by several selected members are deduplicated.
                Set<String> numbers = new HashSet<>(16);
                DimensionBean dimensionBean = bizModelDim.getDimensionBean();
                if (dimensionBean == null) {
                    continue;
                }
                boolean isCurrency = dimensionBean.getDimType().getDimTypeEnum() == DimTypeEnum.Currency;
                for (EmrDefaultDimMember dimMember : cellMembers) {
                    // Each selected member is expanded into the member numbers its range matches,
                    // and the callback collects them.
                    SpreadMemberHelper.getMemberRangeItem(dimensionBean.getNumber(), dimMember, modelId).matchItems(c -> {
                        // 币种维度排除默认币种 DC
                        if (isCurrency && "DC".equals(c.getNumber())) {
                            // Returning here skips only this one number; the other matches are
                            // still collected.
                            return;
                        }
                        numbers.add(c.getNumber());
                    });
                }
                // If every match was excluded, for example only DC selected on a currency
                // dimension, the dimension adds no condition.
                if (numbers == null || numbers.size() == 0) {
                    continue;
                }
                // 控制
                if (numbers.size() > 0) {
                    epdmFilter = DtoUtils.epdmFilterAnd(epdmFilter, new EPDMFilter(bizModelDim.getNumber(), "in", numbers));
                }
            }
        }
        return epdmFilter;
    }

    /**
     * 构造列或者行的成员信息
     * @param epdmFilter
     * @param bizModelBean
     * @param fields
     * @param cellMembers
     * @return
     */
    public static EPDMFilter initRowColForMD(EPDMFilter epdmFilter, BizModelBean bizModelBean, Collection<String> fields, Map<String, Set<String>> cellMembers) {
        // The order of fields sets the order of conditions. A field missing from cellMembers or
        // mapped to an empty set is skipped.
        for (String field : fields) {
            IBizModelDim bizModelDim = bizModelBean.getBizModelDim(field);
            // 控制点
            Set<String> valSet = cellMembers.get(field);
            if (valSet == null || valSet.size() == 0) {
                continue;
            }
            boolean isValiad = false;
            DimensionBean dimensionBean = bizModelDim.getDimensionBean();
            if (dimensionBean != null) {
                // Null and blank numbers are removed into a new set, and valSet is reassigned
                // locally, so the caller's set is left as is.
                valSet = valSet.stream().filter(m -> m != null && !m.trim().equals("")).collect(Collectors.toSet());
                isValiad = true;
            }
            // Fields without a dimension bean are skipped, as are fields left with no numbers
            // after filtering.
            if (valSet == null || valSet.size() == 0 || !isValiad) {
                continue;
            }
            if (valSet.size() > 0) {
                // 控制
                epdmFilter = DtoUtils.epdmFilterAnd(epdmFilter, new EPDMFilter(bizModelDim.getNumber(), "in", valSet));
            } else {
                // 控制
                epdmFilter = DtoUtils.epdmFilterAnd(epdmFilter, new EPDMFilter(bizModelDim.getNumber(), "=", valSet.iterator().next()));
            }
        }
        return epdmFilter;
    }
}

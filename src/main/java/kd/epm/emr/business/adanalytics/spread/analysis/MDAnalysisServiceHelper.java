/*
 * Builds row, column and page information for analysis over several data packages, keyed by model
 * dimensions taken from the model cache. Page dimensions are reduced to their first selected
 * member. Row and column dimensions are expanded through SpreadDimMemberHelper.getDimMembers with
 * permission filtering and reduced to sets of member numbers.
 */
package kd.epm.emr.business.adanalytics.spread.analysis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.emr.business.adanalytics.dto.MuiltModelParam;
import kd.epm.emr.business.adanalytics.dto.spread.RowColPageInfo;
import kd.epm.emr.business.adanalytics.spread.SpreadDimMemberHelper;
import kd.epm.emr.business.bizstatus.model.SimpleDimMember;
import kd.epm.emr.common.template.EmrDefaultDimMember;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/**
 * 多数据包
 */
public class MDAnalysisServiceHelper {
    //返回行列信息
    public static List<RowColPageInfo> getRowColPageInfos(Long modelId, Map<Long, List<EmrDefaultDimMember>> selectMemberMap) {
        // Creates one RowColPageInfo per selected dimension id, in map order; the currency flag
        // comes from the dimension type and no business-model dimension is passed.
        List<RowColPageInfo> result = new ArrayList<>(selectMemberMap.size());
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        for (Map.Entry<Long, List<EmrDefaultDimMember>> select : selectMemberMap.entrySet()) {
            DimensionBean dimensionBean = (DimensionBean) modelCache.getDimensionById(select.getKey());
            boolean isCurrency = dimensionBean.getDimType().getDimTypeEnum() == DimTypeEnum.Currency;
            RowColPageInfo rowColPageInfo = new RowColPageInfo(
                    dimensionBean.getNumber(), dimensionBean.getNameString(), isCurrency, null, dimensionBean);
            result.add(rowColPageInfo);
        }
        return result;
    }

    public static Map<String, SimpleDimMember> getSdmPVMap(Long modelId, MuiltModelParam modelParam) {
        Map<String, SimpleDimMember> sdmPVMap = new HashMap<>(100);
        // Only the first selected member of each page dimension is used, and dimensions with an
        // empty selection are left out. Entries are keyed by dimension number.
        modelParam.getPageMap().forEach((Long k, List<EmrDefaultDimMember> v) -> {
            DimensionBean dimension = (DimensionBean) EpbsModelCacheHelper.get(modelId).getDimensionById(k);
            if (v.size() > 0) {
                SimpleDimMember sdm = new SimpleDimMember(v.get(0).getNumber(), v.get(0).getViewNumber(), dimension.getNumber());
                sdmPVMap.put(sdm.getDimNum(), sdm);
            }
        });
        return sdmPVMap;
    }

    public static Map<String, Set<String>> getSdmRowColMap(Long modelId, MuiltModelParam modelParam, boolean isRow) {
        Map<String, Set<String>> sdmPVMap = new HashMap<>(100);
        Map<Long, List<EmrDefaultDimMember>> rowSource = modelParam.getColMap();
        // Reads the row selections when isRow is true, otherwise the column selections.
        if (isRow) rowSource = modelParam.getRowMap();
        rowSource.forEach((Long k, List<EmrDefaultDimMember> v) -> {
            Long dimId = k;
            List<EmrDefaultDimMember> defaultDimMembers = v;
            DimensionBean dimension = (DimensionBean) EpbsModelCacheHelper.get(modelId).getDimensionById(k);
            // Expands the selections through member ranges and drops members without permission,
            // along with the "DC" member of a currency dimension. Only member numbers are kept, so
            // a dimension whose selections expand to nothing gets an empty set.
            Map<Long, MemberBean> idToMemberMap = SpreadDimMemberHelper.getDimMembers(modelId, dimId, defaultDimMembers, true);
            sdmPVMap.put(dimension.getNumber(), idToMemberMap.values().stream().map(m -> m.getNumber()).collect(Collectors.toSet()));
        });
        return sdmPVMap;
    }

}

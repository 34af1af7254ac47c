/*
 * Builds table row, column and page descriptors and lookup maps from a business model and a map of
 * selected members keyed by dimension id. getRowColPageInfos turns each selected dimension into a
 * TableRowColInfo with a running index and can append a metric entry. getFieldMemberMap rekeys
 * selections by the resolved model dimension's id, and getSdmPVMap reduces page selections to one
 * member per dimension number.
 */
package kd.epm.emr.business.adanalytics.spreadv2.md;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.emr.business.adanalytics.dto.MuiltModelParam;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableRowColInfo;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableSelectedItem;
import kd.epm.emr.business.bizstatus.model.SimpleDimMember;
import kd.epm.emr.business.template.helper.FloatAreaHandler;
import kd.epm.emr.common.template.EmrDefaultDimMember;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.FacTabFieldDefEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;

public class MDBaseHelper {

    /**
     * Entries follow the iteration order of selectMemberMap, and index is the position: 0, 1, 2
     * and so on. The optional metric entry takes the next index, so two dimensions get 0 and 1 and
     * the metric gets 2. Each key must resolve to a model dimension with a dimension bean, since
     * neither is null-checked here.
     */
    public static List<TableRowColInfo> getRowColPageInfos(BizModelBean bizModelBean, Map<Long, List<EmrDefaultDimMember>> selectMemberMap, boolean isCreateMeasure) {
        List<TableRowColInfo> result = new ArrayList<>(selectMemberMap.size());
        // 这里需要注意，页签的索引全部从字段树定义的位置开始。
        int index = 0;
        for (Map.Entry<Long, List<EmrDefaultDimMember>> select : selectMemberMap.entrySet()) {
            IBizModelDim bizModelDim = bizModelBean.getBizModelDim(select.getKey());
            DimensionBean dimensionBean = bizModelDim.getDimensionBean();
            // The currency flag is passed straight into the descriptor.
            boolean isCurrency = dimensionBean.getDimType().getDimTypeEnum() == DimTypeEnum.Currency;
            TableRowColInfo rowColPageInfo = new TableRowColInfo(dimensionBean.getNumber(),
                    dimensionBean.getNameString(),
                    isCurrency,
                    bizModelDim,
                    dimensionBean,
                    true,
                    index,
                    new TableSelectedItem(select.getValue()),
                    false);
            result.add(rowColPageInfo);
            index++;
        }
        // 是否需要创建指标
        if (isCreateMeasure) {
            // The metric descriptor has no model dimension or dimension bean. Its only selected
            // number is the money field, and its flags are the reverse of the dimension entries:
            // false where those pass true, and true as the last argument.
            String measureNumber = FloatAreaHandler.coventFieldNum("Metric", true);
            List<String> measureNumbers = new ArrayList<>(1);
            measureNumbers.add(FacTabFieldDefEnum.FIELD_MONEY.getField());
            TableSelectedItem tableSelectedItem = new TableSelectedItem(measureNumbers, new ArrayList(1));
            result.add(new TableRowColInfo(measureNumber,
                    measureNumber,
                    false,
                    null,
                    null,
                    false,
                    index,
                    tableSelectedItem,true));
            index++;
        }
        return result;
    }


    /**
     * Result keys are the resolved dimension's own id, and insertion order follows the input map.
     * Keys that don't resolve are dropped. If two keys resolve to the same id, the later value
     * wins.
     */
    public static LinkedHashMap<Long, List<EmrDefaultDimMember>> getFieldMemberMap(BizModelBean bizModelBean, Map<Long, List<EmrDefaultDimMember>> selectMemberMap) {
        LinkedHashMap<Long, List<EmrDefaultDimMember>> fieldMemberMap = new LinkedHashMap<>(selectMemberMap.size());
        for (Map.Entry<Long, List<EmrDefaultDimMember>> entry : selectMemberMap.entrySet()) {
            IBizModelDim bizModelDim = bizModelBean.getBizModelDim(entry.getKey());
            if (bizModelDim != null) {
                fieldMemberMap.put(bizModelDim.getId(), entry.getValue());
            }
        }
        return fieldMemberMap;
    }

    /**
     * 处理页签
     *
     * @param bizModelBean
     * @param modelParam
     * @return
     */
    public static Map<String, SimpleDimMember> getSdmPVMap(BizModelBean bizModelBean, MuiltModelParam modelParam) {
        Map<String, SimpleDimMember> sdmPVMap = new HashMap<>(100);
        for (java.util.Map.Entry<Long, List<EmrDefaultDimMember>> entry : modelParam.getPageMap().entrySet()) {
            IBizModelDim bizModelDim = bizModelBean.getBizModelDim(entry.getKey());
            // Page dimensions that don't resolve, lack a dimension bean or have no selected
            // members are skipped.
            if (bizModelDim != null) {
                DimensionBean dimension = bizModelDim.getDimensionBean();
                if (dimension == null) {
                    continue;
                }
                if (entry.getValue().size() > 0) {
                    // Only the first selected member is used, keyed by dimension number, so a
                    // later entry with the same dimension number replaces an earlier one.
                    SimpleDimMember sdm = new SimpleDimMember(entry.getValue().get(0).getNumber(), entry.getValue().get(0).getViewNumber(), dimension.getNumber());
                    sdmPVMap.put(sdm.getDimNum(), sdm);
                }
            }
        }
        return sdmPVMap;
    }
}

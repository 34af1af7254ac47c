/*
 * Builds the page and measure descriptors (TableRowColInfo) for a relation-model table, and turns
 * page selections into SimpleDimMember keys. createtRowColPageInfos walks the selected items in
 * the map's iteration order. It calls createPage for each field and createMeasure at most once,
 * and both read field metadata from the same BizModelBean. getSdmPVMap loads the business model
 * from EpbsModelCacheHelper itself. It keeps only the first selected member of each
 * dimension-backed page or hidden field.
 */
package kd.epm.emr.business.adanalytics.spreadv2.rd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.emr.business.adanalytics.dto.RelationModelParam;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableRowColInfo;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableSelectedItem;
import kd.epm.emr.business.adanalytics.spreadv2.utils.DtoUtils;
import kd.epm.emr.business.bizstatus.model.SimpleDimMember;
import kd.epm.emr.business.template.helper.FloatAreaHandler;
import kd.epm.emr.common.template.EmrDefaultDimMember;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.IDUtils;

public class RDBaseHelper {

    /**
     * 创建页签的trc信息
     * @param isCreateMeasure          是否加度量col
     */
    public static List<TableRowColInfo> createtRowColPageInfos(BizModelBean bizModelBean, RelationModelParam relationModelParam, Map<Long, RelationModelParam.SelectedItem> selectMemberMap,
                                                               boolean isCreateMeasure) {
        List<TableRowColInfo> result = new ArrayList<>(selectMemberMap.size());
        // valIndex is the slot the measure must occupy in the result; every slot counts, so page
        // entries from that point on move one place later.
        int valIndex = relationModelParam.getValIndex();
        boolean hadCreateMeasure = false;
        int index = 0;
        for (Map.Entry<Long, RelationModelParam.SelectedItem> select : selectMemberMap.entrySet()) {
            // Example: three selections with valIndex 1 give page, measure, page, page at indexes
            // 0, 1, 2, 3, because the measure is added before the entry reached at that index.
            if (isCreateMeasure && index == valIndex) {//度量插入到valIndex位置
                TableRowColInfo measureRowColInfo = createMeasure(bizModelBean, relationModelParam, index);
                result.add(measureRowColInfo);
                hadCreateMeasure = true;
                index++;
            }

            TableRowColInfo tableRowColInfo = createPage(bizModelBean, select.getKey(), select.getValue(), index);
            result.add(tableRowColInfo);
            index++;
        }

        // If valIndex is never reached (negative, or 3 or more with three selections) the measure
        // is appended last, here at index 3. hadCreateMeasure stops it from being added twice.
        if (isCreateMeasure && !hadCreateMeasure) {
            TableRowColInfo tableRowColInfo = createMeasure(bizModelBean, relationModelParam, index);
            result.add(tableRowColInfo);
            index++;
        }
        return result;
    }

    /**
     * 创建页签维度的trc信息
     */
    protected static TableRowColInfo createPage(BizModelBean bizModelBean, Long fieldId, RelationModelParam.SelectedItem selectedItem, int index) {
        // fieldId must resolve to a field of this business model, because the result is
        // dereferenced directly.
        IBizModelDim bizModelDim = bizModelBean.getBizModelDim(fieldId);
        boolean isCurrency = false;
        boolean enableShowType = false;
        // Only fields linked to a dimension can be currency fields, and that holds only when the
        // dimension type is Currency. Linked fields also allow choosing a display type.
        if (bizModelDim.getDimensionBean() != null) {
            isCurrency = bizModelDim.getDimensionBean().getDimType().getDimTypeEnum() == DimTypeEnum.Currency;
            enableShowType = true;
        }
        // Enum fields without a dimension also allow choosing a display type.
        if (bizModelDim.getDataType() == BizModelErDataTypeEnum.ENUMTP) {
            enableShowType = true;
        }
        // The final flag is false here, whereas createMeasure passes true.
        TableRowColInfo rowColPageInfo = new TableRowColInfo(bizModelDim.getNumber(), bizModelDim.getNameString(), isCurrency, bizModelDim, bizModelDim.getDimensionBean(), enableShowType, index,
                DtoUtils.convertToTableSelectedItem(selectedItem), false);
        return rowColPageInfo;
    }

    /**
     * 创建度量的trc信息
     */
    protected static TableRowColInfo createMeasure(BizModelBean bizModelBean, RelationModelParam relationModelParam, int index) {
        // The measure entry uses one generated field number as both its number and its display
        // name.
        String measureNumber = FloatAreaHandler.coventFieldNum("Metric", true);
        List<String> measureNumbers = new ArrayList<>(relationModelParam.getValList().size());
        // Measure ids that do not resolve in the business model are skipped, so the list can be
        // shorter than valList.
        for (Long measureId : relationModelParam.getValList()) {
            IBizModelDim measureDim = bizModelBean.getBizModelDim(measureId);
            if (measureDim != null) {
                measureNumbers.add(measureDim.getNumber());
            }
        }
        TableSelectedItem tableSelectedItem = new TableSelectedItem(measureNumbers, new ArrayList<>(1));
        return new TableRowColInfo(measureNumber, measureNumber, false, null, null, false, index, tableSelectedItem, true);
    }

    /**
     * 获取页签的维度+视图的key
     */
    public static Map<String, SimpleDimMember> getSdmPVMap(Long modelId, Long bizModelId, RelationModelParam relationModelParam) {
        // Both lookups are used directly, so modelId and bizModelId must exist in the model cache.
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        BizModelBean bizModelBean = modelCache.getBizModelById(bizModelId);

        Map<String, SimpleDimMember> sdmPVMap = new HashMap<>(100);

        // Hidden entries are put after page entries, so a field present in both maps keeps its
        // hideMap selection.
        Map<Long, RelationModelParam.SelectedItem> allPageMap = new HashMap<>(relationModelParam.getPageMap().size() + relationModelParam.getHideMap().size());
        for (Map.Entry<Long, RelationModelParam.SelectedItem> entry : relationModelParam.getPageMap().entrySet()) {
            allPageMap.put(entry.getKey(), entry.getValue());
        }

        for (Map.Entry<Long, RelationModelParam.SelectedItem> entry : relationModelParam.getHideMap().entrySet()) {
            allPageMap.put(entry.getKey(), entry.getValue());
        }

        for (Map.Entry<Long, RelationModelParam.SelectedItem> entry : allPageMap.entrySet()) {
            IBizModelDim bizModelDim = bizModelBean.getBizModelDim(entry.getKey());
            RelationModelParam.SelectedItem selectedItem = entry.getValue();

            //发布的模型中包含文本字段,过滤掉
            if (IDUtils.isNotEmptyLong(bizModelDim.getDimensionId())) {
                DimensionBean dimension = bizModelDim.getDimensionBean();
                // Fields with no selected member produce no entry. Example: members [A, B] on
                // dimension D store SimpleDimMember(A's number, A's view number, D's number) under
                // the field's own number.
                if (selectedItem.getMembers().size() > 0) {
                    EmrDefaultDimMember dimMember = selectedItem.getMembers().get(0);
                    SimpleDimMember sdm = new SimpleDimMember(dimMember.getNumber(), dimMember.getViewNumber(), dimension.getNumber());
                    if (sdmPVMap != null) {
                        sdmPVMap.put(bizModelDim.getNumber(), sdm);
                    }
                }
            }
        }
        return sdmPVMap;
    }
}

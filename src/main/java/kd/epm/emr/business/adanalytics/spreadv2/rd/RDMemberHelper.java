/*
 * Turns the page, hidden, row/column and filter selections of a relation model into one
 * EPDMFilter, and reads the values of table cells by position. Each init method takes the filter
 * built so far and returns it ANDed with its own conditions through DtoUtils.epdmFilterAnd, so the
 * methods can be chained; initPageForRD starts from null. Page values use the selected member
 * numbers as chosen, while row/column values expand each member through its member range. The two
 * cell-member methods produce field-to-value sets in the shape that the field-name overload of
 * initRowColForRD takes.
 */
package kd.epm.emr.business.adanalytics.spreadv2.rd;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.adanalytics.dto.FiltersResult;
import kd.epm.emr.business.adanalytics.dto.RelationModelParam;
import kd.epm.emr.business.adanalytics.dto.spread.CellMember;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableRowColInfo;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableRunningParam;
import kd.epm.emr.business.adanalytics.spreadv2.TableRunningParamHelper;
import kd.epm.emr.business.adanalytics.spreadv2.utils.DtoUtils;
import kd.epm.emr.business.analysis.DataQueryHelper;
import kd.epm.emr.business.bizstatus.model.SimpleDimMember;
import kd.epm.emr.business.report.helper.SpreadMemberHelper;
import kd.epm.emr.common.template.EmrDefaultDimMember;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.relation.RelationTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.StringUtils;

public class RDMemberHelper {

    private static final Log log = LogFactory.getLog(RDMemberHelper.class);



    /**
     * 初始化页签
     */
    protected static EPDMFilter initPageForRD(BizModelBean bizModelBean, Map<Long, RelationModelParam.SelectedItem> pageMap, Map<Long, RelationModelParam.SelectedItem> hideMap) {
        EPDMFilter allFilter = null;
        Map<String, List<String>> valMap = new HashMap<>(16);

        // Hidden selections are merged after page selections, so a field in both maps filters by
        // its hidden selection.
        Map<Long, RelationModelParam.SelectedItem> allPageMap = new HashMap<>(pageMap.size() + hideMap.size());
        for (Map.Entry<Long, RelationModelParam.SelectedItem> entry : pageMap.entrySet()) {
            allPageMap.put(entry.getKey(), entry.getValue());
        }

        for (Map.Entry<Long, RelationModelParam.SelectedItem> entry : hideMap.entrySet()) {
            allPageMap.put(entry.getKey(), entry.getValue());
        }

        for (Map.Entry<Long, RelationModelParam.SelectedItem> entry : allPageMap.entrySet()) {
            IBizModelDim bizModelDim = bizModelBean.getBizModelDim(entry.getKey());
            RelationModelParam.SelectedItem selectedItem = entry.getValue();
            // createValForPage gives null or an empty list when nothing is selected, and such
            // fields add no condition.
            List<String> valList = createValForPage(bizModelDim, selectedItem);
            if (valList != null && valList.size() > 0) {
                // Keyed by field number, so each field contributes a single "in" condition.
                valMap.put(bizModelDim.getNumber(), valList);
            }
        }

        // The filter starts as null and each field's condition is ANDed on, so the result stays
        // null when no page or hidden field has a value.
        if (MapUtils.isNotEmpty(valMap)) {
            for (Map.Entry<String, List<String>> entry : valMap.entrySet()) {
                if (entry.getValue().size() > 0) {
                    allFilter = DtoUtils.epdmFilterAnd(allFilter, new EPDMFilter(entry.getKey(), "in", entry.getValue()));
                }
            }
        }
        return allFilter;
    }

    /**
     * Adds an "in" condition for each named field that resolves in the business model and has
     * collected values. Names that are missing from the model or from cellMembers are skipped.
     */
    public static EPDMFilter initRowColForRD(EPDMFilter epdmFilter, BizModelBean bizModelBean, Collection<String> fields, Map<String, Set<String>> cellMembers) {
        for (String field : fields) {
            IBizModelDim bizModelDim = bizModelBean.getBizModelDim(field);
            if (bizModelDim == null) {
                //此处 未找到关联维度 -- 排除
                continue;
            }

            Set<String> valSet = cellMembers.get(field);
            if (valSet == null || valSet.size() == 0) {
                continue;
            }

            // Only dimension, basic-data, text and enum fields produce a condition; fields of
            // other data types are ignored even when they have values.
            boolean isValiad = false;

            DimensionBean dimensionBean = bizModelDim.getDimensionBean();
            if (dimensionBean != null) {
                //关联的普通维度
                valSet = valSet.stream().filter(m -> (m != null) && !m.trim().equals("")).collect(Collectors.toSet());
                isValiad = true;
            } else if (bizModelDim.getRelationType() == RelationTypeEnum.BASICDATA) {
                //关联的基础资料
                isValiad = true;
            } else if (bizModelDim.getDataType() == BizModelErDataTypeEnum.STRING) {
                //文本
                isValiad = true;
            } else if (bizModelDim.getDataType() == BizModelErDataTypeEnum.ENUMTP) {
                //枚举
                isValiad = true;
            }

            // Checked again because dropping blank values can leave a dimension field with nothing
            // to filter.
            if (valSet == null || valSet.size() == 0) {
                continue;
            }

            if (isValiad) {
                if (valSet.size() > 0) {
                    epdmFilter = DtoUtils.epdmFilterAnd(epdmFilter, new EPDMFilter(bizModelDim.getNumber(), "in", valSet));
                } else {
                    epdmFilter = DtoUtils.epdmFilterAnd(epdmFilter, new EPDMFilter(bizModelDim.getNumber(), "=", valSet.iterator().next()));
                }
            }
        }
        return epdmFilter;
    }

    /**
     * 初始化过滤值
     */
    protected static EPDMFilter initFiltersResultForRD(EPDMFilter allFilter, FiltersResult filtersResult) {
        // A null filtersResult, or one without a QFilter, leaves the filter unchanged; otherwise
        // the QFilter is converted and ANDed on.
        if (filtersResult != null) {
            QFilter qFilter = filtersResult.getQFilter();
            if (qFilter != null) {
                EPDMFilter epdmFilter = DataQueryHelper.toEPDMFilter(qFilter);
                allFilter = DtoUtils.epdmFilterAnd(allFilter, epdmFilter);
            }
        }
        return allFilter;
    }

    /**
     * 初始化行列对象
     */
    protected static EPDMFilter initRowColForRD(EPDMFilter epdmFilter, Long modelId, BizModelBean bizModelBean, Map<Long, RelationModelParam.SelectedItem> rowMap) {
        // Each row or column selection is resolved with createValForRowCol for this model.
        for (Map.Entry<Long, RelationModelParam.SelectedItem> entry : rowMap.entrySet()) {
            IBizModelDim bizModelDim = bizModelBean.getBizModelDim(entry.getKey());
            RelationModelParam.SelectedItem selectedItem = entry.getValue();

            String qcp = "=";
            Object val = createValForRowCol(modelId, bizModelDim, selectedItem);
            // A collection value (expanded members or enum numbers) becomes an "in" condition, and
            // a single text value becomes an "=" condition.
            if (val instanceof List || val instanceof Set) {
                qcp = "in";
            }
            // Null or blank values add nothing, so an empty text field does not restrict the
            // query.
            if (val != null && StringUtils.isNotBlank(val.toString())) {
                epdmFilter = DtoUtils.epdmFilterAnd(epdmFilter, new EPDMFilter(bizModelDim.getNumber(), qcp, val));
            }
        }
        return epdmFilter;
    }


    /**
     * For a field with a dimension id, returns the numbers of the selected members as chosen, with
     * no range expansion. Otherwise it returns the enum item numbers, or the free text when no
     * enum item is selected. The result is null for a null field or selection, and empty when
     * nothing applies.
     */
    protected static List<String> createValForPage(IBizModelDim bizModelDim, RelationModelParam.SelectedItem selectedItem) {
        if (bizModelDim == null || selectedItem == null) {
            return null;
        }
        List<String> valList = new ArrayList<>(1);

        Long dimensionId = bizModelDim.getDimensionId();
        if (IDUtils.isNotEmptyLong(dimensionId)) {
            DimensionBean dimension = bizModelDim.getDimensionBean();
            if (selectedItem.getMembers().size() > 0) {
                valList = new ArrayList<>(selectedItem.getMembers().size());
                for (EmrDefaultDimMember dimMember : selectedItem.getMembers()) {
                    SimpleDimMember sdm = new SimpleDimMember(dimMember.getNumber(), dimMember.getViewNumber(), dimension.getNumber());
                    // Each member is wrapped in a SimpleDimMember with the dimension number, and
                    // the number it reports is what enters the list.
                    valList.add(sdm.getNumber());
                }
            }
        } else {
            if (selectedItem.getEnumItems() != null && selectedItem.getEnumItems().size() > 0) {
                //枚举
                for (RelationModelParam.EnumItem enumItem : selectedItem.getEnumItems()) {
                    valList.add(enumItem.getNumber());
                }
            } else {
                String valText = selectedItem.getValText();
                if (StringUtils.isNotBlank(valText)) {
                    valList.add(valText);
                }
            }
        }
        return valList;
    }

    /**
     * Returns a Set of numbers for dimension fields and for enum selections, and otherwise the raw
     * text, which may be null or blank. It is null for a null field or selection, or when a
     * dimension field yields no numbers.
     */
    protected static Object createValForRowCol(Long modelId, IBizModelDim bizModelDim, RelationModelParam.SelectedItem selectedItem) {
        if (bizModelDim == null || selectedItem == null) {
            return null;
        }
        Object val = null;
        DimensionBean dimensionBean = bizModelDim.getDimensionBean();
        if (dimensionBean != null) {
            //关联的普通维度
            if (CollectionUtils.isNotEmpty(selectedItem.getMembers())) {
                Set<String> numbers = new HashSet<>(16);
                boolean isCurrency = dimensionBean.getDimType().getDimTypeEnum() == DimTypeEnum.Currency;
                for (EmrDefaultDimMember dimMember : selectedItem.getMembers()) {
                    // Each selected member is expanded through its member range for modelId, and
                    // every matched member number is collected; the set merges members shared by
                    // overlapping ranges.
                    SpreadMemberHelper.getMemberRangeItem(dimensionBean.getNumber(), dimMember, modelId).matchItems(c -> {
                        // For currency dimensions, the member numbered "DC" is left out of the
                        // values.
                        if (isCurrency && "DC".equals(c.getNumber())) {
                            return;
                        }
                        numbers.add(c.getNumber());
                    });
                }
                // An empty result stays null, so the caller never builds an "in" condition without
                // values.
                if (CollectionUtils.isNotEmpty(numbers)) {
                    val = numbers;
                }
            }
        } else {
            // Enum selections take precedence over the text value.
            if (selectedItem.getEnumItems() != null && selectedItem.getEnumItems().size() > 0) {
                //枚举
                val = selectedItem.getEnumItems().stream().map(m -> m.getNumber()).collect(Collectors.toSet());
            } else {
                val = selectedItem.getValText();
            }
        }
        return val;
    }

    /**
     * 根据CellMember获取行或列值 -- 不包含页签对象
     * @param TableRowColInfoMap -- 行或列
     * @param cellMembers -- 行或列的值所在
     */
    public static Map<String, Set<String>> getValsFromCellMembers(Map<String, TableRowColInfo> TableRowColInfoMap, List<List<CellMember>> cellMembers) {
        // Returned only when there are no cell rows. Otherwise the prefilled fieldValMap is
        // returned, which holds an empty set for a field that no row filled.
        Map<String, Set<String>> fieldMemberMap = new HashMap<>(TableRowColInfoMap.size());

        if (cellMembers == null || cellMembers.size() == 0) {
            return fieldMemberMap;
        }

        Map<Integer, String> fieldIndexMap = new HashMap<>(TableRowColInfoMap.size());
        Map<String, Set<String>> fieldValMap = new HashMap<>(TableRowColInfoMap.size());
        int index = 0;
        // Positions follow this map's iteration order, so the j-th member of each row belongs to
        // the j-th key. The caller's map must iterate in the same order as the members in a row.
        for (Map.Entry<String, TableRowColInfo> entry : TableRowColInfoMap.entrySet()) {
            fieldValMap.put(entry.getKey(), new HashSet<>(cellMembers.size()));
            fieldIndexMap.put(index, entry.getKey());
            index++;
        }


        for (int i = 0; i < cellMembers.size(); i++) {
            List<CellMember> members = cellMembers.get(i);
            if (members == null || members.size() == 0) {
                continue;
            }

            // A row holding any member with page info is a page row and is skipped whole.
            CellMember more = members.stream().filter(m -> m != null && m.getPageInfo() != null).findFirst().orElse(null);
            if (more != null) {
                //页签
                continue;
            }

            for (int j = 0; j < members.size(); j++) {
                CellMember member = members.get(j);
                if (member == null) {
                    continue;
                }
                // Members past the last field have no position and are dropped. Example: keys A, B
                // and the row [m1, m2, m3] add m1's value to A and m2's value to B, and m3 is
                // ignored.
                String field = fieldIndexMap.get(j);
                if (StringUtils.isEmpty(field)) {
                    continue;
                }
                Set<String> list = fieldValMap.get(field);
                Object val = member.getSourceVal();
                // A null source value is stored as an empty string, so an empty cell still appears
                // in the value set.
                list.add(val == null ? "" : val.toString());
            }
        }
        return fieldValMap;
    }

    /**
     * Single-row counterpart of getValsFromCellMembers. Positions come from
     * TableRunningParamHelper.getRowOrColIndexMap for the side chosen by isRow, and results are
     * keyed by each TableRowColInfo's number. It returns an empty map for an empty list, a page
     * row or an empty index map.
     */
    public static Map<String, Set<String>> getValFromCellMember(TableRunningParam runningParam, boolean isRow, List<CellMember> members) {
        Map<String, Set<String>> fieldMemberMap = new HashMap<>(1);

        if (members == null || members.size() == 0) {
            return fieldMemberMap;
        }
        CellMember more = members.stream().filter(m -> m != null && m.getPageInfo() != null).findFirst().orElse(null);
        if (more != null) {
            //页签
            return fieldMemberMap;
        }
        Map<Integer, TableRowColInfo> fieldIndexMap = TableRunningParamHelper.getRowOrColIndexMap(runningParam, isRow);
        if (fieldIndexMap.size() == 0) {
            return fieldMemberMap;
        }
        Map<String, Set<String>> fieldValMap = new HashMap<>(fieldIndexMap.size());
        for (Map.Entry<Integer, TableRowColInfo> entry : fieldIndexMap.entrySet()) {
            // Entries that share a number share one set, so their values are merged.
            fieldValMap.put(entry.getValue().getNumber(), new HashSet<>(members.size()));
        }

        for (int j = 0; j < members.size(); j++) {
            CellMember member = members.get(j);
            if (member == null) {
                continue;
            }
            // Positions missing from the index map are skipped.
            TableRowColInfo field = fieldIndexMap.get(j);
            if (field == null) {
                continue;
            }
            Set<String> list = fieldValMap.get(field.getNumber());
            Object val = member.getSourceVal();
            list.add(val == null ? "" : val.toString());
        }
        return fieldValMap;
    }
}

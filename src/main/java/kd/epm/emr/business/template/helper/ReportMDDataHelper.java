/*
 * Helpers that connect report areas and header layouts to data queries and saves. They push an
 * area's dimension members into whichever query, save or request object is passed. They prune
 * stored float delete keys against an OLAP member check. They read header infos into tuples or per
 * row offset maps and find the metric field at an offset. They also resolve enum values, build sum
 * column names and turn header objects into cell values for group fields. The methods share no
 * state; each works only on its arguments.
 */
package kd.epm.emr.business.template.helper;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.emr.business.bizstatus.model.SimpleDimMember;
import kd.epm.emr.business.report.helper.BizDataQueryUtil;
import kd.epm.emr.business.template.SpreadDataModelUtil;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.areasetting.IScopeInfo;
import kd.epm.emr.business.template.context.AreaContext;
import kd.epm.emr.business.template.headerarea.IHeaderInfo;
import kd.epm.emr.business.template.headerarea.IHeaderObject;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.emr.common.template.Tuple;
import kd.epm.emr.common.util.DimMemberTranUtils;
import kd.epm.epbs.business.model.bizmodel.er.BizModelErInitHelper;
import kd.epm.epbs.business.mservice.BizDataModelCUDRequest;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.olap.OlapServiceHelper;
import kd.epm.epbs.business.olap.SQLBuilder;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.DataQueryGroupActionEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.EnumValueBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.relation.RelationModelBeanProvider;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.StringUtils;

public class ReportMDDataHelper {

    /**
     * Dispatches on the runtime type of commandInfo. Filters on view dimensions use the member
     * combined with its view number, while save paths always use the plain member number. Row and
     * column dimensions are skipped only for SaveCommandInfo. Dimensions in the need from set also
     * get their from entity dimension fixed to the same number. The returned map is filled only
     * for BizDataModelCUDRequest and is empty for every other type, including unrecognised ones,
     * which are ignored.
     */
    public static Map<String, String> addPVDimMemToCommandInfo(Object commandInfo, Map<String, SimpleDimMember> areaDimMemMap, AreaContext ctx) {
        List<String> rowColDims = ctx.getRowColDims();
        Map<String, String> memberMap = new HashMap<>(16);
        areaDimMemMap.forEach((k, v) -> {
            if (rowColDims.contains(k) && commandInfo instanceof SaveCommandInfo) {
                return;
            }
            String val = ctx.getNeedViewDims().contains(k) ? DimMemberTranUtils.getCommonMem(v.getNumber(), v.getViewNum()) : v.getNumber();
            if (commandInfo instanceof SelectCommandInfo) {
                ((SelectCommandInfo) commandInfo).addFilter(k, new String[]{val});
            } else if (commandInfo instanceof SaveCommandInfo) {
                ((SaveCommandInfo) commandInfo).addfixedDimension(new String[]{k, v.getNumber()});
                if (ctx.getNeedFromDims().contains(k)) {
                    ((SaveCommandInfo) commandInfo).addfixedDimension(new String[]{DimMemberTranUtils.getFromEntityDim(k), v.getNumber()});
                }
            } else if (commandInfo instanceof SQLBuilder) {
                ((SQLBuilder) commandInfo).addFilter(k, new String[]{val});
            } else if (commandInfo instanceof BizDataModelRequest) {
                BizDataQueryUtil.addMemberFilter((BizDataModelRequest) commandInfo, k, val);
            } else if (commandInfo instanceof BizDataModelCUDRequest) {
                memberMap.put(k, v.getNumber());
                if (ctx.getNeedFromDims().contains(k)) {
                    memberMap.put(DimMemberTranUtils.getFromEntityDim(k), v.getNumber());
                }
            }
        });
        return memberMap;
    }

    /**
     * Does nothing when the area has no delete float values.
     */
    public static void filterNotExitMembs(IDataAreaSetting m, ReportContext context) {
        Map<List<String>, Object> dynaDelKvSets = m.getDelFloatValues();
        if (MapUtils.isNotEmpty(dynaDelKvSets)) {
            List<String> selectDimKey = m.getRowColDims();
            Map<Integer, String> indexMap = new HashMap<>(16);
            // Maps each float dimension's position in the row/column dimension list to its number,
            // for row floats and column floats alike. The same dimension on both axes collapses to
            // one entry.
            m.getFloatInfos(true).forEach(f ->
                    f.getPartition().getRowColScopeInfos().forEach(s -> {
                        if (s.isFloat() && s.getRowColDimensionEntry() != null) {
                            indexMap.put(selectDimKey.indexOf(s.getRowColDimensionEntry().getDimension().getNumber()),
                                    s.getRowColDimensionEntry().getDimension().getNumber());
                        }
                    }));
            m.getFloatInfos(false).forEach(f ->
                    f.getPartition().getRowColScopeInfos().forEach(s -> {
                        if (s.isFloat() && s.getRowColDimensionEntry() != null) {
                            indexMap.put(selectDimKey.indexOf(s.getRowColDimensionEntry().getDimension().getNumber()),
                                    s.getRowColDimensionEntry().getDimension().getNumber());
                        }
                    }));

            Map<Integer, Set<String>> numberMap = new HashMap<>(16);
            // Gathers, for each float position, the distinct member numbers found at that position
            // across all delete keys, so OLAP is asked once per dimension.
            dynaDelKvSets.forEach((k, v) -> {
                for (int i : indexMap.keySet()) {
                    numberMap.computeIfAbsent(i, k1 -> new HashSet<>()).add(getDimMem(k.get(i)));
                }

            });
            Map<Integer, Set<String>> unExit = new HashMap<>(indexMap.size());
            for (Map.Entry<Integer, String> tempEntry : indexMap.entrySet()) {
                int index = tempEntry.getKey();
                unExit.put(index, batCheckMemberIsExistOlap(tempEntry.getValue(), numberMap.get(index), context));
            }
            AtomicBoolean del = new AtomicBoolean(false);
            List<List<String>> dels = new ArrayList<>(16);
            // A key is dropped as soon as the member at any float position appears in that
            // dimension's returned set; the remaining positions are not checked. AtomicBoolean is
            // used because a lambda cannot reassign a local variable.
            dynaDelKvSets.forEach((k, v) -> {
                for (int i : indexMap.keySet()) {
                    del.set(unExit.get(i).contains(getDimMem(k.get(i))));
                    if (del.get()) {
                        dels.add(k);
                        del.set(false);
                        break;
                    }
                }
            });
            // Removal happens after the iteration so the map is not modified while forEach walks
            // it.
            dels.forEach(dynaDelKvSets::remove);
            m.setDelFloatValues(dynaDelKvSets);
        }
    }

    /**
     * Strips the part after an @ separator by splitting on it and letting getMemNum choose the
     * member number from the pieces.
     */
    public static String getDimMem(String mem) {
        return DimMemberTranUtils.getMemNum(mem.split("@"));

    }

    /**
     * An empty or null set returns a new empty set without an OLAP call. Otherwise the check uses
     * the context's cube number and model id.
     */
    public static Set<String> batCheckMemberIsExistOlap(String dimNum, Set<String> memNums, ReportContext context) {
        if (CollectionUtils.isEmpty(memNums)) {
            return Sets.newHashSet();
        }
        return OlapServiceHelper.batCheckMemberIsExistOlap(dimNum, memNums, context.getCubeNum(), context.getModelId());
    }

    /**
     * Returns false for a null or empty list, and stops with false at the first dimension header
     * with no object that has a non-empty number. In that case rowColMap may already hold the
     * headers checked before it. Non-dimension headers are ignored, so a list with none of them
     * returns true.
     */
    public static boolean filterIHeaderInfo(List<IHeaderInfo> headerInfos, Map<String, IHeaderInfo> rowColMap) {
        if (CollectionUtils.isNotEmpty(headerInfos)) {
            for (IHeaderInfo h : headerInfos) {
                if (h.isDimension()) {
                    if (h.getHeaderObjects().stream().anyMatch(o1 -> o1 != null && StringUtils.isNotEmpty(o1.getNumber()))) {
                        rowColMap.put(h.getNumber(), h);
                    } else {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Yields one (dimension number, header object) tuple per non-blank object of each dimension
     * header, in list order. Whitespace-only numbers are dropped here, unlike in
     * filterIHeaderInfo.
     */
    public static List<Tuple<String, IHeaderObject>> genTuples(List<IHeaderInfo> headerInfos) {
        List<Tuple<String, IHeaderObject>> tuples = new ArrayList<>(16);
        if (CollectionUtils.isNotEmpty(headerInfos)) {
            headerInfos.forEach(h -> {
                if (h.isDimension()) {
                    List<IHeaderObject> headerObjects = h.getHeaderObjects();
                    if (CollectionUtils.isNotEmpty(headerObjects)) {
                        String dimNum = h.getNumber();
                        headerObjects.forEach(ho -> {
                            if (ho != null && StringUtils.isNotBlank(ho.getNumber())) {
                                tuples.add(Tuple.newOne(dimNum, ho));

                            }
                        });
                    }
                }
            });
        }
        return tuples;
    }

    /**
     * Takes the object at row offset yOffset from each dimension header that is long enough,
     * skipping null or empty ones. A later header with the same number overwrites an earlier one.
     */
    public static void fillHeaderObject(List<IHeaderInfo> headerInfos, int yOffset, Map<String, IHeaderObject> map) {
        headerInfos.forEach(h -> {
            if (h.isDimension() && yOffset < h.getHeaderObjects().size()) {
                IHeaderObject ho = h.getHeaderObjects().get(yOffset);
                if (ho != null && !ho.isEmpty()) {
                    map.put(h.getNumber(), ho);
                }
            }
        });
    }

    /**
     * Passes a null must input set, so only non-empty or float objects go into the map.
     */
    public static String fillHeaderObjectMap(List<IHeaderInfo> headerInfos, int yOffset, Map<String, IHeaderObject> map) {
        return fillHeaderObjectMap(headerInfos, yOffset, map, null);
    }

    /**
     * Property headers are skipped and Metric headers never enter the map; the last Metric header
     * with a non-null object at the offset sets the returned number.
     */
    public static String fillHeaderObjectMap(List<IHeaderInfo> headerInfos, int yOffset, Map<String, IHeaderObject> map,
                                             Set<String> mustInputFields) {
        String metricFieldNum = null;
        for (IHeaderInfo h : headerInfos) {
            if (yOffset < h.getHeaderObjects().size() && !"Property".equals(h.getType())) {
                IHeaderObject ho = h.getHeaderObjects().get(yOffset);
                if ("Metric".equals(h.getType())) {
                    if (ho != null) {
                        metricFieldNum = ho.getNumber();
                    }
                } else {
                    // An empty object is still kept when it is a float, or when a must input set
                    // is given and the field is not in it. Example: with a set {a}, an empty
                    // object for field b is kept but one for a is not.
                    if (ho != null && (!ho.isEmpty() || (ho.isFloat() || (mustInputFields != null && !mustInputFields.contains(h.getNumber()))))) {
                        map.put(h.getNumber(), ho);
                    }
                }
            }
        }
        return metricFieldNum;
    }

    /**
     * Unlike fillHeaderObjectMap, this checks isMetricField rather than the type name and returns
     * the first non-blank number; later headers are not looked at.
     */
    public static String getMetricFieldNum(List<IHeaderInfo> headerInfos, int yOffset) {
        String metricFieldNum = null;
        for (IHeaderInfo h : headerInfos) {
            if (!h.isMetricField()) {
                continue;
            }
            if (yOffset < h.getHeaderObjects().size()) {
                IHeaderObject ho = h.getHeaderObjects().get(yOffset);
                if (ho != null && StringUtils.isNotBlank(ho.getNumber())) {
                    metricFieldNum = ho.getNumber();
                    break;
                }
            }
        }
        return metricFieldNum;
    }

    /**
     * Returns null when the field has no dimension, its enum id is not a valid long, or the lookup
     * finds no enum value.
     */
    public static EnumValueBean getEnumValueBean(BizModelBean bizModelBean, String fieldNum, Object val) {
        IBizModelDim bizModelDim = bizModelBean.getBizModelDim(fieldNum);
        if (bizModelDim != null && LongUtil.isvalidLong(bizModelDim.getEnumId())) {
            kd.epm.epbs.common.util.Tuple<String, EnumValueBean, String> tuple = SpreadDataModelUtil.getEnumValue(bizModelDim.getModeId(), bizModelDim.getEnumId(), val);
            if (tuple.p2 != null) {
                return tuple.p2;
            }
        }
        return null;
    }

    /**
     * Locale.ROOT keeps the lowercasing independent of the default locale. Example: if
     * convertFieldName gives FAMT, the result is sum_famt.
     */
    public static String getSumFieldName(String fieldNum) {
        String colName = DataQueryGroupActionEnum.SUM.name() + "_" + BizModelErInitHelper.convertFieldName(fieldNum);
        colName = colName.toLowerCase(Locale.ROOT);
        return colName;
    }

    /**
     * Appends one value per group field in groupFields order, but fields with no header object in
     * the map are skipped. mems can therefore be shorter than groupFields.
     */
    public static void collectHeaderMember(long modelId, Map<String, IHeaderObject> map,
                                           List<Object> mems, BizModelBean bizModelBean, List<String> groupFields) {
        groupFields.forEach(k -> {
            BizModelFieldBean fieldBean = RelationModelBeanProvider.getRelationFieldBean(bizModelBean, k);
            IHeaderObject v = map.get(k);
            if (v != null) {
                if (v.isVarType()) {
                    mems.add(v);
                } else {
                    Object number = null;
                    if (v != null && StringUtils.isNotEmpty(v.getNumber())) {
                        IScopeInfo scopeInfo = v.getScopeInfo();
                        number = v.getNumber();
                        // For a non-float scope that has field scopes, the first scope value
                        // replaces the header number.
                        if (scopeInfo != null && !scopeInfo.isFloat()) {
                            if (CollectionUtils.isNotEmpty(scopeInfo.getFieldScopes())) {
                                if (CollectionUtils.isNotEmpty(scopeInfo.getFieldScope().getScopes())) {
                                    number = scopeInfo.getFieldScope().getScopes().get(0).getValue();
                                }
                            }
                        }
                    } else if (fieldBean != null && !bizModelBean.isExtMultiModel()) {
                        BizModelErDataTypeEnum typeEnum = fieldBean.getDataType();
                        if (BizModelErDataTypeEnum.STRING == typeEnum) {
                            number = "";
                        } else {
                            number = typeEnum.getDefValue();
                        }
                    }
                    mems.add(SpreadDataModelUtil.getValveFromCell(modelId, fieldBean, number, "loadCrossCellVal"));
                }
            }
        });

    }

    /**
     * Codes 0 to 4 map to SUM, AVG, COUNT, MAX and MIN; any other value, negative ones included,
     * maps to SUM.
     */
    public DataQueryGroupActionEnum getGroupActionEnum(int groupType) {
        DataQueryGroupActionEnum groupActionEnum = null;
        switch (groupType) {
            case 0:
                groupActionEnum = DataQueryGroupActionEnum.SUM;
                break;
            case 1:
                groupActionEnum = DataQueryGroupActionEnum.AVG;
                break;
            case 2:
                groupActionEnum = DataQueryGroupActionEnum.COUNT;
                break;
            case 3:
                groupActionEnum = DataQueryGroupActionEnum.MAX;
                break;
            case 4:
                groupActionEnum = DataQueryGroupActionEnum.MIN;
                break;
            default:
                groupActionEnum = DataQueryGroupActionEnum.SUM;
                break;
        }
        return groupActionEnum;
    }

}

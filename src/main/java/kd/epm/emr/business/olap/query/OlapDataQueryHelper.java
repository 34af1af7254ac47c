/*
 * Answers a report data query against one OLAP cube. It finds the business model by cube number,
 * checks model permission, and validates the fixed dimensions, shown dimensions, member filters
 * and measures against the cached model. It then builds an SQLBuilder query and reads the rows
 * through OlapServiceHelper. Filters whose range is not ONLY are expanded into member numbers
 * through the member cache, and the display names gathered there are reused when rows are read.
 * Each failure becomes an EpbsOperationResult: code 001 for missing input or permission, 002 for
 * unknown dimensions, members or measures, and 003 for any exception thrown inside the outer try.
 */
package kd.epm.emr.business.olap.query;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ConfigurationUtil;
import kd.epm.emr.common.model.cache.EmrMemberCache;
import kd.epm.emr.common.model.cache.EmrMemberCacheHelper;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.business.olap.FacTabFieldDefEnum;
import kd.epm.epbs.business.olap.OlapServiceHelper;
import kd.epm.epbs.business.olap.SQLBuilder;
import kd.epm.epbs.business.olap.api.QueryOlapDataParam;
import kd.epm.epbs.business.olap.api.QueryOlapScopeParma;
import kd.epm.epbs.business.olap.bean.MDResultSetReader;
import kd.epm.epbs.business.permission.model.ModelPermHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.ThrowableHelper;

import org.apache.commons.collections4.map.MultiKeyMap;
import org.apache.commons.lang3.StringUtils;

/**
 * description: 报表取数接口
 */
public class OlapDataQueryHelper {

    /**
     * Watch logger: startWatch at entry and infoEnd on success time a call, and both catch blocks
     * log errors through it.
     */
    private static WatchLogger log = EpbsLogFactory.getWatchLogInstance(OlapDataQueryHelper.class);

    /**
     * Returns a result whose map holds the shown dimension numbers, the measure names (MDDX models
     * only) and the rows. Each row holds one value per shown dimension in showDims iteration
     * order, followed by one value per measure in showMeasures order.
     */
    public static EpbsOperationResult queryData(String cubeNumber, QueryOlapDataParam params)
    {
        log.startWatch();
        log.info("queryData params:" + JSONUtils.toString(params));
        DynamicObject bizModelDy = null;
        //1、参数校验
        try
        {
            if(StringUtils.isEmpty(cubeNumber))
                return new EpbsOperationResult("001","cubeNum is required.");
            // Only id and model_id are used later: model_id selects the model cache and the
            // permission check, and id picks the business model inside that cache.
            bizModelDy = QueryServiceHelper.queryOne("emr_bizmodel", "id,model_id,cubenumber,name",
                    new QFilter("cubenumber", "=", cubeNumber).toArray());
            if(bizModelDy == null)
                return new EpbsOperationResult("001","cubeNum is not exists.");
            if(!ModelPermHelper.hasModelPerm(AppTypeEnum.EMR,  bizModelDy.getLong("model_id")))
                return new EpbsOperationResult("001", ModelPermHelper.getNoModelPermMsg());
            if(MapUtils.isEmpty(params.getFixDim()))
                return new EpbsOperationResult("001","fixDim is required.");
            Map<String,String> fixDims = params.getFixDim();
            EmrModelCache modelCache = EmrModelCacheHelper.get(bizModelDy.getLong("model_id"));
            BizModelBean bizModelBean = modelCache.getBizModelById(bizModelDy.getLong("id"));
            // Year and Period must both be fixed. Each fixDim of a matching dimension type removes
            // that type, and any type left is reported; e.g. fixing only a Year dimension yields
            // "Period is required.".
            List<DimTypeEnum> dimTypes = Lists.newArrayList(DimTypeEnum.Year,DimTypeEnum.Period);
            // Keyed by dimension number. Collectors.toMap throws if two dimensions share a number,
            // and the outer catch turns that into code 003.
            Map<String, DimensionBean>  dimMaps = bizModelBean.getDimensions().stream().map(dimId ->
                    modelCache.getDimensionById(dimId)).collect(Collectors.toMap(k->k.getNumber(),v->v));
            for (Map.Entry<String, String> next : fixDims.entrySet())
            {
                DimensionBean dimensionBean = dimMaps.get(next.getKey());
                if(dimensionBean == null)
                    return new EpbsOperationResult("002",String.format("fixDim:%s is not exists.",next.getKey()));
                dimTypes.remove(dimensionBean.getDimType().getDimTypeEnum());
            }
            if(CollectionUtils.isNotEmpty(dimTypes))
                return new EpbsOperationResult("001",dimTypes.stream()
                        .map(type -> type.name()).collect(Collectors.joining("|","", " is required.")));
            // Copied so blank entries can be dropped without touching the caller's list; each
            // remaining name must be a model dimension number.
            Set<String> showDims = new HashSet<>(params.getShowDims());
            showDims.removeIf(k -> StringUtils.trimToNull(k) == null);
            for (String showDim : showDims)
                if(!dimMaps.containsKey(showDim))
                    return new EpbsOperationResult("002",String.format("showDim:%s is not exists.",showDim));
            // membersMap collects the member numbers to filter on per dimension. nameMap caches
            // "number|name" labels keyed by dimension and member number, so row building can skip
            // the member lookup.
            Map<String,Set<String>> membersMap = new HashMap<>(16);
            MultiKeyMap<String,String> nameMap = new MultiKeyMap<>();
            for (QueryOlapScopeParma dim : params.getFilters())
            {
                DimensionBean dimensionBean = dimMaps.get(dim.getDim());
                if(dimensionBean == null)
                    return new EpbsOperationResult("002",String.format("dim:%s is not exists.",dim.getDim()));
                if(CollectionUtils.isEmpty(dim.getVal()))
                    return new EpbsOperationResult("002",String.format("dim:%s val is required.",dim.getDim()));
                // An empty scope or ONLY takes the given numbers as they are, unchecked and
                // without names. Any other scope expands each number through the member cache by
                // its range.
                if(StringUtils.isEmpty(dim.getScope()) || dim.getScope().equals(String.valueOf(RangeEnum.ONLY.getIndex())))
                    membersMap.computeIfAbsent(dim.getDim(),m -> new HashSet<>(16)).addAll(dim.getVal());
                else {
                    EmrMemberCache emrMemberCache = EmrMemberCacheHelper.get(modelCache.getModel().getId(), dimensionBean.getId());
                    IBizModelDim bizModelDim = bizModelBean.getBizModelDim(dim.getDim());
                    // A dimension the business model does not carry is skipped, so its filter is
                    // silently dropped.
                    if(bizModelDim == null)
                        continue;
                    for (String memNum : dim.getVal()) {
                        MemberBean member = bizModelDim.getMember(memNum);
                        if(member == null)
                            return new EpbsOperationResult("002",String.format("dim:%s val is not exists.",dim.getDim()));
                        Set<String> ms = membersMap.computeIfAbsent(dim.getDim(), m -> new HashSet<>(16));
                        emrMemberCache.getMembers(member.getId(), RangeEnum.getRangeByVal(dim.getScope())).forEach(mem -> {
                            // add returns true only for a number not yet collected, so ranges that
                            // overlap across several members store each label once. E.g. number
                            // 1001 named Cash is stored as "1001|Cash", or as just "1001" when the
                            // name is empty.
                            if(ms.add(mem.getNumber()) && params.isIncludeName()) {
                                String name = mem.getNameString();
                                name = StringUtils.isNotEmpty(name) ? (mem.getNumber() + "|" + name) : mem.getNumber();
                                nameMap.put(dim.getDim(),mem.getNumber(),name);
                            }
                        });
                    }
                }
            }
            // No shown dimensions means every model dimension, in the key order of dimMaps.
            showDims = CollectionUtils.isEmpty(showDims) ? new LinkedHashSet<>(dimMaps.keySet()) : showDims;
            SQLBuilder sql = new SQLBuilder(cubeNumber);
            Set<String> showMeasures;
            //2、构造sql
            if(bizModelBean.isMddx()){
                showMeasures = new HashSet<>(params.getShowMeasures());
                showMeasures.removeIf(k -> StringUtils.trimToNull(k) == null);
                sql.setMddx(true);
                if(CollectionUtils.isEmpty(bizModelBean.getBizModelDimCollection()))
                    return new EpbsOperationResult("002","DimCollection is empty.");
                // When measures are named, only those that are also enabled metrics go into the
                // query. When none are named, every enabled metric is both queried and recorded in
                // showMeasures for the result.
                final boolean isSetShowMeasures = !showMeasures.isEmpty();
                if(isSetShowMeasures) {
                    // Each requested measure is checked against the model dimension map before any
                    // measure is added to the query.
                    for (String measure : showMeasures)
                        if(!bizModelBean.getBizModelDimMap().containsKey(measure))
                            return new EpbsOperationResult("002",String.format("Measures:%s val is not exists.",
                                    measure));
                }
                bizModelBean.getBizModelDimCollection().forEach(modelDim ->{
                    if(isSetShowMeasures){
                        if(modelDim.isMetric() && modelDim.getEnable() && showMeasures.contains(modelDim.getNumber()))
                            sql.addMeasures(modelDim.getNumber());
                    }else if(modelDim.isMetric() && modelDim.getEnable()){
                        sql.addMeasures(modelDim.getNumber());
                        showMeasures.add(modelDim.getNumber());
                    }
                });
            }else {
                // Non-MDDX cubes have a single value column, the money field.
                showMeasures = new HashSet<>(2);
                showMeasures.add(FacTabFieldDefEnum.FIELD_MONEY.getField());
                sql.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
            }
            sql.addSelectField(showDims.toArray(new String[0]));
            // Row cap read from configuration, defaulting to 200000. A non-numeric setting throws
            // NumberFormatException, which is reported as code 003.
            int top = Integer.parseInt(ConfigurationUtil.getString("fi.bcm.queryolapdata.top", "200000"));
            sql.setIncludeNull(params.isIncludeNull());
            sql.setExcludeDynaData(params.isExcludeDynaData());
            //3、数据取数
            params.getFixDim().forEach((k,v) -> sql.addFilter(k,v));
            // Runs after the fixDim filters, which take one member each. Each dimension's
            // collected member numbers become one multi-value filter.
            membersMap.forEach((k,v) ->sql.addFilter(k,v.toArray(new String[0])));
            List<List<Object>> rowList = new ArrayList<>(1024);
            Map<String, Object> result = new HashMap<>(16);
            // try-with-resources closes the reader whether the loop ends normally or throws.
            try(MDResultSetReader resultSet = OlapServiceHelper.queryDataReader(sql, cubeNumber, modelCache.getModel().getId()))
            {
                while (resultSet.next()){
                    List<Object> row = new ArrayList<>(16);
                    for (String dim : showDims) {
                        String number = resultSet.getString (dim);
                        if(params.isIncludeName())
                        {
                            String name;
                            // The label is looked up in nameMap first. A miss falls back to the
                            // business model member and caches the result. If the dimension or
                            // member is not found, the row gets null in that column.
                            if((name = nameMap.get(dim, number)) == null)
                            {
                                IBizModelDim bizModelDim = bizModelBean.getBizModelDim(dim);
                                if(bizModelDim != null)
                                {
                                    MemberBean member = bizModelDim.getMember(number);
                                    if(member != null) {
                                        name = member.getNameString();
                                        name = StringUtils.isNotEmpty(name) ? (number + "|" + name) : number;
                                        nameMap.put(dim,number,name);
                                    }
                                }
                            }
                            row.add(name);
                        }
                        else
                            row.add(number);
                    }

                    // Measure values follow the dimension columns, in the same order as the
                    // measures entry of the result.
                    for (String measure : showMeasures)
                        row.add(resultSet.getOriginalValue(measure));

                    // The size check runs after the row is added, so with the default cap of
                    // 200000 the call fails when row 200001 is read.
                    rowList.add(row);
                    // The catch below logs and rethrows this exception, so the call ends as
                    // code "003".
                    if (rowList.size() > top) {
                        throw new RuntimeException("olap data is too large,limit:" + top);
                    }
                }
            }
            catch (Exception e){
                // The reader is already closed when this runs. The exception is logged here and
                // once more by the outer catch.
                log.error(ThrowableHelper.generatekernelMessageInfo(e , 20));
                throw e;
            }
            result.put("dimension",showDims);
            // measures is reported only for MDDX models; for other models the single money column
            // is implied.
            if(bizModelBean.isMddx())
                result.put("measures",showMeasures);
            result.put("datas",rowList);
            log.infoEnd("query olap data end,result size is:" + rowList.size());
            return new EpbsOperationResult(true, null,result);
        }
        catch (Exception ex){
            log.error("query olap data error." + ThrowableHelper.toString(ex));
            // Every exception ends here, including those thrown during validation, and its message
            // is returned with code 003.
            return new EpbsOperationResult("003",ex.getMessage());
        }
    }
}

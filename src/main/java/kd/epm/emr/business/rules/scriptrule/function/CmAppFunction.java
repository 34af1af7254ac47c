/*
 * Data function for a model named by its show number, reading metadata through the CM application
 * service and data from an OLAP cube. scopeInfo turns a comma-separated list of dimension@member
 * pairs into dimension filters, resolving short dimension numbers to full numbers with the map
 * returned by the model-info call. getCube fetches and caches the cube name, and queryData builds
 * an OLAP select from the scope filters and measure, then returns one value or all values
 * depending on whether several results are allowed. Both service calls go through
 * invokeCmBizService, which rejects an empty response.
 */
package kd.epm.emr.business.rules.scriptrule.function;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.epbs.business.mservice.AppBizServiceEnum;
import kd.epm.epbs.business.mservice.AppBizServiceHelper;
import kd.epm.epbs.business.olap.OlapServiceHelper;
import kd.epm.epbs.business.rules.exception.RuleException;
import kd.epm.epbs.business.rules.function.ScopeInfo;
import kd.epm.epbs.business.rules.support.vo.DataQueryVO;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.StringUtils;

public class CmAppFunction extends AbstractAppFunction {

    public CmAppFunction(String modelShowNumber) {
        super(modelShowNumber);
    }


    @Override
    public ScopeInfo scopeInfo(ScopeInfo contextScope, String expression) {
        // A blank expression returns an empty scope without merging in the context scope.
        if (StringUtils.isBlank(expression)) {
            return new ScopeInfo();
        }
        Map<String, String> map = new HashMap<>();
        map.put("modelShowNumber", modelShowNumber);
        EpbsContext<Object> epbsContext = new EpbsContext<>();
        epbsContext.setData(JSONUtils.toString(map));
        epbsContext.setOpKey(AppBizServiceEnum.queryModelInfo.name());

        // invoke
        EpbsContext<Map<String, Object>> result = invokeCmBizService(epbsContext);
        // Maps each dimension's short number to its full number, which lets the expression use
        // either form.
        Map<String, String> dimShortNum2Num = (Map<String, String>) result.getData().get("dimShortNum2Num");
        ScopeInfo scopeInfo = new ScopeInfo();
        String[] dims = expression.split(",");
        for (String temp : dims) {
            // Splits on the first '@' or '.' only, so "ENT@A01" and "ENT.A01" both give dimension
            // ENT and member A01, and any later separator stays in the member.
            String[] split = temp.split("[@.]", 2);
            if (split.length < 2) {
                throw new RuleException(String.format(ResManager.loadKDString("维度成员“%s”格式错误，格式为维度@成员。",
                        "CmAppFunction_1", "epm-emr-business"), temp));
            }
            // Dimensions unknown to the model are dropped by addfilter without an error.
            addfilter(split[0].trim(), Collections.singletonList(split[1].trim()), dimShortNum2Num, scopeInfo);
        }

        // The expression filters are merged with the calling context's scope before the dimension
        // check below, so context filters are checked too.
        ScopeInfo mergedScope = scopeInfo.mergeReduce(contextScope);

        //过滤掉contextScope中非法维度
        mergedScope.getFilters().removeIf(filterItem ->
                !dimShortNum2Num.containsKey(filterItem.getName()) && !dimShortNum2Num.containsValue(filterItem.getName())
        );

        return mergedScope;
    }

    @Override
    public boolean isMulti() {
        return true;
    }

    /**
     * The full number is tested first, so a name is kept as is when it is already a full number;
     * with the map {E: Entity}, "E" becomes "Entity" and "Entity" stays "Entity".
     */
    private void addfilter(String dim, List<String> value, Map<String, String> dimShortNum2Num, ScopeInfo scopeInfo) {
        List<String> mem = value;
        String key = null;
        if (dimShortNum2Num.containsValue(dim)) {
            key = dim;
        } else if (dimShortNum2Num.containsKey(dim)) {
            key = dimShortNum2Num.get(dim);
        }
        if (key != null) {
            scopeInfo.getFilters().add(new DimensionFilterItem(key, mem));
        }
    }

    @Override
    public String getCube() {
        // Once set, the cube name is reused from the inherited field instead of calling the
        // service again.
        if (cube == null) {
            Map<String, String> map = new HashMap<>();
            map.put("modelShowNumber", modelShowNumber);
            EpbsContext<Object> epbsContext = new EpbsContext<>();
            epbsContext.setData(JSONUtils.toString(map));
            epbsContext.setOpKey(AppBizServiceEnum.queryModelInfo.name());
            // invoke
            EpbsContext<Map<String, Object>> result = invokeCmBizService(epbsContext);
            cube = String.valueOf(result.getData().get("cube"));
        }
        return cube;
    }

    @Override
    public Object[] queryData(DataQueryVO dataQueryVO) {
        Collection<DimensionFilterItem> targetFilters = dataQueryVO.getScopeInfo().getFilters();
        // Collectors.toMap throws IllegalStateException if two filters share a dimension name, so
        // the scope must hold one filter per dimension.
        Map<String, List<String>> map = targetFilters.stream().collect(Collectors.toMap(DimensionFilterItem::getName, DimensionFilterItem::getValues));

        SelectCommandInfo selectCommandInfo = new SelectCommandInfo();
        map.forEach((k, v) -> selectCommandInfo.addFilter(k, v.toArray(new String[0])));
        selectCommandInfo.addMeasures(new String[]{dataQueryVO.getMeasure()});

        //不允许多个结果时只取前两条，用于判断结果是否唯一
        if (!dataQueryVO.isAllowMoreThanOneResult()) {
            selectCommandInfo.setTop(2);
        }

        // This local variable shadows the inherited field, which getCube fills on first use.
        String cube = getCube();
        List<Map<String, Object>> result = OlapServiceHelper.queryData(selectCommandInfo, OlapServiceHelper.getOlapConnection(cube, modelId));

        //无数据时返回0
        if (result.isEmpty()) {
            return wrapObjectArray(BigDecimal.ZERO);
        }

        // With several results allowed, each row's measure is normalized by getValue, so a missing
        // measure becomes zero.
        if (dataQueryVO.isAllowMoreThanOneResult()) {
            Object[] data = new Object[result.size()];
            for (int i = 0; i < result.size(); i++) {
                data[i] = getValue(result.get(i).get(dataQueryVO.getMeasure()));
            }
            return data;
        } else {
            if (result.size() > 1) {
                throw new RuleException(String.format(
                        ResManager.loadKDString("DGET函数返回值不唯一，请检查维度或字段组合是否完整。",
                                "CmAppFunction_2", "epm-emr-business")));
            } else {
                return wrapObjectArray(getValue(result.get(0).get(dataQueryVO.getMeasure())));
            }
        }
    }

    /**
     * Throws a RuleException carrying both the request and the response when the service returns
     * nothing or no data, so callers can read getData() without null checks.
     */
    private EpbsContext<Map<String, Object>> invokeCmBizService(EpbsContext<Object> epbsContext) {
        EpbsContext<Map<String, Object>> result = AppBizServiceHelper.invokeBizService(AppTypeEnum.CM, epbsContext);
        if (result == null || result.getData() == null) {
            throw new RuleException(String.format(
                    ResManager.loadKDString("调用CM接口异常，请求参数：%1$s，响应内容：%2$s。",
                            "CmAppFunction_3", "epm-emr-business"),
                    epbsContext, result));
        }
        return result;
    }
}

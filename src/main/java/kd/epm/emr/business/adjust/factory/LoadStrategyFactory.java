/*
 * Maps each load type to one shared strategy instance that runs a query against the named entity
 * and wraps each returned record in a row class. Callers fetch a strategy by load type and call
 * loadData with the entity name, selected properties, filters and order. Strategies hold no state
 * between calls. Apart from DataSetRowStrategy, each strategy generates one fresh id per call and
 * passes it to every row it builds.
 */
package kd.epm.emr.business.adjust.factory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.common.adjust.enums.AdjustLoadTypeEnum;
import kd.epm.emr.common.adjust.model.row.DataSetRow;
import kd.epm.emr.common.adjust.model.row.IDynamicRow;
import kd.epm.emr.common.adjust.model.row.ILoadStrategy;
import kd.epm.emr.common.adjust.model.row.LoadDynamicRow;
import kd.epm.emr.common.adjust.model.row.LoadFromCacheDynamicRow;
import kd.epm.emr.common.adjust.model.row.QueryDynamicRow;
import kd.epm.epbs.common.util.GlobalIdUtil;

/**
 * 独立载入数据策略类
 */
public class LoadStrategyFactory {
    /**
     * 各载入类型对应的策略
     */
    private static final Map<AdjustLoadTypeEnum, ILoadStrategy<?>> STRATEGIES;

    //初始化强类型实现对象
    static {
        // The map is filled once in static initialisation and not modified afterwards, so
        // concurrent lookups only read it.
        STRATEGIES = new EnumMap<>(AdjustLoadTypeEnum.class);
        STRATEGIES.put(AdjustLoadTypeEnum.DataSetRow, new DataSetRowStrategy());
        STRATEGIES.put(AdjustLoadTypeEnum.LoadNoFields, new LoadNoFieldsStrategy());
        STRATEGIES.put(AdjustLoadTypeEnum.LoadWithFields, new LoadWithFieldsStrategy());
        STRATEGIES.put(AdjustLoadTypeEnum.LoadFromCache, new LoadFromCacheStrategy());
        STRATEGIES.put(AdjustLoadTypeEnum.Query, new QueryStrategy());
    }

    /**
     * 通过泛型限制返回值
     */
    @SuppressWarnings("unchecked")
    public static <T extends IDynamicRow> ILoadStrategy<T> getLoadStrategy(AdjustLoadTypeEnum loadType) {
        // The cast is unchecked, so the caller must request the row type that matches loadType. A
        // mismatch shows up later as a ClassCastException, and an unmapped type gives null.
        return (ILoadStrategy<T>) STRATEGIES.get(loadType);
    }

    //以下是各载入类型的策略实现
    static class DataSetRowStrategy implements ILoadStrategy<DataSetRow> {
        @Override
        public List<DataSetRow> loadData(String entityName, Set<String> selectProperties, QFilter[] filters, String orderBy) {
            List<DataSetRow> resultList = new ArrayList<>(16);
            // try-with-resources closes the DataSet. Any exception is passed on to the caller
            // as an unchecked exception.
            try (DataSet ds = QueryServiceHelper.queryDataSet("loadDataFromDB", entityName, String.join(",", selectProperties), filters, orderBy)) {
                // Rows are wrapped while the DataSet is still open, because it is closed when the
                // try block exits.
                ds.forEachRemaining(row -> resultList.add(new DataSetRow(row)));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return resultList;
        }
    }

    static class LoadNoFieldsStrategy implements ILoadStrategy<LoadDynamicRow> {
        @Override
        public List<LoadDynamicRow> loadData(String entityName, Set<String> selectProperties, QFilter[] filters, String orderBy) {
            // One generated id is shared by every row built in this call and differs between
            // calls.
            String algoKey = GlobalIdUtil.genStringId();
            // This strategy works in two steps: it queries the primary keys under the filters and
            // order, then loads complete objects for those keys using the entity's type. It
            // ignores selectProperties.
            Object[] pkIds = QueryServiceHelper.queryPrimaryKeys(entityName, filters, orderBy, -1).toArray();
            return mapDynamicObjects(
                    Arrays.asList(BusinessDataServiceHelper.load(
                            pkIds, BusinessDataServiceHelper.newDynamicObject(entityName).getDynamicObjectType())
                    ),
                    dy -> new LoadDynamicRow(algoKey, dy)
            );
        }
    }

    static class LoadWithFieldsStrategy implements ILoadStrategy<LoadDynamicRow> {
        @Override
        public List<LoadDynamicRow> loadData(String entityName, Set<String> selectProperties, QFilter[] filters, String orderBy) {
            String algoKey = GlobalIdUtil.genStringId();
            // Loads the objects in one call, limited to the selected properties.
            return mapDynamicObjects(
                    Arrays.asList(BusinessDataServiceHelper.load(entityName, String.join(",", selectProperties), filters, orderBy)),
                    dy -> new LoadDynamicRow(algoKey, dy)
            );
        }
    }

    static class LoadFromCacheStrategy implements ILoadStrategy<LoadFromCacheDynamicRow> {
        @Override
        public List<LoadFromCacheDynamicRow> loadData(String entityName, Set<String> selectProperties, QFilter[] filters, String orderBy) {
            String algoKey = GlobalIdUtil.genStringId();
            // loadFromCache returns a map, and only its values are wrapped, in the map's iteration
            // order.
            return mapDynamicObjects(
                    BusinessDataServiceHelper.loadFromCache(entityName, String.join(",", selectProperties), filters, orderBy).values(),
                    dy -> new LoadFromCacheDynamicRow(algoKey, dy)
            );
        }
    }

    static class QueryStrategy implements ILoadStrategy<QueryDynamicRow> {
        @Override
        public List<QueryDynamicRow> loadData(String entityName, Set<String> selectProperties, QFilter[] filters, String orderBy) {
            String algoKey = GlobalIdUtil.genStringId();
            // Reads plain query results, each wrapped as a QueryDynamicRow.
            return mapDynamicObjects(
                    QueryServiceHelper.query(entityName, String.join(",", selectProperties), filters, orderBy),
                    dy -> new QueryDynamicRow(algoKey, dy)
            );
        }
    }


}

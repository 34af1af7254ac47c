/*
 * Manages exchange-rate schemes and reads exchange-rate rows for a model and data source. When no
 * scheme exists, listing creates a default scheme numbered DefaultRate. createDefaultScheme saves
 * it under a distributed lock and leaves its id in the thread cache; queryAllRateScheme then reads
 * that id in the same thread to build the returned row, and clears it. Writes run inside
 * transactions that are marked for rollback on failure. Rate queries are narrowed by scheme and by
 * any year, period, source or target ids supplied in a code-to-id map.
 */
package kd.epm.emr.business.exchangerate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.constant.ModelConstant;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.ThrowableHelper;
import kd.epm.epdm.common.util.LongUtil;

public class ExchangeRateService {


    private static final String model = "model";
    private static final String domain = "domain";

    /**
     * Thread-cache key that carries the new default scheme id, stored as a string, from
     * createDefaultScheme to queryAllRateScheme.
     */
    private static final String DEFAULT_SCHEMEID = "default_schemeid";

    /**
     * 若模型下还没有汇率方案，创建默认的汇率方案
     *
     * @param modelId  模型id
     * @param domainId 数据源id
     */
    public static void createDefaultScheme(Long modelId, Long domainId) {
        // The current user becomes the creator of the default scheme. Only the id is set on a
        // blank bos_user object.
        RequestContext tx = RequestContext.get();

        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", tx.getCurrUserId());

        QFilter filter = new QFilter(model, "=", modelId); // 模型过滤
        filter.and(domain, "=", domainId); // 数据源过滤

        // The lock is per model and data source, so different pairs do not block each other. For
        // example, model 10 and domain 20 lock "emr/createDefaultScheme/10_20".
        String lockKey = modelId + "_" + domainId;

        try (DLock lock = DLock.create("emr/createDefaultScheme/" + lockKey)) {
            // Waits up to 2000 ms. If the lock is still held after that, the caller gets a "system
            // busy, try again later" error instead of creating a second default scheme.
            if (!lock.tryLock(2000L)) {
                throw new KDBizException(ResManager.loadKDString("系统繁忙，请稍后再试。", "ExchangeRateService_1", "epm-emr-business", new Object[0]));
            }
            // Checked inside the lock, so that when two callers race only the first creates the
            // scheme and the second finds it already exists.
            boolean isExists = QueryServiceHelper.exists("emr_exchangeratescheme", filter.toArray());
            if (!isExists) {
                DynamicObject defaultSchemeDyn = BusinessDataServiceHelper.newDynamicObject("emr_exchangeratescheme");
                defaultSchemeDyn.set(model, modelId);
                defaultSchemeDyn.set(domain, domainId);
                defaultSchemeDyn.set("number", "DefaultRate");
                defaultSchemeDyn.set("name", ModelConstant.getDefaultRateSchemeName());
                defaultSchemeDyn.set("creator", user);
                defaultSchemeDyn.set("createTime", TimeServiceHelper.now());
                DynamicObject dynamicObject = saveScheme(defaultSchemeDyn)[0];
                // Set only when this call created the scheme. If a scheme already existed, nothing
                // is put in the cache.
                ThreadCache.put(DEFAULT_SCHEMEID, dynamicObject.getLong("id") + "");
            }
        }

    }


    /**
     * Saves one scheme in a transaction and returns the saved objects; createDefaultScheme reads
     * the id from the first one. Any failure marks the transaction for rollback and is rethrown as
     * a KDBizException built from the throwable's cause chain.
     */
    public static DynamicObject[] saveScheme(DynamicObject dynamicObject) {

        try (TXHandle tx = TX.required("saveScheme")) {
            try {
                return (DynamicObject[]) SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            } catch (Throwable t) {
                tx.markRollback();
                throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(t, 30));
            }
        }
    }

    /**
     * Unlike saveScheme, this rethrows the original throwable after marking the rollback, and
     * returns nothing.
     */
    public static void updateScheme(DynamicObject dynamicObject) {
        try (TXHandle tx = TX.required("updateScheme")) {
            try {
                SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
            } catch (Throwable t) {
                tx.markRollback();
                throw t;
            }
        }
    }

    /**
     * 获取所有的汇率方案
     */
    public static DynamicObjectCollection queryAllRateScheme(Long modelId, Long domainId) {

        final QFBuilder qfBuilder = new QFBuilder(model, "=", modelId);
        qfBuilder.and(new QFilter(domain, "=", domainId));

        DynamicObjectCollection rateSchemeList = QueryServiceHelper.query("emr_exchangeratescheme", "id,name,number",
                qfBuilder.toArray(), "id");

        // Schemes come back sorted by id. When at least one exists, no default scheme is created.
        if (CollectionUtils.isNotEmpty(rateSchemeList))
            return rateSchemeList;

        // 如果走到这说明，这个模型还没有生成汇率方案，这个时候要生成默认的汇率方案。
        createDefaultScheme(modelId, domainId);

        // 生成一个新的默认的DynamicObject对象来返回
        DynamicObject defaultScheme = new DynamicObject(rateSchemeList.getDynamicObjectType());
        // The empty query result supplies the row type. The id comes from the thread cache that
        // createDefaultScheme filled on this same thread, and the name and number repeat what that
        // method saved.
        defaultScheme.set("id", LongUtil.toLong(((String) ThreadCache.get(DEFAULT_SCHEMEID))));
        defaultScheme.set("name", ModelConstant.getDefaultRateSchemeName());
        defaultScheme.set("number", "DefaultRate");
        rateSchemeList.add(defaultScheme);
        // Cleared so that a later call on this thread cannot pick up a stale id.
        ThreadCache.remove(DEFAULT_SCHEMEID);
        return rateSchemeList;
    }

    /**
     * Returns the scheme numbered DefaultRate, or null when schemes exist but none has that
     * number.
     */
    public static DynamicObject queryDefaultScheme(Long modelId, Long domainId) {

        DynamicObjectCollection rateSchemeList = queryAllRateScheme(modelId, domainId);
        // 查找出 内置方案
        return rateSchemeList.stream().filter(d -> "DefaultRate".equals(d.getString("number")))
                .findFirst()
                .orElse(null);

    }

    public static boolean existRateScheme(long rateSchemeId) {

        final QFBuilder qfBuilder = new QFBuilder("id", "=", rateSchemeId);
        return QueryServiceHelper.exists("emr_exchangeratescheme", qfBuilder.toArray());

    }

    /**
     * Filters by year and period only; an id that IDUtils.isNotNull rejects leaves that dimension
     * unfiltered.
     */
    public static DynamicObjectCollection queryExchangeRate(Long rateSchemeId, Long fyId, Long periodId) {
        Map<String, Long> filterMap = new HashMap<>(2);
        filterMap.put(ExchangeRateParamEnum.YEAR.getCode(), fyId);
        filterMap.put(ExchangeRateParamEnum.PERIOD.getCode(), periodId);
        return queryExchangeRate(rateSchemeId, filterMap);
    }

    /**
     * Always filters by ratescheme_id and sorts by eseq. Returns the rate columns together with
     * modifier, modifytime and eseq.
     */
    public static DynamicObjectCollection queryExchangeRate(Long rateSchemeId, Map<String/* code */, Long/* id值 */> filterMap) {

        QFBuilder qfBuilder = new QFBuilder("ratescheme_id", "=", rateSchemeId);
        addQfBuilderByFilterMap(filterMap, qfBuilder);
        // 查询参数
        return QueryServiceHelper.query("emr_exchangerate",
                "id,year_id,period_id,source_id,target_id,beginyear,boyaveragerate,boyuserdefinedrate,periodend,average,userdefine,precision,modifier,modifytime,eseq",
                qfBuilder.toArray(), "eseq");

    }

    /**
     * Appends one equality condition for each entry whose id passes IDUtils.isNotNull, using the
     * enum's column. For example, {year=5, period=null} adds only year_id = 5. A key that is not a
     * known code throws KDBizException, but only when its value passes the check.
     */
    public static void addQfBuilderByFilterMap(Map<String, Long> filterMap, QFBuilder qfBuilder) {


        // 值不为空的情况下才增加过滤条件
        for (Map.Entry<String, Long> entry : filterMap.entrySet()) {
            Long value = entry.getValue();
            if (IDUtils.isNotNull(value)) {
                String dataField = ExchangeRateParamEnum.getEnumByCode(entry.getKey()).getDataField();
                qfBuilder.and(new QFilter(dataField, "=", value));
            }
        }
    }


    /**
     * Returns an error message to show, or an empty string when the scheme was deleted or no
     * scheme has that id. The checks run in order: id 0, then the DefaultRate scheme, then
     * existing rate rows under the scheme. Only a scheme that passes all three is deleted.
     */
    public static String deleteRateSchemeById(Long rateSchemeId) {
        if (rateSchemeId == 0) {
            return ResManager.loadKDString("请选择汇率方案。", "ExchangeRateService_2", "epm-emr-business", new Object[0]);
        }
        QFilter idFilter = new QFilter("id", "=", rateSchemeId);
        DynamicObject exchangeRateShceme = QueryServiceHelper.queryOne("emr_exchangeratescheme", "id,number", idFilter.toArray());
        if (exchangeRateShceme != null) {
            if ("DefaultRate".equals(exchangeRateShceme.getString("number"))) {
                return ResManager.loadKDString("预置的汇率方案不允许删除。", "ExchangeRateService_3", "epm-emr-business", new Object[0]);
            } else {
                QFilter qFilter = new QFilter("ratescheme_id", "=", rateSchemeId);

                if (QueryServiceHelper.exists("emr_exchangerate", qFilter.toArray())) {
                    return ResManager.loadKDString("已存在相关汇率数据，不允许删除。", "ExchangeRateService_4", "epm-emr-business", new Object[0]);
                }
                // The delete runs in its own transaction scope; a failure rolls back and surfaces
                // as a KDBizException.
                try (TXHandle tx = TX.required("deleteScheme")) {
                    try {
                        DeleteServiceHelper.delete("emr_exchangeratescheme", idFilter.toArray());
                    } catch (Throwable t) {
                        tx.markRollback();
                        throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(t, 30));
                    }
                }
            }

        }
        return "";
    }

    /**
     * Returns the scheme row with id, number, name and layout, or null when no scheme matches.
     */
    public static DynamicObject queryRateSchemeId(Long schemeId) {
        return QueryServiceHelper.queryOne("emr_exchangeratescheme", "id,number,name,layout", new QFilter[]{new QFilter("id", "=", schemeId)});
    }
}

/*
 * Synchronises a batch of exchange-rate rows into one rate scheme of a model and business-model
 * domain. syncExchangeRate runs the steps in a fixed order: validate the parameter and every row,
 * check permissions, convert the rows to emr_exchangerate objects, save them, then write an
 * operation log. Conversion matches each row to a stored rate by a year_period_source_target key:
 * unmatched rows become new records and matched rows are overwritten. The later steps look up the
 * model, domain and scheme again and dereference the results directly. They rely on
 * validateParameter having already confirmed that these exist.
 */
package kd.epm.emr.business.exchangerate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.common.model.cache.EmrMemberCache;
import kd.epm.emr.common.model.cache.EmrMemberCacheHelper;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.business.permission.model.ModelPermHelper;
import kd.epm.epbs.common.constant.ModelConstant;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.DynUtils;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.TXUtils;
import kd.sdk.epm.emr.model.EmrRateParameter;

/**
 * 同步汇率到汇率方案
 *
 * 根据提供的参数同步汇率信息到系统中的汇率方案。
 * 具体功能：
 * 1. 支持批量导入汇率数据；
 * 2. 如果汇率已存在，则覆盖其值；
 * 3. 如果汇率不存在，则创建新的汇率记录；
 *
 * 注意事项：
 * - 参数中需提供体系编码、汇率方案编码、业务模型编码以及汇率数据；
 * - 汇率数据包括财年编码、期间编码、原币编码、目标币编码、精度及各汇率值；
 * - 汇率值为 null 时不修改对应字段。
 */
public class ExchangeRateSyncHelper {

    /**
     * Permission item id for the emr_exchangerate_maintain form, checked in checkPermissions as
     * the modify right for the model.
     */
    public static final String PERM_MODIFY = "4715a0df000000ac";
    /**
     * 每次接口调用，最多允许导入多少行数据
     */
    public static final int MAX_RATE_DATA_SIZE = 2000;

    /**
     * Validation runs before the permission check because checkPermissions dereferences the model
     * cache without a null test. All conversion happens before anything is written, so a bad row
     * or a missing right throws before any save.
     */
    public static void syncExchangeRate(EmrRateParameter parameter) {
        //1、校验数据合法性
        validateParameter(parameter);
        //2、校验权限
        checkPermissions(parameter);
        //3、转换数据对象
        Pair<List<DynamicObject>, List<DynamicObject>> listPair = processAndConvertData(parameter);
        //4、保存到数据库中
        TXUtils.required(tx -> {
            // p1 holds only newly created objects and goes through save; p2 holds objects loaded
            // from the database and goes through update. Both are passed inside the block given to
            // TXUtils.required.
            if (CollectionUtils.isNotEmpty(listPair.p1)) {
                SaveServiceHelper.save(listPair.p1.toArray(new DynamicObject[0]));
            }
            if (CollectionUtils.isNotEmpty(listPair.p2)) {
                SaveServiceHelper.update(listPair.p2.toArray(new DynamicObject[0]));
            }
        });

        // Reached only when both writes finish without throwing; the log message carries the
        // scheme number.
        OperationLogUtil.writeLog("emr_exchangerate",
                OperationTypeEnum.CUSTOM_SYNC,
                new MultiLangEnumBridge(
                        "汇率方案“%s”，汇率同步成功。",
                        "ExchangeRateSyncHelper_29", "epm-emr-business"
                        , parameter.getSchemeNumber()));
    }


    /**
     * Two separate checks, both against the model id: general use of the model in the EMR app,
     * then the modify right on the exchange-rate maintenance form. Either failure throws with the
     * model number in the message.
     */
    private static void checkPermissions(EmrRateParameter parameter) {
        // 检查模型权限
        Long modelId = EmrModelCacheHelper.get(parameter.getModelNumber()).getModel().getId();
        if (!ModelPermHelper.hasModelPerm(AppTypeEnum.EMR, modelId)) {
            throw new KDBizException(ResManager.loadKDString("当前用户没有体系“%s”的使用权限",
                    "ExchangeRateSyncHelper_4", "epm-emr-business",
                    parameter.getModelNumber()));
        }

        if (!ModelPermHelper.checkPermission(modelId, AppTypeEnum.EMR.getAppNum(), "emr_exchangerate_maintain",
                PERM_MODIFY)) {
            throw new KDBizException(ResManager.loadKDString("当前用户没有体系“%s”汇率管理的“修改”权限",
                    "ExchangeRateSyncHelper_5", "epm-emr-business",
                    parameter.getModelNumber()));
        }
    }

    /**
     * Checks run in a fixed order and the first failure throws, so a caller sees one error at a
     * time. Per-row messages use 1-based row numbers.
     */
    private static void validateParameter(EmrRateParameter parameter) {
        // 1. 参数空值检查
        if (parameter == null) {
            throw new KDBizException(ResManager.loadKDString("参数不能为空",
                    "ExchangeRateSyncHelper_6", "epm-emr-business"));
        }

        if (StringUtils.isBlank(parameter.getModelNumber())) {
            throw new KDBizException(ResManager.loadKDString("体系编码不能为空",
                    "ExchangeRateSyncHelper_7", "epm-emr-business"));
        }

        if (StringUtils.isBlank(parameter.getDomainNumber())) {
            throw new KDBizException(ResManager.loadKDString("业务模型编码不能为空",
                    "ExchangeRateSyncHelper_8", "epm-emr-business"));
        }

        if (StringUtils.isBlank(parameter.getSchemeNumber())) {
            throw new KDBizException(ResManager.loadKDString("汇率方案编码不能为空",
                    "ExchangeRateSyncHelper_9", "epm-emr-business"));
        }

        if (CollectionUtils.isEmpty(parameter.getRateData())) {
            throw new KDBizException(ResManager.loadKDString("汇率数据不能为空",
                    "ExchangeRateSyncHelper_10", "epm-emr-business"));
        }

        // The limit is inclusive: 2000 rows pass and 2001 rows are rejected.
        if (parameter.getRateData().size() > MAX_RATE_DATA_SIZE) {
            throw new KDBizException(ResManager.loadKDString("汇率数据数量超出上限，最多允许%s条数据",
                    "ExchangeRateSyncHelper_11", "epm-emr-business",
                    MAX_RATE_DATA_SIZE));
        }
        // A null cache entry is how an unknown model number shows up here.
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(parameter.getModelNumber());
        if (emrModelCache == null) {
            throw new KDBizException(ResManager.loadKDString("体系编码不存在：%s",
                    "ExchangeRateSyncHelper_12", "epm-emr-business",
                    parameter.getModelNumber()));
        }

        // 4. 检查业务模型编码是否存在
        Optional<BizModelDomainBean> domian = emrModelCache.getBizModelDomainCollection().stream().filter(e -> parameter.getDomainNumber()
                .equals(e.getNumber())).findFirst();
        if (!domian.isPresent()) {
            throw new KDBizException(ResManager.loadKDString("业务模型编码不存在：%s",
                    "ExchangeRateSyncHelper_1", "epm-emr-business",
                    parameter.getDomainNumber()));
        }

        BizModelDomainBean bizModelDomain = domian.get();

        // Only the first year dimension and the first period dimension are used later, both here
        // and in conversion, so members are looked up against those.
        List<DimensionBean> yearDims = bizModelDomain.getDimensionBeans(DimTypeEnum.Year);
        if (CollectionUtils.isEmpty(yearDims)) {
            throw new KDBizException(ResManager.loadKDString("业务模型“%s”不存在财年维度",
                    "ExchangeRateSyncHelper_13", "epm-emr-business",
                    parameter.getDomainNumber()));
        }
        List<DimensionBean> periodDims = bizModelDomain.getDimensionBeans(DimTypeEnum.Period);
        if (CollectionUtils.isEmpty(periodDims)) {
            throw new KDBizException(ResManager.loadKDString("业务模型“%s”不存在期间维度",
                    "ExchangeRateSyncHelper_14", "epm-emr-business",
                    parameter.getDomainNumber()));
        }

        // Currencies come from the model's dimensions, not from the domain as years and periods
        // do.
        List<DimensionBean> currencyDims = emrModelCache.getDimensionsByDimType(DimTypeEnum.Currency);
        if (CollectionUtils.isEmpty(currencyDims)) {
            throw new KDBizException(ResManager.loadKDString("体系“%s”不存在币种维度",
                    "ExchangeRateSyncHelper_15", "epm-emr-business",
                    parameter.getModelNumber()));
        }
        //汇率方案是否存在
        if (!QueryServiceHelper.exists("emr_exchangeratescheme"
                , new QFilter[]{new QFilter("model", "=", emrModelCache.getModel().getId())
                        , new QFilter("domain", "=", bizModelDomain.getId())
                        , new QFilter("number", "=", parameter.getSchemeNumber())})) {
            throw new KDBizException(ResManager.loadKDString("汇率方案不存在：%s",
                    "ExchangeRateSyncHelper_16", "epm-emr-business",
                    parameter.getSchemeNumber()));
        }
        Long yearDimId = yearDims.get(0).getId();
        Long periodDimId = periodDims.get(0).getId();

        //6、校验每行数据是否合法
        EmrMemberCache currencyCache = EmrMemberCacheHelper.get(emrModelCache.getModel().getId(), currencyDims.get(0).getId());
        // Each row must pass every check. For example, a blank period in the third row (i = 2) is
        // reported as row 3.
        for (int i = 0; i < parameter.getRateData().size(); i++) {
            EmrRateParameter.EmrRateData rateData = parameter.getRateData().get(i);
            if (StringUtils.isBlank(rateData.getYearNumber())) {
                throw new KDBizException(ResManager.loadKDString("第%s行汇率数据的财年编码不能为空",
                        "ExchangeRateSyncHelper_17", "epm-emr-business",
                        i + 1));
            }

            if (StringUtils.isBlank(rateData.getPeriodNumber())) {
                throw new KDBizException(ResManager.loadKDString("第%s行汇率数据的期间编码不能为空",
                        "ExchangeRateSyncHelper_18", "epm-emr-business",
                        i + 1));
            }
            if (StringUtils.isBlank(rateData.getSourceCurrencyNumber())) {
                throw new KDBizException(ResManager.loadKDString("第%s行汇率数据的原币编码不能为空",
                        "ExchangeRateSyncHelper_19", "epm-emr-business",
                        i + 1));
            }
            if (StringUtils.isBlank(rateData.getTargetCurrencyNumber())) {
                throw new KDBizException(ResManager.loadKDString("第%s行汇率数据的目标币编码不能为空",
                        "ExchangeRateSyncHelper_20", "epm-emr-business",
                        i + 1));
            }

            // Precision is mandatory, while each rate value may be null and is then left untouched
            // during conversion.
            if (null == rateData.getPrecision()) {
                throw new KDBizException(ResManager.loadKDString("第%s行汇率数据的精度不能为空",
                        "ExchangeRateSyncHelper_21", "epm-emr-business",
                        i + 1));
            }

            if (null == bizModelDomain.getMember(yearDimId, rateData.getYearNumber())) {
                throw new KDBizException(ResManager.loadKDString("第%1$s行汇率数据的财年编码不存在：%2$s",
                        "ExchangeRateSyncHelper_22", "epm-emr-business",
                        i + 1, rateData.getYearNumber()));
            }
            if (null == bizModelDomain.getMember(periodDimId, rateData.getPeriodNumber())) {
                throw new KDBizException(ResManager.loadKDString("第%1$s行汇率数据的期间编码不存在：%2$s",
                        "ExchangeRateSyncHelper_23", "epm-emr-business",
                        i + 1, rateData.getPeriodNumber()));
            }
            // Runs after the blank checks, so both codes are non-blank here; a row converting a
            // currency to itself is rejected.
            if (Objects.equals(rateData.getSourceCurrencyNumber(), rateData.getTargetCurrencyNumber())) {
                throw new KDBizException(ResManager.loadKDString("第%1$s行汇率数据的原币编码和目标币编码不能相同：%2$s",
                        "ExchangeRateSyncHelper_28", "epm-emr-business",
                        i + 1, rateData.getTargetCurrencyNumber()));
            }
            // FILTER_CURRENCYNUMS lists currency codes that may not be used on either side; the
            // message prints the whole set.
            if (ModelConstant.FILTER_CURRENCYNUMS.contains(rateData.getSourceCurrencyNumber())) {
                throw new KDBizException(ResManager.loadKDString("第%1$s行汇率数据的原币编码不能是：%2$s",
                        "ExchangeRateSyncHelper_26", "epm-emr-business",
                        i + 1, ModelConstant.FILTER_CURRENCYNUMS));
            }
            if (ModelConstant.FILTER_CURRENCYNUMS.contains(rateData.getTargetCurrencyNumber())) {
                throw new KDBizException(ResManager.loadKDString("第%1$s行汇率数据的目标币编码不能是：%2$s",
                        "ExchangeRateSyncHelper_27", "epm-emr-business",
                        i + 1, ModelConstant.FILTER_CURRENCYNUMS));
            }
            // Both currency codes must resolve in the model's currency member cache. Conversion
            // calls getId on the same lookups without a null check.
            if (null == currencyCache.getMemberOnlyForNotHasViewDim(rateData.getSourceCurrencyNumber())) {
                throw new KDBizException(ResManager.loadKDString("第%1$s行汇率数据的原币编码不存在：%2$s",
                        "ExchangeRateSyncHelper_24", "epm-emr-business",
                        i + 1, rateData.getSourceCurrencyNumber()));
            }
            if (null == currencyCache.getMemberOnlyForNotHasViewDim(rateData.getTargetCurrencyNumber())) {
                throw new KDBizException(ResManager.loadKDString("第%1$s行汇率数据的目标币编码不存在：%2$s",
                        "ExchangeRateSyncHelper_25", "epm-emr-business",
                        i + 1, rateData.getTargetCurrencyNumber()));
            }

        }

    }

    /**
     * Key for an incoming row. It must use the same format as the stored-record key so that the
     * two can be matched.
     */
    private static String generateUniqueKey(EmrRateParameter.EmrRateData rate) {
        return generateUniqueKey(rate.getYearNumber(),
                rate.getPeriodNumber(),
                rate.getSourceCurrencyNumber(),
                rate.getTargetCurrencyNumber());
    }

    /**
     * Key for a loaded record, built from the numbers of its referenced year, period and currency
     * members.
     */
    private static String generateUniqueKey(DynamicObject rate) {
        return generateUniqueKey(rate.getString("year.number"),
                rate.getString("period.number"),
                rate.getString("source.number"),
                rate.getString("target.number"));
    }

    /**
     * Joins the four numbers with underscores. For example, year FY2024, period M02, source EGP
     * and target CNY give FY2024_M02_EGP_CNY.
     */
    private static String generateUniqueKey(String yearNumber,
                                            String periodNumber,
                                            String sourceCurrencyNumber,
                                            String targetCurrencyNumber) {
        return yearNumber + "_" +
                periodNumber + "_" +
                sourceCurrencyNumber + "_" +
                targetCurrencyNumber;
    }

    /**
     * 转换数据
     * 一、insert
     * 数据库里没有相同的汇率：年[2024]+期间[2 月]+源币种[EGP]+目标币种[CNY]，则一律新增。
     * 二、update
     * 数据库里已经存在相同的汇率：年[2024]+期间[2 月]+源币种[EGP]+目标币种[CNY]，则一律覆盖。
     * 只加载汇率方案下，导入数据涉及的年、期间的 emr_exchangerate
     */
    private static Pair<List<DynamicObject>, List<DynamicObject>> processAndConvertData(EmrRateParameter parameter) {
        // 1. 获取必要的基础数据
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(parameter.getModelNumber());

        // The domain is looked up again from the cache. Validation has already confirmed it
        // exists, so this throw only repeats that check.
        Optional<BizModelDomainBean> domian = emrModelCache.getBizModelDomainCollection().stream().filter(e -> parameter.getDomainNumber()
                .equals(e.getNumber())).findFirst();
        if (!domian.isPresent()) {
            throw new KDBizException(ResManager.loadKDString("业务模型编码不存在：%s",
                    "ExchangeRateSyncHelper_1", "epm-emr-business",
                    parameter.getDomainNumber()));
        }
        BizModelDomainBean bizModelDomain = domian.get();

        // 2. 创建结果集合
        List<DynamicObject> insertDoc = new ArrayList<>(parameter.getRateData().size());
        // Both lists are sized for the worst case, where every row lands in one of them.
        List<DynamicObject> updateDoc = new ArrayList<>(parameter.getRateData().size());

        //查询汇率方案
        Long schemeId = QueryServiceHelper.queryOne("emr_exchangeratescheme", "id",
                new QFilter[]{new QFilter("model", "=", emrModelCache.getModel().getId())
                        , new QFilter("domain", "=", bizModelDomain.getId())
                        , new QFilter("number", "=", parameter.getSchemeNumber())}).getLong("id");


        // Distinct year and period numbers from the input narrow the load to the found scheme.
        // Because the filter is year IN and period IN, it can also load combinations not in the
        // input. For example, rows for (2024, M01) and (2025, M02) also load (2024, M02). This is
        // harmless because matching uses the full four-part key.
        Set<String> yearNumbers = new HashSet<>(16);
        Set<String> periodNumbers = new HashSet<>(16);
        for (EmrRateParameter.EmrRateData rateData : parameter.getRateData()) {
            yearNumbers.add(rateData.getYearNumber());
            periodNumbers.add(rateData.getPeriodNumber());
        }

        //根据年/期间 加载已有的汇率
        Map<String, DynamicObject> dbDataMap = Arrays.stream(BusinessDataServiceHelper.load("emr_exchangerate",
                String.join(",", DynUtils.getDynamicTypeProperties("emr_exchangerate")),
                        new QFilter[]{new QFilter("ratescheme", "=", schemeId)
                                , new QFilter("year.number", "in", yearNumbers)
                                , new QFilter("period.number", "in", periodNumbers)}))
                .collect(Collectors.toMap(ExchangeRateSyncHelper::generateUniqueKey, v -> v, (e1, e2) -> e2));

        // Reads only the highest eseq in the whole scheme (descending order, limit 1), not just
        // among the loaded rows.
        DynamicObjectCollection maxDyn = QueryServiceHelper.query("emr_exchangerate",
                "eseq",
                new QFilter[]{new QFilter("ratescheme", "=", schemeId)},
                "eseq desc",
                1);


        // An empty scheme starts at 0. New records then take maxSeq + 1 onward. For example, if
        // the maximum is 7 and three new rows arrive, they get 8, 9 and 10.
        int maxSeq = CollectionUtils.isEmpty(maxDyn) ? 0 : maxDyn.get(0).getInt("eseq");

        // Same first-dimension choices as validateParameter, so every member found there is found
        // here.
        Long yearDimId = bizModelDomain.getDimensionBeans(DimTypeEnum.Year).get(0).getId();
        Long periodDimId = bizModelDomain.getDimensionBeans(DimTypeEnum.Period).get(0).getId();
        List<DimensionBean> currencyDims = emrModelCache.getDimensionsByDimType(DimTypeEnum.Currency);
        EmrMemberCache currencyCache = EmrMemberCacheHelper.get(emrModelCache.getModel().getId(), currencyDims.get(0).getId());

        // 3. 遍历处理每条汇率数据
        for (EmrRateParameter.EmrRateData rate : parameter.getRateData()) {
            String uniqueKey = generateUniqueKey(rate);
            // The map also holds objects created earlier in this loop. When loaded records share a
            // key, the toMap merge keeps the later one.
            DynamicObject rateObj = dbDataMap.get(uniqueKey);
            // A new object is put back into the map. A second input row with the same key then
            // updates this same object instead of creating a duplicate, so the last row's non-null
            // values win.
            if (null == rateObj) {
                // 3.1 创建新的汇率记录
                rateObj = BusinessDataServiceHelper.newDynamicObject("emr_exchangerate");
                rateObj.set("creator", RequestContext.get().getCurrUserId());
                rateObj.set("createtime", new Date());
                rateObj.set("eseq", ++maxSeq);
                insertDoc.add(rateObj);
                dbDataMap.put(uniqueKey, rateObj);
            } else if (!insertDoc.contains(rateObj)) {
                // Reached only for objects loaded from the database; objects created in this batch
                // are in insertDoc and keep just their creator stamp.
                rateObj.set("modifier", RequestContext.get().getCurrUserId());
                rateObj.set("modifytime", new Date());
                updateDoc.add(rateObj);
            }

            /*
             * 基础信息
             */
            rateObj.set("ratescheme", schemeId);
            // The year, period and currency ids are resolved from numbers that validation already
            // confirmed exist, so getId is called directly.
            rateObj.set("year", bizModelDomain.getMember(yearDimId, rate.getYearNumber()).getId());
            rateObj.set("period", bizModelDomain.getMember(periodDimId, rate.getPeriodNumber()).getId());
            rateObj.set("source", currencyCache.getMemberOnlyForNotHasViewDim(rate.getSourceCurrencyNumber()).getId());
            rateObj.set("target", currencyCache.getMemberOnlyForNotHasViewDim(rate.getTargetCurrencyNumber()).getId());

            /*
             * 精度
             */
            rateObj.set("precision", rate.getPrecision());

            /*
             * 汇率值处理
             */
            // 如果对应汇率值非null，则对应字段赋值
            setIfNotNull(rateObj, "beginyear", rate.getYearStartRate());
            // Each rate field is set only when supplied. On an existing record, a null keeps the
            // stored value; on a new record, the field keeps its default.
            setIfNotNull(rateObj, "boyaveragerate", rate.getYearAvgRate());
            setIfNotNull(rateObj, "boyuserdefinedrate", rate.getYearDefRate());
            setIfNotNull(rateObj, "periodend", rate.getEndRate());
            setIfNotNull(rateObj, "average", rate.getAvgRate());
            setIfNotNull(rateObj, "userdefine", rate.getCustomRate());
        }
        // Inserts are p1 and updates are p2, which is the order syncExchangeRate reads them in.
        return Pair.onePair(insertDoc, updateDoc);
    }


    /**
     * A null value means "do not change this field" rather than "clear it".
     */
    private static void setIfNotNull(DynamicObject obj, String field, Object value) {
        if (value != null) {
            obj.set(field, value);
        }
    }
}

/*
 * Imports exchange rates for one rate scheme of a model from an Excel workbook. transDataList
 * loads the leaf members of the model's year, period and currency dimensions keyed by number, then
 * hands each sheet row to toData, which validates members, uniqueness, precision and rates and
 * builds a field map. A failed row is recorded against its row number in the ValidResult and does
 * not stop the import; the rows that pass are then narrowed by the context's filter map. save
 * groups the maps by scheme and matches them to stored rates by year, period, source and target
 * ids. It then writes the updates and the new records in one transaction.
 */
package kd.epm.emr.business.exchangerate;

import static kd.epm.epbs.common.util.BizRequire.isFalse;
import static kd.epm.epbs.common.util.BizRequire.isTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.common.model.cache.EmrMemberCache;
import kd.epm.emr.common.model.cache.EmrMemberCacheHelper;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.business.model.impor.ExcelImportHandler;
import kd.epm.epbs.business.model.view.bean.vo.WorkBookData;
import kd.epm.epbs.business.model.view.context.MemberOperEnum;
import kd.epm.epbs.business.model.view.valid.ValidResult;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.DateTimeUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.ThrowableHelper;

/**
 * Works on an ExchangeRateImportContext, which supplies the model cache, filter map, rate scheme
 * id, row limit, header row index, user id and operation type used below; each parsed row is a
 * Map<String, Object>.
 */
public class ExchangeRateExcelImportHandler extends ExcelImportHandler<ExchangeRateImportContext, Map<String, Object>> {
    public static final Log log = LogFactory.getLog(ExchangeRateExcelImportHandler.class);
    /**
     * Upper bound of the allowed precision; toData rejects any precision outside 0 to 10
     * inclusive.
     */
    private static final Integer MAX_PRECISION = 10;
    /**
     * Entity type of emr_exchangerate, resolved once in the constructor from the metadata entity
     * name held by the model cache.
     */
    MainEntityType dataEntityType;

    public ExchangeRateExcelImportHandler(ExchangeRateImportContext context) {
        super(context);
        this.dataEntityType = EntityMetadataCache.getDataEntityType(
                this.getContext().getModelCache().getMetaDataEntity("emr_exchangerate"));
    }

    protected EpbsModelCache getModelCache() {
        return this.getContext().getModelCache();
    }

    protected Long getModelId() {
        // The cached model is cast through Object to ModelBean; its id keys the EMR model and
        // member caches used in transDataList.
        return ((ModelBean) (Object) this.getModelCache().getModel()).getId();
    }

    protected List<Map<String, Object>> transDataList(WorkBookData workBookData, ValidResult<String> workValid) {
        // Parsed maps are appended to the list held by the context, so they accumulate there as
        // well as in the returned list.
        List<Map<String, Object>> excelDataList = this.getContext().getExcelDataList();
        List<Map<Integer, String>> rows = workBookData.getRows();
        Map<String, Integer> _headMap = workBookData.getHeadIndexMap();
        Long modelId = this.getModelId();
        this.getContext().getDomainId();
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
        Collection<DimensionBean> dimensionCollection = emrModelCache.getDimensionCollection();

        // Indexes the model's dimensions by dimension type value; if two dimensions share a type,
        // the first one met is kept.
        Map<String, DimensionBean> dimTypeValueMap =
                dimensionCollection.stream().collect(Collectors.toMap(
                        dimensionBean -> dimensionBean.getDimType().getDimTypeEnum().getValue(), Function.identity(),
                        (existing, replacement) -> existing));
        Map<String, Long> filterMap = this.getContext().getFilterMap();
        // The ids in the filter map decide which member wins when two leaf members share a number,
        // as handleDuplicateKeys shows.
        Set<Long> memberIds = new HashSet<>(filterMap.values());
        // The year, period and currency lookups hold leaf members only, so a row that names a
        // parent member fails the existence check.
        Map<String, MemberBean> yearMembersMap = this.getMemberBeanMap(modelId, dimTypeValueMap, DimTypeEnum.Year.getValue(),
                memberIds);
        Map<String, MemberBean> periodMembersMap = this.getMemberBeanMap(modelId, dimTypeValueMap,
                DimTypeEnum.Period.getValue(), memberIds);
        Map<String, MemberBean> currencyMembersMap = this.getMemberBeanMap(modelId, dimTypeValueMap,
                DimTypeEnum.Currency.getValue(), memberIds);

        Long rateSchemeId = this.getContext().getRateSchemeId();
        QFilter qFilter = new QFilter("id", "=", rateSchemeId);
        // The scheme's id and number are read once here, and every row's map gets these same
        // values.
        DynamicObject rateSchemeDyn = QueryServiceHelper.queryOne("emr_exchangeratescheme",
                "id,number", qFilter.toArray());
        // 行数据唯一性判断集合
        Set<String> sourceTargetSchemeNumberSet = new HashSet<>(16);
        // Holds the concatenated year, period, source and target numbers seen so far, so toData
        // can reject a second row with the same combination.
        for (int i = 0; i < rows.size(); i++) {
            Map<Integer, String> row = rows.get(i);
            // The test is i > limit, so rows at indexes 0 through limit are processed; with a
            // limit of 500 that is 501 rows.
            if (i > this.getContext().getLimit()) {
                break;
            }
            // Empty rows are skipped with no error and no row number entry.
            if (row.isEmpty()) {
                continue;
            }
            // Key under which errors are reported; with header row index 0, the row at i = 3 is
            // reported as "5".
            int rowIndex = i + this.getContext().getHeaderRowIndex() + 2;
            // Any exception from toData marks the workbook result failed and stores its message
            // under this row's key, then the loop goes on with the next row.
            try {
                Map<String, Object> data = this.toData(sourceTargetSchemeNumberSet, rateSchemeDyn, row, _headMap,
                        yearMembersMap, periodMembersMap, currencyMembersMap);
                // toData returns null only for a null row map, and such a row adds nothing.
                if (data != null){
                    excelDataList.add(data);
                }
            } catch (Exception e) {
                workValid.setOk(false);
                workValid.getValidResultMap().put(String.valueOf(rowIndex), e.getMessage());
            }
        }

        // Every filter entry with a set id must match, so a row is kept only when each filtered id
        // field equals its filter value. Rows outside the filter are dropped without any error.
        if (CollectionUtils.isNotEmpty(excelDataList) && !filterMap.isEmpty()) {
            // 数据过滤
            Predicate<Map<String, Object>> combinedPredicate = filterMap.entrySet().stream()
                    .filter(entry -> IDUtils.isNotNull(entry.getValue()))
                    .map(entry -> {
                        // Each filter key must resolve through ExchangeRateParamEnum.getEnumByCode
                        // to the map field that holds that member id.
                        String dataField = ExchangeRateParamEnum.getEnumByCode(entry.getKey()).getDataField();
                        Long targetValue = entry.getValue();
                        // LongUtil.toLong turns the stored id into a Long so equals compares like
                        // with like; if no filter value is set, orElse gives a predicate that
                        // keeps every row.
                        return (Predicate<Map<String, Object>>)
                                map -> targetValue.equals(LongUtil.toLong(map.get(dataField)));
                    })
                    .reduce(Predicate::and)
                    .orElse(e -> true);
            // Collectors.toList builds a new list, so this filter does not narrow the list held by
            // the context.
            excelDataList = excelDataList.stream().filter(combinedPredicate).collect(Collectors.toList());
        }
        return excelDataList;
    }

    /**
     * Returns the leaf members of the dimension with the given type value, keyed by member number.
     * When the model has no such dimension it returns an empty map, so every number of that type
     * then fails checkMember.
     */
    private Map<String, MemberBean> getMemberBeanMap(Long modelId, Map<String, DimensionBean> dimTypeValueMap, String dimTypeValue, Set<Long> memberIds) {
        if (dimTypeValueMap.containsKey(dimTypeValue)) {
            EmrMemberCache emrMemberCache = EmrMemberCacheHelper.get(modelId, dimTypeValueMap.get(dimTypeValue).getNumber());
            return emrMemberCache.getMemberCollection().stream()
                    .filter(MemberBean::isLeaf)
                    .collect(Collectors.toMap(BaseBean::getNumber, Function.identity(), (existing, replacement) -> handleDuplicateKeys(existing, replacement, memberIds)));
        } else {
            return Collections.emptyMap();
        }
    }

    /**
     * Chooses between two leaf members with the same number: first a member whose id is in the
     * filter ids, checking existing before replacement, then one whose refMemberId is 0, again
     * existing first, and otherwise existing. Example: existing id 7 with refMemberId 12 and
     * replacement id 9 with refMemberId 0, neither filtered, yields the replacement.
     */
    private MemberBean handleDuplicateKeys(MemberBean existing, MemberBean replacement, Set<Long> memberIds) {
        Long existingId = existing.getId();
        if (memberIds.contains(existingId)) {
            return existing;
        }
        Long replacementId = replacement.getId();
        if (memberIds.contains(replacementId)) {
            return replacement;
        }
        if (existing.getRefMemberId() == 0L) {
            return existing;
        }
        if (replacement.getRefMemberId() == 0) {
            return replacement;
        }
        return existing;
    }

    /**
     * Validates one row and builds its field map; each failed check throws, and transDataList
     * turns the message into a row error. The checks run in a fixed order, so a row reports only
     * its first failure.
     */
    private Map<String, Object> toData(Set<String> unikeySet, DynamicObject rateSchemeDyn, Map<Integer, String> rowData,
                                       Map<String, Integer> headMap, Map<String, MemberBean> yearMembersMap,
                                       Map<String, MemberBean> periodMembersMap, Map<String, MemberBean> currencyMembersMap) {
        if (rowData == null) {
            return null;
        }
        Map<String, Object> data = new HashMap<>(16);
        // 校验年
        String yearNumber = rowData.get(headMap.get("year.number"));
        // Each member is read from the cell in the column that headMap gives for year.number,
        // period.number, source.number or target.number, and must be a key of the matching member
        // map.
        checkMember(yearNumber, ResManager.loadKDString("财年", "ExchangeRateExcelImportHandler_1",
                "epm-emr-business"), yearMembersMap);
        // 校验期间
        String periodNumber = rowData.get(headMap.get("period.number"));
        checkMember(periodNumber, ResManager.loadKDString("期间", "ExchangeRateExcelImportHandler_2",
                "epm-emr-business"), periodMembersMap);
        // 校验源币
        String sourceNumber = rowData.get(headMap.get("source.number"));
        checkMember(sourceNumber, ResManager.loadKDString("源币", "ExchangeRateExcelImportHandler_3",
                "epm-emr-business"), currencyMembersMap);
        // 校验目标币
        String targetNumber = rowData.get(headMap.get("target.number"));
        checkMember(targetNumber, ResManager.loadKDString("目标币", "ExchangeRateExcelImportHandler_4",
                "epm-emr-business"), currencyMembersMap);
        // 校验源币和目标币
        isFalse(sourceNumber.equals(targetNumber), () -> String.format(ResManager.loadKDString("源币“%1$s”和目标币“%2$s”不可相同。",
                "ExchangeRateExcelImportHandler_5", "epm-emr-business"), sourceNumber, targetNumber));
        // 汇率方案编码
        String rateSchemeNumber = rateSchemeDyn.getString("number");
        // 校验年+期间+源币+目标币才能确定一条记录，不能重复
        isTrue(unikeySet.add(yearNumber + periodNumber + sourceNumber + targetNumber),
                () -> String.format(ResManager.loadKDString("财年“%1$s”期间“%2$s”源币“%3$s”目标币“%4$s”在文件中重复。",
                        "ExchangeRateExcelImportHandler_6", "epm-emr-business"),
                        yearNumber, periodNumber, sourceNumber, targetNumber));
        // By this point the row's key is already in unikeySet, so if the precision or a rate then
        // fails, a later row with the same key is still reported as a duplicate.
        String precisionData = rowData.get(headMap.get("precision"));
        // Only a missing cell is rejected here; a cell that is present but blank converts to
        // precision 0 below.
        isFalse(precisionData == null, () -> ResManager.loadKDString("精度为空。", "ExchangeRateExcelImportHandler_20",
                "epm-emr-business"));
        // 校验精度是否在0-10
        Integer precision = (Integer)this.convertValue(ResManager.loadKDString("精度", "ExchangeRateExcelImportHandler_7",
                "epm-emr-business"), BizModelErDataTypeEnum.INTEGER, rowData.get(headMap.get("precision")));
        // Precision 4 passes, while -1 or 11 fails.
        isFalse(precision < 0 || precision > MAX_PRECISION, () -> ResManager.loadKDString("精度超出数值范围[0,10]。",
                "ExchangeRateExcelImportHandler_18", "epm-emr-business"));
        // 校验年初汇率是否大于等于0
        BigDecimal beginYear = (BigDecimal)this.convertValue(ResManager.loadKDString("年初汇率",
                "ExchangeRateExcelImportHandler_8", "epm-emr-business"), BizModelErDataTypeEnum.NUMBER,
                rowData.get(headMap.get("beginyear")));
        // A blank rate cell converts to zero, so checkRate fails only negative values; the same
        // convert-then-check pattern repeats for all six rates.
        checkRate(ResManager.loadKDString("年初汇率", "ExchangeRateExcelImportHandler_8", "epm-emr-business"), beginYear);
        // 校验年初平均汇率是否大于等于0
        BigDecimal boyAverageRate = (BigDecimal)this.convertValue(ResManager.loadKDString("年初平均汇率",
                "ExchangeRateExcelImportHandler_9", "epm-emr-business"), BizModelErDataTypeEnum.NUMBER,
                rowData.get(headMap.get("boyaveragerate")));
        checkRate(ResManager.loadKDString("年初平均汇率", "ExchangeRateExcelImportHandler_9",
                "epm-emr-business"), boyAverageRate);
        // 校验年初自定义汇率是否大于等于0
        BigDecimal boyUserDefinedRate = (BigDecimal)this.convertValue(ResManager.loadKDString("年初自定义汇率",
                "ExchangeRateExcelImportHandler_10", "epm-emr-business"), BizModelErDataTypeEnum.NUMBER,
                rowData.get(headMap.get("boyuserdefinedrate")));
        checkRate(ResManager.loadKDString("年初自定义汇率", "ExchangeRateExcelImportHandler_10",
                "epm-emr-business"), boyUserDefinedRate);
        // 校验期末汇率是否大于等于0
        BigDecimal periodEnd = (BigDecimal)this.convertValue(ResManager.loadKDString("期末汇率",
                "ExchangeRateExcelImportHandler_11", "epm-emr-business"), BizModelErDataTypeEnum.NUMBER,
                rowData.get(headMap.get("periodend")));
        checkRate(ResManager.loadKDString("期末汇率", "ExchangeRateExcelImportHandler_11",
                "epm-emr-business"), periodEnd);
        // 校验平均汇率是否大于等于0
        BigDecimal average = (BigDecimal)this.convertValue(ResManager.loadKDString("平均汇率",
                "ExchangeRateExcelImportHandler_12", "epm-emr-business"), BizModelErDataTypeEnum.NUMBER,
                rowData.get(headMap.get("average")));
        checkRate(ResManager.loadKDString("平均汇率", "ExchangeRateExcelImportHandler_12",
                "epm-emr-business"), average);
        // 校验自定义汇率是否大于等于0
        BigDecimal userDefine = (BigDecimal)this.convertValue(ResManager.loadKDString("自定义汇率",
                "ExchangeRateExcelImportHandler_13", "epm-emr-business"), BizModelErDataTypeEnum.NUMBER,
                rowData.get(headMap.get("userdefine")));
        checkRate(ResManager.loadKDString("自定义汇率", "ExchangeRateExcelImportHandler_13",
                "epm-emr-business"), userDefine);
        // These member lookups cannot miss, because checkMember has already confirmed that every
        // number is a key of its map.
        try {
            data.put("rateschemeid", rateSchemeDyn.getLong("id"));
            data.put("ratescheme.number", rateSchemeNumber);
            data.put(ExchangeRateParamEnum.YEAR.getDataField(), yearMembersMap.get(yearNumber).getId());
            data.put("year.number", yearNumber);
            data.put(ExchangeRateParamEnum.PERIOD.getDataField(), periodMembersMap.get(periodNumber).getId());
            data.put("period.number", periodNumber);
            data.put(ExchangeRateParamEnum.SOURCE.getDataField(), currencyMembersMap.get(sourceNumber).getId());
            data.put("source.number", sourceNumber);
            data.put(ExchangeRateParamEnum.TARGET.getDataField(), currencyMembersMap.get(targetNumber).getId());
            data.put("target.number", targetNumber);
            // Each rate is scaled by ExchangeRateHelper to the row's precision before it is
            // stored, and the precision itself is stored alongside.
            data.put("beginyear", ExchangeRateHelper.scaleBigDecimal(beginYear, precision));
            data.put("boyaveragerate", ExchangeRateHelper.scaleBigDecimal(boyAverageRate, precision));
            data.put("boyuserdefinedrate", ExchangeRateHelper.scaleBigDecimal(boyUserDefinedRate, precision));
            data.put("periodend", ExchangeRateHelper.scaleBigDecimal(periodEnd, precision));
            data.put("average", ExchangeRateHelper.scaleBigDecimal(average, precision));
            data.put("userdefine", ExchangeRateHelper.scaleBigDecimal(userDefine, precision));
            data.put("precision", precision);
            return data;
        } catch (Exception e) {
            // Any failure while building the map is rethrown wrapped, so the row error message is
            // the wrapper's text, which includes the cause.
            throw new RuntimeException(e);
        }
    }

    /**
     * Rejects, in this order, an empty number, a number containing a carriage return, line feed or
     * space, and a number that is not a key of the given member map; headName only names the
     * column in the messages.
     */
    private static void checkMember(String headNumber, String headName, Map<String, MemberBean> periodMembersMap) {
        isFalse(StringUtils.isEmpty(headNumber), () -> ResManager.loadKDString("“%s”编码为空，或不是文本内容。",
                "ExchangeRateExcelImportHandler_14", "epm-emr-business", headName));
        isFalse(StringUtils.containsAny(headNumber, "\r", "\n", " "), () -> ResManager.loadKDString("请重新输入“%s”编码，" +
                "不能输入换行符或空格。", "ExchangeRateExcelImportHandler_15", "epm-emr-business", headName));
        isTrue(periodMembersMap.containsKey(headNumber), () -> ResManager.loadKDString("“%s”编码不存在。",
                "ExchangeRateExcelImportHandler_16", "epm-emr-business", headName));
    }

    /**
     * Converts cell text by data type: blank text becomes 0, 0L, BigDecimal.ZERO, or null for
     * dates, and any other type returns the text unchanged. A parse failure, such as "1.5" read as
     * INTEGER, becomes a KDBizException naming the column and the type's description.
     */
    private Object convertValue(String name, BizModelErDataTypeEnum type, String value) {
        try {
            Object originValue;
            switch (type) {
                case INTEGER:
                    originValue = StringUtils.isBlank(value) ? 0 : Integer.parseInt(value);
                    break;
                case LONG:
                    originValue = StringUtils.isBlank(value) ? 0L : Long.parseLong(value);
                    break;
                case NUMBER:
                case CURRENCY:
                case RATIO:
                    originValue = StringUtils.isBlank(value) ? BigDecimal.ZERO : new BigDecimal(value);
                    break;
                case DATETIME:
                    originValue = StringUtils.isBlank(value) ? null : DateTimeUtils.parseDate(value);
                    break;
                default:
                    originValue = value;
                    break;
            }

            return originValue;
        }catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("“%1$s”的类型是“%2$s”，请检查数据的正确性。",
                    "ExchangeRateExcelImportHandler_17", "epm-emr-business", name, type.getDesc().loadKDString()));
        }
    }


    /**
     * Persists the imported maps: rows are grouped by scheme id, matched against the stored rates
     * of those schemes that also satisfy the filter map, and split into updates and inserts.
     */
    public void save(List<Map<String, Object>> maps) {
        Map<String, Long> filterMap = this.getContext().getFilterMap();
        // Rows whose rateschemeid converts to 0 are dropped before grouping.
        Map<Long, List<Map<String, Object>>> rateSchemeIdMap = maps.stream()
                .filter(map -> LongUtil.toLong(map.get("rateschemeid")) != 0)
                .collect(Collectors.groupingBy(map -> LongUtil.toLong(map.get("rateschemeid"))));
        // 查询数据
        QFilter qFilter = new QFilter("ratescheme", "in", rateSchemeIdMap.keySet());
        // Stored rates are narrowed by the same filter fields that transDataList applies, and they
        // load ordered by eseq.
        for (Map.Entry<String, Long> entry : filterMap.entrySet()) {
            Long value = entry.getValue();
            if (IDUtils.isNotNull(value)) {
                String dataField = ExchangeRateParamEnum.getEnumByCode(entry.getKey()).getDataField();
                qFilter.and(new QFilter(dataField, "=", value));
            }
        }
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("emr_exchangerate",
                "id,ratescheme.id,source.number,target.number,source_id,target_id,year_id,period_id,beginyear,boyaveragerate,boyuserdefinedrate,periodend,average,userdefine,precision,modifier,modifytime,eseq",
                qFilter.toArray(), "eseq");
        // Groups the stored rates by scheme id so that each imported group is compared only with
        // its own scheme's records.
        Map<Long, List<DynamicObject>> dbRateSchemeIdMap = Arrays.stream(dynamicObjects)
                .collect(Collectors.groupingBy(d -> d.getLong("ratescheme.id")));
        // 更新的数据
        List<DynamicObject> needUpdateRates = new ArrayList<>(16);
        // 新增的数据
        List<DynamicObject> needSaveRates = new ArrayList<>(16);
        Long userId = this.getContext().getUserId();
        for (Map.Entry<Long, List<Map<String, Object>>> entry : rateSchemeIdMap.entrySet()) {
            Long rateSchemeId = entry.getKey();
            List<Map<String, Object>> dataList = entry.getValue();
            // A scheme with no stored rates gets an empty list, so all of its rows become inserts.
            // The Collectors.toMap below has no merge function and throws IllegalStateException if
            // two stored rates share a key.
            List<DynamicObject> dbExchangeRateList = dbRateSchemeIdMap.getOrDefault(rateSchemeId, Collections.emptyList());
            // In ADD mode numbering continues after the scheme's stored rows; in other modes it
            // restarts at 0. With 3 stored rows and two imported rows, ADD gives eseq 3 and 4 and
            // other modes give 0 and 1, for updated and new rows alike.
            int seq = this.getOperateType() == MemberOperEnum.ADD ? dbExchangeRateList.size() : 0;
            // 按 年|期间|源币|目标币 索引已有汇率
            Map<String, DynamicObject> unikeyMap = dbExchangeRateList.stream()
                    .collect(Collectors.toMap(d -> d.getString(ExchangeRateParamEnum.YEAR.getDataField()) + "|" +
                                    d.getString(ExchangeRateParamEnum.PERIOD.getDataField()) + "|" +
                                    d.getString(ExchangeRateParamEnum.SOURCE.getDataField()) + "|" +
                                    d.getString(ExchangeRateParamEnum.TARGET.getDataField()),
                            Function.identity()));
            for (Map<String, Object> dataMap : dataList) {
                // Built from the same four fields, in the same order and with | separators, as the
                // stored key; an import row updates a stored rate only when both keys render as
                // the same text.
                String unikey = dataMap.get(ExchangeRateParamEnum.YEAR.getDataField()) + "|" +
                        dataMap.get(ExchangeRateParamEnum.PERIOD.getDataField()) + "|" +
                        dataMap.get(ExchangeRateParamEnum.SOURCE.getDataField()) + "|" +
                        dataMap.get(ExchangeRateParamEnum.TARGET.getDataField());
                DynamicObject dynamicObject = unikeyMap.get(unikey);
                DynamicObject newExchangeRate = BusinessDataServiceHelper.newDynamicObject("emr_exchangerate");
                // A matched record keeps its members and scheme and takes only the new rates,
                // precision, sequence, modifier and modify time.
                if (dynamicObject != null) {
                    dynamicObject.set("beginyear", dataMap.get("beginyear"));
                    dynamicObject.set("boyaveragerate", dataMap.get("boyaveragerate"));
                    dynamicObject.set("boyuserdefinedrate", dataMap.get("boyuserdefinedrate"));
                    dynamicObject.set("periodend", dataMap.get("periodend"));
                    dynamicObject.set("average", dataMap.get("average"));
                    dynamicObject.set("userdefine", dataMap.get("userdefine"));
                    dynamicObject.set("precision", dataMap.get("precision"));
                    // 序号递增
                    dynamicObject.set("eseq", seq++);
                    dynamicObject.set("modifier", userId);
                    dynamicObject.set("modifytime", TimeServiceHelper.now());
                    needUpdateRates.add(dynamicObject);
                } else {
                    // A new record gets the member ids, rates, precision, sequence and scheme id;
                    // no modifier fields are set on it here.
                    newExchangeRate.set(ExchangeRateParamEnum.YEAR.getDataField(),
                            dataMap.get(ExchangeRateParamEnum.YEAR.getDataField()));
                    newExchangeRate.set(ExchangeRateParamEnum.PERIOD.getDataField(),
                            dataMap.get(ExchangeRateParamEnum.PERIOD.getDataField()));
                    newExchangeRate.set(ExchangeRateParamEnum.SOURCE.getDataField(),
                            dataMap.get(ExchangeRateParamEnum.SOURCE.getDataField()));
                    newExchangeRate.set(ExchangeRateParamEnum.TARGET.getDataField(),
                            dataMap.get(ExchangeRateParamEnum.TARGET.getDataField()));
                    newExchangeRate.set("beginyear", dataMap.get("beginyear"));
                    newExchangeRate.set("boyaveragerate", dataMap.get("boyaveragerate"));
                    newExchangeRate.set("boyuserdefinedrate", dataMap.get("boyuserdefinedrate"));
                    newExchangeRate.set("periodend", dataMap.get("periodend"));
                    newExchangeRate.set("average", dataMap.get("average"));
                    newExchangeRate.set("userdefine", dataMap.get("userdefine"));
                    newExchangeRate.set("precision", dataMap.get("precision"));
                    // 序号递增
                    newExchangeRate.set("eseq", seq++);
                    newExchangeRate.set("ratescheme_id", rateSchemeId);
                    needSaveRates.add(newExchangeRate);
                }
            }
        }

        // Updates and inserts run in one transaction. Any Throwable marks it for rollback and is
        // rethrown as a KDBizException carrying a message from ThrowableHelper, and
        // try-with-resources closes the handle.
        try (TXHandle tx = TX.required("exchangeRate_actionSave")) {
            try {
                SaveServiceHelper.update(needUpdateRates.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(needSaveRates.toArray(new DynamicObject[0]));
            } catch (Throwable e) {
                tx.markRollback();
                throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
            }
        }
    }

    private MemberOperEnum getOperateType() {
        return this.getContext().getOperationType();
    }

    /**
     * A null value is skipped, and zero is accepted; only a negative value fails.
     */
    private static void checkRate(String headName, BigDecimal value) {
        if (value != null) {
            isFalse(value.compareTo(BigDecimal.ZERO) < 0,
                    () -> ResManager.loadKDString("“%s”输入的数值应大于或等于0。",
                            "ExchangeRateExcelImportHandler_19", "epm-emr-business", headName));
        }
    }
}

/*
 * Checks edited exchange-rate grid rows and turns them into records to insert, update or delete,
 * plus small form helpers. Grid rows hold dimension references under keys prefixed with "entry_".
 * A dimension that is not shown as a column (absent from the list-field set) is taken from
 * filterMap instead. checkBeforeSave and checkRepetition look for rows with the same dimension
 * combination. isSkipRow drops rows missing a shown year, period, source or target. arrangeRate
 * matches the remaining rows against stored records of the scheme, rounding each rate to the row's
 * precision.
 */
package kd.epm.emr.business.exchangerate;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.epbs.business.page.model.Element;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.QFBuilder;

public class ExchangeRateHelper {
    /**
     * Codes of the four dimensions a row needs. isSkipRow only tests those that are also grid
     * columns.
     */
    private static final Set<String> MUST_RECORDCOLUMS = Sets.newHashSet(ExchangeRateParamEnum.YEAR.getCode(), ExchangeRateParamEnum.PERIOD.getCode(), ExchangeRateParamEnum.SOURCE.getCode(), ExchangeRateParamEnum.TARGET.getCode());
    public static final String ENTRY_PREFIX = "entry_";

    /**
     * 保存前检查数据合法性
     *
     * @param nowRateColl  界面上的汇率数据
     * @param filterMap    过滤条件
     * @param listFiledsSet 列表字段
     * @return
     */
    public static String checkBeforeSave(DynamicObjectCollection nowRateColl, Map<String, Long> filterMap, LinkedHashSet<String> listFiledsSet) {
        // Maps a row's combined key to the counter value of the first row that produced it.
        Map<String, Integer> existKeyMap = new HashMap<>(nowRateColl.size());
        // i advances only for rows that are not skipped, so reported row numbers count kept rows.
        // If grid row 1 is skipped, grid row 2 is reported as row 1.
        int i = 0;

        StringBuilder filterKey = new StringBuilder();
        // filterKey is the same for every row, so it never tells rows apart; only the listed field
        // ids below do.
        for (Map.Entry<String, Long> entry : filterMap.entrySet()) {
            filterKey.append(entry.getKey()).append("|").append(entry.getValue());
        }

        for (DynamicObject row : nowRateColl) {

            // Skipped rows escape both the duplicate test and the precision test.
            if (isSkipRow(row,listFiledsSet)) {
                continue;
            }

            StringBuilder unikey = new StringBuilder();
            unikey.append(filterKey);
            // Ids are appended in listFiledsSet order without separators, so the key depends on
            // that iteration order.
            for (String listField : listFiledsSet) {
                unikey.append(row.getString(ExchangeRateHelper.ENTRY_PREFIX + listField + ".id"));
            }

            String unikeyString = unikey.toString();
            if (existKeyMap.containsKey(unikeyString)) {
                // Stops at the first repeat and gives both 1-based positions. For example, a key
                // first seen at i = 0 and repeated at i = 2 reports rows 1 and 3.
                return String.format(ResManager.loadKDString("第%1$s行与%2$s行重复，请检查。", "ExchangeRateHelper_1", "epm-emr-business"),existKeyMap.get(unikeyString) + 1, i + 1);
            }

            // 校验精度不能为空
            if (row.get(ExchangeRateConstant.PRECISION) == null) {
                // Tested after the duplicate check, so a row that is both a repeat and lacks
                // precision reports the repeat.
                return String.format(ResManager.loadKDString("第%s行的精度不能为空。", "ExchangeRateHelper_2", "epm-emr-business"), i + 1);
            }

            // The key is stored only once the row has passed both checks.
            existKeyMap.put(unikeyString, i);
            i++;
        }
        // null means every kept row passed.
        return null;
    }

    public static boolean isSkipRow(DynamicObject row, LinkedHashSet<String> listFiledsSet) {
        // Dimensions that are not columns are ignored here because filterMap supplies them. One
        // null among the shown ones is enough to skip the row.
        for (String property : MUST_RECORDCOLUMS) {
            // 如果必填字段不在列表字段中，不进行判断
            if (listFiledsSet.contains(property) && row.get(ExchangeRateHelper.ENTRY_PREFIX + property) == null) {
                // 年、期间、源货币id、目标货币id其中任意字段没有值，不处理
                return true;
            }
        }
        return false;
    }

    /**
     * 编辑字段，调整汇率数据
     *
     * @param user        用户
     * @param nowRateColl  界面上的汇率数据
     * @param needSaveRates 需要保存的汇率数据
     * @param needUpdateRates 需要修改的汇率数据
     * @param needDelRateIds 需要删除的汇率数据
     * @param rateSchemeId 汇率方案id
     * @param filterMap    过滤条件map
     * @param listFieldsSet 列表字段
     */
    public static void arrangeRate(DynamicObject user, DynamicObjectCollection nowRateColl, Set<DynamicObject> needSaveRates, Set<DynamicObject> needUpdateRates, Set<Long> needDelRateIds, Long rateSchemeId, Map<String, Long> filterMap, LinkedHashSet<String> listFieldsSet) {
        // 查询出表里的汇率数据
        QFBuilder qfBuilder = new QFBuilder("ratescheme_id", "=", rateSchemeId);
        // Loads the scheme's stored records, narrowed by the same filterMap the grid was built
        // from.
        ExchangeRateService.addQfBuilderByFilterMap(filterMap, qfBuilder);
        DynamicObject[] dbExchangeRates = BusinessDataServiceHelper.load("emr_exchangerate",
                ExchangeRateConstant.QUERY_EXCHANGERATE_SELECT,
                qfBuilder.toArray());
        // A null load result gives an empty map, which sends every grid row down the insert
        // branch.
        Map<Long, DynamicObject> dbExchangeRateMap = dbExchangeRates == null ? Collections.emptyMap() : Arrays.stream(dbExchangeRates).collect(Collectors.toMap(d -> d.getLong("id"), Function.identity()));
        // 默认表中的数据都删除，后面再移除无需删除的数据
        needDelRateIds.addAll(dbExchangeRateMap.keySet());
        // Every stored id was queued for deletion just above, and each one matched by a grid row
        // is removed again below. seq numbers the kept rows from 1 in grid order, covering both
        // updates and inserts.
        int seq = 1;
        for (DynamicObject nowExchangeRate : nowRateColl) {

            // 跳过必填字段没值的行
            if (isSkipRow(nowExchangeRate,listFieldsSet)) {
                // A skipped row's stored record keeps its id in needDelRateIds, so it ends up
                // deleted.
                continue;
            }

            // 获取行的选中的字段值，待保存的时候使用
            Long rateId = nowExchangeRate.getLong("id");
            // Precision is read here without a null check; checkBeforeSave is the method that
            // reports rows with no precision.
            int precision = nowExchangeRate.getInt(ExchangeRateConstant.PRECISION);
            // A shown dimension comes from the row's entry_*_id field; otherwise filterMap
            // supplies it under "year", "period", "source" or "target". Unboxing a missing map
            // entry into a long throws NullPointerException.
            long yearId = listFieldsSet.contains(ExchangeRateParamEnum.YEAR.getCode()) ? nowExchangeRate.getLong(ENTRY_PREFIX + "year_id") : filterMap.get("year");
            long periodId = listFieldsSet.contains(ExchangeRateParamEnum.PERIOD.getCode()) ? nowExchangeRate.getLong(ENTRY_PREFIX + "period_id") : filterMap.get("period");
            long sourceId = listFieldsSet.contains(ExchangeRateParamEnum.SOURCE.getCode()) ? nowExchangeRate.getLong(ENTRY_PREFIX + "source_id") : filterMap.get("source");
            long targetId = listFieldsSet.contains(ExchangeRateParamEnum.TARGET.getCode()) ? nowExchangeRate.getLong(ENTRY_PREFIX + "target_id") : filterMap.get("target");

            // Each rate is rounded HALF_UP to the row's precision. For example, 6.12345 with
            // precision 4 becomes 6.1235, and null rates stay null.
            BigDecimal beginYear = scaleBigDecimal(nowExchangeRate.getBigDecimal(ExchangeRateConstant.BEGIN_YEAR), precision);
            BigDecimal boyAverageRate = scaleBigDecimal(nowExchangeRate.getBigDecimal(ExchangeRateConstant.BOYAVERAGERATE), precision);
            BigDecimal boyUserDefinedRate = scaleBigDecimal(nowExchangeRate.getBigDecimal(ExchangeRateConstant.BOYUSERDEFINEDRATE), precision);
            BigDecimal periodEnd = scaleBigDecimal(nowExchangeRate.getBigDecimal(ExchangeRateConstant.PERIODEND), precision);
            BigDecimal average = scaleBigDecimal(nowExchangeRate.getBigDecimal(ExchangeRateConstant.AVERAGE), precision);
            BigDecimal userDefine = scaleBigDecimal(nowExchangeRate.getBigDecimal(ExchangeRateConstant.USERDEFINE), precision);
            // 如果原数据中存在，则更新并移除不改处理的数据
            if (dbExchangeRateMap.containsKey(rateId)) {
                // Matched by id: the loaded record is overwritten with the screen values, stamped
                // with modifier and time, and kept out of the delete set.
                DynamicObject dynamicObject = dbExchangeRateMap.get(rateId);
                // 把界面上的数据放进去，重新计算顺序
                dynamicObject.set(ExchangeRateParamEnum.YEAR.getDataField(), yearId);
                dynamicObject.set(ExchangeRateParamEnum.PERIOD.getDataField(), periodId);
                dynamicObject.set(ExchangeRateParamEnum.SOURCE.getDataField(), sourceId);
                dynamicObject.set(ExchangeRateParamEnum.TARGET.getDataField(), targetId);

                dynamicObject.set(ExchangeRateConstant.BEGIN_YEAR, beginYear);
                dynamicObject.set(ExchangeRateConstant.BOYAVERAGERATE, boyAverageRate);
                dynamicObject.set(ExchangeRateConstant.BOYUSERDEFINEDRATE, boyUserDefinedRate);
                dynamicObject.set(ExchangeRateConstant.PERIODEND, periodEnd);
                dynamicObject.set(ExchangeRateConstant.AVERAGE, average);
                dynamicObject.set(ExchangeRateConstant.USERDEFINE, userDefine);
                dynamicObject.set(ExchangeRateConstant.PRECISION, precision);

                // 修改修改人和修改时间
                dynamicObject.set("modifier", user);
                dynamicObject.set("modifytime", TimeServiceHelper.now());
                dynamicObject.set("eseq", seq++);
                needUpdateRates.add(dynamicObject);
                needDelRateIds.remove(rateId);
            } else {
                // There is no id in the map: a new record is built with creator, create time and
                // scheme id. Its own id is not set here.
                DynamicObject newExchangeRate = BusinessDataServiceHelper.newDynamicObject("emr_exchangerate");
                newExchangeRate.set(ExchangeRateParamEnum.SOURCE.getDataField(), sourceId);
                newExchangeRate.set(ExchangeRateParamEnum.TARGET.getDataField(), targetId);
                newExchangeRate.set(ExchangeRateConstant.BEGIN_YEAR, beginYear);
                newExchangeRate.set(ExchangeRateConstant.BOYAVERAGERATE, boyAverageRate);
                newExchangeRate.set(ExchangeRateConstant.BOYUSERDEFINEDRATE, boyUserDefinedRate);
                newExchangeRate.set(ExchangeRateConstant.PERIODEND, periodEnd);
                newExchangeRate.set(ExchangeRateConstant.AVERAGE, average);
                newExchangeRate.set(ExchangeRateConstant.USERDEFINE, userDefine);
                newExchangeRate.set(ExchangeRateConstant.PRECISION, precision);
                newExchangeRate.set("eseq", seq++);

                // 新增设置创建人、创建时间、汇率方案ID, 年、期、源/目标币种
                newExchangeRate.set("creator", user);
                newExchangeRate.set("createtime", TimeServiceHelper.now());
                newExchangeRate.set("ratescheme_id", rateSchemeId);
                newExchangeRate.set(ExchangeRateParamEnum.YEAR.getDataField(), yearId);
                newExchangeRate.set(ExchangeRateParamEnum.PERIOD.getDataField(), periodId);
                needSaveRates.add(newExchangeRate);

            }
        }
    }

    /**
     * 按照指定精度设置值
     *
     * @param value       值
     * @param scale       精度
     * @return
     */
    public static BigDecimal scaleBigDecimal(BigDecimal value, int scale) {
        // setScale with HALF_UP rounds ties away from zero, so 1.005 at scale 2 becomes 1.01 and
        // -1.005 becomes -1.01.
        if (value == null) {
            return null;
        }
        return value.setScale(scale, RoundingMode.HALF_UP);
    }

    /**
     * 判断是否重复 true , false
     *
     * @param entryentitycolls
     * @param currenytypeset
     * @param row
     * @param currentrow
     * @return
     */
    public static Boolean checkRepetition(DynamicObjectCollection entryentitycolls, LinkedHashSet<String> currenytypeset, DynamicObject row, int currentrow) {
        // Builds the key for the given row. If any listed dimension id is empty by IDUtils.isNull,
        // it returns false without comparing.
        StringBuilder unikey = new StringBuilder();
        for (String listField : currenytypeset) {
            long dynId = row.getLong(ExchangeRateHelper.ENTRY_PREFIX + listField + ".id");
            if (IDUtils.isNull(dynId)) {
                //不需要做最新复制的校验
                return false;
            }
            unikey.append(dynId);
        }

        int rowIndex = 0;
        // For the other rows, empty ids are skipped rather than ending the comparison, so a partly
        // filled row yields a shorter key.
        for (DynamicObject rowObj : entryentitycolls) {
            StringBuilder tempUnikey = new StringBuilder();
            for (String listField : currenytypeset) {
                long dynId = rowObj.getLong(ExchangeRateHelper.ENTRY_PREFIX + listField + ".id");
                if (IDUtils.isNull(dynId)) {
                    //不需要做最新复制的校验
                    continue;
                }
                tempUnikey.append(dynId);
            }
            // contentEquals compares the String with the builder's current text. Index currentrow
            // is excluded so the row is not matched against itself; the first other match returns
            // true.
            if (unikey.toString().contentEquals(tempUnikey) && currentrow != rowIndex) {
                return true;
            }
            rowIndex++;
        }
        return false;
    }

    public static void setCustomStyle(Element element) {
        // Registers a callback run on the element's control. The control is cast to FieldAp, so
        // any other control type would throw ClassCastException. It sets the label to 150px and
        // the width to 250px, aligns left at font size 12, fires update events and turns off
        // quick-add.
        element.setCustomStyle(control -> {
            FieldAp newfilap = (FieldAp)control;
            newfilap.setLabelWidth(new LocaleString("150px"));
            newfilap.setQuickAddNew(false);
            newfilap.setFireUpdEvt(true);
            newfilap.setFieldTextAlign("left");
            newfilap.setTextAlign("left");
            newfilap.setAlignSelf("left");
            newfilap.setWidth(new LocaleString("250px"));
            newfilap.setFieldFontSize(12);
            newfilap.setFontSize(12);
            newfilap.setLabelDirection("");
            newfilap.setStyle(getDefaultStyle());
        });
    }

    private static Style getDefaultStyle() {
        // The margin is 20px on the left, 10px at the bottom and 1px at the top and right.
        Style style = new Style();
        Margin margin = new Margin();
        margin.setRight("1px");
        margin.setLeft("20px");
        margin.setTop("1px");
        margin.setBottom("10px");
        style.setMargin(margin);
        return style;
    }


    /**
     * 获取币种ID
     * @param key
     * @param filterMap
     * @param row
     * @return
     */
    public static Long getCurrencyId(String key, Map<String, Long> filterMap, DynamicObject row) {
        // A key present in filterMap wins, even if its value is null. Otherwise the referenced
        // object under entry_ plus key supplies its id, and 0 is returned when there is none.
        Long currencyId;
        if (filterMap.containsKey(key)) {
            currencyId = filterMap.get(key);
        }else{
            DynamicObject dynamicObject = ((DynamicObject) row.get(ENTRY_PREFIX + key));
            currencyId = dynamicObject == null ? 0L : dynamicObject.getLong("id");
        }
        return currencyId;
    }
}

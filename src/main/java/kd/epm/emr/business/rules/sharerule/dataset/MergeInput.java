/*
 * Expands each source row against the factor rows of every group whose key it matches. Each match
 * yields one merged row per factor row, with every source metric multiplied by that factor's
 * $ratio and rounded to the scale. Factor rows are first bucketed by group key. A
 * rounding-difference strategy then picks, per group, the row that absorbs the rounding remainder,
 * and the whole source is rescanned once per group. init builds a plain joined layout; debugInit
 * builds the target model's debug layout with raw columns, a row colour, an optional row cap, a
 * metric sum row and, on request, the source rows no group matched.
 */
package kd.epm.emr.business.rules.sharerule.dataset;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.algo.CustomizedInput;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.emr.business.enums.ShareRuleModelMappingEnum;
import kd.epm.emr.business.enums.ShareRuleTailProcessMethodEnum;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleTargetModel;
import kd.epm.emr.business.rules.sharerule.strategy.RoundingDifferenceStrategy;
import kd.epm.emr.business.rules.sharerule.utils.ShareRuleHelper;
import kd.epm.emr.business.rules.utils.RuleUtil;
import kd.epm.epbs.business.rules.support.dataset.CommonInput;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.util.ArrayUtils;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.NumberUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 分摊输入--因子分录展开
 *
 */
public class MergeInput implements CustomizedInput {
    private static final Log LOG = LogFactory.getLog(MergeInput.class);
    /**
     * Layout of the merged rows, set by init, debugInit or setRowMeta; it is also used to resolve
     * field indexes and data types while matching and while building no-hit rows.
     */
    private RowMeta rowMeta;
    /**
     * Expanded output rows, appended one source row's expansion at a time; createIterator and
     * getRows expose this list directly, and close replaces it with null.
     */
    private List<Object[]> rows = new ArrayList<>();
    /**
     * Source metric field numbers without alias; each is looked up with the SOURCE alias to find
     * the column whose value gets scaled by $ratio.
     */
    private Collection<String> metricNumbers;
    /**
     * Decimal places for scaled metrics; null makes getScale fall back to 15.
     */
    private Integer scale;
    /**
     * Chooses the rounding-difference strategy through ShareRuleHelper; when no strategy comes
     * back, every group gets index -1 and no remainder is moved.
     */
    private ShareRuleTailProcessMethodEnum tailProcessMethodEnum = ShareRuleTailProcessMethodEnum.NOT_HANDLE;

    /**
     * 来源业务模型
     */
    private BizModelBean sourceBizModelBean;

    /**
     * 是否开启调试模式
     */
    private boolean isDebug;

    /**
     * 调试模式下是否已达到行数上限
     */
    private boolean reachLimitSize;

    /**
     * Only the first constructor sets this; debugInit dereferences it without a check, while init
     * checks it for null before collecting no-hit rows.
     */
    private ShareRuleTargetModel shareRuleTargetModel;

    /**
     * 无因子命中的原始数据，仅在 keepNoHitSourceData=1 时填充
     */
    private List<Object[]> noHitRows;

    /**
     * 指标合计行：累加分摊后的指标值及原始来源指标值
     */
    private Object[] sumRow;

    /**
     * Takes metric numbers, scale and source business model from the target model; this is the
     * only constructor after which debugInit can run.
     */
    public MergeInput(ShareRuleTargetModel shareRuleTargetModel, ShareRuleTailProcessMethodEnum tailProcessMethodEnum) {
        this.shareRuleTargetModel = shareRuleTargetModel;
        this.metricNumbers = shareRuleTargetModel.getSourceMetricNumbers();
        this.scale = shareRuleTargetModel.getScale();
        this.tailProcessMethodEnum = tailProcessMethodEnum;
        sourceBizModelBean = shareRuleTargetModel.getShareRuleBaseModel().getSourceBizModelBean();
    }

    /**
     * Leaves scale null, so shares use 15 decimals, and keeps the tail method at NOT_HANDLE. Call
     * setSourceBizModelBean before init whenever group keys filter on source fields, because
     * matching reads isMultiModel from it.
     */
    public MergeInput(Collection<String> metricNumbers) {
        this.metricNumbers = metricNumbers;
    }

    /**
     * Same as the metric-only constructor, plus an explicit scale and rounding-difference method;
     * sourceBizModelBean still has to be set separately.
     */
    public MergeInput(Collection<String> metricNumbers, Integer scale, ShareRuleTailProcessMethodEnum tailProcessMethodEnum) {
        this.metricNumbers = metricNumbers;
        this.scale = scale;
        this.tailProcessMethodEnum = tailProcessMethodEnum;
    }

    /**
     * Builds the debug layout, expands the rows, and fills sumRow and, on request, noHitRows. Keys
     * are alias plus field name. Source and factor entries hold the column position inside their
     * own input row. For source fields this equals the merged position; factor fields are shifted
     * by the source width when rows are copied. HIDDEN entries hold the merged position directly.
     */
    public void debugInit(CustomizedInput source, CustomizedInput factor) {
        RowMeta sourceRowMeta = source.getRowMeta();
        RowMeta factorRowMeta = factor.getRowMeta();

        //字段名与索引
        Map<String, Integer> fieldNameIndexMap = Maps.newLinkedHashMapWithExpectedSize(sourceRowMeta.getFieldCount() + factorRowMeta.getFieldCount());
        //字段名与数据类型
        Map<String, DataType> fieldNameDatTypeMap = Maps.newLinkedHashMapWithExpectedSize(sourceRowMeta.getFieldCount() + factorRowMeta.getFieldCount());

        // Insertion order of source fields, then factor fields, then debug fields becomes the
        // column order of rowMeta. This matches the later copy of the source row followed by the
        // factor row.
        for (Field field : sourceRowMeta.getFields()) {
            Integer i = sourceRowMeta.getFieldIndex(field.getName());
            fieldNameIndexMap.putIfAbsent(ShareRuleModelMappingEnum.SOURCE.getAlias() + field.getName(), i);
            fieldNameDatTypeMap.putIfAbsent(ShareRuleModelMappingEnum.SOURCE.getAlias() + field.getName(), sourceRowMeta.getFieldDataType(i));
        }

        for (Field field : factorRowMeta.getFields()) {
            Integer i = factorRowMeta.getFieldIndex(field.getName());
            fieldNameIndexMap.putIfAbsent(ShareRuleModelMappingEnum.FACTOR.getAlias() + field.getName(), i);
            fieldNameDatTypeMap.putIfAbsent(ShareRuleModelMappingEnum.FACTOR.getAlias() + field.getName(), factorRowMeta.getFieldDataType(i));
        }

        RowMeta targetRowMeta = shareRuleTargetModel.getRowMeta();
        for (Field field : targetRowMeta.getFields()) {
            // Only fields the target model flags as debug fields add columns. RAW_SOURCE and
            // RAW_FACTOR names are stripped of their alias to find the original column. HIDDEN
            // names get the next free position as a string column.
            if (shareRuleTargetModel.isDebugField(field.getName())) {
                if (field.getName().startsWith(ShareRuleModelMappingEnum.RAW_SOURCE.getAlias())) {
                    Integer i = sourceRowMeta.getFieldIndex(field.getName().substring(ShareRuleModelMappingEnum.RAW_SOURCE.getAlias().length()));
                    fieldNameIndexMap.putIfAbsent(field.getName(), i);
                    fieldNameDatTypeMap.putIfAbsent(field.getName(), sourceRowMeta.getFieldDataType(i));
                }

                if (field.getName().startsWith(ShareRuleModelMappingEnum.RAW_FACTOR.getAlias())) {
                    Integer i = factorRowMeta.getFieldIndex(field.getName().substring(ShareRuleModelMappingEnum.RAW_FACTOR.getAlias().length()));
                    fieldNameIndexMap.putIfAbsent(field.getName(), i);
                    fieldNameDatTypeMap.putIfAbsent(field.getName(), factorRowMeta.getFieldDataType(i));
                }

                if (field.getName().startsWith(ShareRuleModelMappingEnum.HIDDEN.getAlias())) {
                    // For a new key, size() before insertion equals the position this entry takes
                    // in rowMeta, so the colour column lands after all earlier entries.
                    fieldNameIndexMap.putIfAbsent(field.getName(), fieldNameIndexMap.size());
                    fieldNameDatTypeMap.putIfAbsent(field.getName(), DataType.StringType);
                }
            }
        }

        //$ratio和$groupKey都要有的是分组分摊规则；$ratio和$groupKey其中一个没有的是非分组规则
        boolean isGroup = fieldNameIndexMap.containsKey(ShareRuleModelMappingEnum.FACTOR.getAlias() + "$ratio")
                && fieldNameIndexMap.containsKey(ShareRuleModelMappingEnum.FACTOR.getAlias() + "$groupKey");

        this.rowMeta = RowMetaFactory.createRowMeta(fieldNameDatTypeMap.keySet().toArray(new String[0]), fieldNameDatTypeMap.values().toArray(new DataType[0]));

        RoundingDifferenceStrategy strategy = ShareRuleHelper.getStrategy(this.tailProcessMethodEnum);

        //factor根据组对应的roundingDifferenceIndex
        //<groupKey, List<row>>
        Map<String, List<Object[]>> groupKeyRowsMap = new HashMap<>(8);

        // When the factor lacks either $ratio or $groupKey, nothing is bucketed and no group is
        // expanded, so rows stays empty. With keepNoHitSourceData set, every source row then ends
        // up in noHitRows.
        factor.createIterator().forEachRemaining(row -> {
            if (isGroup) { //可以分组，必定拥有$ratio和$groupKey
                String groupKey = (String) row[fieldNameIndexMap.get(ShareRuleModelMappingEnum.FACTOR.getAlias() + "$groupKey")];
                groupKeyRowsMap.computeIfAbsent(groupKey, k -> new ArrayList<>(10)).add(row);
            }
        });

        //<groupKey, roundingDifferenceIndex>
        Map<String, Integer> groupRoundingDifferenceIndexMap = Maps.newHashMapWithExpectedSize(groupKeyRowsMap.size());
        // The strategy sees only one group's factor rows, with the factor row meta. It returns the
        // position within that list of the row that takes the rounding remainder; -1 disables
        // redistribution for the group.
        groupKeyRowsMap.forEach((k, rows) -> groupRoundingDifferenceIndexMap.put(k, strategy == null ? Integer.valueOf(-1) : strategy.handleRoundingDifference(new CommonInput(rows, factor.getRowMeta()))));

        List<Integer> sourceMetricIndexes = new ArrayList<>(metricNumbers.size());

        //原始来源指标索引 -> 来源指标索引
        Map<Integer, Integer> originalMetricIndexes = Maps.newHashMapWithExpectedSize(metricNumbers.size());

        // For each metric, pairs the merged column of its RAW_SOURCE copy with its scaled SOURCE
        // column, so sumRow can hold original and allocated totals side by side.
        for (String metricNumber : metricNumbers) {
            Integer sourceFieldIndex = fieldNameIndexMap.get(ShareRuleModelMappingEnum.SOURCE.getAlias() + metricNumber);
            int rawSourceFieldIndex = this.rowMeta.getFieldIndex(ShareRuleModelMappingEnum.RAW_SOURCE.getAlias() + metricNumber);
            originalMetricIndexes.put(rawSourceFieldIndex, sourceFieldIndex);
            sourceMetricIndexes.add(sourceFieldIndex);
        }

        // Sized to the full merged layout; only metric and raw-metric slots are ever filled, the
        // rest stay null.
        this.sumRow = new Object[rowMeta.getFieldCount()];

        // 是否暗色
        final AtomicBoolean isDarkColor = new AtomicBoolean(true);

        // Each group rescans the whole source. isDarkColor is shared across groups, so the colour
        // keeps alternating from one matched source row to the next.
        groupRoundingDifferenceIndexMap.forEach((groupKey, roundingDifferenceIndex) -> {
            dealSingleGroupMergeInput(source, groupKeyRowsMap, fieldNameIndexMap, fieldNameDatTypeMap,
                    groupKey, roundingDifferenceIndex, sumRow, sourceMetricIndexes, originalMetricIndexes, isDarkColor);
        });

        // 收集未命中因子的原始源数据
        if ("1".equals(shareRuleTargetModel.getShareRuleTargetPageVo().getKeepNoHitSourceData())) {
            // Maps original source field names to their first column index, used to copy source
            // values into no-hit rows by name.
            String[] sourceFieldNames = source.getRowMeta().getFieldNames();
            Map<String, Integer> input1FieldNameIndexMap = new HashMap<>(sourceFieldNames.length);
            for (int i = 0; i < sourceFieldNames.length; i++) {
                input1FieldNameIndexMap.putIfAbsent(sourceFieldNames[i], i);
            }
            collectNoHitRows(source, groupKeyRowsMap, fieldNameIndexMap, input1FieldNameIndexMap);
        }

        // 累加命中行的指标值；未命中行同时累加指标值及原始来源值
        if (CollectionUtils.isNotEmpty(rows)) {
            // Adds the scaled shares of every expanded row. With the raw totals added per matched
            // source row during expansion, sumRow ends up with both allocated and original totals.
            rows.forEach(row -> {
                for (Integer metricIndex : sourceMetricIndexes) {
                    accumulate(metricIndex, sumRow, NumberUtil.toBigDecimal(row[metricIndex]));
                }
            });
        }

        if (CollectionUtils.isNotEmpty(noHitRows)) {
            // No-hit rows were never scaled, so their source value counts toward both totals; a
            // no-hit row with metric 50 adds 50 to the allocated slot and 50 to the raw slot.
            noHitRows.forEach(row -> {
                for (Integer metricIndex : sourceMetricIndexes) {
                    accumulate(metricIndex, sumRow, NumberUtil.toBigDecimal(row[metricIndex]));
                }
                originalMetricIndexes.forEach((rawSourceIdx, sourceIdx) ->
                        accumulate(rawSourceIdx, sumRow, NumberUtil.toBigDecimal(row[sourceIdx])));
            });
        }
    }
    /**
     * Treats an empty slot as zero and stores the running BigDecimal sum back into the same slot
     * of the given row.
     */
    private void accumulate(Integer metricIndex, Object[] mergeValue, BigDecimal bigDecimal) {
        mergeValue[metricIndex] = Optional.ofNullable(mergeValue[metricIndex]).map(v -> (BigDecimal) v).orElseGet(() -> BigDecimal.ZERO).add(bigDecimal);
    }
    /**
     * Expands one group for debugInit. It parses the group key into field/member pairs and keeps
     * source rows whose formatted values equal every member. For each kept row it builds one
     * merged row per factor row in the group.
     */
    private void dealSingleGroupMergeInput(CustomizedInput source,
                                           Map<String, List<Object[]>> groupKeyRowsMap, Map<String, Integer> fieldNameIndexMap, Map<String, DataType> fieldNameDatTypeMap,
                                           String groupKey, Integer roundingDifferenceIndex,
                                           Object[] sumRow, List<Integer> sourceMetricIndexes, Map<Integer, Integer> originalMetricIndexes,
                                           AtomicBoolean isDarkColor) {

        List<Pair<String, String>> fieldMemberPairList = new ArrayList<>(16);
        // Keys are comma-separated field|member items. An item is used only when it has a member
        // part and the field exists as a source column, so an empty or unmatched key filters
        // nothing. The -1 split limit keeps "f1|" as a pair with an empty member.
        if (StringUtils.isNotEmpty(groupKey)) {
            String[] keys = groupKey.split(",");
            for (String key : keys) {
                String[] fieldMembers = key.split("\\|", -1);
                if (fieldMembers.length > 1 && fieldNameIndexMap.containsKey(ShareRuleModelMappingEnum.SOURCE.getAlias() + fieldMembers[0])) {
                    fieldMemberPairList.add(new Pair<>(fieldMembers[0], fieldMembers[1]));
                }
            }
        }

        // Both lookups unbox directly, so the layout must contain the HIDDEN colorfield and the
        // factor $ratio entries, otherwise a NullPointerException is thrown.
        int colorIndex = fieldNameIndexMap.get(ShareRuleModelMappingEnum.HIDDEN.getAlias() + "colorfield");
        int ratioIndex = fieldNameIndexMap.get(ShareRuleModelMappingEnum.FACTOR.getAlias() + "$ratio");

        source.createIterator().forEachRemaining(sourceRow -> {
            // Once the cap is hit, every remaining source row of this group and of all later
            // groups is skipped.
            if (reachLimitSize) {
                return;
            }
            //判断是否符合source分摊规则
            for (Pair<String, String> fieldMembers : fieldMemberPairList) {
                String sourceFieldNumber = ShareRuleModelMappingEnum.SOURCE.getAlias() + fieldMembers.p1;
                if (!Objects.equals(RuleUtil.formatValue(fieldNameDatTypeMap.get(sourceFieldNumber), sourceRow[fieldNameIndexMap.get(sourceFieldNumber)], sourceBizModelBean.isMultiModel()), fieldMembers.p2)) {
                    return;
                }
            }

            // 切换颜色
            isDarkColor.set(!isDarkColor.get());

            // Running sum per metric of this source row's scaled shares; it is filled only when
            // the group has a remainder row.
            Map<Integer, BigDecimal> totalAfterScale = new HashMap<>();
            List<Object[]> fromOneInputRow = new ArrayList<>();
            // 根据groupKey 找到对应的$ratio的DataSet数据--factorRows
            List<Object[]> rows = groupKeyRowsMap.get(groupKey);

            // The check runs before any of this source row's expansion is kept. If the rows
            // already held plus this group's factor row count exceed 100000, the flag is set and
            // this row adds nothing. Example: 99990 held plus 20 factor rows stops here.
            if (isDebug && ((this.rows.size() + rows.size()) > 100000)) {
                reachLimitSize = true;
                return;
            }

            //累加原始来源指标值
            originalMetricIndexes.forEach((k, v) -> {
                // Original metric values go into the RAW_SOURCE slots of sumRow once for every
                // group this source row matches.
                accumulate(k, sumRow, NumberUtil.toBigDecimal(sourceRow[v]));
            });

            rows.forEach(row1 -> {
                // Source values come first, factor values start at the source width, and extra
                // debug columns stay null until filled below.
                Object[] mergeValues = new Object[rowMeta.getFieldCount()];
                //设置source的行
                System.arraycopy(sourceRow, 0, mergeValues, 0, sourceRow.length);
                //设置factor的行
                System.arraycopy(row1, 0, mergeValues, sourceRow.length, row1.length);

                for (Integer metricIndex : sourceMetricIndexes) {
                    // Share = source value × $ratio, rounded HALF_UP to getScale(); with scale 2,
                    // 100 × 0.3333 gives 33.33.
                    BigDecimal bigDecimal = NumberUtil.toBigDecimal(mergeValues[metricIndex]).multiply(NumberUtil.toBigDecimal(row1[ratioIndex]))
                            .setScale(getScale(), RoundingMode.HALF_UP);
                    mergeValues[metricIndex] = bigDecimal;
                    if (roundingDifferenceIndex > -1) {
                        totalAfterScale.merge(metricIndex, (BigDecimal) mergeValues[metricIndex], BigDecimal::add);
                    }
                }

                //设置行背景色
                mergeValues[colorIndex] = isDarkColor.get() ? "#F2F9FF" : "#FFFFFF";

                // Copies RAW_FACTOR and RAW_SOURCE columns from the unscaled input rows, so raw
                // metrics keep their original value. A factor field named $amortize_X overwrites
                // the factor column X with its own value.
                fieldNameIndexMap.forEach((k, v) -> {
                    if (k.startsWith(ShareRuleModelMappingEnum.RAW_FACTOR.getAlias())) {
                        mergeValues[rowMeta.getFieldIndex(k)] = row1[v];
                    }
                    if (k.startsWith(ShareRuleModelMappingEnum.RAW_SOURCE.getAlias())) {
                        mergeValues[rowMeta.getFieldIndex(k)] = sourceRow[v];
                    }
                    if (k.startsWith(ShareRuleModelMappingEnum.FACTOR.getAlias() + "$amortize_")) {
                        mergeValues[rowMeta.getFieldIndex(ShareRuleModelMappingEnum.FACTOR.getAlias() + k.substring((ShareRuleModelMappingEnum.FACTOR.getAlias() + "$amortize_").length()))] = row1[v];
                    }
                });
                fromOneInputRow.add(mergeValues);
            });

            // Moves the remainder onto the strategy's chosen row: value = source − sum of shares +
            // its own share. With source 100 and three shares of 33.33, the chosen row becomes 100
            // − 99.99 + 33.33 = 33.34, and the shares total exactly 100.
            if (roundingDifferenceIndex > -1) { //尾差计入指定行
                Object[] row = fromOneInputRow.get(roundingDifferenceIndex);
                for (Integer metricIndex : sourceMetricIndexes) {
                    if (totalAfterScale.containsKey(metricIndex)) {
                        row[metricIndex] = NumberUtil.toBigDecimal(sourceRow[metricIndex]).subtract(totalAfterScale.get(metricIndex)).add(NumberUtil.toBigDecimal(row[metricIndex]));
                    }
                }
            }

            // A source row's expansion is added as a whole, so the cap never keeps only part of
            // one row's shares.
            this.rows.addAll(fromOneInputRow);

        });
    }

    /**
     * Plain expansion without debug columns. The layout is every input1 field prefixed A. followed
     * by every input2 field prefixed B., with data types concatenated in the same order. Each
     * merged row is the two arrays joined.
     */
    public void init(CustomizedInput input1, CustomizedInput input2) {
        //字段
        String[] input1FieldNames = input1.getRowMeta().getFieldNames();
        String[] input2FieldNames = input2.getRowMeta().getFieldNames();

        List<String> fieldNameList = new ArrayList<>(input1FieldNames.length + input2FieldNames.length);

        //input1是源模型，input2是分摊规则模型(因子，包含$ratio和$groupKey)
        Map<String, Integer> input1FieldNameIndexMap = new HashMap<>(input1FieldNames.length);
        // The first index wins when a source field name repeats.
        for (int i = 0; i < input1FieldNames.length; i++) {
            String fieldName = input1FieldNames[i];
            if (!input1FieldNameIndexMap.containsKey(fieldName)) {
                input1FieldNameIndexMap.put(fieldName, i);
            }
            fieldNameList.add("A." + fieldName);
        }

        for (String fieldName : input2FieldNames) {
            fieldNameList.add("B." + fieldName);
        }

        Map<String, Integer> fieldNameIndexMap = new HashMap<>(fieldNameList.size());
        for (int i = 0; i < fieldNameList.size(); i++) {
            String key = fieldNameList.get(i);
            if (!fieldNameIndexMap.containsKey(key)) {
                fieldNameIndexMap.put(key, i);
            }
        }

        List<Integer> metricIndexes;
        // Metric numbers with no matching source column are dropped; with no metric numbers, rows
        // are only joined and nothing is scaled.
        if (CollectionUtils.isEmpty(metricNumbers)) {
            metricIndexes = new ArrayList<>(10);
        } else {
            metricIndexes = metricNumbers.stream().filter(s -> fieldNameIndexMap.containsKey(ShareRuleModelMappingEnum.SOURCE.getAlias() + s))
                    .map(s -> fieldNameIndexMap.get(ShareRuleModelMappingEnum.SOURCE.getAlias() + s)).collect(Collectors.toList());
        }

        //$ratio的索引
        int ratioIndex = fieldNameIndexMap.getOrDefault(ShareRuleModelMappingEnum.FACTOR.getAlias() + "$ratio", -1);

        //分组分摊计算使用
        int groupIndex = fieldNameIndexMap.getOrDefault(ShareRuleModelMappingEnum.FACTOR.getAlias() + "$groupKey", -1);

        String[] mergeFields = fieldNameList.toArray(new String[0]);
        DataType[] mergeDataTypes = ArrayUtils.addAll(input1.getRowMeta().getDataTypes(), input2.getRowMeta().getDataTypes());
        this.rowMeta = RowMetaFactory.createRowMeta(mergeFields, mergeDataTypes);

        RoundingDifferenceStrategy strategy = ShareRuleHelper.getStrategy(this.tailProcessMethodEnum);

        //input2根据组对应的roundingDifferenceIndex
        //<groupKey, List<row>>
        Map<String, List<Object[]>> groupKeyRowsMap = new HashMap<>(8);

        //input2最后一个字段是$groupKey
        input2.createIterator().forEachRemaining(row -> {
            // groupIndex only decides whether grouping applies; the key value itself is always
            // read from the row's last column.
            if (ratioIndex > -1 && groupIndex > -1) { //可以分组，必定拥有$ratio和$groupKey
                String groupKey = (String) row[row.length - 1];
                groupKeyRowsMap.computeIfAbsent(groupKey, k -> new ArrayList<>(16)).add(row);
            }
        });
        //<groupKey, roundingDifferenceIndex>
        Map<String, Integer> groupRoundingDifferenceIndexMap = new HashMap<>(groupKeyRowsMap.size());
        // As in debugInit, each group's factor rows give the position of its remainder row, or -1
        // when there is no strategy.
        groupKeyRowsMap.forEach((k, rows) -> groupRoundingDifferenceIndexMap.put(k, strategy == null ? Integer.valueOf(-1) : strategy.handleRoundingDifference(new CommonInput(rows, input2.getRowMeta()))));

        groupRoundingDifferenceIndexMap.forEach((groupKey, roundingDifferenceIndex) -> {
            dealSingleGroupMergeInput(input1, groupKeyRowsMap, fieldNameIndexMap, input1FieldNameIndexMap, metricIndexes, ratioIndex, groupKey, roundingDifferenceIndex);
        });

        // Runs only when the object was built from a target model that asks to keep unmatched
        // source rows.
        if (shareRuleTargetModel != null && "1".equals(shareRuleTargetModel.getShareRuleTargetPageVo().getKeepNoHitSourceData())) {
            collectNoHitRows(input1, groupKeyRowsMap, fieldNameIndexMap, input1FieldNameIndexMap);
        }

    }

    /**
     * init's expansion of one group. It filters with the same key rules as the debug variant, but
     * reads input1 columns by original name. There is no colour, raw column, cap or sum, and all
     * indexes are positions in the joined row.
     */
    private void dealSingleGroupMergeInput(CustomizedInput input1,
                                           Map<String, List<Object[]>> groupKeyRowsMap, Map<String, Integer> fieldNameIndexMap, Map<String, Integer> input1FieldNameIndexMap,
                                           List<Integer> metricIndexes, int ratioIndex, String groupKey, Integer roundingDifferenceIndex) {

        List<Pair<String, String>> fieldMemberPairList = new ArrayList<>(16);
        if (StringUtils.isNotEmpty(groupKey)) {
            String[] keys = groupKey.split(",");
            for (String key : keys) {
                String[] fieldMembers = key.split("\\|", -1);
                if (fieldMembers.length > 1 && fieldNameIndexMap.containsKey(ShareRuleModelMappingEnum.SOURCE.getAlias() + fieldMembers[0])) {
                    fieldMemberPairList.add(new Pair<>(fieldMembers[0], fieldMembers[1]));
                }
            }
        }

        input1.createIterator().forEachRemaining(row1 -> {
            //判断是否符合source分摊规则
            if (CollectionUtils.isNotEmpty(fieldMemberPairList)) {
                for (Pair<String, String> fieldMembers : fieldMemberPairList) {
                    if (!Objects.equals(RuleUtil.formatValue(rowMeta.getField(ShareRuleModelMappingEnum.SOURCE.getAlias() + fieldMembers.p1).getDataType(), row1[input1FieldNameIndexMap.get(fieldMembers.p1)], sourceBizModelBean.isMultiModel()), fieldMembers.p2)) {
                        return;
                    }
                }
            }

            Map<Integer, BigDecimal> totalAfterScale = new HashMap<>();
            List<Object[]> fromOneInputRow = new ArrayList<>();
            groupKeyRowsMap.get(groupKey).forEach(row2 -> {
                Object[] mergeValues = ArrayUtils.addAll(row1, row2);
                // Without a $ratio column, rows are joined unscaled. Groups are only bucketed when
                // $ratio exists, so this branch is taken whenever a group is expanded.
                if (ratioIndex > -1) {
                    for (Integer metricIndex : metricIndexes) {
                        mergeValues[metricIndex] = NumberUtil.toBigDecimal(mergeValues[metricIndex]).multiply(NumberUtil.toBigDecimal(mergeValues[ratioIndex]))
                                .setScale(getScale(), RoundingMode.HALF_UP);
                        if (roundingDifferenceIndex > -1) {
                            totalAfterScale.merge(metricIndex, (BigDecimal) mergeValues[metricIndex], BigDecimal::add);
                        }
                    }
                }
                fromOneInputRow.add(mergeValues);
            });
            if (CollectionUtils.isNotEmpty(fromOneInputRow)) {
                if (roundingDifferenceIndex > -1) { //尾差计入指定行
                    // Same remainder rule as the debug variant: source − sum of shares + the
                    // chosen row's own share.
                    Object[] row = fromOneInputRow.get(roundingDifferenceIndex);
                    for (Integer metricIndex : metricIndexes) {
                        if (totalAfterScale.containsKey(metricIndex)) {
                            row[metricIndex] = NumberUtil.toBigDecimal(row1[metricIndex]).subtract(totalAfterScale.get(metricIndex)).add(NumberUtil.toBigDecimal(row[metricIndex]));
                        }
                    }
                }
                rows.addAll(fromOneInputRow);
            }
        });
    }

    /**
     * 收集未命中因子的原始源数据
     */
    private void collectNoHitRows(CustomizedInput input1,
                                  Map<String, List<Object[]>> groupKeyRowsMap,
                                  Map<String, Integer> fieldNameIndexMap,
                                  Map<String, Integer> input1FieldNameIndexMap) {
        // 按分组扫描源数据，标记已命中的行（IdentityHashMap按对象引用区分）
        IdentityHashMap<Object[], Boolean> hitSourceRows = new IdentityHashMap<>();
        // A source row counts as hit when any group's key matches it; a group whose key yields no
        // usable pairs matches every source row.
        groupKeyRowsMap.forEach((groupKey, factorRows) -> {
            List<Pair<String, String>> fieldMemberPairList = new ArrayList<>(16);
            if (StringUtils.isNotEmpty(groupKey)) {
                String[] keys = groupKey.split(",");
                for (String key : keys) {
                    String[] fieldMembers = key.split("\\|", -1);
                    if (fieldMembers.length > 1 && fieldNameIndexMap.containsKey(ShareRuleModelMappingEnum.SOURCE.getAlias() + fieldMembers[0])) {
                        fieldMemberPairList.add(new Pair<>(fieldMembers[0], fieldMembers[1]));
                    }
                }
            }
            // Such a group marks every source row hit, leaving noHitRows empty.
            if (CollectionUtils.isEmpty(fieldMemberPairList)) {
                input1.createIterator().forEachRemaining(row -> hitSourceRows.put(row, Boolean.TRUE));
                return;
            }
            // Matching compares the formatted value of the original source column with the member,
            // as expansion does.
            input1.createIterator().forEachRemaining(row -> {
                boolean matched = true;
                for (Pair<String, String> fieldMembers : fieldMemberPairList) {
                    String sourceFieldNumber = ShareRuleModelMappingEnum.SOURCE.getAlias() + fieldMembers.p1;
                    if (!Objects.equals(RuleUtil.formatValue(rowMeta.getField(sourceFieldNumber).getDataType(),
                            row[input1FieldNameIndexMap.get(fieldMembers.p1)], sourceBizModelBean.isMultiModel()), fieldMembers.p2)) {
                        matched = false;
                        break;
                    }
                }
                if (matched) {
                    hitSourceRows.put(row, Boolean.TRUE);
                }
            });
        });

        // 构造无命中行的展开格式
        noHitRows = new ArrayList<>();
        // Unmatched rows get source and raw-source columns copied by original name and the colour
        // column set; every factor column stays null.
        int mergeFieldCount = rowMeta.getFieldCount();
        // Membership is by array identity. This relies on each createIterator pass over input1
        // returning the same row objects as the passes above.
        input1.createIterator().forEachRemaining(sourceRow -> {
            if (!hitSourceRows.containsKey(sourceRow)) {
                Object[] mergeRow = new Object[mergeFieldCount];
                for (int i = 0; i < mergeFieldCount; i++) {
                    String fieldName = rowMeta.getField(i).getName();
                    if (fieldName.startsWith(ShareRuleModelMappingEnum.SOURCE.getAlias())) {
                        String rawFieldName = fieldName.substring(ShareRuleModelMappingEnum.SOURCE.getAlias().length());
                        Integer sourceIndex = input1FieldNameIndexMap.get(rawFieldName);
                        // Skips names missing from the source or whose index lies beyond this
                        // row's length, leaving the column null.
                        if (sourceIndex != null && sourceIndex < sourceRow.length) {
                            mergeRow[i] = sourceRow[sourceIndex];
                        }
                    } else if (fieldName.startsWith(ShareRuleModelMappingEnum.RAW_SOURCE.getAlias())) {
                        String rawFieldName = fieldName.substring(ShareRuleModelMappingEnum.RAW_SOURCE.getAlias().length());
                        Integer sourceIndex = input1FieldNameIndexMap.get(rawFieldName);
                        if (sourceIndex != null && sourceIndex < sourceRow.length) {
                            mergeRow[i] = sourceRow[sourceIndex];
                        }
                    } else if (fieldName.startsWith(ShareRuleModelMappingEnum.HIDDEN.getAlias() + "colorfield")) {
                        // 无因子命中的原始数据行 — 设置浅红色背景
                        mergeRow[i] = "#FFE0E0";
                    }
                }
                noHitRows.add(mergeRow);
            }
        });

        // The logged total is distinct hit rows plus no-hit rows.
        LOG.info("collectNoHitRows: total source rows={}, no-hit rows={}", hitSourceRows.size() + noHitRows.size(), noHitRows.size());
    }

    /**
     * 获取未命中因子的原始源数据行（展开后格式），仅在 keepNoHitSourceData=1 时有值
     */
    public List<Object[]> getNoHitRows() {
        // Null until collectNoHitRows runs.
        return noHitRows;
    }

    /**
     * 获取累加后的指标合计行
     */
    public Object[] getSumRow() {
        // Null unless debugInit has run.
        return sumRow;
    }

    /**
     * 获取未命中因子的原始源数据 CustomizedInput
     */
    public CommonInput getNoHitSourceInput() {
        // Returns null rather than an empty input when there are no unmatched rows or no layout
        // yet.
        if (CollectionUtils.isEmpty(noHitRows) || rowMeta == null) {
            return null;
        }
        return new CommonInput(noHitRows, rowMeta);
    }

    @Override
    public Iterator<Object[]> createIterator() {
        // Iterates the live list, so it reflects the rows added by init or debugInit; before
        // either runs, it is empty.
        return rows.iterator();
    }

    @Override
    public void close() {
        // Releases only the expanded rows; noHitRows and sumRow stay referenced.
        this.rows = null;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    /**
     * A null scale falls back to 15 decimal places for every share.
     */
    public Integer getScale() {
        if (scale == null) {
            return 15;
        }
        return scale;
    }

    /**
     * Matching calls isMultiModel on this bean, so it must be set before init whenever group keys
     * filter on source fields.
     */
    public void setSourceBizModelBean(BizModelBean sourceBizModelBean) {
        this.sourceBizModelBean = sourceBizModelBean;
    }

    public boolean isDebug() {
        return isDebug;
    }

    /**
     * Must be set before debugInit for the 100000-row cap to apply.
     */
    public void setDebug(boolean debug) {
        isDebug = debug;
    }

    public ShareRuleTailProcessMethodEnum getTailProcessMethodEnum() {
        return tailProcessMethodEnum;
    }


    public BizModelBean getSourceBizModelBean() {
        return sourceBizModelBean;
    }

    public List<Object[]> getRows() {
        return rows;
    }

    public Collection<String> getMetricNumbers() {
        return metricNumbers;
    }

    /**
     * True once debugInit stopped keeping rows because of the cap.
     */
    public boolean isReachLimitSize() {
        return reachLimitSize;
    }

    public ShareRuleTargetModel getShareRuleTargetModel() {
        return shareRuleTargetModel;
    }


    /**
     * init and debugInit both rebuild the layout and overwrite whatever is set here.
     */
    public void setRowMeta(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }
}

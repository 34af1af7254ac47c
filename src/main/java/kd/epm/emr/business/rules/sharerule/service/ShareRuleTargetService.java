/*
 * Builds share-rule target data by merging source rows with factor rows, mapping each merged row
 * into the target row meta, and saving both the target rows and offset rows derived from the same
 * source rows. The source and factor collaborators must be injected through the setters before
 * either creation method runs. In the batch path, source rows are split into batches whose size
 * comes from a model parameter divided by the largest factor group count. Each batch becomes a
 * task that builds and saves target data, then builds and saves offsets; the tasks run serially or
 * on a thread pool depending on a debug switch.
 */
package kd.epm.emr.business.rules.sharerule.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.CustomizedInput;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.epm.emr.business.enums.ShareRuleModelMappingEnum;
import kd.epm.emr.business.enums.ShareRuleTailProcessMethodEnum;
import kd.epm.emr.business.rules.sharerule.dataset.MergeInput;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleTargetModel;
import kd.epm.emr.business.rules.sharerule.utils.ShareRuleHelper;
import kd.epm.emr.common.enums.ParamEnum;
import kd.epm.emr.common.thread.define.EmrThreadPoolDefEnum;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.epm.epbs.business.rules.support.dataset.CommonInput;
import kd.epm.epbs.common.log.DebugServiceHelper;
import kd.epm.epbs.common.thread.ThreadPoolService;
import kd.epm.epbs.common.util.CollectionUtils;

import org.jetbrains.annotations.NotNull;

public class ShareRuleTargetService implements ShareRuleTarget {

    private static final Log LOG = LogFactory.getLog(ShareRuleTargetService.class);
    /**
     * target总的批次大小
     */
    public static final int DEFAULT_TOTAL_BATCH_SIZE = 10000;

    /**
     * Supplies the target row meta, the field mappings for merged, sum and no-hit rows, and the
     * model, business model and rule ids used when saving.
     */
    private final ShareRuleTargetModel shareRuleTargetModel;

    /**
     * Both collaborators stay null until their setters are called; the batch and create methods
     * throw NullPointerException if either is still unset.
     */
    private ShareRuleSource shareRuleSourceService;
    private ShareRuleFactor shareRuleFactorService;

    public ShareRuleTargetService(ShareRuleTargetModel shareRuleTargetModel) {
        this.shareRuleTargetModel = shareRuleTargetModel;
    }

    @Override
    public void setShareRuleSourceService(ShareRuleSource shareRuleSourceService) {
        this.shareRuleSourceService = shareRuleSourceService;
    }

    @Override
    public void setShareRuleFactorService(ShareRuleFactor shareRuleFactorService) {
        this.shareRuleFactorService = shareRuleFactorService;
    }

    /**
     * Merges the source with the factor rows, maps each merged row field by field into the target
     * row meta, then appends no-hit rows and, in debug mode only, one sum row. Closes the given
     * source input and the merge input but not the factor input, so the caller can reuse one
     * factor input for every batch.
     */
    private DataSet createShareRuleTargetData(CustomizedInput sourceDataInput, CustomizedInput factorDataInput) {
        //source + factor合并
        MergeInput mergeInput = getMergeInput(sourceDataInput, factorDataInput);
        //处理mergeInput
        Algo algo = Algo.create(ShareRuleTargetService.class.getName());
        DataSetBuilder dataSetBuilder = algo.createDataSetBuilder(shareRuleTargetModel.getRowMeta());
        try {
            // Merged columns named with the factor alias plus "$amortize_" yield their suffixes,
            // so a column ending in $amortize_qty adds qty; a non-empty suffix set switches each
            // row to the three-argument mappingField overload.
            try (DataSet mergedSourceDataSet = algo.createDataSet(new Input[]{mergeInput})) {
                //判断dataset分摊字段是否存在
                Set<String> amortizeFields = Arrays.stream(mergedSourceDataSet.getRowMeta().getFieldNames())
                        .filter(f -> f.startsWith(ShareRuleModelMappingEnum.FACTOR.getAlias() + "$amortize_"))
                        .map(f -> f.substring((ShareRuleModelMappingEnum.FACTOR.getAlias() + "$amortize_").length()))
                        .collect(Collectors.toSet());

                for (Row row : mergedSourceDataSet) {
                    Field[] fields = shareRuleTargetModel.getRowMeta().getFields();
                    Object[] targetRow = new Object[fields.length];
                    for (int i = 0, length = fields.length; i < length; i++) {
                        // 获取目标字段(映射)
                        Object value;
                        if (CollectionUtils.isNotEmpty(amortizeFields)) {
                            value = shareRuleTargetModel.mappingField(fields[i].getName(), row, amortizeFields);
                        } else {
                            value = shareRuleTargetModel.mappingField(fields[i].getName(),row);
                        }
                        //时间类型会强校验格式
                        if (DataType.DateType.equals(fields[i].getDataType())) {
                            // Date-typed target fields are normalised with parseDate, whatever
                            // form the mapping returned, because the builder checks the date
                            // format strictly.
                            value = ShareRuleHelper.parseDate(value);
                        }
                        targetRow[i] = value;
                    }
                    dataSetBuilder.append(targetRow);
                }
            }

            //获取没有命中因子的source数据，保留到最终目标组
            CommonInput noHitSourceInput = mergeInput.getNoHitSourceInput();
            // No-hit rows exist only when the merge input produced them; they are already in the
            // target row meta, so their values are copied by position.
            if (noHitSourceInput != null) {
                DataSet noHitTargetDataSet = createNoHitTargetDataSet(noHitSourceInput);
                try {
                    for (Row row : noHitTargetDataSet) {
                        //直接append noHitTargetDataSet中的数据，因为noHitTargetDataSet已经处理好格式在到对应节点
                        Object[] values = new Object[row.size()];
                        for (int i = 0; i < row.size(); i++) {
                            values[i] = row.get(i);
                        }
                        dataSetBuilder.append(values);
                    }
                }finally {
                    noHitTargetDataSet.close();
                }
            }
            if (shareRuleTargetModel.getShareRuleBaseModel().isDebug()) {
                // 调试模式获取合计行
                Object[] sumRow = mergeInput.getSumRow();
                if (sumRow != null) {
                    // The sum row is wrapped in a one-row data set with the merge row meta so the
                    // two-argument mapping can read it by field name; it is appended after every
                    // other row.
                    DataSet sumRowDataSet = Algo.create(ShareRuleTargetService.class.getName()).createDataSet(new Input[]{new CommonInput(Collections.singletonList(sumRow), mergeInput.getRowMeta())});
                    try {
                        Row sumRowRow = sumRowDataSet.iterator().next();
                        Field[] fields = shareRuleTargetModel.getRowMeta().getFields();
                        Object[] targetSumRow = Arrays.stream(fields).map(field -> {
                            Object value = shareRuleTargetModel.mappingField(field.getName(), sumRowRow);
                            //时间类型会强校验格式
                            if (DataType.DateType.equals(field.getDataType())) {
                                return ShareRuleHelper.parseDate(value);
                            }
                            return value;
                        }).toArray();
                        dataSetBuilder.append(targetSumRow);
                    } finally {
                        sumRowDataSet.close();
                    }
                }
            }
        } finally {
            sourceDataInput.close();
            mergeInput.close();
        }

        return dataSetBuilder.build();
    }

    @Override
    public void batchCreateAndSaveShareRuleTargetData() {
        Objects.requireNonNull(shareRuleSourceService, "shareRuleSourceService request non-null");
        Objects.requireNonNull(shareRuleFactorService, "shareRuleFactorService request non-null");
        try (TraceSpan ignored = Tracer.create("ShareRuleTarget", "createTarget")) {
            try (CustomizedInput sourceDataInput = shareRuleSourceService.queryShareSourceDataInput()) {
                try (CustomizedInput factorDataInput = shareRuleFactorService.queryShareFactorDataInput()) {
                    //将factor因子查询input传递给source，用于按因子过滤source
                    shareRuleSourceService.setFactorDataInput(() -> factorDataInput);
                    // This iterator is used only to test whether any factor rows exist.
                    Iterator<Object[]> iterator = factorDataInput.createIterator();
                    //是否允许保存不能命中因子的数据
                    boolean keepNoHitSourceData = "1".equals(shareRuleTargetModel.getShareRuleTargetPageVo().getKeepNoHitSourceData());
                    if (!iterator.hasNext()) {
                        // With no factors and no-hit rows not kept, nothing could be produced, so
                        // the method returns without saving anything.
                        if (!keepNoHitSourceData) {
                            LOG.info("End share because the factor is empty");
                            return;
                        } else {
                            // 因子为空但保留非命中数据时，继续执行，所有source数据按非命中处理
                            LOG.info("Factor is empty but keepNoHitSourceData is enabled, all source rows will be treated as no-hit.");
                        }
                    }
                    // 批次大小，可以根据实际情况调整
                    int totalBatchSize = getTotalBatchSize();
                    int batchSize;
                    // Worked cases with a total of 10000: a max group factor count of 0 gives
                    // 10000 rows per batch, 4 gives 2500, 3 gives 3333 by integer division, and
                    // 20000 gives 1.
                    if (shareRuleFactorService.getMaxGroupFactorCount() <= 0 ) {
                        batchSize = totalBatchSize;
                    } else if (totalBatchSize < shareRuleFactorService.getMaxGroupFactorCount()) {
                        batchSize = 1;
                    } else {
                        batchSize = totalBatchSize / shareRuleFactorService.getMaxGroupFactorCount();
                    }
                    Iterator<Object[]> sourceIterator = sourceDataInput.createIterator();
                    // forEachRemaining drains every batch into its own task here, so all rows
                    // lists are held in memory until their tasks run.
                    Iterator<List<Object[]>> batch = DataSaveService.batch(sourceIterator, batchSize);
                    RowMeta rowMeta = sourceDataInput.getRowMeta();
                    List<Runnable> runnables = new ArrayList<>();
                    List<Exception> exceptions = new ArrayList<>();
                    batch.forEachRemaining(rows -> {
                        runnables.add(() -> {
                            try {
                                if (DebugServiceHelper.isDebugMonitorLog()) {
                                    LOG.info("[RuleTaskDiag] shareRule batch actualSize=" + rows.size());
                                }
                                DataSet shareRuleTargetData;
                                // createShareRuleTargetData closes the input it receives, so the
                                // offset step below wraps the same rows in a new CommonInput.
                                try (CommonInput batchSourceInput = new CommonInput(rows, rowMeta)) {
                                    shareRuleTargetData = createShareRuleTargetData(batchSourceInput, factorDataInput);
                                }
                                saveShareRuleTargetData(shareRuleTargetData);
                                try (CommonInput batchSourceInput = new CommonInput(rows, rowMeta)) {
                                    DataSet sourceDataSet = Algo.create(ShareRuleTargetService.class.getName()).createDataSet(new Input[]{batchSourceInput});
                                    saveOffsetDataSet(sourceDataSet);
                                }
                            } catch (Exception e) {
                                // Catching per batch keeps one failing batch from stopping the
                                // rest; the error is kept for the final rethrow.
                                LOG.error("batchCreateAndSaveShareRuleTargetData error", e);
                                exceptions.add(e);
                            }
                        });
                    });
                    //兜底把数据close
                    sourceDataInput.close();

                    // The serial switch runs the tasks one after another on the calling thread, in
                    // batch order; otherwise they go to the share-rule thread pool.
                    if (DebugServiceHelper.getDebugSwitcher().isShareRuleSerial()) {
                        if (DebugServiceHelper.isDebugMonitorLog()) {
                            LOG.info("[RuleTaskDiag] shareRule serial save mode, runnableSize="
                                    + runnables.size() + ", batchSize=" + batchSize);
                        }
                        //串行执行
                        for (Runnable runnable : runnables) {
                            runnable.run();
                        }
                    } else {
                        if (DebugServiceHelper.isDebugMonitorLog()) {
                            LOG.info("[RuleTaskDiag] shareRule parallel save mode, runnableSize="
                                    + runnables.size() + ", batchSize=" + batchSize);
                        }
                        ThreadPoolService.getInstance(EmrThreadPoolDefEnum.EMR_SHARE_RULE_POOLS).batchExecute4Await(runnables);
                    }
                    // Only the first collected exception is rethrown; any others are visible only
                    // in the log.
                    if(CollectionUtils.isNotEmpty(exceptions)){
                        throw new RuntimeException(exceptions.get(0));
                    }
                }
            }
        }
    }

    @Override
    public DataSet createShareRuleTargetData() {
        Objects.requireNonNull(shareRuleSourceService, "shareRuleSourceService request non-null");
        Objects.requireNonNull(shareRuleFactorService, "shareRuleFactorService request non-null");
        try (TraceSpan ignored = Tracer.create("ShareRuleTarget", "createTarget")) {
            try (CustomizedInput sourceDataInput = shareRuleSourceService.queryShareSourceDataInput()) {
                try (CustomizedInput factorDataInput = shareRuleFactorService.queryShareFactorDataInput()) {
                    return createShareRuleTargetData(sourceDataInput, factorDataInput);
                }
            }
        }

    }

    @NotNull
    private MergeInput getMergeInput(CustomizedInput sourceDataInput, CustomizedInput factorDataInput) {
        boolean debug = shareRuleTargetModel.getShareRuleBaseModel().isDebug();
        MergeInput mergeInput;
        if (debug) {
            mergeInput = new MergeInput(shareRuleTargetModel, getTailProcessMethod());
            mergeInput.setDebug(true);
            mergeInput.debugInit(sourceDataInput, factorDataInput);

        } else {
            mergeInput = new MergeInput(shareRuleTargetModel, getTailProcessMethod());
            mergeInput.init(sourceDataInput, factorDataInput);
        }
        return mergeInput;
    }

    /**
     * Translates the tail-processing code stored on the rule page into its enum constant.
     */
    public ShareRuleTailProcessMethodEnum getTailProcessMethod() {
        String tailProcessMethod = shareRuleTargetModel.getShareRuleBaseModel().getShareRulePageVo().getTailProcessMethod();
        return ShareRuleTailProcessMethodEnum.getShareRuleTailProcessMethodEnumByCode(tailProcessMethod);
    }


    @Override
    public void saveShareRuleTargetData(DataSet dataSet) {
        Objects.requireNonNull(dataSet, "dataset request non-null");
        ShareRuleHelper.saveDataSet(dataSet, shareRuleTargetModel.getModelId(), shareRuleTargetModel.getBizModelId(), shareRuleTargetModel.getShareRuleBaseModel().getRuleId(), shareRuleTargetModel.isIncrement());
    }


    /**
     * Asks the source service for offset rows derived from the given source rows. Those rows are
     * saved in chunks of the total batch size under the origin page's business model, not the
     * target's. The offset set is closed even if a save fails.
     */
    public void saveOffsetDataSet(DataSet sourceDataSet) {
        //获取偏移量数据
        DataSet offsetDataSet = shareRuleSourceService.createOffsetDataSet(sourceDataSet);
        try {
            // 批次大小，可以根据实际情况调整
            Iterator<List<Row>> batch = DataSaveService.batch(offsetDataSet.iterator(), getTotalBatchSize());
            RowMeta rowMeta = offsetDataSet.getRowMeta();
            boolean increment = shareRuleTargetModel.isIncrement();
            Long sourceBizModelId = shareRuleTargetModel.getShareRuleBaseModel().getShareRuleOriginPageVo().getBizModelId();
            batch.forEachRemaining(list -> {
                // Each chunk is built into its own data set so every save call handles at most one
                // batch of rows.
                DataSetBuilder dataSetBuilder = Algo.create(getClass().getName()).createDataSetBuilder(rowMeta);
                list.forEach(dataSetBuilder::append);
                DataSet accumulateOffsetDataSet = dataSetBuilder.build();
                ShareRuleHelper.saveDataSet(accumulateOffsetDataSet, shareRuleTargetModel.getModelId(), sourceBizModelId, shareRuleTargetModel.getShareRuleBaseModel().getRuleId(), increment);
            });
        } finally {
            offsetDataSet.close();
        }
    }

    /**
     * Maps source rows that matched no factor into the target row meta with the no-hit mapping,
     * applying the same date parsing. Closes the given input when done.
     */
    private DataSet createNoHitTargetDataSet(CustomizedInput noHitSourceInput) {
        //将未命中因子的source数据映射为目标数据
        Algo algo = Algo.create(ShareRuleTargetService.class.getName());
        DataSetBuilder dataSetBuilder = algo.createDataSetBuilder(shareRuleTargetModel.getRowMeta());
        try (DataSet noHitSourceDataSet = algo.createDataSet(new Input[]{noHitSourceInput})) {
            for (Row row : noHitSourceDataSet) {
                Field[] fields = shareRuleTargetModel.getRowMeta().getFields();
                Object[] targetRow = Arrays.stream(fields).map(field -> {
                    // 获取目标字段(映射)
                    Object value = shareRuleTargetModel.mappingNoHitField(field.getName(), row);
                    //时间类型会强校验格式
                    if (DataType.DateType.equals(field.getDataType())) {
                        return ShareRuleHelper.parseDate(value);
                    }
                    return value;
                }).toArray();
                dataSetBuilder.append(targetRow);
            }
        }finally {
            noHitSourceInput.close();
        }
        return dataSetBuilder.build();
    }

    private int getTotalBatchSize() {
        // Reads the per-model batch-size parameter; when it is absent, the default of 10000
        // applies.
        Long totalSize = ParamSettingServiceHelper.getInt(shareRuleTargetModel.getModelId(), ParamEnum.RULE_BATCH_MAXSIZE.getNumber());
        if (totalSize == null) {
            return DEFAULT_TOTAL_BATCH_SIZE;
        }
        // intValue keeps only the low 32 bits, so a stored value above Integer.MAX_VALUE does not
        // survive unchanged.
        return totalSize.intValue();
    }
}

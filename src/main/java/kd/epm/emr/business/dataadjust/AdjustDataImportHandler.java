/*
 * Turns spreadsheet rows into maps keyed by lowercase field number, checks each field, then
 * rejects rows whose entity, year and period are locked, and finally writes the accepted rows into
 * the model. transDataList calls toData for each row, which uses convertValue and
 * checkReplaceImport, and then calls checkDataLock. Any recorded error makes it return an empty
 * list. save runs afterwards on that list: it merges rows that share a unique key, calls
 * deleteData in replace mode, and upserts in batches. The context is shared state: the row list,
 * the counters, the tip text and the replace-member map.
 */
package kd.epm.emr.business.dataadjust;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.dataadjust.helper.DataAdjustRangeHelper;
import kd.epm.emr.business.datalock.DataLockResult;
import kd.epm.emr.business.serviceHelper.EmrModelSaveServiceHelper;
import kd.epm.emr.business.serviceHelper.model.EmrModelCUDRequest;
import kd.epm.emr.common.dataadjust.model.DataAdjRangeDetail;
import kd.epm.emr.common.dataadjust.model.DataSchemeDimFieldConfig;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.common.thread.define.EmrThreadPoolDefEnum;
import kd.epm.epbs.business.datatrace.model.TraceInfoParam;
import kd.epm.epbs.business.model.impor.ExcelImportHandler;
import kd.epm.epbs.business.model.view.bean.vo.WorkBookData;
import kd.epm.epbs.business.model.view.valid.ValidResult;
import kd.epm.epbs.business.permission.data.context.EpbsPermContext;
import kd.epm.epbs.business.permission.data.context.PermContext;
import kd.epm.epbs.business.permission.data.factory.DimPermFactory;
import kd.epm.epbs.common.constant.SystemSeparator;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.enums.EventTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.MemberStorageTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.thread.ThreadPoolService;
import kd.epm.epbs.common.util.BatchProcessHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.DateTimeUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.StringUtils;

/**
 * Import handler for the model's adjustment data. A row error is kept against its spreadsheet row
 * number and does not stop the other rows, so one pass can report many errors.
 */
public class AdjustDataImportHandler extends ExcelImportHandler<AdjustDataImportContext, Map<String, Object>> {
    /**
     * Regex for a literal pipe, so a cell such as "1001|Cash" splits to "1001" and only the code
     * part is kept.
     */
    public static final String SPLIT_SYMBOL = "\\|";
    /**
     * Number of rows passed to one upsert call in save.
     */
    public static final int BATCH_SIZE = 1000;
    /*
    补录导入 模型数据校验器
     */
    public AdjustDataImportHandler(AdjustDataImportContext context) {
        super(context);
    }

    /**
     * Fills the context's Excel data list and returns it only when every row and the lock check
     * passed; otherwise it returns an empty list, so save writes nothing.
     */
    @Override
    protected List<Map<String, Object>> transDataList(WorkBookData workBookData, ValidResult<String> workValid) {
        List<Map<String, Object>> excelDataList = getContext().getExcelDataList();
        List<Map<Integer, String>> rows = workBookData.getRows();
        Map<String, Integer> headIndexMap = workBookData.getHeadIndexMap();
        /*
            如果数据被锁定校验失败的话，需要定位到Excel的行号。
         */
        Map<Map<String,Object>, Integer> rowDataToIndexMap = new HashMap<>(16);
        // Example: with a header row index of 0, the first data row (i = 0) gets row number 2,
        // which is its 1-based row number in the spreadsheet.
        for (int i = 0; i < rows.size(); i++) {
            Map<Integer, String> row = rows.get(i);
            // Empty rows are skipped, but i still advances, so later rows keep their real
            // spreadsheet numbers.
            if (row.isEmpty()) {
                continue;
            }
            // 2: 1 数据索引从0开始 1 表头索引从0开始
            int rowIndex = i + getContext().getHeaderRowIndex() + 2;
            try {
                Map<String, Object> data = toData(row, headIndexMap);
                // A null result is a replace-mode row that lacks the replace members; it is
                // dropped silently and is not an error.
                if (data != null) {
                    excelDataList.add(data);
                    // 记录数据对应的Excel行号
                    rowDataToIndexMap.put(data, rowIndex);
                }
            } catch (Exception e) {
                // The exception text from toData or convertValue becomes the message for this row,
                // and the loop goes on to report the remaining rows.
                workValid.setOk(false);
                workValid.getValidResultMap().put(String.valueOf(rowIndex), e.getMessage());
            }
        }
        // Runs even after row errors, so lock messages are added to the same result as the field
        // errors.
        checkDataLock(workValid, excelDataList, rowDataToIndexMap);
        List<Map<String, Object>> result = workValid.isOk() ? excelDataList : Collections.emptyList();
        // Only rows that pass are counted; after any failure the count grows by zero.
        getContext().addallSize(result.size());
        return result;
    }

    /**
     * Marks rows as failed when their entity, fiscal year and period combination is locked. Each
     * message is stored under the row's spreadsheet number, and the locked rows are taken out of
     * the shared list.
     */
    private void checkDataLock(ValidResult<String> workValid, List<Map<String, Object>> excelDataList, Map<Map<String,Object>, Integer> rowDataToIndexMap) {
        Long modelId = getContext().getEmrModelCache().getModel().getId();
        Long domainId = getContext().getBizModel().getBizModelDomainId();
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
        BizModelDomainBean bizModelDomain = emrModelCache.getBizModelDomainById(domainId);
        List<DimensionBean> EntityDimensionList = emrModelCache.getDimensionsByDimType(DimTypeEnum.Entity);
        List<DimensionBean> YearDimensionList = emrModelCache.getDimensionsByDimType(DimTypeEnum.Year);
        List<DimensionBean> PeriodDimensionList = emrModelCache.getDimensionsByDimType(DimTypeEnum.Period);
        // The lock check needs at least one entity dimension and exactly one year and one period
        // dimension; for any other model shape it is skipped.
        if (CollectionUtils.isEmpty(EntityDimensionList) || CollectionUtils.isEmpty(YearDimensionList)
                || CollectionUtils.isEmpty(PeriodDimensionList) || YearDimensionList.size() != 1
                || PeriodDimensionList.size() != 1) {
            return;
        }
        DimensionBean yearDim = YearDimensionList.get(0);
        DimensionBean periodDim = PeriodDimensionList.get(0);
        // Lowercased so the lookups match the keys toData stores, which are lowercase field
        // numbers.
        String yearDimKey = yearDim.getNumber().toLowerCase(Locale.ENGLISH);
        String periodDimKey = periodDim.getNumber().toLowerCase(Locale.ENGLISH);

        // Lock states for every entity/year/period tuple in the list are fetched in one call, then
        // tested row by row in memory.
        DataLockResult dataLockResult = DataAdjustHelper.getDataLockResult(modelId, domainId,
                DataAdjustHelper.getEntityYearPeriodTupleList(modelId, domainId, excelDataList));
        List<Map<String, Object>> dataLockList = new ArrayList<>(10);
        for(Map<String, Object> adjustData : excelDataList) {
            // Each entity dimension is tested on its own, so one row can be flagged for more than
            // one entity.
            for(DimensionBean entityDim : EntityDimensionList) {
                String entityMemNum = (String) adjustData.get(entityDim.getNumber().toLowerCase(Locale.ENGLISH));
                String yearMemNum = (String) adjustData.get(yearDimKey);
                String periodMemNum = (String) adjustData.get(periodDimKey);
                // Rows missing any of the three values are not treated as locked.
                if (entityMemNum == null || yearMemNum == null || periodMemNum == null) {
                    continue;
                }
                MemberBean entityMember = bizModelDomain.getMember(entityDim.getId(), entityMemNum);
                MemberBean yearMember = bizModelDomain.getMember(yearDim.getId(), yearMemNum);
                MemberBean periodMember = bizModelDomain.getMember(periodDim.getId(), periodMemNum);
                // Values that are not members of the domain are skipped here; the member check in
                // toData has already rejected unknown codes.
                if (entityMember==null || yearMember==null || periodMember==null) {
                    continue;
                }
                if (dataLockResult.check(yearMember.getId(), periodMember.getId(), entityMember.getId())) {
                    dataLockList.add(adjustData);
                    workValid.setOk(false);
                    workValid.getValidResultMap().put(String.valueOf(rowDataToIndexMap.get(adjustData)),
                            String.format(ResManager.loadKDString("主体：%1$s，财年：%2$s，期间：%3$s已经被锁定。", "AdjustDataImportHandler_1", "epm-emr-business", new Object[0]),
                                    entityMember.getName(),
                                    yearMember.getName(),
                                    periodMember.getName()));
                }
            }
        }
        // Removes by map equality, so the shared list is left without the locked rows.
        excelDataList.removeAll(dataLockList);
        return;
    }

    /**
     * Map<String, Object> data key 小写
     *
     * @return map数据 or null
     */
    private Map<String, Object> toData(Map<Integer, String> rowData, Map<String, Integer> headMap) {
        // Builds one row map and throws KDBizException with a localized message at the first field
        // that fails.
        if (rowData == null) {
            return null;
        }
        Map<String, Object> data = new HashMap<>(16);
        // 系统多模型 特殊处理
        boolean isMultiModel = getContext().getBizModel().isMultiModel();

        //校验配置
        Map<String, DataSchemeDimFieldConfig> schemeConfig = getContext().getScheme().getSchemeConfig();
        //数据范围
        Map<String, DataAdjRangeDetail> schemeDataRangeConfig = getContext().getSchemeDataRangeConfig();
        //默认配置
        Map<String, DataSchemeDimFieldConfig> defaultConfig = getContext().getScheme().getDefaultConfig();
        // 成员权限
        PermContext ctx = new EpbsPermContext(getContext().getEmrModelCache().getModel().getId(), DataPermTypeEnum.WRITE);
        // For each field, in this order: read the cell, swap in From or Route values, convert the
        // type, apply the default, check required, check member or enum, check length, check the
        // scheme's fixed value, check the data range, then store.
        for (FieldInfo field : getContext().getFields()) {
            // 目标数据
            String value = rowData.get(headMap.get(field.getNumber()));
            if (IDUtils.isNotNull(field.getDimId())) {
                DimensionBean dimension = getContext().getEmrModelCache().getDimensionById(field.getDimId());
                DimTypeEnum dimTypeEnum = dimension.getDimType().getDimTypeEnum();
                //From维度取对应实体维度的值
                if (DimTypeEnum.From == dimTypeEnum) {
                    //当前维度对应entity维度
                    DimensionBean entityDim = getContext().getEmrModelCache().getEntityDimensionByFrom(field.getDimId());
                    // A From dimension takes the cell of its paired entity column, or that
                    // entity's default value when the cell is blank. Without a paired entity, the
                    // field's own cell is used.
                    if (entityDim != null) {
                        value = rowData.get(headMap.get(entityDim.getNumber()));
                        if (StringUtils.isBlank(value) && defaultConfig.get(entityDim.getNumber().toLowerCase(Locale.ENGLISH)) != null) {
                            value = defaultConfig.get(entityDim.getNumber().toLowerCase(Locale.ENGLISH)).getDimFieldValue().toString();
                        }
                    }
                }
                // A Route dimension always takes the dimension's none member, whatever the cell
                // holds.
                if (DimTypeEnum.Route == dimTypeEnum) {
                    value = dimension.getNoneMemberNumber();
                }
            }

            //根据正确的数据类型获取真实值
            Object realValue = convertValue(isMultiModel, field, value);

            //如果未设置具体的值，则使用默认配置中设置（维度、非维度）
            DataSchemeDimFieldConfig fieldConfig = defaultConfig.get(field.getLowerCaseNumber());
            // The default is applied only when the raw cell is blank. It replaces the type default
            // from convertValue; for example, a blank INTEGER cell gets the configured value
            // instead of the INTEGER default.
            if (fieldConfig != null && StringUtils.isBlank(value) ) {
                realValue = fieldConfig.getDimFieldValue();
            }

            //校验必填字段值内容非空校验
            if (field.isRequest() && (realValue == null || StringUtils.isBlank(realValue.toString()))) {
                // A required field fails when it is null, or when it is blank after defaults,
                // including the single space that convertValue returns for blank text.
                throw new KDBizException(ResManager.loadKDString("“%s”不能为空。", "AdjustDataImportHandler_2", "epm-emr-business", new Object[]{field.getName()}));
            }
            // 维度成员处理
            if (IDUtils.isNotNull(field.getDimId()) && realValue != null && StringUtils.isNotBlank(realValue.toString())) {
                // Only the code before the first pipe is looked up; "1001|Cash" is checked as
                // "1001".
                realValue = realValue.toString().split(SPLIT_SYMBOL)[0];
                MemberBean memberBean = DataAdjustHelper.getMemberBean(getContext().getEmrModelCache(), getContext().getBizModel().getId(), field.getNumber(), realValue);
                // The member must exist under this exact code, must be a stored member, and must
                // pass the write permission check held in ctx.
                if (memberBean == null) {
                    throw new KDBizException(ResManager.loadKDString("系统中找不到编码为“%1$s”的“%2$s”（区分大小写），请检查数据。", "AdjustDataImportHandler_3", "epm-emr-business", new Object[]{realValue, field.getName()}));
                }
                if (!MemberStorageTypeEnum.STORED.getValue().equals(memberBean.getStorageType())) {
                    throw new KDBizException(ResManager.loadKDString("%1$s：“%2$s”不是存储成员，请检查数据。", "AdjustDataImportHandler_4", "epm-emr-business", new Object[]{field.getName(), realValue}));
                }
                if (!DimPermFactory.getInstance().check(ctx, field.getNumber(), memberBean.getId())) {
                    throw new KDBizException(ResManager.loadKDString("没有编码为“%1$s”的“%2$s”成员权限，请检查数据。", "AdjImportHandler_1", "epm-emr-business", new Object[]{value, field.getName()}));
                }
            }
            // 枚举
            if (BizModelErDataTypeEnum.ENUMTP == field.getType() && realValue != null && StringUtils.isNotBlank(realValue.toString())) {
                // clum(编码|名称)
                realValue = realValue.toString().split(SPLIT_SYMBOL)[0];
                // Enum cells may also be "code|name"; only the code is matched against the field's
                // enum set, case-sensitively.
                if (!field.getEunmSets().contains(realValue)) {
                    throw new KDBizException(ResManager.loadKDString("系统中找不到编码为“%1$s”的“%2$s”枚举（区分大小写），请检查数据。", "AdjustDataImportHandler_5", "epm-emr-business", new Object[]{realValue, field.getName()}));
                }
            }
            // Length is measured on the string form after defaults, so a blank text cell counts as
            // one character.
            if (BizModelErDataTypeEnum.STRING == field.getType() && realValue != null && realValue.toString().length() > field.getFieldLength()){
                throw new KDBizException(ResManager.loadKDString("“%1$s”值的长度超过了模型字段设置的最大长度“%2$s”，请检查数据。"
                        , "AdjustDataImportHandler_10"
                        , "epm-emr-business"
                        , new Object[]{field.getName(),field.getFieldLength()}));
            }

            //校验方案维度字段设置
            DataSchemeDimFieldConfig config = schemeConfig.get(field.getLowerCaseNumber());
            // The scheme can fix a field to one member code or one plain value; realValue must
            // equal it exactly. For dimension fields that is the code after the pipe split.
            if(config != null) {
                //如果配置为维度成员，并且成员不匹配
                if(config.getMemberNumber() != null && !config.getMemberNumber().equals(realValue)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("当前补录方案维度字段设置控制了“%1$s”成员仅能为“%2$s|%3$s”。", "AdjustDataImportHandler_8", "epm-emr-business", new Object[0]), field.getName(), config.getMemberNumber(), config.getMemberName()));
                }
                //如果配置为非维度成员，并且成员不匹配
                if(config.getFieldValue() != null && !config.getFieldValue().equals(realValue)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("当前补录方案维度字段设置控制了“%1$s”的成员仅能为“%2$s”。", "AdjustDataImportHandler_9", "epm-emr-business", new Object[0]), field.getName(), config.getFieldValue()));
                }
            }
            // The message shows the raw cell value, while the range check uses the converted
            // value.
            if (!DataAdjustRangeHelper.checkDataRange(schemeDataRangeConfig, field, realValue)) {
                throw new KDBizException(ResManager.loadKDString("“%1$s”的“%2$s”不在方案规定的数据范围内，请检查数据。", "AdjImportHandler_2", "epm-emr-business", new Object[]{field.getName(), value}));
            }
            // Stored under the lowercase field number; later lookups in checkDataLock,
            // checkReplaceImport and getUniqueKey depend on this.
            data.put(field.getLowerCaseNumber(), realValue);
        }
        // 覆盖导入，过滤掉不包含换维度成员信息的数据。
        if (!checkReplaceImport(data)) {
            // The row is kept out of the import without an error.
            return null;
        }
        return data;
    }

    /**
     * 覆盖导入，过滤掉不包含换维度成员信息的数据。
     */
    private boolean checkReplaceImport(Map<String, Object> data) {
        // In replace mode, each dimension in the replace map must have this row's value in its
        // allowed set. A missing value becomes the text "null" through String.valueOf, so it does
        // not match.
        if (isReplaceType() && !MapUtils.isEmpty(getContext().getDimReplaceMap())) {
            Map<String, Set<String>> dimReplaceMap = getContext().getDimReplaceMap();
            for (Map.Entry<String, Set<String>> kv : dimReplaceMap.entrySet()) {
                if (!kv.getValue().contains(String.valueOf(data.get(kv.getKey().toLowerCase(Locale.ENGLISH))))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Parses the cell by field type; any parse failure is turned into a KDBizException naming the
     * field and its type.
     */
    private Object convertValue(boolean isMultiModel, FieldInfo field, String value) {
        //多模型-非维度-值为空不做转换
        if (isMultiModel && StringUtils.isBlank(value)) {
            // In a multi-model setup a blank cell is returned unchanged, with no type default, so
            // it may stay null or blank.
            return value;
        }
        //根据导入的数据类型定义转换
        Object originValue;
        try {
            // Blank cells get a type default: the enum default for INTEGER, NUMBER-like and
            // DATETIME, 0L for LONG. NUMBER, CURRENCY and RATIO all parse to BigDecimal.
            switch (field.getType()) {
                case INTEGER:
                    originValue = StringUtils.isBlank(value) ? BizModelErDataTypeEnum.INTEGER.getDefValue() : Integer.parseInt(value);
                    break;
                case LONG:
                    originValue = StringUtils.isBlank(value) ? 0L : Long.parseLong(value);
                    break;
                case NUMBER:
                case CURRENCY:
                case RATIO:
                    originValue = StringUtils.isBlank(value) ? BizModelErDataTypeEnum.NUMBER.getDefValue() : new BigDecimal(value);
                    break;
                case DATETIME:
                    originValue = StringUtils.isBlank(value) ? BizModelErDataTypeEnum.DATETIME.getDefValue() : DateTimeUtils.parseDate(value);
                    break;
                default:
                    // Every other type keeps the text, and a blank cell becomes a single space.
                    originValue = StringUtils.isBlank(value) ? " " : value;
                    break;
            }
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("“%1$s”的类型是“%2$s”，请检查数据的正确性。", "AdjustDataImportHandler_6", "epm-emr-business", new Object[]{field.getName(), field.getType().getDesc().loadKDString()}));
        }
        return originValue;
    }

    /**
     * Writes the validated rows: merge duplicates, delete in replace mode, then upsert in batches
     * of BATCH_SIZE.
     */
    @Override
    public void save(List<Map<String, Object>> datas) {
        // Nothing is deleted or written for an empty list; in replace mode the tip says no rows
        // held the replace members.
        if (CollectionUtils.isEmpty(datas)) {
            if (isReplaceType()) {
                getContext().setTip(ResManager.loadKDString("无替换维度成员的数据记录，不执行导入。", "AdjustDataImportHandler_11", "epm-emr-business", new Object[]{}));
            }
            return;
        }
        int originSize = datas.size();
        // 唯一性设置为true的字段
        List<FieldInfo> uniqueFields = getContext().getFields().stream().filter(FieldInfo::isUnique).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(uniqueFields)) {
            // unique 覆盖
            datas = new ArrayList<>(datas.stream().collect(Collectors.toMap(k -> getUniqueKey(uniqueFields, k), v -> v, (e1, e2) -> e2)).values());
        }
        // The duplicate tip is shown only outside replace mode, and only when the merge shrank the
        // list.
        if (!isReplaceType() && datas.size() != originSize) {
            getContext().setTip(ResManager.loadKDString("导入成功，但存在重复数据，已按数据模型唯一性设置覆盖导入。", "AdjustDataImportHandler_12", "epm-emr-business", new Object[]{}));
        }
        //统计导入量
        getContext().addImportSize(datas.size());
        // 执行删除
        deleteData();
        // The single-model case runs its batches one after another on this thread.
        boolean isRealtion = !getContext().getBizModel().isMultiModel();
        if (isRealtion) {
            BatchProcessHelper.batchConsume(datas, BATCH_SIZE, batchDataList -> {
                Map<String, Set<Long>> updateFieldMap = new HashMap<>(16);
                if (CollectionUtils.isNotEmpty(batchDataList)) {
                    // The trace field map holds the pkid values of the batch under a single-space
                    // key.
                    updateFieldMap.put(" ", batchDataList.stream().map(e -> LongUtil.toLong(e.get("pkid"))).collect(Collectors.toSet()));
                }
                DataAdjustHelper.upsertData(getContext().getEmrModelCache().getModel().getId(),
                        getContext().getBizModel().getId(),
                        batchDataList,
                        new TraceInfoParam(EventTypeEnum.M3, ResManager.loadKDString("批量导入", "AdjustDataImportHandler_7", "epm-emr-business", new Object[0]), updateFieldMap));
            });
        } else {
            //多模型下数据id都不确定哦
            List<Runnable> batchTasks = new ArrayList<>(16);
            // In the multi-model case each batch becomes a task with an empty trace field map. The
            // tasks run on the shared pool, and save waits for all of them to finish.
            BatchProcessHelper.batchConsume(datas, BATCH_SIZE, batchDataList -> {
                batchTasks.add(() -> {
                    Map<String, Set<Long>> updateFieldMap = new HashMap<>(16);
                    DataAdjustHelper.upsertData(getContext().getEmrModelCache().getModel().getId(),
                            getContext().getBizModel().getId(),
                            batchDataList,
                            new TraceInfoParam(EventTypeEnum.M3, ResManager.loadKDString("批量导入", "AdjustDataImportHandler_7", "epm-emr-business", new Object[0]), updateFieldMap));
                });
            });
            ThreadPoolService.getInstance(EmrThreadPoolDefEnum.EMR_COMMON).batchExecute4Await(batchTasks);
        }
    }

    /**
     * Import type "2" means replace; any other value, null included, is a plain import.
     */
    private boolean isReplaceType() {
        //type=2替换
        return "2".equals(getContext().getAdjImportType());
    }

    /**
     * 覆盖导入。通过维度成员，删除已存在的数据。
     */
    private void deleteData() {
        // Runs before the upsert, so rows just imported are not deleted. It builds one "in" filter
        // per replace dimension from the same map that checkReplaceImport uses.
        if (isReplaceType() && !MapUtils.isEmpty(getContext().getDimReplaceMap())) {
            EmrModelCUDRequest request = new EmrModelCUDRequest(getContext().getEmrModelCache().getModel().getId(),
                    getContext().getBizModel().getId());
            request.setTraceInfo(new TraceInfoParam(EventTypeEnum.M3, ResManager.loadKDString("批量导入", "AdjustDataImportHandler_7", "epm-emr-business", new Object[0]), null));
            List<QFilter> filters = getContext().getDimReplaceMap()
                    .entrySet()
                    .stream()
                    .map(kv -> new QFilter(kv.getKey(), "in", kv.getValue()))
                    .collect(Collectors.toList());
            request.setFilters(filters);
            EmrModelSaveServiceHelper.delete(request);
        }
    }

    /**
     * 获取数据的唯一性标识
     */
    private Object getUniqueKey(List<FieldInfo> uniqueFields, Map<String, Object> k) {
        // The key joins the string form of each unique field's value with the system separator. A
        // null value uses the type's default, or "" when the type is null; for example, "X" and a
        // null INTEGER give "X", the separator, then the INTEGER default.
        List<String> uniqueKey = new ArrayList<>(16);
        for (FieldInfo uniqueField : uniqueFields) {
            Object value = k.get(uniqueField.getLowerCaseNumber());
            uniqueKey.add(value != null ? value.toString() : (String) Optional.ofNullable(uniqueField.getType()).map(BizModelErDataTypeEnum::getDefValue).map(Object::toString).orElse(""));
        }
        return String.join(SystemSeparator.S_SPLIT.toString(), uniqueKey);
    }
}

/*
 * Turns the rows of an adjustment-entry workbook into adjustment data beans, validates them and
 * saves them. transDataList reads the rows in order. A row with a value in the number column
 * starts a new entry, and the rows after it that have no number are that entry's detail lines.
 * toAdjustMap sends each row to dealAdjustHead and dealAdjustEntry, which turn cell text into
 * member ids and build up one map per entry, marking failures with ADJUST_ERROR_FLAG. The finished
 * maps are grouped by scenario, year, period and currency, converted into beans and passed to four
 * validators, and any errors are written back to the entry's head row; save persists heads and
 * detail lines in one transaction.
 */
package kd.epm.emr.business.adjust.export;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.adjust.helper.AdjustCommonServiceHelper;
import kd.epm.emr.business.adjust.helper.AdjustDataSeqHelper;
import kd.epm.emr.business.adjust.model.context.AdjustOperationContext;
import kd.epm.emr.business.adjust.provider.AdjustMainDimProvider;
import kd.epm.emr.business.adjust.validator.AdjustValidatorExecute;
import kd.epm.emr.business.adjust.validator.dyna.AdjustBaseInfoCheckValidator;
import kd.epm.emr.business.adjust.validator.dyna.AdjustCheckBalanceValidator;
import kd.epm.emr.business.adjust.validator.dyna.AdjustCheckDataNotNullValidator;
import kd.epm.emr.business.adjust.validator.dyna.AdjustCheckPermValidator;
import kd.epm.emr.business.invest.changetype.InvChangeTypeHelper;
import kd.epm.emr.business.model.dimension.FilterOrgStructParam;
import kd.epm.emr.common.adjust.enums.AdjustBalanceTypeEnum;
import kd.epm.emr.common.adjust.enums.AdjustDataSortRuleEnum;
import kd.epm.emr.common.adjust.enums.AdjustHeadEntrySourceEnum;
import kd.epm.emr.common.adjust.enums.AdjustHeadSourceTypeEnum;
import kd.epm.emr.common.adjust.enums.AdjustIsOrNotEnum;
import kd.epm.emr.common.adjust.enums.AdjustLinkCreateEnum;
import kd.epm.emr.common.adjust.enums.AdjustOperationTypeEnum;
import kd.epm.emr.common.adjust.model.entity.AdjustDataBean;
import kd.epm.emr.common.adjust.model.entity.SubjectDimensionBean;
import kd.epm.emr.common.adjust.model.row.IDynamicRow;
import kd.epm.emr.common.adjust.util.PlatUtil;
import kd.epm.epbs.business.ercal.utils.CalAlgorQueryUtils;
import kd.epm.epbs.business.model.impor.ExcelImportHandler;
import kd.epm.epbs.business.model.view.bean.vo.WorkBookData;
import kd.epm.epbs.business.model.view.valid.ValidResult;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.ObjectUtils;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 调整分录导入
 */
public class AdjustEntryImportHandler extends ExcelImportHandler<AdjustEntryImportContext, AdjustDataBean<IDynamicRow>> {

    public static final int BATCH_SIZE = 1000;
    /**
     * Prefix of the column signs for detail-line fields; detail cells such as islink and
     * description are looked up as this prefix plus the field name.
     */
    public static final String adjustEntry_prefix = "adjustdata.";
    /**
     * Key put into an entry's accumulator map once any of its rows fails. A map carrying it is
     * never copied into the list that is grouped and validated, and dealAdjustEntry ignores any
     * further detail lines of that entry.
     */
    public static final String ADJUST_ERROR_FLAG = "errorFlag";

    public AdjustEntryImportHandler(AdjustEntryImportContext context) {
        super(context);
    }

    /**
     * Builds the import result in two passes: the first collects one map per entry from the rows,
     * the second converts and validates those maps group by group. Beans from every group are
     * appended to the context's Excel data list, including beans that failed validation; their
     * failures are recorded only in workValid.
     */
    @Override
    protected List<AdjustDataBean<IDynamicRow>> transDataList(WorkBookData workBookData, ValidResult<String> workValid) {
        //与excel映射的数据
        List<AdjustDataBean<IDynamicRow>> excelDataList = getContext().getExcelDataList();
        List<Map<Integer, String>> rows = workBookData.getRows();
        Map<String, Integer> headColumnMap = workBookData.getHeadIndexMap();
        // Accumulator for the entry being read: its head values plus an adjustdatas list of detail
        // lines. It is copied into adjustList when the next head row or the last row is reached,
        // and is then cleared.
        Map<String, Object> adjustMap = new HashMap<>(16);
        List<Map<String, Object>> adjustList = new ArrayList<>(16);
        // Maps each entry number to the Excel row of its head. It is used both to report duplicate
        // numbers and to place validator errors on the head row.
        Map<String, Integer> adjustNumIndexMap = new HashMap<>(16);
        for (int i = 0; i < rows.size(); i++) {
            // Sheet row number shown to users; for example, a header row index of 0 and i of 0
            // give row 2.
            int rowIndex = i + getContext().getHeaderRowIndex() + 2;
            try {
                Map<Integer, String> row = rows.get(i);
                //判断是否超过最大条数限制
                if (i > getContext().getLimit()) {
                    // Reading stops here, and rows after this point are neither collected nor
                    // reported.
                    break;
                }
                // A blank row carries no data. It matters only when it is the last row, where it
                // triggers the final flush of a pending entry that has no error flag.
                if (row.isEmpty()) {
                    if (i == rows.size() - 1 && !adjustMap.isEmpty() && adjustMap.get(AdjustEntryImportHandler.ADJUST_ERROR_FLAG) == null) {
                        adjustList.add(new HashMap<>(adjustMap));
                    }
                    continue;
                }
                // A non-null number cell marks a head row that starts a new entry; rows with no
                // number are further detail lines of the current entry.
                String adjustNum = row.get(headColumnMap.get("number"));
                if (adjustNum != null) {
                    // A repeated number is reported on the current row together with the row where
                    // it first appeared, and the current row is not parsed.
                    if (adjustNumIndexMap.containsKey(adjustNum)) {
                        String errorMsg = ResManager.loadKDString("分录编码“%1$s”与第%2$d行重复。", "AdjustEntryImportHandler_1", "epm-emr-business", adjustNum, adjustNumIndexMap.get(adjustNum));
                        workValid.appendValidResult(rowIndex, errorMsg);
                        // With the accumulator empty, the next row without a number fails the
                        // missing-number check in toAdjustMap, and that flag then silences the
                        // remaining detail lines under the duplicate.
                        adjustMap.clear();
                        continue;
                    }
                    adjustNumIndexMap.put(adjustNum, rowIndex);
                    // A new head completes the previous entry. That entry is copied into
                    // adjustList only if none of its rows set the error flag, so one bad line
                    // drops the whole entry.
                    if (!adjustMap.isEmpty() && adjustMap.get(AdjustEntryImportHandler.ADJUST_ERROR_FLAG) == null) {
                        adjustList.add(new HashMap<>(adjustMap));
                    }
                    adjustMap.clear();
                }
                // Parses the row into the accumulator: head fields first when the row has a
                // number, then the detail line.
                toAdjustMap(row, headColumnMap, adjustMap, rowIndex, workValid);
                //如果是最后一个
                if (i == rows.size() - 1) {
                    // The last row closes the final entry, because no later head row will flush
                    // it.
                    if (!adjustMap.isEmpty() && adjustMap.get(AdjustEntryImportHandler.ADJUST_ERROR_FLAG) == null) {
                        adjustList.add(new HashMap<>(adjustMap));
                        adjustMap.clear();
                    }
                }
            } catch (Exception e) {
                // An unexpected exception marks the whole workbook as failed and attaches its
                // message to this row; the accumulator is left as it was, and the loop moves on to
                // the next row.
                workValid.setOk(false);
                workValid.appendValidResult(rowIndex, e.getMessage());
            }
        }
        //按照场景、年度、期间、币别进行分组校验
        adjustList.stream().collect(Collectors.groupingBy(m -> String.join("#",
                        m.getOrDefault("scenario", 0L).toString(),
                        m.getOrDefault("year", 0L).toString(),
                        m.getOrDefault("period", 0L).toString(),
                        m.getOrDefault("currency", 0L).toString()))).
                forEach((key, dataList) -> {
                    //调整操作上下文
                    AdjustOperationContext operationContext = new AdjustOperationContext(getModelId());
                    // Each group gets its own operation context marked as an import, so the
                    // validators see a single scenario, year, period and currency.
                    operationContext.setOperTypeEnum(AdjustOperationTypeEnum.ADJUSTIMPORT);
                    operationContext.setSourceTypeEnum(AdjustHeadSourceTypeEnum.IMPORT);
                    operationContext.setBizModelId(getBizModelId());
                    // The group key is scenario#year#period#currency, where each part is an id, or
                    // 0 if the head did not set it; for example, the key 11#22#33#44 gives scene
                    // 11, year 22, period 33 and currency 44.
                    operationContext.setSceneId(Long.parseLong(key.split("#")[0]));
                    operationContext.setFyId(Long.parseLong(key.split("#")[1]));
                    operationContext.setPeriodId(Long.parseLong(key.split("#")[2]));
                    operationContext.setCurrencyId(Long.parseLong(key.split("#")[3]));
                    // Converts the accumulated maps into beans; each bean's head id and number are
                    // used below to link validator errors back to sheet rows.
                    List<AdjustDataBean<IDynamicRow>> adjustDataBeans = AdjustCommonServiceHelper.convertMapForAdjustDataBean(operationContext, dataList);
                    //分录id与分录编码的映射，用于定位报错行
                    Map<Long, String> adjustIdNumMap = adjustDataBeans.stream().collect(Collectors.toMap(k -> k.getHead().getLong("id"), v -> v.getHead().getString("number"), (v1, v2) -> v1));
                    //执行校验，校验基础数据+余额+分录+权限
                    AdjustValidatorExecute<Map<Long, AdjustDataBean<IDynamicRow>>> validatorExecute = new AdjustValidatorExecute<>(operationContext);
                    // Four checks are registered: base information, balance, non-empty data and
                    // permission.
                    validatorExecute.addValidator(new AdjustBaseInfoCheckValidator());
                    validatorExecute.addValidator(new AdjustCheckBalanceValidator());
                    validatorExecute.addValidator(new AdjustCheckDataNotNullValidator());
                    validatorExecute.addValidator(new AdjustCheckPermValidator());
                    // Keyed by head id, keeping the first bean when two share an id; the
                    // validators receive this map.
                    Map<Long, AdjustDataBean<IDynamicRow>> dataBeanMap = adjustDataBeans.stream().collect(Collectors.toMap(k -> k.getHead().getLong("id"), v -> v, (v1, v2) -> v1));
                    validatorExecute.excute(dataBeanMap);
                    // Every bean of the group is passed on whether or not it passed validation.
                    excelDataList.addAll(dataBeanMap.values());
                    // Each error's primary key is mapped to the entry number and then to the
                    // entry's head row, so messages about detail lines also appear on the head
                    // row.
                    if (!validatorExecute.isSuccess()) {
                        //校验报错信息，填到excel校验结果列
                        validatorExecute.getValidateResult().getAllErrorInfo().forEach(errorInfo ->
                                workValid.appendValidResult(adjustNumIndexMap.get(adjustIdNumMap.get(errorInfo.getPkValue())), errorInfo.getMessage())
                        );
                    }

                });

        // The returned list is the same list that the context holds.
        return excelDataList;
    }

    /**
     * Handles one non-blank row. A head row fills the entry's header fields and then its first
     * detail line, while a row without a number only adds a detail line. A detail row that arrives
     * with no entry open is rejected, and the accumulator is flagged.
     */
    private void toAdjustMap(Map<Integer, String> row, Map<String, Integer> headColumnMap,
                             Map<String, Object> adjustMap, int rowIndex, ValidResult<String> workValid) {
        //rowIndex:行数，excel实际行数
        boolean containsHead = row.get(headColumnMap.get("number")) != null;
        // An empty accumulator plus no number means the row has no head to belong to, as happens
        // at the top of the sheet or after a duplicate number.
        if (adjustMap.isEmpty() && !containsHead) {
            String errorMsg = ResManager.loadKDString("请填写分录编码。", "AdjustEntryImportHandler_2", "epm-emr-business");
            workValid.appendValidResult(rowIndex, errorMsg);
            adjustMap.put(AdjustEntryImportHandler.ADJUST_ERROR_FLAG, true);
            return;
        }
        List<AdjustFieldInfo> fields = getContext().getFields();
        // Head fields are parsed first because dealAdjustEntry reads the subject type, belonging
        // subject and head dimension values that this step stores.
        if (containsHead) {
            dealAdjustHead(row, headColumnMap, adjustMap, fields, rowIndex, workValid);
        }
        dealAdjustEntry(row, headColumnMap, adjustMap, fields, rowIndex, workValid);
    }

    /**
     * Builds one detail-line map from the row and appends it to the entry's adjustdatas list. Head
     * dimension ids are copied into the line's dimMember map under the dimension number. Required
     * detail fields are checked and resolved, and the debit, credit and sum amounts are parsed and
     * checked against each other. The line is kept only while the entry has no error flag.
     */
    private void dealAdjustEntry(Map<Integer, String> row, Map<String, Integer> headColumnMap, Map<String, Object> adjustMap, List<AdjustFieldInfo> fields,
                                 int rowIndex,
                                 ValidResult<String> workValid) {
        // Once the entry is flagged, later detail rows are ignored without any message.
        if (adjustMap.get(AdjustEntryImportHandler.ADJUST_ERROR_FLAG) == null) {
            //关联生成分录不导入
            if (!AdjustIsOrNotEnum.FALSE.getText().equals(row.get(headColumnMap.get(AdjustEntryImportHandler.adjustEntry_prefix + "islink")))) {
                // Only lines whose islink cell equals the FALSE text are imported; any other
                // value, including a blank cell, skips the line without a message.
                return;
            }
            // Created on the entry's first detail line and shared by all of its later lines.
            List<Object> adjustDataList = (List<Object>) adjustMap.computeIfAbsent("adjustdatas", k -> new ArrayList<>(16));
            Map<String, Object> adjustData = new HashMap<>(16);
            Map dimMember = (Map) adjustData.computeIfAbsent("dimMember", k -> new HashMap<>(16));
            //头上的公共维度保存到分录
            AdjustEntryExportHelper.headDimTypes.forEach(dimType -> {
                // A head dimension is copied only when the model has a main dimension of that type
                // and the head stored a member for it.
                DimensionBean dim = AdjustMainDimProvider.getMainDimByDimType(getModelId(), getBizModelId(), dimType);
                Object memberId = adjustMap.get(AdjustEntryExportHelper.getSignByDimType(dimType));
                if (memberId == null || dim == null) {
                    return;
                }
                dimMember.put(dim.getNumber(), memberId);
            });
            //处理分录必填数据
            fields.stream().filter(f -> !f.isHead() && f.isRequired()).forEach(field -> {
                // A blank required detail cell flags the entry, and each blank field adds its own
                // message on this row.
                String cellValue = row.get(headColumnMap.get(field.getColumnSign()));
                if (StringUtils.isBlank(cellValue)) {
                    adjustMap.put(AdjustEntryImportHandler.ADJUST_ERROR_FLAG, true);
                    String errorMsg = ResManager.loadKDString("%1$s(%2$s)不能为空", "AdjustEntryImportHandler_3", "epm-emr-business",
                            field.getColumnName(), field.getColumnSign());
                    workValid.appendValidResult(rowIndex, errorMsg);
                } else {
                    // groupnum and dseq are stored as trimmed text after a length check.
                    // Description, islink and dimension fields get their own handling. Any other
                    // required field is checked for blanks but not stored here.
                    if (!"groupnum".equals(field.getDbFieldSign()) && !"dseq".equals(field.getDbFieldSign())) {
                        if ("description".equals(field.getDbFieldSign())) {
                            adjustData.put("description", cellValue.trim());
                        } else {
                            if ("islink".equals(field.getDbFieldSign())) {
                                // The islink text is matched to the enum by name and stored as the
                                // enum's status value.
                                AdjustIsOrNotEnum isLinkEnum = AdjustIsOrNotEnum.searchByName(cellValue.trim());
                                if (null == isLinkEnum) {
                                    adjustMap.put(AdjustEntryImportHandler.ADJUST_ERROR_FLAG, true);
                                    String errorMsg = ResManager.loadKDString("%1$s(%2$s)填写的 %3$s 不正确", "AdjustEntryImportHandler_5", "epm-emr-business", field.getColumnName(), field.getColumnSign(),
                                            cellValue);
                                    workValid.appendValidResult(rowIndex, errorMsg);
                                } else {
                                    adjustData.put("islink", isLinkEnum.getStatus());
                                }
                            } else {
                                if (field.getDimension() != null) {
                                    MemberBean member = null;
                                    //主体维度
                                    if (ObjectUtils.equals(adjustMap.get("subjecttype.number"), field.getDimension().getNumber())) {
                                        // When the column is the entity dimension chosen in the
                                        // head, the member is resolved as an effective org under
                                        // the belonging subject id. This uses the structure filter
                                        // from getFilterOrgStructParam, and the member is then
                                        // loaded by id; all other dimensions are looked up by
                                        // number.
                                        Long memberId = InvChangeTypeHelper.queryEffectiveOrg(getFilterOrgStructParam(adjustMap), IDUtils.toLong(adjustMap.getOrDefault("belongsubject", 0L)), cellValue, false);
                                        member = EpbsThreadCache.findMemberBeanById(getModelId(), field.getDimension().getNumber(), memberId);
                                    } else {
                                        member = CalAlgorQueryUtils.getMemberByNumberRandomOne(getContext().getBizModelBean(), field.getDimension().getNumber(), cellValue);
                                    }

                                    if (null == member) {
                                        adjustMap.put(AdjustEntryImportHandler.ADJUST_ERROR_FLAG, true);
                                        String errorMsg = ResManager.loadKDString("%1$s(%2$s)填写的 %3$s 不正确", "AdjustEntryImportHandler_5", "epm-emr-business", field.getColumnName(), field.getColumnSign(),
                                                cellValue);
                                        workValid.appendValidResult(rowIndex, errorMsg);
                                    } else {
                                        // Stored under the dimension number, replacing any head
                                        // dimension id that was copied under the same number.
                                        dimMember.put(field.getDimension().getNumber(), member.getId());
                                    }
                                }
                            }
                        }
                    } else {
                        // The limit applies to the raw cell text, so 49 characters followed by two
                        // spaces (51 in total) fail, even though the stored value would be
                        // trimmed.
                        if (cellValue.length() > 50) {
                            adjustMap.put(AdjustEntryImportHandler.ADJUST_ERROR_FLAG, true);
                            String errorMsg = ResManager.loadKDString("%1$s(%2$s)长度不能超过50", "AdjustEntryImportHandler_4", "epm-emr-business",
                                    field.getColumnName(), field.getColumnSign());
                            workValid.appendValidResult(rowIndex, errorMsg);
                        } else {
                            adjustData.put(field.getDbFieldSign(), cellValue.trim());
                        }
                    }
                }
            });
            // Field definitions for the three amount columns. If a column is not configured, its
            // info is null and its amount is read as null without parsing.
            AdjustFieldInfo dField = fields.stream().filter(f -> "adjustdata.debit".equals(f.getColumnSign())).findFirst().orElse(null);
            AdjustFieldInfo cField = fields.stream().filter(f -> "adjustdata.credit".equals(f.getColumnSign())).findFirst().orElse(null);
            AdjustFieldInfo sField = fields.stream().filter(f -> "adjustdata.summoney".equals(f.getColumnSign())).findFirst().orElse(null);
            // Each amount is null when its cell is blank, unconfigured or unparseable; a parse
            // failure also flags the entry.
            BigDecimal debit = convertStringToBigDecimal(adjustMap, row.get(headColumnMap.get("adjustdata.debit")), dField, rowIndex, workValid);
            BigDecimal credit = convertStringToBigDecimal(adjustMap, row.get(headColumnMap.get("adjustdata.credit")), cField, rowIndex, workValid);
            BigDecimal summary = convertStringToBigDecimal(adjustMap, row.get(headColumnMap.get("adjustdata.summoney")), sField, rowIndex, workValid);
            // These pairing checks depend on the workbook-wide status in workValid, not on this
            // entry's flag.
            if (workValid.isOk()) {
                if (debit != null && debit.compareTo(BigDecimal.ZERO) != 0 && credit != null && credit.compareTo(BigDecimal.ZERO) != 0
                        && summary != null && summary.compareTo(BigDecimal.ZERO) != 0) {
                    // Zero counts as not filled. With all three amounts non-zero, both this
                    // message and the debit-and-credit message below are added; debit 100, credit
                    // 0 and sum 100 pass both checks.
                    adjustMap.put(AdjustEntryImportHandler.ADJUST_ERROR_FLAG, true);
                    String errorMsg = ResManager.loadKDString("分录明细借方、贷方和金额不能同时填写数据。", "AdjustEntryImportHandler_6", "epm-emr-business");
                    workValid.appendValidResult(rowIndex, errorMsg);
                }
                if (debit != null && debit.compareTo(BigDecimal.ZERO) != 0 && credit != null && credit.compareTo(BigDecimal.ZERO) != 0) {
                    adjustMap.put(AdjustEntryImportHandler.ADJUST_ERROR_FLAG, true);
                    String errorMsg = ResManager.loadKDString("分录明细借方和贷方不能同时填写数据。", "AdjustEntryImportHandler_7", "epm-emr-business");
                    workValid.appendValidResult(rowIndex, errorMsg);
                }
            }
            // Amounts are stored even when null or rejected; the line is dropped below if the
            // entry was flagged.
            adjustData.put("debit", debit);
            adjustData.put("credit", credit);
            adjustData.put("summoney", summary);
            // showseq holds the Excel row number of the line, for example 5 for a line read from
            // sheet row 5.
            adjustData.put("showseq", rowIndex);
            // the summary column is optional, so the required-field loop above never reads it
            String description = row.get(headColumnMap.get(AdjustEntryImportHandler.adjustEntry_prefix + "description"));
            // Replaces any description stored by the required-field loop; a missing cell stores
            // null.
            adjustData.put("description", description == null ? null : description.trim());

            // Checked again because this row's own checks above may have just set the flag.
            if (adjustMap.get(AdjustEntryImportHandler.ADJUST_ERROR_FLAG) == null) {
                adjustDataList.add(adjustData);
            }
        }
    }

    /**
     * Builds the structure filter for resolving effective orgs from head values already in the
     * accumulator. Any value the head did not set becomes 0.
     */
    private FilterOrgStructParam getFilterOrgStructParam(Map<String, Object> adjustMap) {
        Long entityDimId = IDUtils.toLong(adjustMap.getOrDefault("subjecttype", 0L));
        Long scenarioId = IDUtils.toLong(adjustMap.getOrDefault("scenario", 0L));
        Long yearId = IDUtils.toLong(adjustMap.getOrDefault("year", 0L));
        Long periodId = IDUtils.toLong(adjustMap.getOrDefault("period", 0L));
        //获取主体维度的成员关系
        return new FilterOrgStructParam(getModelId(), getContext().getBizModelBean().getBizModelDomainId(),
                entityDimId, scenarioId, yearId, periodId);
    }

    /**
     * Parses an amount cell as a BigDecimal. Returns null when the cell is blank or the field is
     * not configured. When parsing fails, for example on the text 12a, it flags the entry, reports
     * the cell text on the row and also returns null.
     */
    private BigDecimal convertStringToBigDecimal(Map<String, Object> adjustMap, String cellValue, AdjustFieldInfo fieldInfo, int rowIndex, ValidResult<String> workValid) {
        if (StringUtils.isNotBlank(cellValue) && fieldInfo != null) {
            try {
                return new BigDecimal(cellValue);
            } catch (Exception e) {
                adjustMap.put(AdjustEntryImportHandler.ADJUST_ERROR_FLAG, true);
                String errorMsg = ResManager.loadKDString("%1$s(%2$s)填写的 %3$s 不正确", "AdjustEntryImportHandler_5", "epm-emr-business", fieldInfo.getColumnName(), fieldInfo.getColumnSign(),
                        cellValue);
                workValid.appendValidResult(rowIndex, errorMsg);
            }
        }
        return null;
    }

    /**
     * Fills the accumulator from a head row. The subject type and belonging subject are checked
     * first, and a failure in either returns at once, skipping the other head fields. Each
     * required head field is then resolved to an id or enum value, followed by the optional
     * catalog and description. Failures set the error flag and add a message on the row.
     */
    private void dealAdjustHead(Map<Integer, String> row, Map<String, Integer> headColumnMap, Map<String, Object> adjustMap, List<AdjustFieldInfo> fields,
                                int rowIndex,
                                ValidResult<String> workValid) {
        //公共维度
        DimensionBean scenarioDim = AdjustMainDimProvider.getMainDimByDimType(getModelId(), getBizModelId(), DimTypeEnum.Scenario);
        DimensionBean yearDim = AdjustMainDimProvider.getMainDimByDimType(getModelId(), getBizModelId(), DimTypeEnum.Year);
        DimensionBean periodDim = AdjustMainDimProvider.getMainDimByDimType(getModelId(), getBizModelId(), DimTypeEnum.Period);
        DimensionBean currencyDim = AdjustMainDimProvider.getMainDimByDimType(getModelId(), getBizModelId(), DimTypeEnum.Currency);
        // If the model lacks one of these dimension types, its variable stays null, and the
        // matching column is then accepted without any lookup or storage.
        DimensionBean processDim = AdjustMainDimProvider.getMainDimByDimType(getModelId(), getBizModelId(), DimTypeEnum.Process);
        //主体维度
        //校验主体维度，无效则后面不处理
        String subjectTypeNum = row.get(headColumnMap.get("subjecttype.number"));
        // The subject type is needed before anything else because the belonging subject member is
        // looked up inside its dimension.
        if (StringUtils.isBlank(subjectTypeNum)) {
            String errorMsg = ResManager.loadKDString("请填写主体维度编码(subjecttype.number)", "AdjustEntryImportHandler_8", "epm-emr-business");
            workValid.appendValidResult(rowIndex, errorMsg);
            adjustMap.put(AdjustEntryImportHandler.ADJUST_ERROR_FLAG, true);
            return;
        }
        // Resolved by number against the business model; an unknown number stops head parsing.
        SubjectDimensionBean subjectDimBean = AdjustMainDimProvider.getBizModelBean(getModelId(), getBizModelId()).getSubjectDimBean(subjectTypeNum);
        if (null == subjectDimBean) {
            String errorMsg = ResManager.loadKDString("主体维度编码(subjecttype.number)填写的%s不正确", "AdjustEntryImportHandler_9", "epm-emr-business", subjectTypeNum);
            workValid.appendValidResult(rowIndex, errorMsg);
            adjustMap.put(AdjustEntryImportHandler.ADJUST_ERROR_FLAG, true);
            return;
        }
        String belongSubjectNum = row.get(headColumnMap.get("belongsubject.number"));
        if (StringUtils.isBlank(belongSubjectNum)) {
            String errorMsg = ResManager.loadKDString("请填写所属主体成员编码(belongsubject.number)", "AdjustEntryImportHandler_10", "epm-emr-business");
            workValid.appendValidResult(rowIndex, errorMsg);
            adjustMap.put(AdjustEntryImportHandler.ADJUST_ERROR_FLAG, true);
            return;
        }
        // The belonging subject number is looked up in the chosen subject dimension, and the
        // member's leaf status later limits which process members are allowed.
        MemberBean subjectMember = CalAlgorQueryUtils.getMemberByNumberRandomOne(getContext().getBizModelBean(), subjectDimBean.getNumber(), belongSubjectNum);
        if (null == subjectMember) {
            String errorMsg = ResManager.loadKDString("所属主体成员编码(belongsubject.number)填写的 %s 不正确", "AdjustEntryImportHandler_11", "epm-emr-business",
                    belongSubjectNum);
            workValid.appendValidResult(rowIndex, errorMsg);
            adjustMap.put(AdjustEntryImportHandler.ADJUST_ERROR_FLAG, true);
            return;
        }

        //补充其他必填的
        fields.stream().filter(f -> f.isHead() && f.isRequired()).forEach(field -> {
            String cellValue = row.get(headColumnMap.get(field.getColumnSign()));
            if (StringUtils.isBlank(cellValue)) {
                String errorMsg = ResManager.loadKDString("%1$s(%2$s)不能为空", "AdjustEntryImportHandler_3", "epm-emr-business",
                        field.getColumnName(), field.getColumnSign());
                workValid.appendValidResult(rowIndex, errorMsg);
                adjustMap.put(AdjustEntryImportHandler.ADJUST_ERROR_FLAG, true);
            } else {
                // Only columns listed as required head fields reach this switch, including the
                // subjecttype and belongsubject ids, which are stored only here.
                switch (field.getColumnSign()) {
                    case "number":
                    case "name":
                        // number and name are stored trimmed under their database field names.
                        adjustMap.put(field.getDbFieldSign(), cellValue.trim());
                        break;
                    case "subjecttype.number":
                        // Both the id and the number are kept; dealAdjustEntry compares the number
                        // with each detail dimension column.
                        adjustMap.put("subjecttype", subjectDimBean.getId());
                        adjustMap.put("subjecttype.number", subjectDimBean.getNumber());
                        break;
                    case "belongsubject.number":
                        adjustMap.put("belongsubject", subjectMember.getId());
                        break;
                    case "scenario.number":
                        if (scenarioDim != null) {
                            MemberBean scenarioMember = CalAlgorQueryUtils.getMemberByNumberRandomOne(getContext().getBizModelBean(), scenarioDim.getNumber(), cellValue);
                            if (null == scenarioMember) {
                                adjustMap.put(AdjustEntryImportHandler.ADJUST_ERROR_FLAG, true);
                                String errorMsg = ResManager.loadKDString("%1$s(%2$s)填写的 %3$s 不正确", "AdjustEntryImportHandler_5", "epm-emr-business", field.getColumnName(),
                                        field.getColumnSign(), cellValue);
                                workValid.appendValidResult(rowIndex, errorMsg);
                            } else {
                                adjustMap.put("scenario", scenarioMember.getId());
                            }
                        }
                        break;
                    case "year.number":
                        if (yearDim != null) {
                            MemberBean yearMember = CalAlgorQueryUtils.getMemberByNumberRandomOne(getContext().getBizModelBean(), yearDim.getNumber(), cellValue);
                            if (null == yearMember) {
                                adjustMap.put(AdjustEntryImportHandler.ADJUST_ERROR_FLAG, true);
                                String errorMsg = ResManager.loadKDString("%1$s(%2$s)填写的 %3$s 不正确", "AdjustEntryImportHandler_5", "epm-emr-business", field.getColumnName(),
                                        field.getColumnSign(), cellValue);
                                workValid.appendValidResult(rowIndex, errorMsg);
                            } else {
                                adjustMap.put("year", yearMember.getId());
                            }
                        }
                        break;
                    case "period.number":
                        if (periodDim != null) {
                            MemberBean periodMember = CalAlgorQueryUtils.getMemberByNumberRandomOne(getContext().getBizModelBean(), periodDim.getNumber(), cellValue);
                            if (null == periodMember) {
                                adjustMap.put(AdjustEntryImportHandler.ADJUST_ERROR_FLAG, true);
                                String errorMsg = ResManager.loadKDString("%1$s(%2$s)填写的 %3$s 不正确", "AdjustEntryImportHandler_5", "epm-emr-business", field.getColumnName(),
                                        field.getColumnSign(), cellValue);
                                workValid.appendValidResult(rowIndex, errorMsg);
                            } else {
                                adjustMap.put("period", periodMember.getId());
                            }
                        }
                        break;
                    case "currency.number":
                        if (currencyDim != null) {
                            MemberBean currencyMember = CalAlgorQueryUtils.getMemberByNumberRandomOne(getContext().getBizModelBean(), currencyDim.getNumber(), cellValue);
                            if (null == currencyMember) {
                                adjustMap.put(AdjustEntryImportHandler.ADJUST_ERROR_FLAG, true);
                                String errorMsg = ResManager.loadKDString("%1$s(%2$s)填写的 %3$s 不正确", "AdjustEntryImportHandler_5", "epm-emr-business", field.getColumnName(),
                                        field.getColumnSign(), cellValue);
                                workValid.appendValidResult(rowIndex, errorMsg);
                            } else {
                                adjustMap.put("currency", currencyMember.getId());
                            }
                        }
                        break;
                    case "process.number":
                        if (processDim != null) {
                            MemberBean processMember = CalAlgorQueryUtils.getMemberByNumberRandomOne(getContext().getBizModelBean(), processDim.getNumber(), cellValue);
                            if (null == processMember) {
                                adjustMap.put(AdjustEntryImportHandler.ADJUST_ERROR_FLAG, true);
                                String errorMsg = ResManager.loadKDString("%1$s(%2$s)填写的 %3$s 不正确", "AdjustEntryImportHandler_5", "epm-emr-business", field.getColumnName(),
                                        field.getColumnSign(), cellValue);
                                workValid.appendValidResult(rowIndex, errorMsg);
                            } else {
                                //判断流程成员是否与主体成员是否明细成员一致
                                if (AdjustMainDimProvider.getAllProcessNum(subjectMember.isLeaf()).contains(processMember.getNumber())) {
                                    // The process member must be in the set returned for the
                                    // subject member's leaf status, so leaf and non-leaf subjects
                                    // accept different process members.
                                    adjustMap.put("process", processMember.getId());
                                } else {
                                    adjustMap.put(AdjustEntryImportHandler.ADJUST_ERROR_FLAG, true);
                                    String errorMsg = ResManager.loadKDString("%1$s(%2$s)填写的 %3$s 与主体成员 %4$s 是否明细成员不一致", "AdjustEntryImportHandler_12", "epm-emr-business", field.getColumnName(), field.getColumnSign(),
                                            cellValue, belongSubjectNum);
                                    workValid.appendValidResult(rowIndex, errorMsg);
                                }
                            }
                        }
                        break;
                    case "balancetype":
                        // balancetype, entrysource and linkcreatetype are each matched by enum
                        // name and stored as the enum's index, key or status respectively.
                        AdjustBalanceTypeEnum balanceType = AdjustBalanceTypeEnum.getEnumByName(cellValue);
                        if (null == balanceType) {
                            adjustMap.put(AdjustEntryImportHandler.ADJUST_ERROR_FLAG, true);
                            String errorMsg = ResManager.loadKDString("%1$s(%2$s)填写的 %3$s 不正确", "AdjustEntryImportHandler_5", "epm-emr-business", field.getColumnName(),
                                    field.getColumnSign(), cellValue);
                            workValid.appendValidResult(rowIndex, errorMsg);
                        } else {
                            adjustMap.put("balancetype", balanceType.getIndex());
                        }
                        break;
                    case "entrysource":
                        AdjustHeadEntrySourceEnum headEntrySourceEnum = AdjustHeadEntrySourceEnum.getEumByName(cellValue);
                        if (null == headEntrySourceEnum) {
                            adjustMap.put(AdjustEntryImportHandler.ADJUST_ERROR_FLAG, true);
                            String errorMsg = ResManager.loadKDString("%1$s(%2$s)填写的 %3$s 不正确", "AdjustEntryImportHandler_5", "epm-emr-business", field.getColumnName(),
                                    field.getColumnSign(), cellValue);
                            workValid.appendValidResult(rowIndex, errorMsg);
                        } else {
                            adjustMap.put("entrysource", headEntrySourceEnum.getKey());
                        }
                        break;
                    case "linkcreatetype":
                        AdjustLinkCreateEnum linkCreateTypeEnum = AdjustLinkCreateEnum.getEumByName(cellValue);
                        if (null == linkCreateTypeEnum) {
                            adjustMap.put(AdjustEntryImportHandler.ADJUST_ERROR_FLAG, true);
                            String errorMsg = ResManager.loadKDString("%1$s(%2$s)填写的 %3$s 不正确", "AdjustEntryImportHandler_5", "epm-emr-business", field.getColumnName(),
                                    field.getColumnSign(), cellValue);
                            workValid.appendValidResult(rowIndex, errorMsg);
                        } else {
                            adjustMap.put("linkcreatetype", linkCreateTypeEnum.getStatus());
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        String catalogNum = row.get(headColumnMap.get("adjustcatalog.number"));
        if (StringUtils.isBlank(catalogNum)) {
            // A blank catalog falls back to the id of the root catalog held by the context.
            adjustMap.put("adjustcatalog", getContext().getRootCatalog().getLong("id"));
        } else {
            // Looked up by the trimmed number, although the error message shows the text as typed.
            DynamicObject catalogDyn = getAdjustCatalogByNum(getModelId(), getBizModelId(), catalogNum.trim());
            if (null == catalogDyn) {
                adjustMap.put(AdjustEntryImportHandler.ADJUST_ERROR_FLAG, true);
                String errorMsg = ResManager.loadKDString("分录分类编码(adjustcatalog.number)填写的 %s 不正确", "AdjustEntryImportHandler_13", "epm-emr-business", catalogNum);
                workValid.appendValidResult(rowIndex, errorMsg);
            } else {
                adjustMap.put("adjustcatalog", catalogDyn.getLong("id"));
            }
        }
        //摘要
        String description = row.get(headColumnMap.get("description"));
        // The head description is optional and is stored only when non-blank.
        if (StringUtils.isNotBlank(description)) {
            adjustMap.put("description", description.trim());
        }
    }

    /**
     * Finds the catalog with this number in the given model and business model, reading only id
     * and number. Results are cached per thread under a key built from the method name, both ids
     * and the number, so repeated catalog numbers reuse the cached result.
     */
    private DynamicObject getAdjustCatalogByNum(long modelId, long bizModelId, String catalogNumber) {
        return (DynamicObject) ThreadCache.get(String.join("#", "getAdjustCatalogByNum", modelId + "", bizModelId + "", catalogNumber), () -> {
            QFilter qf = new QFilter("model", "=", modelId);
            qf.and("bizmodel", "=", bizModelId);
            qf.and("number", "=", catalogNumber);
            return QueryServiceHelper.queryOne("emr_adjustcatalog_new", "id,number",
                    qf.toArray());
        });
    }

    /**
     * Saves imported beans in one transaction: first all heads, then every detail line of every
     * entry after their sequence numbers are reset in group-sequence order. An empty list does
     * nothing.
     */
    public void save(List<AdjustDataBean<IDynamicRow>> datas) {
        if (CollectionUtils.isEmpty(datas)) {
            return;
        }
        PlatUtil.executeWithTX(txHandle -> {
            // Heads are saved in one batch, using the DynamicObject taken from each bean's head.
            SaveServiceHelper.save(datas.stream().map(d -> (DynamicObject) d.getHead().getData()).toArray(DynamicObject[]::new));

            //同步生成明细行号
            List<DynamicObject> adjustDatas = datas.stream().map(AdjustDataBean::getEntries).flatMap(Collection::stream)
                    .map(d -> (DynamicObject) d.getData()).collect(Collectors.toList());
            // Sequence numbers are recomputed across the lines of all entries together before the
            // second save, so the saved lines carry the reset values.
            AdjustDataSeqHelper.batchResetSeq(adjustDatas, true, AdjustDataSortRuleEnum.GROUPSEQ_SORT);
            SaveServiceHelper.save(adjustDatas.toArray(new DynamicObject[]{}));
        });
    }

    /**
     * The model id comes from the EMR model cache held by the context.
     */
    protected Long getModelId() {
        return getContext().getEmrModelCache().getModel().getId();
    }

    /**
     * The business model id comes from the business model bean on the context; together with the
     * model id, it keys the dimension and catalog lookups.
     */
    private Long getBizModelId() {
        return this.getContext().getBizModelBean().getId();
    }
}

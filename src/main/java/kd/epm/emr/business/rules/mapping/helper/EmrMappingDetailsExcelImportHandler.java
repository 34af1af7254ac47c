/*
 * Turns the rows of an imported Excel workbook into mapping-relation row objects, one for each row
 * that passes validation. Each row object holds a source entry list and a target entry list, built
 * from the dimension fields that the context configures. transDataList walks the rows up to the
 * context limit and calls toData for each one, appending results to the context's list. It records
 * any exception message against the sheet row number instead of stopping. toData builds source
 * entries first and uses their values to reject duplicate source combinations, then builds the
 * target entries. buildEntryVo checks each field against the business model as a dimension member,
 * an enumeration value or a typed plain value.
 */
package kd.epm.emr.business.rules.mapping.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.emr.business.rules.mapping.context.EmrMappingDetailsImportContext;
import kd.epm.emr.business.rules.mapping.model.EmrMappingRelationEntryRowVo;
import kd.epm.emr.business.rules.mapping.model.EmrMappingRelationEntryVo;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.business.model.impor.ExcelImportHandler;
import kd.epm.epbs.business.model.view.bean.vo.WorkBookData;
import kd.epm.epbs.business.model.view.valid.ValidResult;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.EnumValueBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsEnumCacheHelper;
import kd.epm.epbs.common.util.BizRequire;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.DateTimeUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;

public class EmrMappingDetailsExcelImportHandler extends ExcelImportHandler<EmrMappingDetailsImportContext, Map<String, Object>> {
    public static final  Log log=LogFactory.getLog(EmrMappingDetailsExcelImportHandler.class);
    /**
     * Regex for a literal pipe, used with split so only the text before the first pipe in a cell
     * counts as a member or enum number, e.g. "A01|Name" gives "A01".
     */
    public static final String SPLIT_SYMBOL = "\\|";

    public EmrMappingDetailsExcelImportHandler(EmrMappingDetailsImportContext context) {
        super(context);
    }

    @Override
    protected List<Map<String, Object>> transDataList(WorkBookData workBookData, ValidResult<String> workValid) {
        List<Map<Integer, String>> rows = workBookData.getRows();
        Map<String, Integer> _headMap = workBookData.getHeadIndexMap();

        List<EmrMappingRelationEntryRowVo> mappingEntryDataVOList = getContext().getMappingEntryRowDataVOList();
        Long bizModelId = getContext().getBizModelId();
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(getContext().getModelId());
        BizModelBean bizModel = emrModelCache.getBizModelById(bizModelId);

        List<Long> originDimFields = getContext().getOriginDimFields();
        List<Long> targetDimFields = getContext().getTargetDimFields();

        // Keys built from source values, mapped to the sheet row number where each key first
        // appeared; it is shared by every toData call of one import, so duplicates are caught
        // across the whole sheet.
        Map<String, Integer> originUnikeyMap = new HashMap<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            Map<Integer, String> row = rows.get(i);
            // The test is "greater than", so indexes 0 through limit inclusive are read, e.g.
            // limit 100 reads 101 rows.
            if (i > getContext().getLimit()) {
                break;
            }
            if (row.isEmpty()) {
                // 空行，不继续以下操作
                continue;
            }
            // Row number used in messages, e.g. data index 3 with header row index 0 gives 5.
            int rowIndex = i + getContext().getHeaderRowIndex() + 2;
            try {
                EmrMappingRelationEntryRowVo emrMappingRelationEntryRowVo = toData(bizModel, row, _headMap, originDimFields, targetDimFields, originUnikeyMap, rowIndex);
                mappingEntryDataVOList.add(emrMappingRelationEntryRowVo);
            } catch (Exception e) {
                workValid.setOk(false);
                workValid.getValidResultMap().put(String.valueOf(rowIndex), e.getMessage());
            }
        }
        // Results are collected in the context's list rather than returned, and save is empty, so
        // callers must read them from the context.
        return Collections.emptyList();
    }

    private EmrMappingRelationEntryRowVo toData(BizModelBean bizModel, Map<Integer, String> rowData, Map<String, Integer> headMap, List<Long> originDimFields, List<Long> targetDimFields, Map<String, Integer> originUnikeyMap, int rowIndex) {
        List<EmrMappingRelationEntryVo> originEntryVoList = new ArrayList<>(originDimFields.size());
        List<EmrMappingRelationEntryVo> targetEntryVoList = new ArrayList<>(targetDimFields.size());


        StringBuilder sb = new StringBuilder();
        // Only the source pass gets the builder, so the uniqueness key is formed from source
        // values alone; the target pass below gets null and adds nothing.
        buildEntryVo(bizModel, rowData, headMap, originDimFields, originEntryVoList, true,sb);

        // 针对源维度和字段，做数据重复判断
        String uniqueKey = sb.toString();
        // When the key was seen before, the error names the earlier and the current row, e.g. row
        // 7 repeating row 4 reports 4 and 7; the put comes after the check so the first occurrence
        // stays recorded.
        BizRequire.isFalse(originUnikeyMap.containsKey(uniqueKey), () -> ResManager.loadKDString("第%1$s行与第%2$s行的源维度/字段值重复，请修改。", "EmrMappingDetailsExcelImportHandler_1", "epm-emr-business", originUnikeyMap.get(uniqueKey), rowIndex));
        originUnikeyMap.put(uniqueKey, rowIndex);
        buildEntryVo(bizModel, rowData, headMap, targetDimFields, targetEntryVoList, false,null);

        EmrMappingRelationEntryRowVo entryRowVo=new EmrMappingRelationEntryRowVo(originEntryVoList,targetEntryVoList);
        return entryRowVo;
    }

    /**
     * Adds one entry per field id, even when the model has no such field, in which case the entry
     * carries only the field id and nothing is added to the key.
     */
    private void buildEntryVo(BizModelBean bizModel, Map<Integer, String> rowData ,Map<String, Integer> headMap, List<Long> dimFields, List<EmrMappingRelationEntryVo> entryVoList, boolean isOrigin,StringBuilder sb) {
        if (CollectionUtils.isNotEmpty(dimFields)) {
            for (Long dimField : dimFields) {
                EmrMappingRelationEntryVo entryVo = new EmrMappingRelationEntryVo();
                entryVo.setFieldId(dimField);
                IBizModelDim bizModelDim = bizModel.getBizModelDim(dimField);
                String suffix = EmrMappingEditPluginHelper.getSuffix(isOrigin);
                if (bizModelDim != null) {
                    BizModelErDataTypeEnum dataType = bizModelDim.getDataType();

                    String fieldVal = rowData.get(headMap.get(isOrigin ? EmrMappingEditPluginHelper.getOriginSignByNumber(bizModelDim.getNumber()) : EmrMappingEditPluginHelper.getTargetSignByNumber(bizModelDim.getNumber())));
                    String name = bizModelDim.getNameString() + suffix;
                    // 必录入校验
                    if (bizModelDim.getMustInput()) {
                        // The mandatory check runs before the "null" substitution below, so a cell
                        // holding the text "null" passes this check and is then replaced.
                        BizRequire.isFalse(StringUtils.isEmpty(fieldVal), () -> String.format(ResManager.loadKDString("“%s”为空，或不是文本内容。", "EmrMappingDetailsExcelImportHandler_2", "epm-emr-business"), name));
                    }
                    // A missing cell or the text "null" in any letter case becomes the string form
                    // of the data type's default value.
                    if (fieldVal == null || fieldVal.toLowerCase(Locale.ENGLISH).equals("null")) {
                        fieldVal = dataType.getDefValue() + "";
                    }
                    Long dimensionId = bizModelDim.getDimensionId();
                    if (IDUtils.isNotNull(dimensionId)) {
                        // 维度字段
                        // 校验成员是否存在
                        if(StringUtils.isNotEmpty(fieldVal)) {
                            // The member is looked up by the part before the first pipe; if none
                            // is found the row fails with a message naming the field.
                            MemberBean member = bizModelDim.getMemberPreferNonShare(fieldVal.split(SPLIT_SYMBOL)[0]);
                            BizRequire.isFalse(member == null, () -> String.format(ResManager.loadKDString("%s不存在。", "EmrMappingDetailsExcelImportHandler_3", "epm-emr-business"), name));
                            entryVo.setMemberId(member.getId());
                            entryVo.setMemberNumber(member.getNumber());
                        }
                    } else if (IDUtils.isNotNull(bizModelDim.getEnumId())) {
                        if(StringUtils.isNotEmpty(fieldVal)) {
                            // 枚举字段，要做校验
                            // 校验枚举值是否存在
                            String enumNumber = fieldVal.split(SPLIT_SYMBOL)[0];
                            // The enum cache may be absent or may lack the number; either way the
                            // Optional is empty and the row fails. Only the enum value's number is
                            // stored, not an id.
                            Optional<EnumValueBean> enumValueBean = Optional.ofNullable(EpbsEnumCacheHelper.getThreadCache(getModelId(), bizModelDim.getEnumId()))
                                    .map(e -> e.getEnumValue(enumNumber));
                            if (!enumValueBean.isPresent()) {
                                throw new KDBizException(
                                        ResManager.loadKDString("枚举字段“%1$s”，在系统中没有找到枚举值为“%2$s”的枚举，请检查数据。", "EmrMappingDetailsExcelImportHandler_5", "epm-emr-business",
                                                name, enumNumber));
                            }
                            entryVo.setMemberNumber(enumValueBean.get().getNumber());
                        }
                    } else {
                        // 非维度字段
                        if (BizModelErDataTypeEnum.STRING == dataType && fieldVal.length() > bizModelDim.getFieldSize()) {
                            throw new KDBizException(
                                    ResManager.loadKDString("“%1$s”值的长度超过了模型字段设置的最大长度“%2$s”，请检查数据。", "AdjustDataImportHandler_10", "epm-emr-business", name, bizModelDim.getFieldSize()));
                        }

                        // Dates are parsed and then formatted again, so the stored value is a
                        // formatted string; a blank cell parses to null and leaves the value
                        // unset.
                        if (dataType == BizModelErDataTypeEnum.DATETIME) {
                            Object date = convertValue(name, dataType, fieldVal);
                            if (date instanceof Date) {
                                entryVo.setValue(DateTimeUtils.format((Date) date));
                            }
                        } else {
                            entryVo.setValue(convertValue(name, dataType, fieldVal));
                        }
                    }
                    // Each source field adds its number, a pipe and the formatted value, with
                    // nothing between fields, e.g. fields A and B with values x and y give
                    // "A|xB|y".
                    if(sb!=null){
                        sb.append(bizModelDim.getNumber())
                                .append("|")
                                .append(EmrMappingEditPluginHelper.formatValue(fieldVal));
                    }
                }
                entryVoList.add(entryVo);
            }
        }
    }
    @Override
    protected Long getModelId() {
        return getContext().getModelId();
    }
    /**
     * Does nothing; this handler only fills the context list during transDataList.
     */
    @Override
    public void save(List<Map<String, Object>> data) {
    }

    /**
     * Null or the text "null" yields null, blank numeric cells yield zero of the matching type,
     * and other types return the text unchanged. Any parse failure becomes a business exception
     * naming the field and its type description.
     */
    private Object convertValue(String name, BizModelErDataTypeEnum type, String value) {
        if (value == null || value.toLowerCase(Locale.ENGLISH).equals("null")) {
            return null;
        }
        Object originValue;
        try {
            switch (type) {
                case INTEGER:
                    originValue = StringUtils.isBlank(value) ? 0 : Integer.parseInt(value);
                    break;
                case LONG:
                    originValue = StringUtils.isBlank(value) ? 0 : Long.parseLong(value);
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
            }
        } catch (Exception e) {
            throw new KDBizException(
                    ResManager.loadKDString("“%1$s”的类型是“%2$s”，请检查数据的正确性。", "EmrMappingDetailsExcelImportHandler_4", "epm-emr-business", name, type.getDesc().loadKDString()));
        }
        return originValue;
    }
}

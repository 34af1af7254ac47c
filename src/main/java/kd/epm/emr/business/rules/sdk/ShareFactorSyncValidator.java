/*
 * Validates share factor data received through the SDK before it is saved, throwing a
 * KDBizException with a localized message at the first rule that fails. A caller checks access
 * with checkPermission, then calls validateHeader, which checks the header fields and returns the
 * enabled BizModelBean that the later checks need. When a factor with the same number already
 * exists, validateUpdate compares it with the request. validateRows then checks every factor row
 * against the model's field list and returns either null or a non-blocking warning about the
 * percent total.
 */
package kd.epm.emr.business.rules.sdk;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.emr.business.dataadjust.DataAdjustHelper;
import kd.epm.emr.business.dataadjust.FieldInfo;
import kd.epm.emr.business.enums.ShareFactorTypeEnum;
import kd.epm.emr.business.enums.ShareFactorValueTypeEnum;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.epbs.business.permission.model.ModelPermHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBaseBizModelDim;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.DateTimeUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.sdk.epm.emr.model.EmrShareFactorParameter;
import kd.sdk.epm.emr.model.EmrShareFactorRow;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds only static methods and no state, so calls from separate requests do not affect each
 * other.
 */
public class ShareFactorSyncValidator {

    /**
     * Pattern.matches tests the whole string against this class, so a code such as "A-01_x" passes
     * but "A 01" or "A.01" fails.
     */
    private static final String NUMBER_REGEX = "[0-9a-zA-Z_-]+";

    /**
     * Shared upper bound on the character length of both the code and the name.
     */
    private static final int MAX_LENGTH = 60;

    /**
     * Highest value allowed for the caller's maxCount, which in turn caps the existing rows plus
     * the incoming rows.
     */
    private static final int MAX_COUNT_UPPER = 10000;

    /**
     * Upper bound of a single percent value, and also the total that percent rows are expected to
     * reach.
     */
    private static final BigDecimal PERCENT_MAX = new BigDecimal("100");

    /**
     * Largest BigDecimal scale, meaning digits after the decimal point, that a percent value may
     * have.
     */
    private static final int PERCENT_SCALE = 4;

    /**
     * Permission item id passed together with the share factor list form when checking edit
     * rights.
     */
    private static final String MODIFY_PERMITEM = "4715a0df000000ac";

    /**
     * Private constructor so the class is only used through its static methods.
     */
    private ShareFactorSyncValidator() {
    }

    /**
     * Runs two checks in order: first whether the user may use the model at all in this app, then
     * whether the user may edit on the share factor list. The message for each failure names the
     * model by its number.
     */
    public static void checkPermission(long modelId, String modelNumber) {
        if (!ModelPermHelper.hasModelPerm(AppTypeEnum.EMR, modelId)) {
            throw new KDBizException(
                    ResManager.loadKDString("当前用户没有体系“%s”的使用权限",
                            "ShareFactorSyncValidator_1",
                            "epm-emr-business",
                            new Object[] { modelNumber }));
        }
        // Reached only when the model permission passed, so a user who lacks both permissions is
        // told about the model permission first.
        if (!ModelPermHelper.checkPermission(modelId,
                AppTypeEnum.EMR.getAppNum(), "emr_sharefactor_list",
                MODIFY_PERMITEM)) {
            throw new KDBizException(
                    ResManager.loadKDString("当前用户没有体系“%s”分摊因子功能的编辑权限",
                            "ShareFactorSyncValidator_2",
                            "epm-emr-business",
                            new Object[] { modelNumber }));
        }
    }

    /**
     * Checks are ordered so that each later one can rely on the earlier ones, for example the
     * regex and length checks run only on a non-blank number. The BizModelBean returned is the one
     * found by the model number, and it is enabled.
     */
    public static BizModelBean validateHeader(EmrShareFactorParameter param,
            EmrModelCache modelCache) {
        if (param == null) {
            throw new KDBizException(
                    ResManager.loadKDString("参数不能为空",
                            "ShareFactorSyncValidator_3",
                            "epm-emr-business",
                            new Object[0]));
        }
        if (StringUtils.isBlank(param.getDomainNumber())) {
            throw new KDBizException(
                    ResManager.loadKDString("业务域编码不能为空",
                            "ShareFactorSyncValidator_4",
                            "epm-emr-business",
                            new Object[0]));
        }
        if (StringUtils.isBlank(param.getNumber())) {
            throw new KDBizException(
                    ResManager.loadKDString("编码不能为空",
                            "ShareFactorSyncValidator_5",
                            "epm-emr-business",
                            new Object[0]));
        }
        // The blank check above ensures the regex never sees an empty code, which would fail the
        // "+" quantifier anyway.
        if (!Pattern.matches(NUMBER_REGEX, param.getNumber())) {
            throw new KDBizException(
                    ResManager.loadKDString("编码只能输入数字、字母、减号和下划线",
                            "ShareFactorSyncValidator_6",
                            "epm-emr-business",
                            new Object[0]));
        }
        // Runs after the pattern check, so a 61-character code made of allowed characters is
        // rejected here with the length message, not the pattern message.
        if (param.getNumber().length() > MAX_LENGTH) {
            throw new KDBizException(
                    ResManager.loadKDString("编码长度不能超过60个字符",
                            "ShareFactorSyncValidator_7",
                            "epm-emr-business",
                            new Object[0]));
        }
        if (StringUtils.isBlank(param.getName())) {
            throw new KDBizException(
                    ResManager.loadKDString("名称不能为空",
                            "ShareFactorSyncValidator_8",
                            "epm-emr-business",
                            new Object[0]));
        }
        if (param.getName().length() > MAX_LENGTH) {
            throw new KDBizException(
                    ResManager.loadKDString("名称长度不能超过60个字符",
                            "ShareFactorSyncValidator_9",
                            "epm-emr-business",
                            new Object[0]));
        }
        if (StringUtils.isBlank(param.getBizModelNumber())) {
            throw new KDBizException(
                    ResManager.loadKDString("数据模型编码不能为空",
                            "ShareFactorSyncValidator_10",
                            "epm-emr-business",
                            new Object[0]));
        }
        // The model is looked up only through the cache passed in by the caller, and the dimension
        // checks below use this lookup.
        BizModelBean bizModel = modelCache
                .getBizModelByNum(param.getBizModelNumber());
        if (bizModel == null) {
            throw new KDBizException(
                    ResManager.loadKDString("数据模型编码不存在：%s",
                            "ShareFactorSyncValidator_11",
                            "epm-emr-business",
                            new Object[] { param.getBizModelNumber() }));
        }
        // A model that exists but is disabled is rejected with its own message, so the caller can
        // tell the two cases apart.
        if (!bizModel.isEnable()) {
            throw new KDBizException(
                    ResManager.loadKDString("数据模型未启用：%s",
                            "ShareFactorSyncValidator_12",
                            "epm-emr-business",
                            new Object[] { param.getBizModelNumber() }));
        }
        if (StringUtils.isBlank(param.getValueType())) {
            throw new KDBizException(
                    ResManager.loadKDString("因子数值类型不能为空",
                            "ShareFactorSyncValidator_13",
                            "epm-emr-business",
                            new Object[0]));
        }
        // Only the codes of the NUMBER and PERCENT value types are accepted; validateRows later
        // relies on this to decide whether percent rules apply.
        if (!ShareFactorValueTypeEnum.NUMBER.getCode()
                .equals(param.getValueType())
                && !ShareFactorValueTypeEnum.PERCENT.getCode()
                        .equals(param.getValueType())) {
            throw new KDBizException(
                    ResManager.loadKDString(
                            "因子数值类型不合法，必须为0(数值)或1(百分比)",
                            "ShareFactorSyncValidator_14",
                            "epm-emr-business",
                            new Object[0]));
        }
        if (CollectionUtils.isEmpty(param.getDimFieldNumbers())) {
            throw new KDBizException(
                    ResManager.loadKDString("维度及字段不能为空",
                            "ShareFactorSyncValidator_15",
                            "epm-emr-business",
                            new Object[0]));
        }
        // Each listed dimension or field number must resolve on the model; the first number that
        // does not is named in the error.
        for (String dimFieldNumber : param.getDimFieldNumbers()) {
            IBizModelDim dim = bizModel.getBizModelDim(dimFieldNumber);
            if (dim == null) {
                throw new KDBizException(
                        ResManager.loadKDString(
                                "维度字段[%s]在数据模型上不存在",
                                "ShareFactorSyncValidator_16",
                                "epm-emr-business",
                                new Object[] { dimFieldNumber }));
            }
        }
        // Bounds give the range (0, 10000]: 0 or a negative value fails, 1 and 10000 pass, 10001
        // fails.
        if (param.getMaxCount() <= 0
                || param.getMaxCount() > MAX_COUNT_UPPER) {
            throw new KDBizException(
                    ResManager.loadKDString("数据量上限必须在(0, 10000]范围内",
                            "ShareFactorSyncValidator_17",
                            "epm-emr-business",
                            new Object[0]));
        }
        return bizModel;
    }

    /**
     * Called only for a factor that already exists; it allows the rows to change but not the value
     * type, the model, the factor type or the set of dimension fields. It expects validateHeader
     * to have run first, because it calls equals on param.getValueType() and uses the model that
     * validateHeader returned.
     */
    public static void validateUpdate(EmrShareFactorParameter param,
            DynamicObject existFactor, BizModelBean bizModel) {
        // The request's value type is the receiver of equals here, and validateHeader has already
        // made sure it is not blank.
        String existValueType = existFactor.getString("valuetype");
        if (!param.getValueType().equals(existValueType)) {
            throw new KDBizException(
                    ResManager.loadKDString("因子已存在，不允许修改值类型",
                            "ShareFactorSyncValidator_18",
                            "epm-emr-business",
                            new Object[0]));
        }
        // The stored model is compared by id, so renaming the model's number does not count as
        // changing the model.
        long existBizModelId = existFactor.getLong("bizmodel.id");
        if (bizModel.getId().longValue() != existBizModelId) {
            throw new KDBizException(
                    ResManager.loadKDString("因子已存在，不允许修改数据模型",
                            "ShareFactorSyncValidator_19",
                            "epm-emr-business",
                            new Object[0]));
        }
        // Only a stored factor whose type matches the STATIC code can be updated through this
        // path; any other type is rejected even if all other attributes match.
        String existType = existFactor.getString("type");
        if (!ShareFactorTypeEnum.STATIC.getCode().equals(existType)) {
            throw new KDBizException(
                    ResManager.loadKDString(
                            "因子已存在且类型不是静态因子，不允许通过此接口更新",
                            "ShareFactorSyncValidator_20",
                            "epm-emr-business",
                            new Object[0]));
        }
        // The stored dimension-field entry rows carry the model dimension id in "beanid"; an empty
        // or missing collection leaves the set empty.
        DynamicObjectCollection existDimFields = existFactor
                .getDynamicObjectCollection("emr_sharefactor_dimfield");
        Set<Long> existBeanIds = new HashSet<>(16);
        if (CollectionUtils.isNotEmpty(existDimFields)) {
            for (DynamicObject df : existDimFields) {
                existBeanIds.add(df.getLong("beanid"));
            }
        }
        // Turns the requested field numbers into model dimension ids so they can be compared with
        // the stored beanid values, and skips numbers that do not resolve.
        Set<Long> paramBeanIds = param.getDimFieldNumbers().stream()
                .map(num -> bizModel.getBizModelDim(num))
                .filter(dim -> dim != null).map(IBaseBizModelDim::getId)
                .collect(Collectors.toSet());
        // Set equality ignores order and duplicates: stored ids {11, 12} match requested ids {12,
        // 11}, while {11} or {11, 12, 13} are rejected.
        if (!existBeanIds.equals(paramBeanIds)) {
            throw new KDBizException(
                    ResManager.loadKDString("因子已存在，不允许修改维度及字段",
                            "ShareFactorSyncValidator_21",
                            "epm-emr-business",
                            new Object[0]));
        }
    }

    /**
     * Validates the factor rows; returns a warning message when the percent
     * values do not add up to 100, otherwise null.
     */
    public static String validateRows(EmrShareFactorParameter param,
            EmrModelCache modelCache, BizModelBean bizModel,
            List<FieldInfo> fields, int existCount) {
        // An empty or null row list is an error even when the factor already has rows.
        List<EmrShareFactorRow> rows = param.getFactorRows();
        if (CollectionUtils.isEmpty(rows)) {
            throw new KDBizException(
                    ResManager.loadKDString("因子列表不能为空",
                            "ShareFactorSyncValidator_22",
                            "epm-emr-business",
                            new Object[0]));
        }
        // The incoming rows are added to the existCount supplied by the caller. For example, with
        // maxCount 10000 and existCount 9990, 20 rows give 10010 and are rejected, while 10 rows
        // give exactly 10000 and pass.
        int totalCount = existCount + rows.size();
        if (totalCount > param.getMaxCount()) {
            throw new KDBizException(
                    ResManager.loadKDString(
                            "因子数量超过了最大上限%1$s，当前数量：%2$s",
                            "ShareFactorSyncValidator_23",
                            "epm-emr-business",
                            new Object[] { param.getMaxCount(), totalCount }));
        }
        // The value type was already limited to NUMBER or PERCENT, so anything other than the
        // PERCENT code is treated as a plain number without range or scale limits.
        boolean isPercent = ShareFactorValueTypeEnum.PERCENT.getCode()
                .equals(param.getValueType());
        // Numbers of rows in messages start at 1 and follow the order of the list, and the value
        // total is accumulated for every value type.
        BigDecimal sumValue = BigDecimal.ZERO;
        int index = 1;
        for (EmrShareFactorRow row : rows) {
            BigDecimal value = row.getValue();
            if (value == null) {
                throw new KDBizException(
                        ResManager.loadKDString("第%1$s行的“数值”不能为空",
                                "ShareFactorSyncValidator_24",
                                "epm-emr-business",
                                new Object[] { index }));
            }
            // Percent values must lie in [0, 100] inclusive, so both 0 and 100 pass and -0.01 or
            // 100.01 fail.
            if (isPercent) {
                if (value.compareTo(BigDecimal.ZERO) < 0
                        || value.compareTo(PERCENT_MAX) > 0) {
                    throw new KDBizException(
                            ResManager.loadKDString(
                                    "第%1$s行的“数值”必须在[0,100]范围内，当前值：%2$s",
                                    "ShareFactorSyncValidator_26",
                                    "epm-emr-business",
                                    new Object[] { index,
                                            value.toPlainString() }));
                }
                // The check uses BigDecimal scale, so trailing zeros count: 12.3456 has scale 4
                // and passes, but 12.34560 has scale 5 and is rejected even though its value is
                // the same.
                if (value.scale() > PERCENT_SCALE) {
                    throw new KDBizException(
                            ResManager.loadKDString(
                                    "第%1$s行的“数值”精度不能超过%2$s位小数，当前值：%3$s",
                                    "ShareFactorSyncValidator_35",
                                    "epm-emr-business",
                                    new Object[] { index, PERCENT_SCALE,
                                            value.toPlainString() }));
                }
            }
            // Every row's value is added to the total before its fields are checked; a row that
            // then fails a field check still throws.
            sumValue = sumValue.add(value);
            // When a row has no map of field values, every field reads as null, so any field
            // marked as required fails on that row.
            Map<String, String> fieldValues = row.getFieldValues();
            for (FieldInfo field : fields) {
                String fieldNumber = field.getNumber();
                // A field is treated as a dimension when it carries a dimension id; all other
                // fields are checked against their data type instead.
                boolean isDim = IDUtils.isNotNull(field.getDimId());
                String fieldValue = fieldValues != null
                        ? fieldValues.get(fieldNumber)
                        : null;
                // Both branches apply the same required check, but only dimension values are then
                // looked up as members of the model.
                if (isDim) {
                    if (field.isRequest() && StringUtils.isBlank(fieldValue)) {
                        throw new KDBizException(
                                ResManager.loadKDString(
                                        "第%1$s行的“%2$s”不能为空",
                                        "ShareFactorSyncValidator_27",
                                        "epm-emr-business",
                                        new Object[] { index,
                                                field.getName() }));
                    }
                    // Optional dimension fields left blank skip the member lookup; a non-blank
                    // value must resolve to a member of that dimension under this model, and the
                    // error shows the field number, not its display name.
                    if (StringUtils.isNotBlank(fieldValue)) {
                        MemberBean memberBean = DataAdjustHelper.getMemberBean(
                                modelCache, bizModel.getId().longValue(),
                                fieldNumber, fieldValue);
                        if (memberBean == null) {
                            throw new KDBizException(
                                    ResManager.loadKDString(
                                            "第%1$s行数据维度字段“%2$s”的成员值“%3$s”不存在",
                                            "ShareFactorSyncValidator_28",
                                            "epm-emr-business",
                                            new Object[] { index, fieldNumber,
                                                    fieldValue }));
                        }
                    }
                } else {
                    if (field.isRequest() && StringUtils.isBlank(fieldValue)) {
                        throw new KDBizException(
                                ResManager.loadKDString(
                                        "第%1$s行的“%2$s”不能为空",
                                        "ShareFactorSyncValidator_27",
                                        "epm-emr-business",
                                        new Object[] { index,
                                                field.getName() }));
                    }
                    // Type checks run only when the field has a value and its data type is known;
                    // a blank optional field or a field without a type is accepted as it is.
                    if (StringUtils.isNotBlank(fieldValue)
                            && field.getType() != null) {
                        validateExtFieldByType(field, fieldValue, index);
                    }
                }
            }
            index++;
        }
        // Uses compareTo, so 100.00 counts as equal to 100. Rows of 30, 30 and 40 return null,
        // while 30, 30 and 30 total 90 and return this warning text instead of throwing.
        if (isPercent && sumValue.compareTo(PERCENT_MAX) != 0) {
            return ResManager.loadKDString(
                    "目前合计百分比不等于100%，可能会导致分摊结果合计与分摊前结果合计不一致的问题",
                    "ShareFactorSyncValidator_31",
                    "epm-emr-business",
                    new Object[0]);
        }
        return null;
    }

    /**
     * The checks are independent if statements, not an else-if chain, and each one applies only to
     * its own data type. The first one that fails throws, with the row number taken from the
     * caller.
     */
    private static void validateExtFieldByType(FieldInfo field,
            String fieldValue, int rowIndex) {
        BizModelErDataTypeEnum dataType = field.getType();
        // The parsed BigDecimal is discarded; the parse serves only to reject text that BigDecimal
        // cannot read, such as "12a" or "1,000".
        if (dataType.isDecimal()) {
            try {
                new BigDecimal(fieldValue);
            } catch (NumberFormatException e) {
                throw new KDBizException(
                        ResManager.loadKDString(
                                "第%1$s行数据字段名为“%2$s”的值“%3$s”不是合法的数值格式",
                                "ShareFactorSyncValidator_33",
                                "epm-emr-business",
                                new Object[] { rowIndex, field.getName(),
                                        fieldValue }));
            }
        }
        // Membership is checked only when the field has an enum set; an ENUMTP field whose set is
        // null accepts any value, and the match is an exact string comparison.
        if (BizModelErDataTypeEnum.ENUMTP == dataType
                && field.getEunmSets() != null
                && !field.getEunmSets().contains(fieldValue)) {
            throw new KDBizException(
                    ResManager.loadKDString(
                            "第%1$s行的“%2$s”不是有效的枚举值",
                            "ShareFactorSyncValidator_29",
                            "epm-emr-business",
                            new Object[] { rowIndex, field.getName() }));
        }
        // A field length of 0 or less means no limit. With a length of 10, a value of 11
        // characters is rejected and a value of 10 is accepted.
        if (BizModelErDataTypeEnum.STRING == dataType
                && field.getFieldLength() > 0
                && fieldValue.length() > field.getFieldLength()) {
            throw new KDBizException(
                    ResManager.loadKDString(
                            "第%1$s行数据字段名为“%2$s”的值“%3$s”字符串长度不能超过%4$s个字符",
                            "ShareFactorSyncValidator_30",
                            "epm-emr-business",
                            new Object[] { rowIndex, field.getName(),
                                    fieldValue, field.getFieldLength() }));
        }
        // Any exception thrown by the date parser, not only a parse error, is reported as an
        // invalid date format for that row and field.
        if (BizModelErDataTypeEnum.DATETIME == dataType) {
            try {
                DateTimeUtils.parseDate(fieldValue);
            } catch (Exception e) {
                throw new KDBizException(
                        ResManager.loadKDString(
                                "第%1$s行数据字段名为“%2$s”的值“%3$s”不是有效的日期格式",
                                "ShareFactorSyncValidator_34",
                                "epm-emr-business",
                                new Object[] { rowIndex, field.getName(),
                                        fieldValue }));
            }
        }
    }
}

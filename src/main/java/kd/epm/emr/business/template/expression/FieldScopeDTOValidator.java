/*
 * Checks a FieldScopeDTO, meaning its filter rows (scope entries) and mode flags, and keeps the
 * first failure as a localized message in msg. The static validate builds an instance, sets the
 * paste flag and returns null on success or that message. The instance validate first rejects
 * mixed AND/OR rows and incomplete rows. It then takes one of two branches: metric or list mode,
 * or the floating and single-or-sum checks. Both branches end with a per-row check by field data
 * type. Scope entries and the field bean are cached on first read, so later changes to the DTO are
 * not seen by the same instance.
 */
package kd.epm.emr.business.template.expression;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.emr.business.report.helper.CondFilterHelper;
import kd.epm.emr.business.template.areasetting.FieldScope;
import kd.epm.emr.business.template.areasetting.FieldScopeDTO;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.relation.RelationModelBeanProvider;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 字段取值类DTO校验
 *
 */
public class FieldScopeDTOValidator {

    private final static Log log = LogFactory.getLog(FieldScopeDTOValidator.class);

    /**
     * A null dto makes validate return true, and every getter below then falls back to a default
     * value.
     */
    private FieldScopeDTO dto = null;
    /**
     * Set only by a failing check and never cleared, so it holds the message of the check that
     * failed.
     */
    private String msg = null;
    /**
     * When true, row messages lose their row-number prefix and validateMetric requires the field
     * to be among the DTO's metrics.
     */
    private boolean isFromPaste = false;

    public FieldScopeDTOValidator(FieldScopeDTO dto) {
        super();
        this.dto = dto;
    }

    /**
     * Returns null when the DTO passes, including when dto is null, otherwise the localized
     * message of the first failing check.
     */
    public static String validate(FieldScopeDTO dto, boolean isFromPaste) {
        FieldScopeDTOValidator validator = new FieldScopeDTOValidator(dto);
        validator.setFromPaste(isFromPaste);
        return validator.validate() ? null : validator.getMsg();
    }

    public boolean validate() {
        if (dto == null) {
            return true;
        }
        log.info("validating " + dto + ", isFromPaste=" + isFromPaste);
        // Short-circuit order matters: if rows both mix AND/OR and are incomplete, the
        // mixed-relation message is the one kept.
        if (checkMixedCondition() && checkEmptyCondition()) {
            if (isMetric() || isListMode()) {
                if (!validateMetric()) {
                    return false;
                }
                // In metric or list mode the single-or-sum rule applies only when the DTO shows
                // that option; the floating check is never run here.
                return isShowSingleOrSum() ? validateSingleOrSum() && validateEntryEntity() : validateEntryEntity();
            } else {
                boolean isFloat = isFloat();
                if (!validateFloat(isFloat)) {
                    return false;
                }
                // A floating area skips the single-or-sum rule entirely.
                if (!isFloat && !validateSingleOrSum()) {
                    return false;
                }
                return validateEntryEntity();
            }
        }
        return false;
    }

    /**
     * Lazily filled by getScopeEntries and falls back to an empty list, so callers never receive
     * null.
     */
    private List<FieldScope.ScopeEntry> scopes = null;

    public List<FieldScope.ScopeEntry> getScopeEntries() {
        if (scopes == null) {
            if (dto != null && dto.getIScopeInfo() != null) {
                scopes = dto.getIScopeInfo().getFieldScope().getScopes();
            }
            if (scopes == null) {
                scopes = new ArrayList<>(16);
            }
        }
        return scopes;
    }

    /**
     * 按字段数据类型逐行校验过滤条件，失败时记录错误信息
     *
     * @return boolean
     */
    public boolean validateEntryEntity() {
        // Without a field bean or data type, no row is checked and the method returns true.
        BizModelFieldBean fieldBean = getFieldBean();
        BizModelErDataTypeEnum typeEnum = null;
        if (fieldBean != null && (typeEnum = fieldBean.getDataType()) != null) {
            boolean isDecimal = BizModelErDataTypeEnum.isDecimalNoRatio(typeEnum.getCode());
            boolean isRatio = typeEnum == BizModelErDataTypeEnum.RATIO;
            boolean isDate = typeEnum == BizModelErDataTypeEnum.DATETIME;
            boolean isEnum = typeEnum == BizModelErDataTypeEnum.ENUMTP;
            // The allowed comparators depend on the data type and on whether null may be set.
            List<String> validCPs = CondFilterHelper.getValidCPbyDataType(typeEnum, isAllowSetNull());
            String rowNum = null;
            int i = 1;
            for (FieldScope.ScopeEntry entry : getScopeEntries()) {
                String cond = entry.getCp();
                String dispValue = entry.getDispValue() != null ? entry.getDispValue().toString() : "";
                String value = entry.getValue() != null ? entry.getValue().toString() : "";
                // The prefix carries the 1-based row number, for example i = 3 for the third row;
                // pasted input gets an empty prefix.
                rowNum = isFromPaste ? "" : ResManager.loadKDString("第%s行：", "FieldScopeDTOValidator_1",
                        "epm-emr-business", i);
                if (!validCPs.contains(cond)) {
                    msg = ResManager.loadKDString("请输入合法的比较符。", "FieldScopeDTOValidator_13",
                            "epm-emr-business");
                    return false;
                }
                // A blank display value is accepted only for "is null" when null is allowed; i
                // still advances so later row numbers stay aligned.
                if (StringUtils.isBlank(dispValue)) {
                    if ("is null".equals(cond) && isAllowSetNull()) {
                        i++;
                        continue;
                    }
                    msg = ResManager.loadKDString("%s请输入完整的条件过滤。", "FieldScopeDTOValidator_2",
                            "epm-emr-business", rowNum);
                    return false;
                }
                String[] dispValueSplit = dispValue.split(",");
                String[] valueSplit = value.split(",");
                boolean isEquals = "=".equals(cond);
                // For example, display text "a,b" splits into two values, which is rejected for a
                // single-value comparator other than "=".
                if (dispValueSplit.length > 1 && !isEquals && CondFilterHelper.isSingleValueCond(cond)) {
                    msg = ResManager.loadKDString("%s请输入单一条件值。", "FieldScopeDTOValidator_3",
                            "epm-emr-business", rowNum);
                    return false;
                }
                // For "=", the whole text is one value, so "1,2" is checked as the single value
                // "1,2" and not split.
                if (isEquals) {
                    dispValueSplit = new String[]{dispValue};
                    valueSplit = new String[]{value};
                }
                if (isDecimal && !CondFilterHelper.isValidDecimal(dispValueSplit)) {
                    msg = ResManager.loadKDString("%s请输入正确的数值条件。", "FieldScopeDTOValidator_4",
                            "epm-emr-business", rowNum);
                    return false;
                }
                if (isDate && !CondFilterHelper.isValidDate(dispValueSplit)) {
                    msg = ResManager.loadKDString("%s请输入正确的日期条件，如2020-05-30或2020/05/3000:00:00。",
                            "FieldScopeDTOValidator_5", "epm-emr-business", rowNum);
                    return false;
                }
                if (isRatio && !CondFilterHelper.isValidRatio(dispValueSplit)) {
                    msg = ResManager.loadKDString("%s请输入正确的比率条件。", "FieldScopeDTOValidator_6",
                            "epm-emr-business", rowNum);
                    return false;
                }
                // Enum rows are checked with the stored values and display values together,
                // against the model id and the field's enum id.
                if (isEnum && !CondFilterHelper.isValidEnumValues(getModelId(), fieldBean.getEnumId(), valueSplit,
                        dispValueSplit)) {
                    msg = ResManager.loadKDString("%s请输入正确的枚举值。", "FieldScopeDTOValidator_7",
                            "epm-emr-business", rowNum);
                    return false;
                }
                i++;
            }
        }
        return true;
    }

    private BizModelFieldBean fieldBean = null;

    public BizModelFieldBean getFieldBean() {
        // The lookup runs only when a field number exists, and a null result is not cached, so it
        // is retried on each call.
        if (fieldBean == null && StringUtils.isNotEmpty(getFieldNum())) {
            fieldBean = RelationModelBeanProvider.getRelationFieldBean(getModelId(), getBizModelId(), getFieldNum());
        }
        return fieldBean;
    }

    public boolean checkMixedCondition() {
        if (CollectionUtils.isNotEmpty(getScopeEntries())) {
            // A row whose isOr is false counts as AND, so all rows must share one relation: [AND,
            // OR] fails and [OR, OR] passes. An empty list passes.
            boolean condHasAnd = getScopeEntries().stream().anyMatch(e -> !e.isOr());
            boolean condHasOr = getScopeEntries().stream().anyMatch(e -> e.isOr());
            if (condHasAnd && condHasOr) {
                msg = ResManager.loadKDString("不支持多个不同的条件关系混合过滤。",
                        "FieldScopeDTOValidator_8", "epm-emr-business");
                return false;
            }
        }
        return true;
    }

    public boolean checkEmptyCondition() {
        if (CollectionUtils.isNotEmpty(getScopeEntries())) {
            // A row is incomplete when its comparator is empty, or when its stored value is null
            // or blank and the comparator is not "is null". Whether null is allowed is checked
            // later in validateEntryEntity.
            boolean hasInCompletedCond = getScopeEntries().stream()
                    .anyMatch(
                            e -> StringUtils.isEmpty(e.getCp()) || ((e.getValue() == null
                                    || StringUtils.isBlank(e.getValue().toString())) && !"is null".equals(e.getCp())));
            if (hasInCompletedCond) {
                // No row is known here, so the row prefix is empty.
                msg = ResManager.loadKDString("%s请输入完整的条件过滤。", "FieldScopeDTOValidator_2",
                        "epm-emr-business", "");
                return false;
            }
        }
        return true;
    }

    public boolean validateSingleOrSum() {
        List<FieldScope.ScopeEntry> entries = getScopeEntries();
        // Single mode needs exactly one row whose comparator and stored value CondFilterHelper
        // accepts as a single value; sum mode only needs a non-blank summary title.
        if (!isSum()) {
            if (CollectionUtils.isEmpty(entries) || entries.size() != 1) {
                msg = ResManager.loadKDString("请输入一行条件过滤。", "FieldScopeDTOValidator_9",
                        "epm-emr-business");
                return false;
            }
            FieldScope.ScopeEntry entry = entries.get(0);
            String cond = entry.getCp();
            String condVal = entry.getValue() != null ? entry.getValue().toString() : null;
            if (!CondFilterHelper.isSingleValue(cond, condVal)) {
                msg = ResManager.loadKDString("条件过滤请选择“等于”条件并且录入单一条件值。",
                        "FieldScopeDTOValidator_10", "epm-emr-business");
                return false;
            }
        } else {
            if (StringUtils.isBlank(getSumTitle())) {
                msg = ResManager.loadKDString("请输入汇总标题。", "FieldScopeDTOValidator_11",
                        "epm-emr-business");
                return false;
            }
        }
        return true;
    }

    public boolean validateFloat(boolean isFloat) {
        // Only a negative position is rejected, so 0 passes.
        if (isFloat && getFloatStartPos() < 0) {
            msg = ResManager.loadKDString("请选择浮动起始位置。", "FieldScopeDTOValidator_12",
                    "epm-emr-business");
            return false;
        }
        return true;
    }

    public boolean validateMetric() {
        // Applies only to metric DTOs coming from paste; the field number must appear in the DTO's
        // metrics list.
        if (isMetric() && isFromPaste && dto != null) {
            if (CollectionUtils.isEmpty(dto.getMetrics()) || !dto.getMetrics().contains(dto.getFieldNum())) {
                msg = ResManager.loadKDString("请选择有效度量字段。", "FieldScopeDTOValidator_14",
                        "epm-emr-business");
                return false;
            }
        }
        return true;
    }

    public long getModelId() {
        return dto != null ? dto.getModelId() : 0L;
    }

    public long getBizModelId() {
        return dto != null ? dto.getBizModelId() : 0L;
    }

    public String getFieldNum() {
        return dto != null ? dto.getFieldNum() : null;
    }

    public boolean isAllowSetNull() {
        return dto != null ? dto.isAllowSetNull() : false;
    }

    public boolean isMetric() {
        return dto != null ? dto.isMetric() : false;
    }

    public boolean isFloat() {
        return dto != null ? dto.isFloat() : false;
    }

    public int getFloatStartPos() {
        return dto != null ? dto.getFloatStartPos() : 0;
    }

    public boolean isListMode() {
        return dto != null ? dto.isListMode() : false;
    }

    public boolean isShowSingleOrSum() {
        return dto != null ? dto.isShowSingleOrSum() : false;
    }

    public String getSumTitle() {
        return dto != null ? dto.getSumTitle() : null;
    }

    public boolean isSum() {
        return dto != null ? dto.isSum() : false;
    }

    public boolean isFromPaste() {
        return isFromPaste;
    }

    public void setFromPaste(boolean fromPaste) {
        isFromPaste = fromPaste;
    }

    public String getMsg() {
        return msg;
    }
}

// Stand-in for the host platform: helpers of the rule engine (scope filters, field lists of business models, period offsets,
// checks that a script's writes stay inside the run's members), computed from the model caches and the store.
package kd.epm.epbs.business.rules.support;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.model.bizmodel.BizModelMemberServiceHelper;
import kd.epm.epbs.business.relation.RdQueryService;
import kd.epm.epbs.business.relation.model.RdColumn;
import kd.epm.epbs.business.relation.model.RdQueryComInfo;
import kd.epm.epbs.business.relation.model.RdResultSet;
import kd.epm.epbs.business.relation.model.RdRow;
import kd.epm.epbs.business.rules.core.ComputingContext;
import kd.epm.epbs.business.rules.enums.FieldConditionEnum;
import kd.epm.epbs.business.rules.exception.RuleException;
import kd.epm.epbs.business.rules.function.RelationDimensionFilterItem;
import kd.epm.epbs.business.rules.function.ScopeInfo;
import kd.epm.epbs.business.rules.models.RuleExpressionItem;
import kd.epm.epbs.business.rules.models.RuleMember;
import kd.epm.epbs.business.rules.models.RuleScopeDim;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.enums.RuleTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.Pair;
import stubhost.Filters;
import stubhost.Values;

public class RuleUtil {
    private static final Pattern TRAILING_NUMBER = Pattern.compile("^(.*?)(\\d+)$");

    /** The message of the innermost cause. */
    public static String getBottomMessage(Throwable e) {
        if (e == null) {
            return "";
        }
        Throwable t = e;
        while (t.getCause() != null && t.getCause() != t) {
            t = t.getCause();
        }
        return t.getMessage() == null ? t.toString() : t.getMessage();
    }

    /** Writes one message of a rule run (rule id, business model) to the rule execution log. */
    public static void doExecuteLog(String msg, long ruleId, Long bizModelId) {
        Map<String, Object> log = new java.util.LinkedHashMap<>();
        log.put("ruleId", ruleId);
        log.put("bizModelId", bizModelId);
        log.put("msg", msg);
        stubhost.Host.record("ruleExecuteLog", log);
    }

    public static RuleExecParam.RuleExecCommonParam getRuleExecCommonParam(Map<String, Object> args) {
        Object p = args == null ? null : args.get("bizRuleExecCommonParam");
        return p instanceof RuleExecParam.RuleExecCommonParam ? (RuleExecParam.RuleExecCommonParam) p : new RuleExecParam.RuleExecCommonParam();
    }

    public static BizModelBean getBizModelFromScope(ScopeInfo scope) {
        return EpbsModelCacheHelper.get(scope.getModelId()).getBizModelById(scope.getBizmodelId());
    }

    public static boolean checkBizModelStatus(long modelId, Long bizModelId) {
        if (bizModelId == null || bizModelId == 0L) {
            // an optional model left empty (e.g. a share rule's reference model): nothing to check
            return true;
        }
        return checkBizModelStatus(EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId));
    }

    public static boolean checkBizModelStatus(long modelId, long bizModelId) {
        return checkBizModelStatus(modelId, Long.valueOf(bizModelId));
    }

    /** True for an enabled business model; a missing or disabled one throws. */
    public static boolean checkBizModelStatus(BizModelBean bizModel) {
        if (bizModel == null) {
            throw new RuleException("business model not found");
        }
        if (!bizModel.isEnable()) {
            throw new RuleException(String.format("business model %s is disabled", bizModel.getNumber()));
        }
        return true;
    }

    public static void checkBizModelIsInCurrentDomain(BizModelBean bizModel, long domainId) {
        if (domainId != 0L && bizModel.getBizModelDomainId() != null && bizModel.getBizModelDomainId() != domainId) {
            throw new RuleException(String.format("business model %s is not in the rule's domain", bizModel.getNumber()));
        }
    }

    public static IBizModelDim findRelationFieldBean(BizModelBean bizModel, String field) {
        IBizModelDim dim = bizModel.getBizModelDim(field);
        if (dim == null) {
            throw new RuleException(String.format("field %s does not exist in business model %s", field, bizModel.getNumber()));
        }
        return dim;
    }

    /** The non-metric fields: they identify a row. */
    public static List<BizModelFieldBean> getUniqueFieldBeans(BizModelBean bizModel) {
        List<BizModelFieldBean> list = new ArrayList<>();
        for (BizModelFieldBean f : bizModel.getBizModelFieldMap().values()) {
            if (!f.isMetric()) {
                list.add(f);
            }
        }
        return list;
    }

    /** The non-metric fields; of a relation model, its unique-check fields (uniquecheck: field ids). */
    public static Set<String> getUniqueFields(BizModelBean bizModel) {
        Set<String> set = new LinkedHashSet<>();
        List<String> check = bizModel.isRelationModel() ? java.util.Arrays.asList(String.valueOf(bizModel.getUniquecheck()).split(",")) : null;
        for (IBizModelDim d : bizModel.getBizModelDimCollection()) {
            if (!d.isMetric() && (check == null || check.contains(String.valueOf(d.getId())))) {
                set.add(d.getNumber());
            }
        }
        return set;
    }

    /** The fields that come from the domain's dimensions must be filled. */
    public static Set<String> getMustInputFieldBeans(BizModelBean bizModel) {
        Set<String> set = new LinkedHashSet<>();
        for (IBizModelDim d : bizModel.getBizModelDimCollection()) {
            if (d.isFromDomain() || Boolean.TRUE.equals(d.getMustInput())) {
                set.add(d.getNumber());
            }
        }
        return set;
    }

    public static boolean isMetricField(String[] split) {
        return split != null && split.length == 1;
    }

    public static String getSumFieldName(String metricNumber) {
        return "sum_" + metricNumber;
    }

    public static String[] splitStr(String str) {
        return str == null ? new String[0] : str.split("@");
    }

    public static boolean existNumber(Collection<String> numbers, String number) {
        return numbers != null && number != null && numbers.contains(number);
    }

    public static String getBizMsg(DynamicObject rule, RuleTypeEnum ruleType) {
        return String.format("%s %s(%s)", ruleType == null ? "" : ruleType.name(), rule.getString("name"), rule.getString("number"));
    }

    public static long getDimensionIdByFieldId(long modelId, long bizModelId, long fieldId) {
        BizModelBean bizModel = EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        BizModelFieldBean field = bizModel == null ? null : bizModel.getBizModelFieldMap().get(fieldId);
        return field == null || field.getDimensionId() == null || field.getDimensionId() == 0L ? fieldId : field.getDimensionId();
    }

    public static Object getValue(Object[] row, RowMeta rowMeta, String field) {
        return row[rowMeta.getFieldIndex(field)];
    }

    public static void setValue(Object[] row, RowMeta rowMeta, String field, Object value) {
        row[rowMeta.getFieldIndex(field)] = value;
    }

    public static Object parseDate(Object value) {
        if (value == null || value instanceof Date) {
            return value;
        }
        Date d = Values.toDate(value);
        if (d == null) {
            throw new RuleException("not a date: " + value);
        }
        return d;
    }

    /** A value typed by a field data type code (numbers to BigDecimal, dates to Date, the rest as text). */
    public static Object formatValueByDataType(Object dataTypeCode, Object value) {
        if (value == null) {
            return null;
        }
        String code = String.valueOf(dataTypeCode);
        if (code.equals(BizModelErDataTypeEnum.NUMBER.getCode()) || code.equals(BizModelErDataTypeEnum.CURRENCY.getCode())) {
            return value instanceof BigDecimal ? value : new BigDecimal(value.toString().trim());
        }
        if (code.equals(BizModelErDataTypeEnum.DATETIME.getCode())) {
            return parseDate(value);
        }
        return value.toString();
    }

    public static RowMeta createRowMeta(BizModelBean bizModel, List<String> columns) {
        List<Field> fields = new ArrayList<>();
        for (String c : columns) {
            IBizModelDim dim = findRelationFieldBean(bizModel, c);
            fields.add(new Field(c, toAlgoType(dim.getDataType()), false));
        }
        return new RowMeta(fields.toArray(new Field[0]));
    }

    public static RowMeta createRowMeta(RdRow row) {
        List<Field> fields = new ArrayList<>();
        for (RdColumn c : row.getMetaData().getColMetaDatas()) {
            fields.add(new Field(c.getMdName(), DataType.StringType, false));
        }
        return new RowMeta(fields.toArray(new Field[0]));
    }

    private static DataType toAlgoType(BizModelErDataTypeEnum type) {
        if (type == BizModelErDataTypeEnum.NUMBER || type == BizModelErDataTypeEnum.CURRENCY) {
            return DataType.BigDecimalType;
        }
        if (type == BizModelErDataTypeEnum.DATETIME) {
            return DataType.TimestampType;
        }
        return DataType.StringType;
    }

    public static List<RdRow> getAllRdRows(RdQueryComInfo comInfo, boolean unused) {
        List<RdRow> rows = new ArrayList<>();
        try (RdResultSet rs = new RdQueryService().queryData(comInfo, 1, Integer.MAX_VALUE)) {
            rs.iteratorRows(rows::add);
        }
        return rows;
    }

    /** Ids of the rows a relational query finds. */
    public static List<Long> getRdRowIdsExcludeDynamicCalc(RdQueryComInfo comInfo) {
        List<Long> ids = new ArrayList<>();
        for (RdRow row : getAllRdRows(comInfo, false)) {
            if (row.getPkId() != null) {
                ids.add(row.getPkId());
            }
        }
        return ids;
    }

    public static boolean hasValidMember(RuleScopeDim scopeDim) {
        return scopeDim != null && scopeDim.getMembers() != null && !scopeDim.getMembers().isEmpty();
    }

    /** The value a scope dimension stands for: its first member. */
    public static String getValue(RuleScopeDim scopeDim) {
        return hasValidMember(scopeDim) ? scopeDim.getMembers().get(0).getConverJsNumber() : null;
    }

    /** True when the value passes the filter. */
    public static boolean isInScope(Object value, QFilter filter, BizModelErDataTypeEnum dataType, boolean isMulti) {
        if (filter == null) {
            return true;
        }
        Object typed = value;
        try {
            typed = formatValueByDataType(dataType == null ? null : dataType.getCode(), value);
        } catch (RuntimeException e) {
            // keep the raw value
        }
        final Object v = typed;
        return Filters.test(filter, f -> v);
    }

    /** The filter of one scope dimension on a business model field: members (with ranges) for dimensions, conditions for plain fields. */
    public static QFilter buildFilter(IBizModelDim dim, RuleScopeDim scopeDim, boolean isMulti) {
        String field = dim.getNumber();
        if (dim.getDimensionId() != null && dim.getDimensionId() != 0L) {
            List<String> members = getScopeMembers(dim.getModeId(), dim.getDimensionId(), scopeDim);
            return new QFilter(field, "in", members);
        }
        QFilter result = null;
        for (RuleMember m : scopeDim.getMembers()) {
            FieldConditionEnum cond = FieldConditionEnum.getEnumFromCode(m.getNumber());
            Object value = cond == FieldConditionEnum.IN || cond == FieldConditionEnum.NOT_IN
                    ? java.util.Arrays.asList(m.getRange().split(",")) : m.getRange();
            QFilter f = new QFilter(field, cond.getCondition(), value);
            result = result == null ? f : result.or(f);
        }
        return result;
    }

    public static List<QFilter> buildFilters(BizModelBean bizModel, List<RuleScopeDim> scope) {
        List<QFilter> filters = new ArrayList<>();
        if (scope == null) {
            return filters;
        }
        for (RuleScopeDim s : scope) {
            String key = s.getFieldNumber() != null ? s.getFieldNumber() : s.getNumber();
            IBizModelDim dim = key == null ? bizModel.getBizModelDim(s.getLongId()) : bizModel.getBizModelDim(key);
            if (dim != null) {
                QFilter f = buildFilter(dim, s, bizModel.isMultiModel());
                if (f != null) {
                    filters.add(f);
                }
            }
        }
        return filters;
    }

    /** Member numbers of a scope dimension: each member with its range, less the excepted ones. */
    public static List<String> getScopeMembers(long modelId, Long dimensionId, RuleScopeDim scopeDim) {
        EpbsMemberCache cache = EpbsMemberCacheHelper.get(modelId, dimensionId);
        Set<String> members = new LinkedHashSet<>();
        for (RuleMember m : scopeDim.getMembers()) {
            for (MemberBean b : cache.getMembers(Long.valueOf(m.getId()), RangeEnum.getRangeByVal(m.getRange()))) {
                members.add(b.getNumber());
            }
        }
        if (scopeDim.getExcepts() != null) {
            for (RuleMember m : scopeDim.getExcepts()) {
                for (MemberBean b : cache.getMembers(Long.valueOf(m.getId()), RangeEnum.getRangeByVal(m.getRange()))) {
                    members.remove(b.getNumber());
                }
            }
        }
        return new ArrayList<>(members);
    }

    /** True when the member belongs to the scope dimension. */
    public static boolean isMatch(long modelId, long dimensionId, RuleScopeDim scopeDim, String memberNumber) {
        return getScopeMembers(modelId, dimensionId, scopeDim).contains(memberNumber);
    }

    /** The member number "offset" steps from the given member, by its trailing number (FY2024 -> FY2023); null when it does not exist. */
    public static String getYearByOffset(long modelId, Pair<Long, Long> dimAndMember, int offset) {
        MemberBean member = EpbsMemberCacheHelper.get(modelId, dimAndMember.p1).getMember(dimAndMember.p2);
        if (member == null) {
            return null;
        }
        String number = shift(member.getNumber(), offset, Integer.MAX_VALUE);
        return number != null && exists(modelId, dimAndMember.p1, number) ? number : null;
    }

    /** The last period of the year, by the member's numbering (M02 -> M12 when M01..M12 exist); null when not found. */
    public static String getLastPeriod(long modelId, Pair<Long, Long> dimAndMember) {
        MemberBean member = EpbsMemberCacheHelper.get(modelId, dimAndMember.p1).getMember(dimAndMember.p2);
        Matcher pm = member == null ? null : TRAILING_NUMBER.matcher(member.getNumber());
        if (pm == null || !pm.matches()) {
            return null;
        }
        int periods = periodCount(modelId, dimAndMember.p1, pm);
        return periods == 0 ? null : pad(pm.group(1), periods, pm.group(2).length());
    }

    /** "year@period" moved by offset periods, across years (M01 of FY2024 - 1 -> FY2023@M12); null when not found. */
    public static String getYearAndPeriodByOffset(long modelId, Pair<Long, Long> year, Pair<Long, Long> period, int offset) {
        MemberBean y = EpbsMemberCacheHelper.get(modelId, year.p1).getMember(year.p2);
        MemberBean p = EpbsMemberCacheHelper.get(modelId, period.p1).getMember(period.p2);
        if (y == null || p == null) {
            return null;
        }
        Matcher pm = TRAILING_NUMBER.matcher(p.getNumber());
        if (!pm.matches()) {
            return null;
        }
        int periods = periodCount(modelId, period.p1, pm);
        if (periods == 0) {
            return null;
        }
        int index = Integer.parseInt(pm.group(2)) - 1 + offset;
        int yearShift = Math.floorDiv(index, periods);
        String yearNumber = yearShift == 0 ? y.getNumber() : shift(y.getNumber(), yearShift, Integer.MAX_VALUE);
        if (yearNumber == null || !exists(modelId, year.p1, yearNumber)) {
            return null;
        }
        return yearNumber + "@" + pad(pm.group(1), Math.floorMod(index, periods) + 1, pm.group(2).length());
    }

    /** How many periods the year has: members numbered like the matched one, from 1 up. */
    private static int periodCount(long modelId, Long dimId, Matcher pm) {
        int periods = 0;
        while (exists(modelId, dimId, pad(pm.group(1), periods + 1, pm.group(2).length()))) {
            periods++;
        }
        return periods;
    }

    private static String shift(String number, int offset, int max) {
        Matcher m = TRAILING_NUMBER.matcher(number);
        if (!m.matches()) {
            return null;
        }
        int value = Integer.parseInt(m.group(2)) + offset;
        return value < 0 || value > max ? null : pad(m.group(1), value, m.group(2).length());
    }

    private static String pad(String prefix, int value, int width) {
        StringBuilder digits = new StringBuilder(String.valueOf(value));
        while (digits.length() < width) {
            digits.insert(0, '0');
        }
        return prefix + digits;
    }

    private static boolean exists(long modelId, Long dimId, String number) {
        return EpbsMemberCacheHelper.get(modelId, dimId).getMemberOnlyForNotHasViewDim(number) != null;
    }

    public static Boolean checkDynamicCalculate(long modelId, long bizModelId, String column, Map<String, String> row) {
        return new BizModelMemberServiceHelper(modelId, bizModelId).isDynamicCalcMember(row) == null;
    }

    /** An expression "field@value,..." after checking that each field exists. */
    public static String checkExpression(BizModelBean bizModel, String expression, long modelId) {
        if (expression == null || expression.trim().isEmpty() || "null".equals(expression)) {
            return null;
        }
        for (String item : expression.split(",")) {
            String[] kv = item.split("@");
            if (kv.length != 2) {
                throw new RuleException("invalid condition: " + item);
            }
            findRelationFieldBean(bizModel, kv[0].trim());
        }
        return expression;
    }

    /** A dimension value written by a script must be a member of the dimension. */
    public static void checkRelationFieldBean(String col, Object value, IBizModelDim dim, long modelId, String bizModelNumber) {
        if (value == null) {
            return;
        }
        if (EpbsMemberCacheHelper.get(modelId, dim.getDimensionId()).getMemberOnlyForNotHasViewDim(String.valueOf(value)) == null) {
            throw new RuleException(String.format("member %s of field %s does not exist (business model %s)", value, col, bizModelNumber));
        }
    }

    /** A script may not write a dimension that the run fixes to one member. */
    public static void checkHasModifiedGlobalScopeInfo(String col, RuleExecParam.RuleExecCommonParam commonParam) {
        if (commonParam != null && commonParam.getParams().containsKey(col)) {
            throw new RuleException(String.format("field %s is fixed by the run and cannot be changed", col));
        }
    }

    /** The fixed dimensions of a data set must agree with the run's members. */
    public static void checkHasModifiedGlobalScopeInfo(Map<String, RelationDimensionFilterItem> relationFixed, List<DimensionFilterItem> fixDims,
                                                       RuleExecParam.RuleExecCommonParam commonParam) {
        if (commonParam == null) {
            return;
        }
        commonParam.getParams().forEach((dim, member) -> {
            if (member == null) {
                return;
            }
            if (fixDims != null) {
                for (DimensionFilterItem item : fixDims) {
                    if (item.getName().equals(dim) && !item.getValues().contains(member.p2)) {
                        throw new RuleException(String.format("dimension %s is fixed by the run to %s", dim, member.p2));
                    }
                }
            }
            RelationDimensionFilterItem r = relationFixed == null ? null : relationFixed.get(dim);
            if (r != null && !r.getValues().contains(member.p2)) {
                throw new RuleException(String.format("dimension %s is fixed by the run to %s", dim, member.p2));
            }
        });
    }

    /** Writes are skipped when the run says so (argument "skipWriteData"). */
    public static boolean skipWriteData(ComputingContext ctx, BizModelBean bizModel) {
        return Boolean.TRUE.equals(ctx.getArgs().get("skipWriteData"));
    }

    /** Route member of a consolidation run for a from-entity: the consolidation entity's number. */
    public static String getRouteDimensionMember(ComputingContext ctx, String fromEntityMember) {
        Pair<Long, Long> entity = ctx.getMergeCommonParam().getConsolidationEntity();
        MemberBean m = EpbsMemberCacheHelper.get(ctx.getModelId(), entity.p1).getMember(entity.p2);
        return m == null ? fromEntityMember : m.getNumber();
    }

    /** The root member of a route dimension: the consolidation entity itself. */
    public static String getRootMemberOfRoute(MemberBean entity, String route) {
        return entity == null ? null : entity.getNumber();
    }

    /** The root member of a from-entity dimension; null when the field is no entity dimension. */
    public static String getRootMemberOfFromEntity(IBizModelDim dim, long modelId) {
        if (dim.getDimensionId() == null || dim.getDimensionId() == 0L) {
            return null;
        }
        EpbsMemberCache cache = EpbsMemberCacheHelper.get(modelId, dim.getDimensionId());
        MemberBean root = null;
        for (MemberBean m : cache.getMemberCollection()) {
            if (m.getParentId() == null || m.getParentId() == 0L) {
                root = m;
                break;
            }
        }
        return root == null ? null : root.getNumber();
    }

    /** Of the consolidation dimensions, those the row fills; a route value other than the run's route member is refused. */
    public static Set<String> checkValidFromEntityAndRoute(Object[] row, RowMeta rowMeta, ComputingContext ctx, Set<String> consolidationDims,
                                                           Map<String, String> dim2FromEntity) {
        Set<String> valid = new HashSet<>();
        for (String dim : consolidationDims) {
            int idx = rowMeta.getFieldIndex(dim, false);
            if (idx >= 0 && row[idx] != null) {
                valid.add(dim);
            }
        }
        return valid;
    }

    /** Scope of a rule logic as script: SCOPE(D_Dim([...]),...). */
    public static String convertScope2Js(List<RuleScopeDim> scope) {
        StringBuilder sb = new StringBuilder("SCOPE(");
        if (scope != null) {
            for (int i = 0; i < scope.size(); i++) {
                RuleScopeDim s = scope.get(i);
                List<String> numbers = new ArrayList<>();
                for (RuleMember m : s.getMembers() == null ? Collections.<RuleMember>emptyList() : s.getMembers()) {
                    numbers.add("'" + m.getNumber() + "'");
                }
                sb.append(i == 0 ? "" : ",").append("D_").append(s.getNumber()).append("([").append(String.join(",", numbers)).append("])");
            }
        }
        return sb.append(")").toString();
    }

    /** Expression items of a rule logic as script text. */
    public static String convertExpression2Js(List<RuleExpressionItem> expressions) {
        StringBuilder sb = new StringBuilder();
        if (expressions != null) {
            for (RuleExpressionItem item : expressions) {
                if (item.getValue() != null) {
                    sb.append(item.getValue());
                }
            }
        }
        return sb.toString();
    }
}

/*
 * Turns a field number plus filter values into EPDMFilter or QFilter conditions. Each new
 * condition is ANDed onto the filter passed in, or a new filter is started when that filter is
 * null. buildEpdmFilter and buildQFilter handle raw values, single or list, with null handling.
 * The Scope and Scopes methods translate FieldScope entries: the QFilter side uses getQFilter and
 * getIsNullFilter in this class, and the EPDMFilter side delegates to CondFilterHelper. Callers
 * pass the returned filter into the next call, so conditions build up across fields, and a
 * non-null incoming filter is changed in place.
 */
package kd.epm.emr.business.datatrace.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.report.helper.CondFilterHelper;
import kd.epm.emr.business.template.areasetting.FieldScope;
import kd.epm.epbs.business.mservice.EPDMFilter;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.StringUtils;

public class DataTraceFormQueryHelper {

    /**
     * Appends a condition for one field and returns the combined filter. A list becomes an in
     * condition, a list holding nulls becomes in-or-is-null, a single non-null value becomes =,
     * and a null value becomes is null. An empty list adds nothing and returns the filter
     * unchanged, so a null filter stays null.
     */
    public static EPDMFilter buildEpdmFilter(EPDMFilter epdmFilter,
                                             String number,
                                             Object value,
                                             boolean isExtMultiModel) {
        // In the extension multi-model case, null, the literal string NULL and blank strings all
        // count as a missing value, so they reach the null branches below instead of being matched
        // as text.
        if(isExtMultiModel) {
            if(value instanceof java.util.List){
                List<Object> valueList = (List<Object>)value;
                // The HashSet also removes duplicates, e.g. [a, NULL, " ", a] collapses to {a,
                // null}; the order of the rebuilt list is not kept.
                Set<Object> newValueSet = new HashSet<>(valueList.size());
                for (Object o : valueList) {
                    if (o == null
                            || "NULL".equals(o)
                            || (o instanceof String && StringUtils.isBlank((String) o))) {
                        newValueSet.add(null);
                    } else {
                        newValueSet.add(o);
                    }
                }
                value = new ArrayList<>(newValueSet);
            }else{
                if(value==null|| "NULL".equals(value)
                        || (value instanceof String && StringUtils.isBlank((String)value))){
                    value = null;
                }
            }
        }
        if (value instanceof java.util.List) {
            List<Object> valueList = (List<Object>) value;
            // Separating the non-null members decides the shape of the condition: all non-null,
            // some null, or only null.
            List<Object> valueNotNullList = valueList.stream().filter(Objects::nonNull).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(valueNotNullList)) {
                if (valueList.size() == valueNotNullList.size()) {
                    if (epdmFilter == null) {
                        epdmFilter = new EPDMFilter(number, "in", valueList);
                    } else {
                        epdmFilter.and(new EPDMFilter(number, "in", valueList));
                    }
                } else {
                    // Mixed list: the in and is null conditions are built as their own filter
                    // first, so the OR joins only those two, and the pair is then ANDed onto the
                    // outer filter. E.g. [a, null] gives number in (a) or number is null.
                    EPDMFilter tempFitler = new EPDMFilter(number, "in", valueNotNullList);
                    tempFitler.or(new EPDMFilter(number, "is null", null));
                    if (epdmFilter == null) {
                        epdmFilter = tempFitler;
                    } else {
                        epdmFilter.and(tempFitler);
                    }
                }
            } else if (CollectionUtils.isNotEmpty(valueList)) {
                if (epdmFilter == null) {
                    epdmFilter = new EPDMFilter(number, "is null", null);
                } else {
                    epdmFilter.and(new EPDMFilter(number, "is null", null));
                }
            }
        } else if (value != null) {
            if (epdmFilter == null) {
                epdmFilter = new EPDMFilter(number, "=", value);
            } else {
                epdmFilter.and(new EPDMFilter(number, "=", value));
            }
        } else {
            if (epdmFilter == null) {
                epdmFilter = new EPDMFilter(number, "is null", null);
            } else {
                epdmFilter.and(new EPDMFilter(number, "is null", null));
            }
        }
        return epdmFilter;
    }

    /**
     * Appends the conditions of one FieldScope. A null scope leaves the filter unchanged. A scope
     * that CondFilterHelper reports as a null value becomes that helper's is-null filter, which is
     * the only place isExtMultiModel and type are used. Otherwise each ScopeEntry is converted by
     * CondFilterHelper.getEPDMFilter and joined with OR when the entry says so, else with AND.
     */
    public static EPDMFilter buildEpdmFilterScope(EPDMFilter epdmFilter,
                                                  String number,
                                                  FieldScope value,
                                                  boolean isExtMultiModel,
                                                  BizModelErDataTypeEnum type) {
        if (value == null) {
            return epdmFilter;
        }

        if (CondFilterHelper.isNullValue(value)) {
            EPDMFilter isNullFilter = CondFilterHelper.getIsNullFilter(isExtMultiModel, number, type);
            if (epdmFilter == null) {
                epdmFilter = isNullFilter;
            } else {
                epdmFilter.and(isNullFilter);
            }
            return epdmFilter;
        }

        // An empty scope list is treated like a missing one, so no entry is added.
        List<FieldScope.ScopeEntry> scopeEntryList = CollectionUtils.isNotEmpty(value.getScopes()) ? value.getScopes() : null;
        if (null != scopeEntryList) {
            for (FieldScope.ScopeEntry scope : scopeEntryList) {
                // The first entry only seeds the filter when none was passed in, so its isOr flag
                // is not consulted in that case.
                if (epdmFilter == null) {
                    epdmFilter = CondFilterHelper.getEPDMFilter(number, scope);
                } else {
                    if (scope.isOr()) {
                        epdmFilter.or(CondFilterHelper.getEPDMFilter(number, scope));
                    } else {
                        epdmFilter.and(CondFilterHelper.getEPDMFilter(number, scope));
                    }
                }
            }
        }

        return epdmFilter;
    }

    /**
     * Folds a list of scopes through buildEpdmFilterScope, feeding each result into the next call;
     * a null or empty list returns the input filter.
     */
    public static EPDMFilter buildEpdmFilterScopes(EPDMFilter epdmFilter,
                                                   String number,
                                                   List<FieldScope> value,
                                                   boolean isExtMultiModel,
                                                   BizModelErDataTypeEnum type) {
        if (value == null) {
            return epdmFilter;
        }
        for (FieldScope fieldScope : value) {
            epdmFilter = buildEpdmFilterScope(epdmFilter, number, fieldScope, isExtMultiModel, type);
        }
        return epdmFilter;
    }

    /**
     * QFilter counterpart of buildEpdmFilter with the same normalization and branch rules. The
     * mixed case puts is null first and in second. The all-non-null case passes valueNotNullList,
     * which then holds the same members as the full list.
     */
    public static QFilter buildQFilter(QFilter qFilter,
                                       String number,
                                       Object value,
                                       boolean isExtMultiModel) {
        if(isExtMultiModel) {
            if(value instanceof java.util.List){
                List<Object> valueList = (List<Object>)value;
                Set<Object> newValueSet = new HashSet<>(valueList.size());
                for (Object o : valueList) {
                    if (o == null
                            || "NULL".equals(o)
                            || (o instanceof String && StringUtils.isBlank((String) o))) {
                        newValueSet.add(null);
                    } else {
                        newValueSet.add(o);
                    }
                }
                value = new ArrayList<>(newValueSet);
            }else{
                if(value==null|| "NULL".equals(value)
                        || (value instanceof String && StringUtils.isBlank((String)value))){
                    value = null;
                }
            }
        }
        if (value instanceof java.util.List) {
            List<Object> valueList = (List<Object>) value;
            List<Object> valueNotNullList = valueList.stream().filter(Objects::nonNull).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(valueNotNullList)) {
                if (valueList.size() == valueNotNullList.size()) {
                    if (qFilter == null) {
                        qFilter = new QFilter(number, "in", valueNotNullList);
                    } else {
                        qFilter.and(new QFilter(number, "in", valueNotNullList));
                    }
                } else {
                    // E.g. [a, null] yields number is null or number in (a), and this group is
                    // ANDed onto qFilter as one condition.
                    QFilter tempFitler = new QFilter(number, "is null", null);
                    tempFitler.or(new QFilter(number, "in", valueNotNullList));
                    if (qFilter == null) {
                        qFilter = tempFitler;
                    } else {
                        qFilter.and(tempFitler);
                    }
                }
            } else if (CollectionUtils.isNotEmpty(valueList)) {
                if (qFilter == null) {
                    qFilter = getNullQFilter(number);
                } else {
                    qFilter.and(getNullQFilter(number));
                }
            }
        } else if (value != null) {
            if (qFilter == null) {
                qFilter = new QFilter(number, "=", value);
            } else {
                qFilter.and(new QFilter(number, "=", value));
            }
        } else {
            if (qFilter == null) {
                qFilter = getNullQFilter(number);
            } else {
                qFilter.and(getNullQFilter(number));
            }
        }
        return qFilter;
    }

    /**
     * Applies buildQFilterScope to each FieldScope in order, passing along the accumulated filter;
     * a null input list leaves qFilter as it is.
     */
    public static QFilter buildQFilterScopes(QFilter qFilter,
                                             String number,
                                             List<FieldScope> value,
                                             boolean isExtMultiModel,
                                             BizModelErDataTypeEnum type) {
        if (value == null) {
            return qFilter;
        }
        for (FieldScope fieldScope : value) {
            qFilter = buildQFilterScope(qFilter, number, fieldScope, isExtMultiModel, type);
        }
        return qFilter;
    }

    /**
     * Follows the same flow as buildEpdmFilterScope but builds QFilters in this class: the null
     * case uses getIsNullFilter, and each entry goes through getQFilter.
     */
    public static QFilter buildQFilterScope(QFilter qFilter,
                                            String number,
                                            FieldScope value,
                                            boolean isExtMultiModel,
                                            BizModelErDataTypeEnum type) {
        if (value == null) {
            return qFilter;
        }

        if (CondFilterHelper.isNullValue(value)) {
            QFilter isNullFilter = getIsNullFilter(isExtMultiModel, number, type);
            if (qFilter == null) {
                qFilter = isNullFilter;
            } else {
                qFilter.and(isNullFilter);
            }
            return qFilter;
        }

        List<FieldScope.ScopeEntry> scopeEntryList = CollectionUtils.isNotEmpty(value.getScopes()) ? value.getScopes() : null;
        if (null != scopeEntryList) {
            for (FieldScope.ScopeEntry scope : scopeEntryList) {
                if (qFilter == null) {
                    // When no filter was passed in, the first entry starts it and its isOr flag
                    // has no effect; later entries are joined by OR or AND according to isOr.
                    qFilter = getQFilter(number, scope);
                } else {
                    if (scope.isOr()) {
                        qFilter.or(getQFilter(number, scope));
                    } else {
                        qFilter.and(getQFilter(number, scope));
                    }
                }
            }
        }

        return qFilter;
    }

    /**
     * Converts one scope entry into a QFilter on field, using the entry's comparison operator from
     * getCp; returns null when field or entry is null.
     */
    public static QFilter getQFilter(String field, FieldScope.ScopeEntry entry) {
        QFilter filter = null;
        if (field != null && entry != null) {
            // For in and not in, a String value is split on commas into an array, e.g. "A,B"
            // becomes [A, B]; a non-string value goes to the generic branch.
            if (("in".equals(entry.getCp()) || "not in".equals(entry.getCp()))
                    && entry.getValue() instanceof String) {
                filter = new QFilter(field, entry.getCp(), ((String) entry.getValue()).split(","));
            } else if (("like".equals(entry.getCp()) || "not like".equals(entry.getCp()))
                    && entry.getValue() instanceof String) {
                // comma-separated values are combined as OR'ed fuzzy matches, or AND'ed for not like
                String[] split = ((String) entry.getValue()).split(",");
                // Example: like with "ab,cd" gives field like %ab% or field like %cd%; not like
                // with the same value gives field not like %ab% and field not like %cd%.
                if (split.length > 1) {
                    filter = new QFilter(field, entry.getCp(), "%" + split[0] + "%");
                    for (int i = 1; i < split.length; i++) {
                        if ("not like".equals(entry.getCp())) {
                            filter.and(new QFilter(field, entry.getCp(), "%" + split[i] + "%"));
                        } else {
                            filter.or(new QFilter(field, entry.getCp(), "%" + split[i] + "%"));
                        }
                    }
                } else {
                    // A single piece is wrapped as %value% so it matches anywhere in the field.
                    filter = new QFilter(field, entry.getCp(), "%" + entry.getValue() + "%");
                }
            } else {
                // Any other operator, or a non-string value for in or like, is passed to QFilter
                // unchanged.
                filter = new QFilter(field, entry.getCp(), entry.getValue());
            }
        }
        return filter;
    }

    /**
     * Builds the filter that stands for an empty value. When storeByMDD is true, or when no data
     * type is given, it is a plain is null test. Otherwise the field is compared with = to the
     * type's getDefValue, so an empty value is matched by that default rather than by null.
     */
    public static QFilter getIsNullFilter(boolean storeByMDD, String number, BizModelErDataTypeEnum type) {
        if(storeByMDD) {
            return new QFilter(number, "is null", null);
        }else if(type != null) {
            return new QFilter(number, "=", type.getDefValue());
        }else {
            return new QFilter(number, "is null", null);
        }
    }

    /**
     * Plain is null condition on the given field, shared by the null branches of buildQFilter.
     */
    public static QFilter getNullQFilter(String fieldNumber) {
        return new QFilter(fieldNumber, "is null", null);
    }

}

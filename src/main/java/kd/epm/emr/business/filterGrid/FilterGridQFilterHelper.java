/*
 * Checks a filter tree against a business model and returns a rewritten copy of it. getFilters
 * copies the tree into a depth-first list of single-condition copies, keeping each one's and/or
 * links. getVaildQFilter indexes the model's field beans by upper-cased number and passes each
 * copy to convertToVaild. convertToVaild renames the property to the bean number and, for enum
 * fields without a relation, convertToVaildByEnum swaps given enum values for enum numbers. Each
 * checked condition is written back into its copy, and the root copy is returned; an invalid
 * condition becomes an always-false one.
 */
package kd.epm.emr.business.filterGrid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.adanalytics.base.AdanalyticsMemberHelper;
import kd.epm.emr.common.util.TypeUtils;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.EnumValueBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.relation.RelationTypeEnum;

public class FilterGridQFilterHelper {

    public FilterGridQFilterHelper() {
    }

    /**
     * 校验并转换过滤条件,存在无效条件时返回恒假条件
     * @param bizModelBean:业务模型
     * @param sourceFilter:源过滤条件
     * @return kd.bos.orm.query.QFilter
     */
    public static QFilter getVaildQFilter(BizModelBean bizModelBean, QFilter sourceFilter) {
        // Null is returned when the source is null, when the tree yields no conditions, or when no
        // condition keeps a constraint.
        QFilter result = null;
        if (sourceFilter == null) {
            return result;
        }
        List<QFilter> qFilters = getFilters(sourceFilter);
        if (qFilters == null || qFilters.size() == 0) {
            return result;
        }
        // Keys are upper-cased with Locale.ROOT so that convertToVaild matches property names
        // case-insensitively. With a null model the map stays empty, so every condition passes
        // through unchanged.
        Map<String, BizModelFieldBean> fieldBeanMap = new HashMap<>(100);
        if (bizModelBean != null) {
            for (IBizModelDim bizModelDim : bizModelBean.getBizModelDimCollection()) {
                if (bizModelDim instanceof BizModelFieldBean) {
                    fieldBeanMap.put(bizModelDim.getNumber().toUpperCase(Locale.ROOT), (BizModelFieldBean) bizModelDim);
                }
            }
        }
        List<QFilter> vaildFilters = new ArrayList<>(qFilters.size());
        for (QFilter qFilter : qFilters) {
            // convertToVaild may already have renamed this copy's property in place to the field
            // bean's number before it returns.
            Tuple<Integer, QFilter> valiad = convertToVaild(fieldBeanMap, qFilter);
            // One invalid condition matches nothing rather than being dropped silently: with and-nests
            // alone the whole query then matches nothing, under an or-nest only that condition.
            if (valiad.item1 == 0) {//无效
                if (sourceFilter.getNests(true).stream().allMatch(QFilter.QFilterNest::isAnd)) {
                    return new QFilter("1", "!=", 1);
                }
                valiad = new Tuple<>(1, new QFilter("1", "!=", 1));
            }
            if (valiad.item2 != null) {
                vaildFilters.add(valiad.item2);
            }
            // The checked condition takes the place of the copy in the copied tree, so its and/or
            // nests stay; one without a constraint matches every row.
            QFilter vaild = valiad.item2 != null ? valiad.item2 : new QFilter("1", "=", 1);
            qFilter.__setProperty(vaild.getProperty());
            qFilter.__setCP(vaild.getCP());
            qFilter.__setValue(vaild.getValue());
        }
        // Only non-null conditions were collected, so a tree whose conditions all dropped their
        // constraint gives null. For example, a lone enum condition "status = EMPTY" maps to null,
        // which leaves the list empty and means no filter.
        if (vaildFilters == null || vaildFilters.size() == 0) {
            return result;
        }
        // Element 0 is the root copy, and the other conditions hang off it through their nests.
        result = qFilters.get(0);
        return result;
    }

    /**
     * ANDs every listed condition into the first one, which is changed in place and returned; a
     * null or empty list gives null.
     */
    protected static QFilter getFilter(List<QFilter> vaildFilters) {
        QFilter qFilter = null;
        if (vaildFilters == null || vaildFilters.size() == 0) {
            return qFilter;
        }
        for (QFilter q : vaildFilters) {
            if (qFilter == null) {
                qFilter = q;
                continue;
            } else {
                qFilter.and(q);
            }
        }
        return qFilter;
    }

    protected static List<QFilter> getFilters(QFilter sourceFilter) {
        // A null source gives an empty list, not null.
        List<QFilter> qFilters = new ArrayList<>(100);
        if (sourceFilter == null) {
            return qFilters;
        }
        getFilterNests(sourceFilter, qFilters);
        return qFilters;
    }

    /**
     * 获取条件树中的条件列表
     */
    protected static void getFilterNests(QFilter sourceFilter, List<QFilter> qFilters) {
        if (sourceFilter == null) {
            return;
        }
        QFilter nestQFilter = sourceFilter;
        // The tree is copied, so the later __setProperty touches the copy, not the caller's tree.
        // Each copy is joined to its parent's copy with the nest's and/or, and the copies are listed
        // depth-first after their parent, so the first one is the root of the copied tree.
        QFilter copy = new QFilter(nestQFilter.getProperty(), nestQFilter.getCP(), nestQFilter.getValue());
        qFilters.add(copy);
        List<QFilter.QFilterNest> qFilterNests = nestQFilter.getNests(false);
        for (QFilter.QFilterNest qFilterNest : qFilterNests) {
            // The child's copy lands at this index because the recursive call appends the child
            // first and its descendants after it.
            int nestIndex = qFilters.size();
            getFilterNests(qFilterNest.getFilter(), qFilters);
            if (qFilterNest.isAnd()) {
                copy.and(qFilters.get(nestIndex));
            } else {
                copy.or(qFilters.get(nestIndex));
            }
        }
    }

    /**
     * 验证convertToVaild内容有效性
     */
    protected static Tuple<Integer, QFilter> convertToVaild(Map<String, BizModelFieldBean> fieldBeanMap, QFilter filter) {
        String suffix = ".name";
        if (filter == null) {
            return new Tuple<>(1, filter);
        }
        String fieldName = filter.getProperty();
        //获取短字段,比如:F1.F7.name 切换成F1.F7
        String shortName = fieldName.endsWith(suffix) ? fieldName.substring(0, fieldName.lastIndexOf(suffix)) : fieldName;

        // The full name is tried first, and the shortened name is used only if it belongs to an
        // enum field. For example, "STATUS.name" with an enum field STATUS resolves to STATUS's
        // bean.
        BizModelFieldBean fieldBean = fieldBeanMap.get(fieldName.toUpperCase(Locale.ROOT));
        BizModelFieldBean shortFieldBean = fieldBeanMap.get(shortName.toUpperCase(Locale.ROOT));
        //短字段为枚举字段时使用短字段
        if (fieldBean == null && shortFieldBean != null && BizModelErDataTypeEnum.ENUMTP.equals(shortFieldBean.getDataType())) {
            fieldBean = shortFieldBean;
        }
        if (fieldBean == null) {
            return new Tuple<>(1, filter);
        }
        // The bean's own number replaces the property, which also drops a ".name" suffix when the
        // shortened name matched.
        filter.__setProperty(fieldBean.getNumber());
        if (fieldBean.getDimensionBean() != null) {
            //不处理维度属性
            return new Tuple<>(1, filter);
        }
        //无维度:处理自定义:枚举字段
        if (fieldBean.getRelationType() == RelationTypeEnum.NOTHING && fieldBean.getDataType() == BizModelErDataTypeEnum.ENUMTP) {
            return convertToVaildByEnum(fieldBean, filter);
        }
        return new Tuple<>(1, filter);
    }

    /**
     * 枚举字段特殊处理
     */
    protected static Tuple<Integer, QFilter> convertToVaildByEnum(BizModelFieldBean fieldBean, QFilter filter) {
        if (filter.getCP() == null) {
            return new Tuple<>(1, null);
        }
        String cp = filter.getCP().toLowerCase(Locale.ROOT);
        //等于
        if (cp.equals("=")) {
            if ("EMPTY".equalsIgnoreCase(filter.getValue().toString())) {
                return new Tuple<>(1, null);
            }
            List<EnumValueBean> valueBeans = AdanalyticsMemberHelper.getEnumValueBeanList(fieldBean, TypeUtils.stringToList(filter.getValue()));
            if (valueBeans != null && valueBeans.size() > 0) {
                //取number
                return new Tuple<>(1, new QFilter(filter.getProperty(), "=", valueBeans.get(0).getNumber()));
            }
            return new Tuple<>(0, filter);
        } else if (cp.equals("!=")) {
            List<EnumValueBean> valueBeans = AdanalyticsMemberHelper.getEnumValueBeanList(fieldBean, TypeUtils.stringToList(filter.getValue()));
            if (valueBeans != null && valueBeans.size() > 0) {
                //取number
                return new Tuple<>(1, new QFilter(filter.getProperty(), "!=", valueBeans.get(0).getNumber()));
            }
            return new Tuple<>(1, null);
        } else if (cp.equals("in")) {
            // Values for "in" and "not in" are split on commas before the lookup, while "=" and
            // "!=" use the default split.
            List<EnumValueBean> valueBeans = AdanalyticsMemberHelper.getEnumValueBeanList(fieldBean, TypeUtils.stringToList(filter.getValue(), ","));
            if (valueBeans != null && valueBeans.size() > 0) {
                return new Tuple<>(1, new QFilter(filter.getProperty(), "in", valueBeans.stream().map(m -> m.getNumber()).collect(Collectors.toList())));
            }
            return new Tuple<>(0, filter);
        } else if (cp.equals("not in")) {
            List<EnumValueBean> valueBeans = AdanalyticsMemberHelper.getEnumValueBeanList(fieldBean, TypeUtils.stringToList(filter.getValue(), ","));
            if (valueBeans != null && valueBeans.size() > 0) {
                return new Tuple<>(1, new QFilter(filter.getProperty(), "not in", valueBeans.stream().map(m -> m.getNumber()).collect(Collectors.toList())));
            }
            return new Tuple<>(1, null);
        } else {
            return new Tuple<>(1, filter);
        }
    }


}

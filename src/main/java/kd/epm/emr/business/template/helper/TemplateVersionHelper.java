/*
 * Reduces a collection of template rows, in place, to the highest version of each template code.
 * filterVersionTemplateTree groups rows by their "number" value and keeps the id of the row with
 * the largest "versionnumber" in each group. It then removes every other row, unless that row's
 * "group" value matches the group of a row named in noFilterIds. versionControlFilter queries rows
 * and runs that filter on them. getDTProperty memoizes field metadata in a table created fresh for
 * each filter call. getLastAndNextVersion and formatVersionNumber are separate helpers for
 * neighbour lookup and display text.
 */
package kd.epm.emr.business.template.helper;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.template.model.TemplateInfo;
import kd.epm.epbs.common.util.CollectionUtils;

public class TemplateVersionHelper {

    /**
     * 过滤版本, 只留最新版本
     *
     * @param templateEntity 实体编码
     * @param noFilterIds 这些模板所在的组不做过滤
     */
    public static void filterVersionTemplateTree(Collection<DynamicObject> templateColls, String templateEntity, List<Long> noFilterIds) {
        // Ids of the one row kept per template code; a row survives the final removal only if its
        // id is here or its group is exempt.
        Set<Long> passes = new HashSet<>();
        // Property metadata keyed by entity code and field key, shared by every lookup in this
        // call so each field is resolved from the entity type once.
        Table<String, String, IDataEntityProperty> form2key2DTProps = HashBasedTable.create();
        // groupingBy rejects a null key, so every row must carry a non-null number.
        Map<String, List<DynamicObject>> templateGroups = templateColls.stream()
                .collect(Collectors.groupingBy(e -> e.getString(TemplateVersionHelper.getDTProperty(form2key2DTProps, templateEntity, "number", e))));
        templateGroups.forEach((number, tmpList) -> {
            if (tmpList.size() == 1) {
                passes.add(tmpList.get(0).getLong(TemplateVersionHelper.getDTProperty(form2key2DTProps, templateEntity, "id", tmpList.get(0))));
            } else {
                // Sorts the group descending by version, so versions 1, 3, 2 become 3, 2, 1 and
                // the row with version 3 is the one kept; only this grouped list is reordered, not
                // the caller's collection.
                tmpList.sort(new Comparator<DynamicObject>() {
                    @Override
                    public int compare(DynamicObject o1, DynamicObject o2) {
                        return -1 * o1.getBigDecimal(TemplateVersionHelper.getDTProperty(form2key2DTProps, templateEntity, "versionnumber", o1))
                                .compareTo(o2.getBigDecimal(TemplateVersionHelper.getDTProperty(form2key2DTProps, templateEntity, "versionnumber", o2)));
                    }
                });
                passes.add(tmpList.get(0).getLong(TemplateVersionHelper.getDTProperty(form2key2DTProps, templateEntity, "id", tmpList.get(0))));
            }
        });
        // Takes the group value of each row whose id is in noFilterIds; every row in those groups
        // then survives regardless of version, e.g. exempting id 7 in group 2 keeps all rows of
        // group 2.
        Set<Long> noFilterGroups = CollectionUtils.isEmpty(noFilterIds) ? Sets.newHashSet() : templateColls.stream().filter(e -> noFilterIds.contains(e.getLong("id"))).map(e -> e.getLong("group")).collect(Collectors.toSet());
        // templateColls must support removal, since rows are dropped from it directly.
        templateColls.removeIf(t -> {
            boolean noFilter = noFilterGroups.contains(t.getLong("group"));
            if (!noFilter && !passes.contains(t.getLong(TemplateVersionHelper.getDTProperty(form2key2DTProps, templateEntity, "id", t)))) {
                return true;
            }
            return false;
        });
    }


    /**
     * 过滤版本, 只留最新版本
     *
     * @param templateEntity 实体编码
     */
    public static void filterVersionTemplateTree(Collection<DynamicObject> templateColls, String templateEntity) {
        TemplateVersionHelper.filterVersionTemplateTree(templateColls, templateEntity, null);
    }

    /**
     * 处理版本号, 只获取最大的
     */
    public static Collection<DynamicObject> versionControlFilter(String entityNumber, QFilter[] qfs) {
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entityNumber, "id,number,name,versionnumber,group,templatecatalog.id,templatecatalog.number,templatecatalog.name", qfs);
        // Rows sharing an id collapse to the last one seen.
        Map<Long, DynamicObject> templateMap = dynamicObjects.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e, (e1, e2) -> e2));
        Collection<DynamicObject> values = templateMap.values();
        // Filtering the map's values view removes the entries from the map itself, and that same
        // view is what the caller receives.
        TemplateVersionHelper.filterVersionTemplateTree(values, entityNumber);
        return values;
    }

    /**
     * On a cache miss the property is read from obj's entity type, so later rows of the same form
     * reuse the first row's metadata; the key must exist on the type, since Guava's HashBasedTable
     * does not accept a null value.
     */
    public static IDataEntityProperty getDTProperty(Table<String, String, IDataEntityProperty> form2key2DTProps, String form, String key, DynamicObject obj) {
        IDataEntityProperty property = form2key2DTProps.get(form, key);
        if (property == null) {
            property = obj.getDataEntityType().getProperties().get(key);
            form2key2DTProps.put(form, key, property);
        }
        return property;
    }

    /**
     *  获取上一个版本和下一个版本
     * @param templateId 模板id
     * @param templateInfos 同一个模板组下的所有版本
     * @return T1：下一个版本，T2: 上一个版本
     */
    public static <T extends TemplateInfo> Tuple<T, T> getLastAndNextVersion(Long templateId, List<T> templateInfos) {
        Tuple<T, T> result = new Tuple<>(null, null);
        if (CollectionUtils.isEmpty(templateInfos)) {
            return result;
        }
        // If templateId matches no element, index stays 0 and the result is that of the first
        // element.
        int index = 0;
        for (int i = 0; i < templateInfos.size(); i++) {
            if (templateInfos.get(i).getId() == templateId.longValue()) {
                index = i;
                break;
            }
        }

        // item2 takes the element before the match and item1 the one after: with ids 10, 20, 30
        // and templateId 20, item1 is 30 and item2 is 10, while for 10 item2 stays null.
        if (index - 1 >= 0) {
            result = new Tuple<>(result.item1, templateInfos.get(index - 1));
        }

        if (index + 1 < templateInfos.size()) {
            result = new Tuple<>(templateInfos.get(index + 1), result.item2);
        }

        return result;
    }

    /**
     *  格式化版本号
     * @return 格式化后的版本号
     */
    public static String formatVersionNumber(BigDecimal versionNumber) {
        // Null or zero yields null; longValue drops the fraction before formatting, so 2.7 becomes
        // "V2.0".
        if (versionNumber != null && BigDecimal.ZERO.compareTo(versionNumber) != 0) {
            return String.format("V%.1f", versionNumber.longValue() + 0.0f);
        }
        return null;
    }
}

/*
 * Extracts values from DynamicObject collections, arrays and list selections into sets, lists,
 * arrays or maps. Every method loops over its input once and reads one field per element, or the
 * primary key. Sets remove duplicates, while lists and arrays keep input order and length.
 */
package kd.epm.emr.business.util.dynamicobject;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.sdk.annotation.SdkDeprecated;

public class DynamicObjectCollectionUtil {

    /**
     * Works on any Collection; values are compared by equals, so two rows that hold the same value
     * leave one entry.
     */
    public static Set<Object> getFieldSet(Collection<DynamicObject> doc, String field) {
        Set<Object> set = new HashSet<>(16);
        for (DynamicObject dy : doc) {
            set.add(dy.get(field));
        }
        return set;
    }

    /**
     * Unlike getFieldSet, this keeps duplicates and order: rows whose field holds 5, 5 and 7 give
     * [5, 5, 7].
     */
    public static List<Long> getLongFieldList(Collection<DynamicObject> doc, String field) {
        List<Long> list = new ArrayList<>(16);
        for (DynamicObject dy : doc) {
            list.add(dy.getLong(field));
        }
        return list;
    }

    /**
     * Always reads the "id" field as a Long, whatever the entity's primary key is named.
     */
    public static Set<Object> getSets(DynamicObjectCollection doc) {
        Set<Object> set = Sets.newHashSet();
        for (DynamicObject dy : doc) {
            set.add(dy.getLong("id"));
        }
        return set;
    }

    /**
     * The array is sized to the collection and filled by index, so position i matches row i.
     */
    public static Long[] getPKArray(DynamicObjectCollection doc) {
        Long[] ids = new Long[doc.size()];
        for (int i = 0; i < doc.size(); i++) {
            ids[i] = doc.get(i).getLong("id");
        }
        return ids;
    }

    /**
     * Casts each primary key to Long, so a row whose key is another type throws
     * ClassCastException.
     */
    public static Long[] getPKValue(DynamicObjectCollection doc) {
        Long[] ids = new Long[doc.size()];
        for (int i = 0; i < doc.size(); i++) {
            ids[i] = (Long) doc.get(i).getPkValue();
        }
        return ids;
    }

    /**
     * Reads the "id" of the object that each row references in field; every row must hold a
     * non-null reference there.
     */
    public static Long[] getFieldPKArray(DynamicObjectCollection doc, String field) {
        Long[] ids = new Long[doc.size()];
        for (int i = 0; i < doc.size(); i++) {
            ids[i] = doc.get(i).getDynamicObject(field).getLong("id");
        }
        return ids;
    }

    /**
     * Despite the name, this reads the given field and not "id".
     */
    public static List<Long> getPKList(DynamicObjectCollection doc, String field) {
        List<Long> ids = new ArrayList<>(16);
        for (DynamicObject dy : doc) {
            ids.add(dy.getLong(field));
        }
        return ids;
    }
    public static Set<Object> getFieldSet(DynamicObjectCollection doc, String field) {
        Set<Object> set = Sets.newHashSet();
        for (DynamicObject dy : doc) {
            set.add(dy.get(field));
        }
        return set;
    }

    /**
     * A null array gives an empty array; a null element leaves null at its index, so the lengths
     * still match.
     */
    @SdkDeprecated
    public static Long[] getFieldPKArray(DynamicObject[] doc, String field) {
        if (doc == null) {
            return new Long[0];
        }
        Long[] ids = new Long[doc.length];
        for (int i = 0; i < doc.length; i++) {
            if (doc[i] != null) {
                ids[i] = doc[i].getLong(field);
            }
        }
        return ids;
    }

    /**
     * Every element must be a DynamicObject, or the cast throws.
     */
    public static Long[] getPKArray(Object[] doc) {
        Long[] ids = new Long[doc.length];
        for (int i = 0; i < doc.length; i++) {
            ids[i] = ((DynamicObject) doc[i]).getLong("id");
        }
        return ids;
    }


    public static List<DynamicObject> getDynamicObjects(DynamicObjectCollection doc) {
        List<DynamicObject> ls = Lists.newArrayList();
        for (DynamicObject dy : doc) {
            ls.add(dy);
        }
        return ls;
    }

    /**
     * When two objects share a key value, the later one overwrites the earlier.
     */
    public static Map<Object, Object> getMap(String key, String value, DynamicObject[] dys) {
        Map<Object, Object> map = new HashMap<>(16);
        for (DynamicObject dy : dys) {
            map.put(dy.get(key), dy.get(value));
        }
        return map;
    }

    /**
     * Each row's "fbasedataid" object is collected, and rows where it is null are skipped.
     */
    public static List<DynamicObject> getMultiDynamicObjects(DynamicObjectCollection doc) {
        List<DynamicObject> ls = Lists.newArrayList();
        for (DynamicObject dy : doc) {
            if(dy.get("fbasedataid") != null){
                ls.add(dy.getDynamicObject("fbasedataid"));
            }
        }
        return ls;
    }

    /**
     * Primary keys are cast to Long, one per selected row, in selection order.
     */
    public static List<Long> getMultiF7DyIds(ListSelectedRowCollection lsc){
        List<Long> ls = Lists.newArrayList();
        for(ListSelectedRow listSelectedRow:lsc){
            Long id = (Long) listSelectedRow.getPrimaryKeyValue();
            ls.add(id);
        }
        return ls;
    }
}

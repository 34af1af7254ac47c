/*
 * Abstracts how rows of an entity are fetched, so callers can pick a strategy and get rows back
 * through one method. mapDynamicObjects is the shared step that wraps fetched data entities into
 * the strategy's row type.
 */
package kd.epm.emr.common.adjust.model.row;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Loads the rows of an entity in one way (dataset, load, cache, query).
 */
public interface ILoadStrategy<T extends IDynamicRow> {

    /**
     * The rows of the entity. The list is raw so that callers holding a strategy of unknown row
     * type get a plain list of rows.
     */
    @SuppressWarnings("rawtypes")
    List loadData(String entityName, Set<String> selectProperties, QFilter[] filters, String orderBy);

    default List<T> mapDynamicObjects(Collection<DynamicObject> dynamicObjects, Function<DynamicObject, T> mapper) {
        // A null collection gives an empty list, never null. The list is sized to the input so
        // wrapping does not regrow it, and the order follows the collection's iteration.
        List<T> result = new ArrayList<>(dynamicObjects == null ? 0 : dynamicObjects.size());
        if (dynamicObjects != null) {
            for (DynamicObject dyn : dynamicObjects) {
                result.add(mapper.apply(dyn));
            }
        }
        return result;
    }
}

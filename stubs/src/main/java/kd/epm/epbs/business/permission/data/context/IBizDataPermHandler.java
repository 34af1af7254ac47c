// Stand-in for the host platform: collects the business objects a permission check covers.
package kd.epm.epbs.business.permission.data.context;

import java.util.Collection;
import java.util.Map;

import kd.epm.epbs.common.cache.permset.bean.DataPermMemItem;

public interface IBizDataPermHandler<T extends IPermContext> {
    void setContext(T ctx);

    void beforeCollect(String key, DataPermMemItem item);

    /** Permission value -> object ids. */
    Map<String, Collection<Long>> afterCollect(boolean hasAllPerm);

    Collection<Long> getAllMemberIds();

    /** The handler's own result (e.g. a tree) after the collection; null where it gives none. */
    default Object afterCustomCollect(boolean hasAllPerm, Object param) {
        return null;
    }
}

// Stand-in for the host platform: the context a list column is created in.
package kd.bos.list;

public class ListColumnContext {

    private final Object entityType;
    private final boolean fromCache;

    public ListColumnContext(Object entityType, boolean fromCache) {
        this.entityType = entityType;
        this.fromCache = fromCache;
    }

    @Override
    public String toString() {
        return "ListColumnContext{" + entityType + ", " + fromCache + "}";
    }
}

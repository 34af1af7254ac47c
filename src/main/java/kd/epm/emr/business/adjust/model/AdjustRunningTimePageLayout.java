/*
 * Keeps the runtime split of dimensions between fixed dimensions, each with a chosen member, and
 * spread (row) dimensions, starting from a designer AdjustCatalogScheme. setCommonDim and
 * addSpreadDim move a dimension id from one side to the other, so after either call that id sits
 * in exactly one of them. Linked collections keep insertion order.
 */
package kd.epm.emr.business.adjust.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.epm.emr.common.adjust.model.scheme.AdjustCatalogScheme;

public class AdjustRunningTimePageLayout implements Serializable {
    private static final long serialVersionUID = 1L;
    // 存储页面选择过滤的固定维度和成员值的Map集合
    private final Map<Long, Object> commonDimMemMap = new LinkedHashMap<>(16);
    // 存储调整填报表格的行维度Id集合
    private final Set<Long> spreadDimMemSet = new LinkedHashSet<>(16);

    public AdjustRunningTimePageLayout(AdjustCatalogScheme designerPageLayout) {
        // Entries are copied into this object's own collections, so later moves do not change the
        // scheme's map or set.
        this.commonDimMemMap.putAll(designerPageLayout.getCommonDimMemMap());
        this.spreadDimMemSet.addAll(designerPageLayout.getSpreadDimMemSet());
    }

    public Map<Long, Object> getCommonDimMemMap() {
        return commonDimMemMap;
    }

    public Object getCommonDimMemVal(Long dimId) {
        return this.commonDimMemMap.get(dimId);
    }

    public Set<Long> getSpreadDimMemSet() {
        return spreadDimMemSet;
    }

    //获取固定维度ids
    public Set<Long> getCommonDimMemSet() {
        // Returns a new set, so callers can change it freely; HashSet does not keep the map's
        // order.
        return new HashSet<>(this.commonDimMemMap.keySet());
    }

    public void setCommonDim(Long dimId, Object member) {
        // Replacing the member of a dimension already present keeps its original position in the
        // LinkedHashMap.
        this.commonDimMemMap.put(dimId, member);
        this.spreadDimMemSet.remove(dimId);
    }

    public void addSpreadDim(Long dimId) {
        // Removes the fixed member so the dimension is read from row cells instead.
        this.commonDimMemMap.remove(dimId);
        this.spreadDimMemSet.add(dimId);
    }
}

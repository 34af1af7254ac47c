/*
 * Serializable linkage configuration: an id, its base info and its linkage items, with items kept
 * in a map keyed by item pkId.
 */
package kd.epm.emr.business.adjust.link;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class LinkageConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    // 联动映射基本信息
    private LinkageMappingBaseInfo baseInfo;

    // 联动项
    private final Map<Long, LinkageItem> itemMap = new HashMap<>(16);

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * A live view of the map values, in no fixed order; the generation service scans it for target
     * items.
     */
    public Collection<LinkageItem> getItemList() {
        return itemMap.values();
    }

    public LinkageItem getItemById(Long pkId) {
        return itemMap.get(pkId);
    }

    /**
     * An item with an already present pkId replaces the earlier one.
     */
    public void addLinkageItem(LinkageItem item) {
        this.itemMap.put(item.getPkId(), item);
    }

    public LinkageMappingBaseInfo getBaseInfo() {
        return baseInfo;
    }

    public void setBaseInfo(LinkageMappingBaseInfo baseInfo) {
        this.baseInfo = baseInfo;
    }

}

/*
 * Converts a catalog's dimension layout between its data-entity form and two collections: a map
 * from page dimension id to member, and a set of sheet dimension ids. The first constructor reads
 * the dimset entries into ordered collections. toDynamicObject writes them back as a new catalog
 * row, so a read followed by a write keeps the dimensions in the same order. The second
 * constructor takes collections already built and leaves id and parent unset.
 */
package kd.epm.emr.common.adjust.model.scheme;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Layout of an adjustment catalog (emr_adjustcatalog_new): the dimensions fixed on the page (with
 * their member) and the dimensions shown as sheet columns. In the catalog's "dimset" entries a
 * row has the dimension, its position ("1" page, "2" sheet) and, for page dimensions, the member.
 */
public class AdjustCatalogScheme implements Serializable {

    private static final long serialVersionUID = 1L;
    public static final String ENTITY = "emr_adjustcatalog_new";
    public static final String POSITION_PAGE = "1";
    public static final String POSITION_SPREAD = "2";

    private Long id;
    private Long parentId;
    private final Long modelId;
    private final Long bizModelId;
    private final String number;
    private final ILocaleString name;
    private final Map<Long, String> commonDimMemMap;
    private final Set<Long> spreadDimMemSet;

    public AdjustCatalogScheme(Long id, Long parentId, Long modelId, Long bizModelId, String number, ILocaleString name,
                               DynamicObjectCollection dimset) {
        // Linked collections keep the order of the dimset rows, which toDynamicObject later turns
        // into seq values.
        this(modelId, bizModelId, number, name, new LinkedHashMap<>(16), new LinkedHashSet<>(16));
        this.id = id;
        this.parentId = parentId;
        if (dimset != null) {
            for (DynamicObject row : dimset) {
                Object dim = row.get("dimension");
                // The dimension may be loaded as a referenced data entity or only as its id, so
                // both forms are handled.
                long dimId = dim instanceof DynamicObject ? ((DynamicObject) dim).getLong("id") : row.getLong("dimension");
                // Only position "2" makes a sheet dimension; any other value, including a blank
                // one, is treated as a page dimension.
                if (POSITION_SPREAD.equals(row.getString("position"))) {
                    spreadDimMemSet.add(dimId);
                } else {
                    String member = row.getString("member");
                    // A missing member is stored as a single space, so every page dimension has a
                    // non-null value in the map. A repeated dimension keeps the last row's member,
                    // and in the sheet set it collapses to one entry.
                    commonDimMemMap.put(dimId, member == null || member.isEmpty() ? " " : member);
                }
            }
        }
    }

    public AdjustCatalogScheme(Long modelId, Long bizModelId, String number, ILocaleString name,
                               Map<Long, String> commonDimMemMap, Set<Long> spreadDimMemSet) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
        this.number = number;
        this.name = name;
        this.commonDimMemMap = commonDimMemMap;
        // The map and set are stored as given, so changes the caller makes to them afterwards show
        // in this scheme.
        this.spreadDimMemSet = spreadDimMemSet;
    }

    public Long getId() {
        return id;
    }

    public Long getParentId() {
        return parentId;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public String getNumber() {
        return number;
    }

    public ILocaleString getName() {
        return name;
    }

    public Map<Long, String> getCommonDimMemMap() {
        return commonDimMemMap;
    }

    public Set<Long> getSpreadDimMemSet() {
        return spreadDimMemSet;
    }

    /**
     * A new catalog row holding this layout.
     */
    public DynamicObject toDynamicObject() {
        DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        // Without an id the row is a new catalog; with one it carries the existing id.
        if (id != null) {
            dyn.set("id", id);
        }
        // A parent of 0 is treated the same as no parent.
        if (parentId != null && parentId != 0L) {
            dyn.set("parent", parentId);
        }
        dyn.set("model", modelId);
        dyn.set("bizmodel", bizModelId);
        dyn.set("number", number);
        dyn.set("name", name);
        DynamicObjectCollection dimset = dyn.getDynamicObjectCollection("dimset");
        // Page dimensions are numbered first, then sheet dimensions. For example, two page
        // dimensions and one sheet dimension get seq 1, 2 and 3.
        int seq = 1;
        for (Map.Entry<Long, String> e : commonDimMemMap.entrySet()) {
            DynamicObject row = dimset.addNew();
            row.set("seq", seq++);
            row.set("dimension", e.getKey());
            row.set("position", POSITION_PAGE);
            row.set("member", e.getValue());
        }
        for (Long dimId : spreadDimMemSet) {
            DynamicObject row = dimset.addNew();
            row.set("seq", seq++);
            row.set("dimension", dimId);
            // Sheet rows carry no member.
            row.set("position", POSITION_SPREAD);
        }
        return dyn;
    }
}

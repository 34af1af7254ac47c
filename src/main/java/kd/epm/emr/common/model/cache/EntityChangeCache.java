/*
 * Loads every member of one entity dimension with its change rows, once, at construction. For each
 * member it keeps a read-only list of EntityChangeRd ordered by effective date, and rows without a
 * change type are dropped. Later lookups only read the map, so the data stays as it was at
 * construction until EntityChangeCacheHelper drops the instance.
 */
package kd.epm.emr.common.model.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.emr.common.adjust.model.row.IDynamicRow;
import kd.epm.emr.common.model.bean.EntityChangeRd;

/**
 * The business change records of the members of one entity dimension, read from the members'
 * "bizchangerds" entries and ordered by effective date.
 */
public class EntityChangeCache {

    public static final String MEMBER_ENTITY = "emr_memberofentity";

    private final long entityDimId;
    private final Map<Long, List<EntityChangeRd>> recordsByMember = new HashMap<>(64);

    public EntityChangeCache(long entityDimId) {
        this.entityDimId = entityDimId;
        DynamicObject[] members = BusinessDataServiceHelper.load(MEMBER_ENTITY,
                "id,bizchangerds.changetype,bizchangerds.bizeffdate,bizchangerds.bizexpdate",
                new QFilter("dimension", "=", entityDimId).toArray());
        for (DynamicObject member : members) {
            List<EntityChangeRd> records = new ArrayList<>(4);
            for (DynamicObject row : member.getDynamicObjectCollection("bizchangerds")) {
                long changeTypeId = IDynamicRow.toLong(row.get("changetype"));
                // Rows whose change type reads as 0 carry no change type and are skipped.
                if (changeTypeId == 0L) {
                    continue;
                }
                records.add(new EntityChangeRd(changeTypeId, row.getDate("bizeffdate"), row.getDate("bizexpdate")));
            }
            // Records with no effective date come first, and List.sort is stable, so equal dates
            // keep their row order; effective dates B, none, A, with A before B, give none, A, B.
            records.sort(Comparator.comparing(EntityChangeRd::getBizEffDate, Comparator.nullsFirst(Date::compareTo)));
            // Members with no rows still get an empty list; the read-only wrapper keeps callers
            // from changing the shared cache.
            recordsByMember.put(member.getLong("id"), Collections.unmodifiableList(records));
        }
    }

    public long getEntityDimId() {
        return entityDimId;
    }

    /**
     * The member's records; empty when it has none.
     */
    public List<EntityChangeRd> getEntityChangeRdList(long memberId) {
        return recordsByMember.getOrDefault(memberId, Collections.emptyList());
    }
}

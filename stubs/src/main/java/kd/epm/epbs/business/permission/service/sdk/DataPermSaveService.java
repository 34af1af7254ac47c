// Stand-in for the host platform: edits the permission records of one data role in the store ("epbs_datapermtree": the role's
// permission trees; "epbs_datapermrecord": role, tree, groupset, authtype, permval, entries memberid/membernumber/treemodel/scope);
// changes are written by save().
package kd.epm.epbs.business.permission.service.sdk;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.enums.AuthTypeEnum;

public class DataPermSaveService {
    private static final String TREE = "epbs_datapermtree";
    private static final String RECORD = "epbs_datapermrecord";
    private final Long roleId;
    private final List<DynamicObject> changed = new ArrayList<>();
    private final Set<Long> deleted = new HashSet<>();

    public DataPermSaveService(Long roleId) {
        this.roleId = roleId;
    }

    /** The role's permission tree of an object (model) under a parent, created when missing. */
    public Long getOrGenTreeId(long parentId, Long objectId, String entityNumber) {
        QFilter f = new QFilter("role", "=", roleId).and(new QFilter("parent", "=", parentId))
                .and(new QFilter("object", "=", objectId)).and(new QFilter("entity", "=", entityNumber));
        DynamicObject tree = QueryServiceHelper.queryOne(TREE, "id", new QFilter[]{f});
        if (tree != null) {
            return tree.getLong("id");
        }
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(TREE);
        long id = DB.genGlobalLongId();
        obj.set("id", id);
        obj.set("role", roleId);
        obj.set("parent", parentId);
        obj.set("object", objectId);
        obj.set("entity", entityNumber);
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return id;
    }

    public List<DynamicObject> getRecordPermRows(Long treeId, Long groupSetId, AuthTypeEnum authType) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject dy : changed) {
            if (matches(dy, treeId, groupSetId, authType) && !deleted.contains(dy.getLong("id"))) {
                rows.add(dy);
            }
        }
        QFilter f = new QFilter("role", "=", roleId).and(new QFilter("tree", "=", treeId))
                .and(new QFilter("groupset", "=", groupSetId)).and(new QFilter("authtype", "=", authType.getType()));
        for (DynamicObject dy : BusinessDataServiceHelper.load(RECORD, "id,role,tree,groupset,authtype,permval,entryentity", new QFilter[]{f})) {
            if (!deleted.contains(dy.getLong("id")) && rows.stream().noneMatch(r -> r.getLong("id") == dy.getLong("id"))) {
                rows.add(dy);
                changed.add(dy);
            }
        }
        return rows;
    }

    /** Deletes the records for which the callback gives an id. */
    public void deleteRecord(Long treeId, Long groupSetId, AuthTypeEnum authType, Function<DynamicObject, Long> picker) {
        for (DynamicObject dy : getRecordPermRows(treeId, groupSetId, authType)) {
            Long id = picker.apply(dy);
            if (id != null) {
                deleted.add(id);
            }
        }
    }

    public DynamicObject addRow(Long treeId, Long groupSetId, int permVal) {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(RECORD);
        dy.set("id", DB.genGlobalLongId());
        dy.set("role", roleId);
        dy.set("tree", treeId);
        dy.set("groupset", groupSetId);
        dy.set("authtype", AuthTypeEnum.DIM.getType());
        dy.set("permval", permVal);
        changed.add(dy);
        return dy;
    }

    public static void genRecordEntryEntity(DynamicObject record, Long memberId, String number, String treeModel, int range) {
        DynamicObject entry = record.getDynamicObjectCollection("entryentity").addNew();
        entry.set("memberid", memberId);
        entry.set("membernumber", number);
        entry.set("treemodel", treeModel);
        entry.set("scope", range);
    }

    public void save() {
        List<DynamicObject> toSave = new ArrayList<>();
        for (DynamicObject dy : changed) {
            if (!deleted.contains(dy.getLong("id"))) {
                toSave.add(dy);
            }
        }
        if (!toSave.isEmpty()) {
            SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        }
        if (!deleted.isEmpty()) {
            DeleteServiceHelper.delete(RECORD, new QFilter[]{new QFilter("id", "in", new ArrayList<>(deleted))});
        }
        changed.clear();
        deleted.clear();
    }

    private static boolean matches(DynamicObject dy, Long treeId, Long groupSetId, AuthTypeEnum authType) {
        return treeId.equals(dy.getLong("tree")) && groupSetId.equals(dy.getLong("groupset")) && dy.getInt("authtype") == authType.getType();
    }
}

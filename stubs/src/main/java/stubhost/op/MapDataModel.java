// Stand-in for the host platform: a form's data model over one in-memory DynamicObject (head values, entries),
// its fields typed as host/entities.json says (a reference field set to an id reads as the referenced object).
package stubhost.op;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import stubhost.Types;

public class MapDataModel implements IDataModel {

    private final DynamicObject data;
    private DynamicObjectCollection lastEntry;

    public MapDataModel(String entityId) {
        this.data = entityId == null ? new DynamicObject(new DynamicObjectType("form")) : new DynamicObject(Types.fresh(entityId));
    }

    @Override
    public Object getValue(String key) {
        return data.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        data.set(key, value);
    }

    /**
     * Sets a field of an entry row: the entry whose rows already know the field, else the entry last
     * created or read (the host finds it from the form's metadata).
     */
    @Override
    public void setValue(String key, Object value, int rowIndex) {
        DynamicObjectCollection rows = lastEntry;
        for (IDataEntityProperty p : data.getDataEntityType().getProperties()) {
            Object v = data.getValueFast(p.getName());
            if (v instanceof DynamicObjectCollection
                    && ((DynamicObjectCollection) v).getDynamicObjectType().getProperty(key) != null) {
                rows = (DynamicObjectCollection) v;
            }
        }
        if (rows == null || rowIndex >= rows.size()) {
            throw new IllegalArgumentException("no entry row " + rowIndex + " for field " + key);
        }
        rows.get(rowIndex).set(key, value);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        lastEntry = data.getDynamicObjectCollection(entryKey);
        return lastEntry;
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        data.getDynamicObjectCollection(entryKey).clear();
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            indexes[i] = rows.size();
            rows.addNew();
        }
        return indexes;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    /**
     * Empty here, since this model raises no value-change events at all; the host's model holds
     * back its change events between beginInit and endInit.
     */
    @Override
    public void beginInit() {
    }

    @Override
    public void endInit() {
    }

    @Override
    public String toString() {
        return String.valueOf(data);
    }
}

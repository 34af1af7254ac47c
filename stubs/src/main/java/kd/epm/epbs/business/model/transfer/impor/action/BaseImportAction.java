// Stand-in for the host platform: imports exported rows of one entity into the target model: each row gets a new id (recorded in
// the context's id map), the target model, the new ids of the references it holds (its schema's
// references and getRefFields) and what
// setExtInfo adds; then the rows are saved.
package kd.epm.epbs.business.model.transfer.impor.action;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.business.model.transfer.context.ModelContext;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;
import stubhost.Rows;
import stubhost.Schema;
import stubhost.Store;

public class BaseImportAction {
    protected static final Log log = LogFactory.getLog(BaseImportAction.class);
    private final ModelContext context;
    private final String entityKey;
    private final DynamicObject[] dynamicObjects;

    public BaseImportAction(ModelContext context, String entityKey, DynamicObject[] dynamicObjects) {
        this.context = context;
        this.entityKey = entityKey;
        this.dynamicObjects = dynamicObjects == null ? new DynamicObject[0] : dynamicObjects;
    }

    public ModelImportContext getImportContext() {
        return (ModelImportContext) context;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public long getModelId() {
        return context.getModelId();
    }

    /** Top-level fields that hold ids of rows imported before (or in the same action). */
    protected String[] getRefFields() {
        return new String[0];
    }

    /** Sets the target model and the new ids of the reference fields (the entity's references, as the host's metadata says). */
    protected void setExtInfo(DynamicObject newDy) {
        newDy.set("model", getModelId());
        Map<Long, Long> all = context.getAllOldNewIdMap();
        java.util.Set<String> fields = new java.util.LinkedHashSet<>(java.util.Arrays.asList(getRefFields()));
        Schema schema = Schema.of(entityKey);
        fields.addAll(schema.refs.keySet());
        fields.remove("model");
        for (String f : fields) {
            Long id = all.get(newDy.getLong(f));
            if (id != null) {
                newDy.set(f, id);
            }
        }
        for (Map.Entry<String, Schema> e : schema.entrySchemas().entrySet()) {
            for (String f : e.getValue().refs.keySet()) {
                remapEntry(newDy, e.getKey(), f);
            }
        }
    }

    /** Replaces the old ids held by an entry's field with the new ones. */
    protected void remapEntry(DynamicObject newDy, String entry, String field) {
        Map<Long, Long> all = context.getAllOldNewIdMap();
        for (DynamicObject e : newDy.getDynamicObjectCollection(entry)) {
            Long id = all.get(e.getLong(field));
            if (id != null) {
                e.set(field, id);
            }
        }
    }

    /** Called once a row is saved, with the exported row and the new one. */
    protected void afterImport(DynamicObject oldDy, DynamicObject newDy) {
    }

    public List<DynamicObject> execute() {
        Map<Long, Long> ids = context.getOldNewIdMap().computeIfAbsent(entityKey, k -> new java.util.HashMap<>());
        for (DynamicObject dy : dynamicObjects) {
            long oldId = dy.getLong("id");
            ids.put(oldId, ModelContext.isFixId(oldId) ? oldId : Store.newId());
        }
        List<DynamicObject> saved = new ArrayList<>();
        for (DynamicObject dy : dynamicObjects) {
            Map<String, Object> row = Rows.toRow(dy);
            row.put("id", ids.get(dy.getLong("id")));
            DynamicObject newDy = Rows.toObject(entityKey, row);
            setExtInfo(newDy);
            Rows.save(entityKey, newDy);
            afterImport(dy, newDy);
            saved.add(newDy);
        }
        return saved;
    }
}

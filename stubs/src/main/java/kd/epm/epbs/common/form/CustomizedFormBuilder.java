// Stand-in for the host platform: builds a form from a template and deploys it. Deploying keeps the
// metadata (stubhost.op.FormMetadataStore) and tells the store the new entity's references, types,
// columns and table; it is recorded as well.
package kd.epm.epbs.common.form;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.control.FieldAp;
import kd.epm.epbs.common.util.Pair;
import stubhost.Host;
import stubhost.Schema;
import stubhost.op.FormMetadataStore;

public class CustomizedFormBuilder {

    private String formNumber;
    private String formName;
    private String bizAppNum;
    private String tableName;
    private String parentFormId;
    private String bizUnitNum;
    private String formModelType;
    private EntityMetadata entityMeta;

    public static CustomizedFormBuilder loadFormModelMeta(String formNumber) {
        EntityMetadata meta = FormMetadataStore.get(formNumber);
        if (meta == null) {
            throw new IllegalArgumentException("form not found: " + formNumber);
        }
        CustomizedFormBuilder builder = new CustomizedFormBuilder();
        builder.formNumber = formNumber;
        builder.formName = meta.getName();
        builder.tableName = meta.getRootEntity().getTableName();
        builder.entityMeta = meta;
        return builder;
    }

    public static void deleteCustomizedForm(String formNumber) {
        FormMetadataStore.remove(formNumber);
        Host.record("deleteCustomizedForm", formNumber);
    }

    public void setFormNumber(String formNumber) {
        this.formNumber = formNumber;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public void setBizAppNum(String bizAppNum) {
        this.bizAppNum = bizAppNum;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public void setBizUnitNum(String bizUnitNum) {
        this.bizUnitNum = bizUnitNum;
    }

    public void setFormModelType(String formModelType) {
        this.formModelType = formModelType;
    }

    public void createNewMetadata() {
        entityMeta = new EntityMetadata(formNumber, formName, tableName);
        entityMeta.setDBRouteKey(bizAppNum);
    }

    public EntityMetadata getEntityMeta() {
        return entityMeta;
    }

    public void addEntryEntity(String entryKey, String name, String tableName) {
        entityMeta.getEntries().putIfAbsent(entryKey, new Entity(entryKey, name, tableName));
    }

    public void addEntryEntityField(Class<? extends Field> fieldType, String entryKey, String fieldKey, String name,
                                    String column, String baseEntityId) {
        Entity entry = entityMeta.getEntries().get(entryKey);
        if (entry == null) {
            throw new IllegalArgumentException("no entry " + entryKey + " on " + formNumber);
        }
        add(entry, fieldType, fieldKey, name, column, baseEntityId);
    }

    /** Adds a head field, placed in the given container; returns its layout and field metadata. */
    public Pair<FieldAp, Field> addEntityField(Class<? extends Field> fieldType, String containerKey, String fieldKey,
                                               String name, String column, String baseEntityId) {
        Field<?> field = add(entityMeta.getRootEntity(), fieldType, fieldKey, name, column, baseEntityId);
        FieldAp ap = new FieldAp(fieldKey);
        ap.getSettings().put("parent", containerKey);
        return Pair.onePair(ap, (Field) field);
    }

    public void deployMetadata() {
        FormMetadataStore.put(entityMeta);
        Map<String, Object> schema = schema(entityMeta.getRootEntity());
        inherit(schema, parentFormId);
        Map<String, Object> entries = new LinkedHashMap<>();
        for (Entity entry : entityMeta.getEntries().values()) {
            entries.put(entry.getKey(), schema(entry));
        }
        if (parentFormId != null && Schema.isKnown(parentFormId)) {
            for (Map.Entry<String, Schema> e : Schema.of(parentFormId).entrySchemas().entrySet()) {
                entries.putIfAbsent(e.getKey(), inherit(new LinkedHashMap<>(), e.getValue()));
            }
        }
        schema.put("entries", entries);
        Map<String, Object> def = new LinkedHashMap<>();
        def.put(formNumber, schema);
        Schema.define(def);
        Host.record("deployMetadata", formNumber + " (" + formModelType + ", parent " + parentFormId + ", unit " + bizUnitNum
                + ", table " + tableName + "): " + schema);
    }

    private Field<?> add(Entity entity, Class<? extends Field> fieldType, String fieldKey, String name, String column,
                         String baseEntityId) {
        Field<?> field;
        try {
            field = fieldType.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(fieldType.getName(), e);
        }
        field.setKey(fieldKey);
        field.setName(name);
        field.setFieldName(column);
        if (field instanceof BasedataField) {
            ((BasedataField) field).setBaseEntityId(baseEntityId);
        }
        entity.getFields().removeIf(f -> f.getKey().equals(fieldKey));
        entity.getFields().add(field);
        return field;
    }

    /** A form built from a template (parent form) has the template's fields as well; its own fields win. */
    private static void inherit(Map<String, Object> schema, String parentFormId) {
        if (parentFormId != null && Schema.isKnown(parentFormId)) {
            inherit(schema, Schema.of(parentFormId));
        }
    }

    private static Map<String, Object> inherit(Map<String, Object> schema, Schema parent) {
        String[] keys = {"refs", "types", "aliases"};
        Map<?, ?>[] from = {parent.refs, parent.types, parent.aliases};
        for (int i = 0; i < keys.length; i++) {
            Map<String, Object> own = (Map<String, Object>) schema.computeIfAbsent(keys[i], k -> new LinkedHashMap<>());
            Map<String, Object> merged = new LinkedHashMap<>((Map<String, Object>) from[i]);
            merged.putAll(own);
            schema.put(keys[i], merged);
        }
        schema.put("mlang", new java.util.ArrayList<>(parent.mlang));
        return schema;
    }

    private static Map<String, Object> schema(Entity entity) {
        Map<String, Object> refs = new LinkedHashMap<>();
        Map<String, Object> types = new LinkedHashMap<>();
        Map<String, Object> aliases = new LinkedHashMap<>();
        Map<String, Object> captions = new LinkedHashMap<>();
        for (Field<?> f : entity.getFields()) {
            if (f.getName() != null) {
                captions.put(f.getKey(), f.getName());
            }
            if (f instanceof BasedataField) {
                refs.put(f.getKey(), ((BasedataField) f).getBaseEntityId());
            } else {
                types.put(f.getKey(), f.getStoreType());
            }
            if (f.getFieldName() != null && !f.getFieldName().isEmpty()) {
                aliases.put(f.getKey(), f.getFieldName());
            }
        }
        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("refs", refs);
        schema.put("types", types);
        schema.put("aliases", aliases);
        schema.put("captions", captions);
        // a table another entity already holds (a head form sharing its template's table) stays that entity's;
        // the new form reads and writes that entity's rows
        String owner = entity.getTableName() == null ? null : Schema.entityOfTable(entity.getTableName());
        if (entity.getTableName() != null && (owner == null || owner.equals(entity.getKey()))) {
            schema.put("tables", Collections.singletonList(entity.getTableName()));
        } else if (owner != null) {
            schema.put("rowsof", owner);
        }
        return schema;
    }
}

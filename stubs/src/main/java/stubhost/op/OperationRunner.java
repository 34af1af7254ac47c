// Stand-in for the host platform: the operation framework. Runs an operation on an entity's rows with the
// plug-ins registered in host/operations.json, in the host's order of events.
package stubhost.op;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import stubhost.Store;
import stubhost.Values;

public final class OperationRunner {

    private static final String CONFIG = "host/operations.json";

    private static JSONObject config;

    private OperationRunner() {
    }

    /** Loads the rows with the given ids and runs the operation on them. */
    public static OperationResult run(String opKey, String entity, List<Object> ids) {
        DynamicObject[] rows = ids.isEmpty() ? new DynamicObject[0]
                : BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(entity));
        OperationResult result = new OperationResult();
        List<Object> found = new ArrayList<>();
        for (DynamicObject row : rows) {
            found.add(row.getPkValue());
        }
        for (Object id : ids) {
            if (!containsId(found, id)) {
                result.addErrorInfo(error(id, -1, "data not found: " + entity + " " + id));
            }
        }
        result.setBillCount(ids.size());
        return run(opKey, entity, rows, result);
    }

    /** Runs the operation on data entities the caller already holds (e.g. new rows to save). */
    public static OperationResult run(String opKey, String entity, DynamicObject[] rows) {
        OperationResult result = new OperationResult();
        result.setBillCount(rows.length);
        return run(opKey, entity, rows, result);
    }

    private static OperationResult run(String opKey, String entity, DynamicObject[] rows, OperationResult result) {
        JSONObject op = operation(entity, opKey);
        List<AbstractOperationServicePlugIn> plugins = plugins(op);

        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        // The field keys that plug-ins add to these event args are never read in this stub, and
        // the rows stay exactly as loaded or passed in. In the host, by contrast, this event
        // declares which extra fields the operation loads for its data entities.
        plugins.forEach(p -> p.onPreparePropertys(prepare));

        AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs();
        plugins.forEach(p -> p.onAddValidators(addValidators));
        ExtendedDataEntity[] extended = new ExtendedDataEntity[rows.length];
        for (int i = 0; i < rows.length; i++) {
            extended[i] = new ExtendedDataEntity(rows[i], i, billNo(rows[i]));
        }
        for (AbstractValidator validator : addValidators.getValidators()) {
            validator.setDataEntities(extended);
            try {
                validator.validate();
            } catch (RuntimeException ex) {
                result.addErrorInfo(error(null, -1, String.valueOf(ex.getMessage())));
            }
            validator.getErrors().forEach(result::addErrorInfo);
        }
        // As the host does, rows a validator refused drop out and the others go on; an error tied to
        // no row stops the whole operation.
        List<DynamicObject> valid = new ArrayList<>();
        for (DynamicObject row : rows) {
            if (result.getAllErrorInfo().stream().noneMatch(e -> String.valueOf(row.getPkValue()).equals(String.valueOf(e.getPkValue())))) {
                valid.add(row);
            }
        }
        if (valid.isEmpty() || result.getAllErrorInfo().stream().anyMatch(e -> e.getPkValue() == null)) {
            return result;
        }

        BeforeOperationArgs before = new BeforeOperationArgs(opKey, valid.toArray(new DynamicObject[0]));
        for (AbstractOperationServicePlugIn p : plugins) {
            p.beforeExecuteOperationTransaction(before);
            if (before.isCancel()) {
                result.addErrorInfo(error(null, -1, before.getCancelMessage() == null ? "operation cancelled" : before.getCancelMessage()));
                return result;
            }
        }
        DynamicObject[] done = before.getDataEntities();
        try (TXHandle tx = TX.required(entity + "." + opKey)) {
            try {
                BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(opKey, done);
                plugins.forEach(p -> p.beginOperationTransaction(begin));
                execute(op, entity, done);
                EndOperationTransactionArgs end = new EndOperationTransactionArgs(opKey, done);
                plugins.forEach(p -> p.endOperationTransaction(end));
            } catch (RuntimeException ex) {
                tx.markRollback();
                result.addErrorInfo(error(null, -1, String.valueOf(ex.getMessage())));
                return result;
            }
        }
        AfterOperationArgs after = new AfterOperationArgs(opKey, done);
        plugins.forEach(p -> p.afterExecuteOperationTransaction(after));
        for (DynamicObject row : done) {
            result.getSuccessPkIds().add(row.getPkValue());
        }
        return result;
    }

    /** The operation's own work on the store, by its type in operations.json. */
    private static void execute(JSONObject op, String entity, DynamicObject[] rows) {
        String type = op.getString("type");
        if ("save".equals(type)) {
            fillMemberLevels(entity, rows);
            SaveServiceHelper.save(rows);
        } else if ("delete".equals(type)) {
            Object[] ids = Arrays.stream(rows).map(DynamicObject::getPkValue).toArray();
            DeleteServiceHelper.delete(entity, new QFilter[]{new QFilter("id", "in", ids)});
        } else if ("status".equals(type)) {
            for (DynamicObject row : rows) {
                row.set(op.getString("field"), op.get("value"));
            }
            SaveServiceHelper.save(rows);
        } else if (!"donothing".equals(type)) {
            throw new IllegalStateException("unknown operation type " + type);
        }
    }

    /** A member tree's save (the tree of a dimension type) sets each member's level: 1 at the top, else its parent's + 1. */
    private static void fillMemberLevels(String entity, DynamicObject[] rows) {
        if (!QueryServiceHelper.exists("epbs_dimensiontype", new QFilter("membertreemodel", "=", entity).toArray())) {
            return;
        }
        Map<Long, Integer> levels = new HashMap<>();
        for (DynamicObject row : rows) {
            int level = memberLevel(entity, Values.toLong(row.get("parent")), levels);
            row.set("level", level);
            levels.put(row.getLong("id"), level);
        }
    }

    private static int memberLevel(String entity, Long parent, Map<Long, Integer> levels) {
        if (parent == null || parent == 0L) {
            return 1;
        }
        Integer level = levels.get(parent);
        Map<String, Object> row = level == null ? Store.row(entity, parent) : null;
        if (level == null && row != null) {
            level = row.get("level") != null ? Values.toLong(row.get("level")).intValue()
                    : memberLevel(entity, Values.toLong(row.get("parent")), levels);
        }
        return level == null ? 1 : level + 1;
    }

    private static List<AbstractOperationServicePlugIn> plugins(JSONObject op) {
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        JSONArray names = op.getJSONArray("plugins");
        if (names == null) {
            return plugins;
        }
        for (int i = 0; i < names.size(); i++) {
            try {
                plugins.add((AbstractOperationServicePlugIn) Class.forName(names.getString(i)).newInstance());
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("cannot create operation plug-in " + names.getString(i), ex);
            }
        }
        return plugins;
    }

    /** The registered operation; an unregistered save/delete still does its own work, without plug-ins. */
    private static synchronized JSONObject operation(String entity, String opKey) {
        if (config == null) {
            try (InputStream in = OperationRunner.class.getClassLoader().getResourceAsStream(CONFIG)) {
                config = in == null ? new JSONObject() : JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8));
            } catch (java.io.IOException ex) {
                throw new IllegalStateException(ex);
            }
        }
        JSONObject ops = config.getJSONObject(entity);
        JSONObject op = ops == null ? null : ops.getJSONObject(opKey);
        if (op != null) {
            return op;
        }
        if ("save".equals(opKey) || "delete".equals(opKey)) {
            JSONObject plain = new JSONObject();
            plain.put("type", opKey);
            return plain;
        }
        throw new IllegalArgumentException("operation " + opKey + " is not registered for " + entity + " in " + CONFIG);
    }

    private static String billNo(DynamicObject row) {
        for (String key : new String[]{"billno", "number"}) {
            if (row.containsProperty(key) && row.get(key) != null) {
                return String.valueOf(row.get(key));
            }
        }
        return String.valueOf(row.getPkValue());
    }

    private static boolean containsId(List<Object> found, Object id) {
        for (Object f : found) {
            if (String.valueOf(f).equals(String.valueOf(id))) {
                return true;
            }
        }
        return false;
    }

    private static OperateErrorInfo error(Object pk, int row, String message) {
        OperateErrorInfo info = new OperateErrorInfo();
        info.setErrorLevel(ErrorLevel.Error.name());
        info.setPkValue(pk);
        info.setRowIndex(row);
        info.setMessage(message);
        return info;
    }
}

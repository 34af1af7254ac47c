// Stand-in for the host platform: the deployed form metadata by form number. Forms the code did not deploy
// but the store's schema knows (templates) are described from the schema.
package stubhost.op;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.metadata.entity.EntityMetadata;
import stubhost.Schema;

public final class FormMetadataStore {

    private static final Map<String, EntityMetadata> FORMS = new ConcurrentHashMap<>();
    /** Forms deleted and not deployed again: no longer described from the schema either. */
    private static final Set<String> REMOVED = ConcurrentHashMap.newKeySet();

    private FormMetadataStore() {
    }

    public static boolean contains(String number) {
        return FORMS.containsKey(number);
    }

    public static EntityMetadata get(String number) {
        EntityMetadata meta = FORMS.get(number);
        if (meta != null || number == null || !Schema.isKnown(number) || REMOVED.contains(number)) {
            return meta;
        }
        Schema schema = Schema.of(number);
        String table = schema.tables.isEmpty() ? null : schema.tables.iterator().next();
        return new EntityMetadata(number, number, table);
    }

    public static void put(EntityMetadata meta) {
        FORMS.put(meta.getKey(), meta);
        REMOVED.remove(meta.getKey());
    }

    public static void remove(String number) {
        FORMS.remove(number);
        REMOVED.add(number);
    }
}

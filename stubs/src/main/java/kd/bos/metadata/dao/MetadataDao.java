// Stand-in for the host platform: reads deployed metadata (stubhost.op.FormMetadataStore); a form's id is its number.
package kd.bos.metadata.dao;

import kd.bos.metadata.AbstractMetadata;
import stubhost.op.FormMetadataStore;

public class MetadataDao {
    public static boolean checkNumber(String number) {
        return FormMetadataStore.get(number) != null;
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        return checkNumber(number) ? number : null;
    }

    public static AbstractMetadata readMeta(String id, MetaCategory category) {
        return FormMetadataStore.get(id);
    }
}

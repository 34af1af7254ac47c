// Stand-in for the host platform: a reference (base data) field of an entity's metadata.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class BasedataField extends Field<Object> {

    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    public int getFieldDBType() {
        return java.sql.Types.BIGINT;
    }

    @Override
    public String getStoreType() {
        return "long";
    }
}

// Stand-in for the host platform: a long field of an entity's metadata.
package kd.bos.metadata.entity.commonfield;

public class BigIntField extends Field<Long> {

    @Override
    public int getFieldDBType() {
        return java.sql.Types.BIGINT;
    }

    @Override
    public String getStoreType() {
        return "long";
    }
}

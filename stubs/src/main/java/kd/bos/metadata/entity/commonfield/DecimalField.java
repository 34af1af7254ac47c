// Stand-in for the host platform: a decimal field of an entity's metadata.
package kd.bos.metadata.entity.commonfield;

public class DecimalField extends Field<java.math.BigDecimal> {

    @Override
    public int getFieldDBType() {
        return java.sql.Types.DECIMAL;
    }

    @Override
    public String getStoreType() {
        return "decimal";
    }
}

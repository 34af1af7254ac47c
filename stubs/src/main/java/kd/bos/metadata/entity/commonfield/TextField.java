// Stand-in for the host platform: a string field of an entity's metadata.
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field<String> {

    private int maxLength = 255;

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    public int getFieldDBType() {
        return java.sql.Types.VARCHAR;
    }

    @Override
    public String getStoreType() {
        return "string";
    }
}

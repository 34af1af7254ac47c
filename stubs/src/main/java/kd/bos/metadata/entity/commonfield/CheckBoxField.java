// Stand-in for the host platform: a bool field of an entity's metadata.
package kd.bos.metadata.entity.commonfield;

public class CheckBoxField extends Field<Boolean> {

    @Override
    public int getFieldDBType() {
        return java.sql.Types.CHAR;
    }

    @Override
    public String getStoreType() {
        return "bool";
    }
}

/*
 * Codes for what an organisation change does to the structure, each carrying the text index that
 * is stored, "0" to "3" in declaration order.
 */
package kd.epm.emr.common.invest;

/**
 * What an organisation change does to the structure; the index is stored in the change types'
 * "change" field.
 */
public enum ChangeEnum {

    NoChange("0"), Increase("1"), Decrease("2"), Disable("3");

    public final String index;

    ChangeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}

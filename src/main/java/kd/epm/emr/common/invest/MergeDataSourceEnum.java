/*
 * Codes for where an organisation's merged data comes from, each carrying its stored index;
 * getValueByIndex turns a stored index back into the constant.
 */
package kd.epm.emr.common.invest;

/**
 * Where an organisation's merged data comes from: its own single report, or consolidation.
 */
public enum MergeDataSourceEnum {

    SIRpt("1"), CSTE("2");

    private final String index;

    MergeDataSourceEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }

    public static MergeDataSourceEnum getValueByIndex(String index) {
        for (MergeDataSourceEnum e : values()) {
            // A null or unknown index matches nothing and gives null; "2" gives CSTE.
            if (e.index.equals(index)) {
                return e;
            }
        }
        return null;
    }
}

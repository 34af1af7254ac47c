// Stand-in for the host platform: the compare types of a filter row, by id.
package kd.bos.entity.filter;

public enum CompareTypeEnum {
    EQUAL("67", "="), NOTEQUAL("83", "!="), GREATER("21", ">"), GREATEROREQUAL("65", ">="), LESS("36", "<"),
    LESSOREQUAL("19", "<="), BETWEEN("1", "between"), IN("17", "in"), NOTIN("34", "not in");

    private final String id;
    private final String cp;

    CompareTypeEnum(String id, String cp) {
        this.id = id;
        this.cp = cp;
    }

    public String getId() {
        return id;
    }

    /** The QFilter compare operator. */
    public String getCp() {
        return cp;
    }

    public static CompareTypeEnum getById(String id) {
        for (CompareTypeEnum t : values()) {
            if (t.id.equals(id)) {
                return t;
            }
        }
        throw new IllegalArgumentException("unknown compare type " + id);
    }
}

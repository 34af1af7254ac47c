/*
 * Six comparison operators, each with its symbol and an int index from 1 to 6, with lookups in
 * both directions.
 */
package kd.epm.emr.business.rules.articulationcheck.enums;

public enum CHKTypeEnum {

    EQUAL("=", 1),

    LARGE_THAN(">", 2),

    LARGE_EQUALS(">=", 3),

    LESS_THAN("<", 4),

    LESS_EQUALS("<=", 5),

    NOT_EQUALS("<>", 6);

    private String name;

    private int index;

    CHKTypeEnum(String name, int index) {

        this.name = name;

        this.index = index;

    }

    public String getName() {

        return name;

    }

    public int getIndex() {

        return index;

    }

    /**
     * Returns null for an index outside 1 to 6.
     */
    public static CHKTypeEnum getCHKTypeEnumByIndex(int index) {

        for (CHKTypeEnum d : CHKTypeEnum.values()) {

            if (d.getIndex() == index) {

                return d;

            }

        }

        return null;

    }

    /**
     * Matches the symbol exactly, so not-equal must be given as <>. An unknown or null symbol
     * yields null.
     */
    public static CHKTypeEnum getCHKTypeEnumByName(String name) {

        for (CHKTypeEnum d : CHKTypeEnum.values()) {

            if (d.getName().equals(name)) {

                return d;

            }

        }

        return null;

    }
}

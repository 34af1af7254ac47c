/*
 * Describes one row or column header. The no-argument constructor leaves number and name null and
 * members an empty list; with no setters, that state then stays.
 */
package kd.epm.emr.business.adanalytics.dto.spreadv2;

import java.util.ArrayList;
import java.util.List;

/**
 * A row or column field of the table and the member numbers (or values) it shows, in order.
 */
public class TableRCMember {

    private String number;
    private String name;
    private boolean currency;
    private List<String> members = new ArrayList<>(1);

    public TableRCMember() {
    }

    /**
     * The flag arrives as isCurrency but is stored in the currency field; members replaces the
     * empty default with the list as passed.
     */
    public TableRCMember(String number, String name, boolean isCurrency, List<String> members) {
        this.number = number;
        this.name = name;
        this.currency = isCurrency;
        this.members = members;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public boolean isCurrency() {
        return currency;
    }

    public List<String> getMembers() {
        return members;
    }
}

/*
 * Holds one id-and-number pair for IdMappings; both are plain strings with no checks, and null is
 * allowed.
 */
package kd.epm.emr.common.model.transfer;

/**
 * An object referenced by exported rules: its id in the source environment and its number,
 * by which it is found again in the target environment.
 */
public class IdMappingItem {

    private String id;
    private String number;

    /**
     * The no-argument constructor and the setters let the pair be filled one field at a time.
     */
    public IdMappingItem() {
    }

    public IdMappingItem(String id, String number) {
        this.id = id;
        this.number = number;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}

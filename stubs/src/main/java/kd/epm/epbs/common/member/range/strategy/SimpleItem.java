// Stand-in for the host platform: a member that a range covers (id and number).
package kd.epm.epbs.common.member.range.strategy;

public class SimpleItem {
    private final Long id;
    private final String number;

    public SimpleItem(Long id, String number) {
        this.id = id;
        this.number = number;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }
}

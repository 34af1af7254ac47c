// Stand-in for the host platform: the business model an expression item refers to.
package kd.epm.epbs.business.rules.models;

public class RuleExpressionModel implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String number;
    private String name;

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

// Stand-in for the host platform: base data of an account member (debit/credit direction).
package kd.epm.epbs.common.model.bean;

public class AccountBaseMemberBean extends BaseMemberBean {
    private static final long serialVersionUID = 1L;
    private String drcrDirect;

    public String getDrcrDirect() {
        return drcrDirect;
    }

    public void setDrcrDirect(String drcrDirect) {
        this.drcrDirect = drcrDirect;
    }
}

// Stand-in for the host platform: a member of the year (FY) dimension.
package kd.epm.epbs.common.model.bean;

public class YearMemberBean extends MemberBean {
    private static final long serialVersionUID = 1L;

    /** A year numbered like FY2024. */
    public boolean isStandardYear() {
        return number != null && number.matches("FY\\d{4}");
    }
}

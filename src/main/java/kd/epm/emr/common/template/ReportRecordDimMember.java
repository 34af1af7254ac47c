/*
 * Holds a member as a key/value DynaEntityObject. loadReportRecordDimMember copies a MemberBean
 * into fixed lowercase keys once, and the getters read those keys back. The view number is filled
 * from the model cache when the bean lacks it, share members point basememberid at their
 * referenced member, and the currency keys come from the base member. replaceNum and the orinum
 * key let a member carry a substituted number while keeping the previous one.
 */
package kd.epm.emr.common.template;

import kd.epm.epbs.common.model.DynaEntityObject;
import kd.epm.epbs.common.model.bean.BaseMemberBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/** A member chosen for a report record dimension (entity, period, currency...), with what reports need of it. */
public class ReportRecordDimMember extends DynaEntityObject {

    private static final long serialVersionUID = 1L;

    public ReportRecordDimMember() {
        super();
    }

    /** Reads a member bean: view, parent, base member (the original of a share member) and default currency. */
    public static ReportRecordDimMember loadReportRecordDimMember(MemberBean memberBean, long modelId) {
        if (memberBean == null) {
            return null;
        }
        ReportRecordDimMember m = new ReportRecordDimMember();
        m.put("id", memberBean.getId());
        m.put("name", memberBean.getNameString());
        m.put("number", memberBean.getNumber());
        m.put("dimid", memberBean.getDimensionId());
        m.put("longnumber", memberBean.getLongNumber());
        // The parent number is derived from the long number rather than read from the bean.
        m.put("parentnum", getParentNum(memberBean.getLongNumber()));
        m.put("viewid", memberBean.getViewId());
        String viewNumber = memberBean.getViewNumber();
        // The cache lookup runs only when the bean has a real view id but no view number; a view
        // id of null or 0 leaves the view number null.
        if (viewNumber == null && memberBean.getViewId() != null && memberBean.getViewId() != 0L) {
            ViewBean view = EpbsModelCacheHelper.get(modelId).getViewById(memberBean.getViewId());
            viewNumber = view == null ? null : view.getNumber();
        }
        m.put("viewnumber", viewNumber);
        // A share member with no referenced id falls back to its own id.
        m.put("basememberid", memberBean.isShare() && memberBean.getRefMemberId() != null
                ? memberBean.getRefMemberId() : memberBean.getId());
        BaseMemberBean base = memberBean.getBaseMemberBean();
        // Without a base member the short name and currency keys are never put, so their getters
        // return null.
        if (base != null) {
            m.put("shortname", base.getShortName());
            MemberBean currency = memberBean.getDefCurrencyBean();
            // A default currency bean wins; otherwise the base member's defcurrency is kept as the
            // id and the name stays null.
            m.put("defaultcurrencyid", currency == null ? base.getDefcurrency() : currency.getId());
            m.put("defaultcurrencyname", currency == null ? null : currency.getNameString());
        }
        return m;
    }

    /** The parent's number from a long number "a!b!c" (here "b"); null for a root. */
    public static String getParentNum(String longNumber) {
        if (longNumber == null) {
            return null;
        }
        String[] parts = longNumber.split("!");
        // For "a!b!c" the parts are [a, b, c] and parts[1] is b. split drops trailing empty parts,
        // so "a!b!" gives a, and a single part has no parent.
        return parts.length > 1 ? parts[parts.length - 2] : null;
    }

    private Long getLongValue(String key) {
        Object v = get(key);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        // Other values are parsed from their text; non-numeric text makes Long.valueOf throw
        // NumberFormatException.
        return v == null ? null : Long.valueOf(v.toString());
    }

    public String getShortName() {
        return (String) get("shortname");
    }

    public Long getDimId() {
        return getLongValue("dimid");
    }

    public String getLongNumber() {
        return (String) get("longnumber");
    }

    public String getParentNum() {
        return (String) get("parentnum");
    }

    public Long getViewId() {
        return getLongValue("viewid");
    }

    public String getViewNumber() {
        return (String) get("viewnumber");
    }

    /** The member's own id, or for a share member the id of the member it shares. */
    public Long getBaseMemberId() {
        return getLongValue("basememberid");
    }

    public Long getDefaultCurrencyId() {
        return getLongValue("defaultcurrencyid");
    }

    public String getDefaultCurrencyName() {
        return (String) get("defaultcurrencyname");
    }

    /** The number as written in the template (e.g. a variable) when it differs from the member's. */
    public String getOriNum() {
        return (String) get("orinum");
    }

    public void setOriNum(String oriNum) {
        put("orinum", oriNum);
    }

    /** Changes the number (e.g. the "DC" currency to the actual one), keeping the old one as oriNum. */
    public void replaceNum(String number) {
        // A null or unchanged number is ignored, so oriNum is not overwritten with the current
        // number. Two replacements in a row, X then Y, leave oriNum as X rather than the number
        // before X.
        if (number == null || number.equals(getNumber())) {
            return;
        }
        setOriNum(getNumber());
        setNumber(number);
    }
}

// Stand-in for the host platform: a light model object that is one row of an entry.
package kd.epm.epbs.common.model;

public class DynaEntryObject extends DynaEntityObject {
    private static final long serialVersionUID = 1L;

    /** The row's sequence in its entry. */
    public Integer getSeq() {
        Object v = get("seq");
        return v instanceof Number ? Integer.valueOf(((Number) v).intValue()) : null;
    }

    public void setSeq(Integer seq) {
        put("seq", seq);
    }
}

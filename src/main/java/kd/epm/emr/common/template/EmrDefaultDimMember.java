/*
 * Adds convenience constructors to DefaultDimMember. All of them end in the seven-argument parent
 * constructor, with view id, view number and parent number left null unless they are given.
 */
package kd.epm.emr.common.template;

import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.model.DefaultDimMember;

/** A member chosen in a template or an analysis: id, name, number, range scope and view. */
public class EmrDefaultDimMember extends DefaultDimMember {

    private static final long serialVersionUID = 1L;

    public EmrDefaultDimMember() {
        super();
    }

    /** The member alone (range ONLY). */
    public EmrDefaultDimMember(Long id, String name, String number) {
        this(id, name, number, RangeEnum.ONLY.getIndex());
    }

    public EmrDefaultDimMember(Long id, String name, String number, int scope) {
        // The int scope is boxed to Integer for the full constructor.
        this(id, name, number, scope, null, null, null);
    }

    public EmrDefaultDimMember(Long id, String name, String number, Integer scope, Long viewId, String viewNumber,
            String parentNumber) {
        super(id, name, number, scope, viewId, viewNumber, parentNumber);
    }
}

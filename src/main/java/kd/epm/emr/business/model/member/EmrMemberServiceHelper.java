/*
 * Builds new, unsaved member-tree objects of a caller-named entity type, filling identity, naming,
 * source and placement from a view object. The custom-aggregation variant reuses the base builder
 * and then overwrites only the aggregation operator.
 */
package kd.epm.emr.business.model.member;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.epm.epbs.common.enums.model.AggoprtEnum;
import kd.epm.epbs.common.enums.model.MemberSourceTypeEnum;
import kd.epm.epbs.common.util.DynamicObjectUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;

public class EmrMemberServiceHelper {

    /**
     * Gives the member a fresh global id, uses number for both number and shownumber and name for
     * both name and shortname, and marks it preset with additive aggregation. viewObj must be
     * non-null because dimension, model and group are read from it.
     */
    public static DynamicObject newMember(DynamicObject viewObj, String number, ILocaleString name, Long parent, String memberTreemodel) {
        DynamicObject memberTree = DynamicObjectUtils.newDynamicObject(memberTreemodel);
        memberTree.set("id", GlobalIdUtil.genGlobalLongId());
        memberTree.set("number", number);
        memberTree.set("shownumber", number);
        memberTree.set("aggoprt", AggoprtEnum.ADD.getValue());
        memberTree.set("name", name);
        memberTree.set("shortname", name);
        memberTree.set("sourcetype", MemberSourceTypeEnum.PRESET.getValue());
        memberTree.set("view", viewObj);
        // viewgp takes the view's own parent, not the view.
        memberTree.set("viewgp", viewObj.get("parent"));
        memberTree.set("dimension", viewObj.get("dimension"));
        memberTree.set("model", viewObj.get("model"));
        // The parent id is written to both parent and parent_id so both hold the same reference.
        memberTree.set("parent", parent);
        memberTree.set("parent_id", parent);
        return memberTree;
    }

    public static DynamicObject newMemberCustomAggoprt(AggoprtEnum aggoprtEnum, DynamicObject viewObj, String number, ILocaleString name, Long parent, String memberTreemodel){
        DynamicObject memberTree = newMember(viewObj, number, name, parent, memberTreemodel);
        memberTree.set("aggoprt", aggoprtEnum.getValue());
        return memberTree;
    }

}

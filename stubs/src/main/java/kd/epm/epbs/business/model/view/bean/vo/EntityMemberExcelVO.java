// Stand-in for the host platform: one entity-member row of an import.
package kd.epm.epbs.business.model.view.bean.vo;

public class EntityMemberExcelVO extends MemberExcelVO {
    private static final long serialVersionUID = 1L;
}

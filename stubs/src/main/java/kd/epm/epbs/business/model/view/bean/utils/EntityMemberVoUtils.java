// Stand-in for the host platform: turns import rows into entity members.
package kd.epm.epbs.business.model.view.bean.utils;

import java.util.Map;

import kd.epm.epbs.business.model.view.bean.vo.EntityMemberExcelVO;
import kd.epm.epbs.business.model.view.context.SaveMemberContext;

public class EntityMemberVoUtils extends MemberVoUtils {
    public EntityMemberVoUtils(SaveMemberContext context) {
        super(context);
    }

    @Override
    public EntityMemberExcelVO createExcelVo() {
        return new EntityMemberExcelVO();
    }

    @Override
    public EntityMemberExcelVO toMember(int index, Map<String, Object> rowData) {
        return (EntityMemberExcelVO) super.toMember(index, rowData);
    }
}

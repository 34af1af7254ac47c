/*
 * Excel member import handler that runs the inherited save of the imported members and then
 * invalidates the EntityChangeCacheHelper entry for the handler's dimension.
 */
package kd.epm.emr.business.model.member;

import java.util.List;

import kd.epm.emr.business.model.member.impor.EmrSaveMemberContext;
import kd.epm.emr.common.model.cache.EntityChangeCacheHelper;
import kd.epm.epbs.business.model.view.bean.vo.IMemberVO;
import kd.epm.epbs.business.model.view.handler.MemberExcelImportHandler;

public class EmrMemberExcelImportHandler extends MemberExcelImportHandler {

    public EmrMemberExcelImportHandler(EmrSaveMemberContext context) {
        super(context);
    }

    @Override
    public void save(List<IMemberVO> members) {
        super.save(members);
        EntityChangeCacheHelper.invalidate(getDimensionId());
    }

}

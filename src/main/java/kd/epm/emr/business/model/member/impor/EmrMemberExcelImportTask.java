/*
 * Import task that supplies EmrSaveMemberContext, so imported entity members are converted by the
 * change-record-aware utilities.
 */
package kd.epm.emr.business.model.member.impor;

import kd.epm.epbs.business.model.view.handler.MemberExcelImportTask;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public class EmrMemberExcelImportTask extends MemberExcelImportTask {
    @Override
    protected EmrSaveMemberContext getSaveMemberContext(Long modelId, Long dimensionId, Long viewId) {
        return new EmrSaveMemberContext(EpbsModelCacheHelper.get(modelId), dimensionId, viewId);
    }
}

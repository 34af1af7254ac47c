/*
 * Supplies the member Excel import handler for this module's base data, overriding the parent
 * service's hook so imports run through a module-specific save context and handler.
 */
package kd.epm.emr.business.spi;

import kd.epm.emr.business.model.member.EmrMemberExcelImportHandler;
import kd.epm.emr.business.model.member.impor.EmrSaveMemberContext;
import kd.epm.epbs.business.model.member.BaseDataMemberService;
import kd.epm.epbs.business.model.view.context.MemberOperEnum;
import kd.epm.epbs.business.model.view.enums.MemberImportTypeEnum;
import kd.epm.epbs.business.model.view.handler.MemberExcelImportHandler;
import kd.epm.epbs.common.configuration.annotation.SdkSpiApi;
import kd.epm.epbs.common.model.cache.EpbsModelCache;

/**
 * 报表业务特殊处理SPI
 *
 **/
@SdkSpiApi(name = "BaseDataMemberService")
public class EmrBaseDataMemberService extends BaseDataMemberService {

    @Override
    protected MemberExcelImportHandler getMemberExcelImportHandler(EpbsModelCache modelCache, long dimId, long viewId) {
        EmrSaveMemberContext importContext = new EmrSaveMemberContext(modelCache, dimId, viewId);
        // Each import both adds new members and updates existing ones, and is marked with the SYS
        // import type.
        importContext.setOperationType(MemberOperEnum.ADD_AND_UPDATE);
        importContext.setMemberImportTypeEnum(MemberImportTypeEnum.SYS);

        return new EmrMemberExcelImportHandler(importContext);
    }

}

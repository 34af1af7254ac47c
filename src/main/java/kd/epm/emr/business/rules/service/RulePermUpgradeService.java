/*
 * Copies permission grants from existing entity permission items onto new ones for the EMR
 * application during an upgrade. excute builds a list of mapping rows and hands it to
 * AppendPermBySureAppEntPermItemUtil.upgrade. Each row holds the source app id, source form number
 * and source permission item, followed by the target app id, target form number and target
 * permission item. The resulting PermResult's ok flag and message are wrapped in an
 * EpbsOperationResult for the caller.
 */
package kd.epm.emr.business.rules.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.permission.model.PermResult;
import kd.epm.epbs.business.permission.upgrade.AppendPermBySureAppEntPermItemUtil;
import kd.epm.epbs.common.IUpgrade;
import kd.epm.epbs.common.annotation.SDKMsService;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.util.EpbsOperationResult;

@SDKMsService
public class RulePermUpgradeService implements IUpgrade {

    private static final String MODIFY_PERM = "4715a0df000000ac";
    private static final String QUERY_PERM = "47150e89000000ac";
    private static final String DEBUG_PERM = "49DRU4CE+T97";

    @Override
    public EpbsOperationResult excute() {
        String appId = AppTypeEnum.EMR.getId();
        List<Object[]> old2NewPermMapList = new ArrayList<>();
        // On the same form, whatever was granted under MODIFY_PERM is also granted under
        // DEBUG_PERM.
        old2NewPermMapList.add(new Object[]{appId, "emr_dim_derivation_list", MODIFY_PERM, appId, "emr_dim_derivation_list", DEBUG_PERM});
        // The rule list's three permission items are carried over item for item, first to the
        // share rule list and then to the pccalcrule list.
        old2NewPermMapList.add(new Object[]{appId, "emr_rule_list", QUERY_PERM, appId, "emr_sharerule_list", QUERY_PERM});
        old2NewPermMapList.add(new Object[]{appId, "emr_rule_list", MODIFY_PERM, appId, "emr_sharerule_list", MODIFY_PERM});
        old2NewPermMapList.add(new Object[]{appId, "emr_rule_list", DEBUG_PERM, appId, "emr_sharerule_list", DEBUG_PERM});
        old2NewPermMapList.add(new Object[]{appId, "emr_rule_list", QUERY_PERM, appId, "emr_pccalcrule_list", QUERY_PERM});
        old2NewPermMapList.add(new Object[]{appId, "emr_rule_list", MODIFY_PERM, appId, "emr_pccalcrule_list", MODIFY_PERM});
        old2NewPermMapList.add(new Object[]{appId, "emr_rule_list", DEBUG_PERM, appId, "emr_pccalcrule_list", DEBUG_PERM});
        PermResult upgrade = AppendPermBySureAppEntPermItemUtil.upgrade(old2NewPermMapList,new StringBuilder());
        return new EpbsOperationResult(upgrade.isOk(), upgrade.getMsg());
    }
}

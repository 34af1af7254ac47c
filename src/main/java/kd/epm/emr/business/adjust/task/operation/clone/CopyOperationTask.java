/*
 * Copies each loaded adjustment head with its entries into new records, checking copy permission
 * first. Each copy is numbered in one batch, and the copies are saved inside one transaction.
 */
package kd.epm.emr.business.adjust.task.operation.clone;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.adjust.helper.AdjustCommonServiceHelper;
import kd.epm.emr.business.adjust.validator.AdjustValidatorExecute;
import kd.epm.emr.business.adjust.validator.dyna.AdjustCheckPermValidator;
import kd.epm.emr.common.adjust.model.entity.AdjustDataBean;
import kd.epm.emr.common.adjust.model.row.IDynamicRow;
import kd.epm.emr.common.adjust.util.PlatUtil;
import kd.epm.epbs.common.util.CollectionUtils;

import org.apache.commons.lang.BooleanUtils;

public class CopyOperationTask extends AbstractCloneOperationTask {

    public static final String ISCHECKEFFECTORG = "ischeckEffectorg";

    @Override
    protected void onAddValidators(AdjustValidatorExecute<Map<Long, AdjustDataBean<IDynamicRow>>> e) {
        super.onAddValidators(e);
        e.addValidator(new AdjustCheckPermValidator());
    }

    @Override
    protected void dispose(Map<Long, AdjustDataBean<IDynamicRow>> adjustDataBeans) {
        // The check on affected organizations stays on unless the user parameter is explicitly
        // false, so a missing or null value also keeps the check on.
        boolean isCheckEffectOrg = !BooleanUtils.isFalse(getUserDefineParam(ISCHECKEFFECTORG, Boolean.TRUE));
        List<DynamicObject> needSaveHeads = new ArrayList<>(adjustDataBeans.size());
        List<DynamicObject> needSaveEntries = new ArrayList<>(adjustDataBeans.size());
        // One buffer is reused for the entries of each head and is cleared only after that head is
        // accepted.
        List<DynamicObject> tempEntries = new ArrayList<>(16);
        for (AdjustDataBean<IDynamicRow> adjustDataBean : adjustDataBeans.values()) {
            IDynamicRow newHead = copyHead(adjustDataBean.getHead());
            newHead.set("fromsign", buildFromSign(adjustDataBean.getHead()));
            for (IDynamicRow newEntry : adjustDataBean.getEntries()) {
                // The loop variable is replaced by the copy, which is bound to the new head, so
                // only copies reach the buffer.
                newEntry = copyEntry(newHead, newEntry);
                //复制校验-影响组织
                if (isCheckEffectOrg) {
                    resetNewEntityId(newHead, newEntry);
                }
                tempEntries.add((DynamicObject) newEntry.getData());
            }
            // A head whose copy has no entries is logged as an error, left unsaved and not counted
            // as a success. The buffer is already empty, so no clear is needed.
            if (CollectionUtils.isEmpty(tempEntries)) {
                getLogger().addErrorMsg(String.format(
                        ResManager.loadKDString("分录%s不可复制，原因为当前合并节点不包含有效的分录行。",
                                "CopyOperationTask_1", "epm-emr-business", new Object[0]),
                        adjustDataBean.getHead().getString("number")));
                continue;
            }
            needSaveHeads.add((DynamicObject) newHead.getData());
            needSaveEntries.addAll(tempEntries);
            tempEntries.clear();
            addSuccessCount();
        }

        //生成单据编号
        AdjustCommonServiceHelper.batchSetNumbers("emr_rptadjust", needSaveHeads);

        // Heads are saved before entries in one transaction, and an empty list skips its save
        // call.
        PlatUtil.executeWithTX(tx -> {
            if (!needSaveHeads.isEmpty()) {
                SaveServiceHelper.save(needSaveHeads.toArray(new DynamicObject[0]));
            }
            if (!needSaveEntries.isEmpty()) {
                SaveServiceHelper.save(needSaveEntries.toArray(new DynamicObject[0]));
            }
        });
    }
}

/*
 * Saves validated records by updating their head rows with direct SQL and then rebuilding linked
 * adjustments. The base-info, not-null, balance and dimension-member validators are added after
 * the shared flow checks. dispose counts every id and separately collects the records whose link
 * creation type is not the common-adjust status. When there is at least one id, a single
 * executeWithTX callback updates the status and modify fields, clears the emr_rptadjust cache, and
 * then deletes and recreates the links for the collected records.
 */
package kd.epm.emr.business.adjust.task.operation.flow;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.adjust.link.LinkAdjustCreateService;
import kd.epm.emr.business.adjust.validator.AdjustValidatorExecute;
import kd.epm.emr.business.adjust.validator.dyna.AdjustBaseInfoCheckValidator;
import kd.epm.emr.business.adjust.validator.dyna.AdjustCheckBalanceValidator;
import kd.epm.emr.business.adjust.validator.dyna.AdjustCheckDataNotNullValidator;
import kd.epm.emr.business.adjust.validator.dyna.AdjustCheckDimMemValidator;
import kd.epm.emr.common.adjust.enums.AdjustHeadStatusEnum;
import kd.epm.emr.common.adjust.enums.AdjustLinkCreateEnum;
import kd.epm.emr.common.adjust.model.entity.AdjustDataBean;
import kd.epm.emr.common.adjust.model.row.IDynamicRow;
import kd.epm.emr.common.adjust.util.PlatUtil;
import kd.epm.epbs.common.enums.AppDBRouteEnum;
import kd.epm.epbs.common.util.CollectionUtils;

public class SaveOperationTask extends AbstractFlowOperationTask {


    @Override
    protected void onAddValidators(AdjustValidatorExecute<Map<Long, AdjustDataBean<IDynamicRow>>> e) {
        super.onAddValidators(e);
        e.addValidator(new AdjustBaseInfoCheckValidator());
        e.addValidator(new AdjustCheckDataNotNullValidator());
        e.addValidator(new AdjustCheckBalanceValidator());
        e.addValidator(new AdjustCheckDimMemValidator());
    }


    @Override
    protected void dispose(Map<Long, AdjustDataBean<IDynamicRow>> adjustDataBeans) {
        List<Long> pks = new ArrayList<>(adjustDataBeans.size());
        Map<Long, AdjustDataBean<IDynamicRow>> toCreateLinkMap = new HashMap<>(adjustDataBeans.size());
        adjustDataBeans.forEach((pkId, bean)->{
            // Any other link creation type, including a missing one, puts the record on the list
            // for link rebuilding.
            if (!AdjustLinkCreateEnum.COMMONADJUST.getStatus().equals(bean.getHead().getString("linkcreatetype"))) {
                toCreateLinkMap.put(pkId, bean);
            }
            pks.add(pkId);
            addSuccessCount();
        });
        // 对业务单据状态处理
        if (CollectionUtils.isNotEmpty(pks)) {
            PlatUtil.executeWithTX(tx -> {
                // 获得时间戳类型的入库时间
                SimpleDateFormat df = (SimpleDateFormat) DateFormat.getDateInstance();
                df.applyPattern("yyyy-MM-dd HH:mm:ss");
                String nowTime = String.format(" {ts'%s'} ", df.format(TimeServiceHelper.now()));
                String userId = String.format(" %s ", RequestContext.get().getCurrUserId());
                // Ids are joined with commas for the in clause, so ids 11 and 12 become "11,12".
                String succids = String.join(",", pks.stream().map(Object::toString).distinct().toArray(String[]::new));
                // Each head's status is set to the save status and its manual-modified flag to
                // '1'.
                DB.execute(AppDBRouteEnum.EMR.getDbRoute(), String.format(
                        "update t_emr_rptadjust set fstatus = %s ,fismanualmodified = '1' where fid in (%s)",
                        AdjustHeadStatusEnum.SAVE.status(), succids));
                // The modify time and modifier are kept in the companion t_emr_rptadjust_s table
                // under the same fid.
                DB.execute(AppDBRouteEnum.EMR.getDbRoute(), String.format(
						"update t_emr_rptadjust_s set fmodifytime = %s ,fmodifierid = %s where fid in (%s)",
						nowTime, userId, succids));
                // These updates bypass the ORM, so the cached emr_rptadjust entities are cleared
                // and later loads read the new values.
                SaveServiceHelper.clearDataEntityCache("emr_rptadjust");
                // Link rebuilding runs in the same callback, after the head updates.
                doCreateLinkAdjust(toCreateLinkMap);
            });
        }
    }

    private void doCreateLinkAdjust(Map<Long, AdjustDataBean<IDynamicRow>> toCreateLinkMap) {
        LinkAdjustCreateService linkAdjustCreateService = new LinkAdjustCreateService(_ctx(), null);
        // The old links for these ids are deleted before the new ones are built and saved, so the
        // rebuilt links replace the earlier ones.
        linkAdjustCreateService.doDeleteLinkAdjust(toCreateLinkMap.keySet());
        List<DynamicObject> toSaveList = linkAdjustCreateService.buildLinkAdjust(toCreateLinkMap.values());
        SaveServiceHelper.save(toSaveList.toArray(new DynamicObject[0]));
    }
}

/*
 * Scheduled task that runs articulation checks for a batch of calculation contexts in parallel and
 * reports failures back to the scheduler. The contexts arrive serialized under the PARAM_CTX key.
 * The source type of the first context decides whether checks run at all, and only report checks
 * and report re-checks do. Each context is checked on the report-check pool, the task waits for
 * all of them, and the collected messages then go back as custom feedback data.
 */
package kd.epm.emr.business.rules.articulationcheck.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.emr.business.rules.articulationcheck.enums.ChkSourceEnum;
import kd.epm.emr.business.rules.articulationcheck.utils.ArticulationCheckServiceHelper;
import kd.epm.emr.common.thread.define.EmrThreadPoolDefEnum;
import kd.epm.epbs.business.formula.calculate.ctx.CalContext;
import kd.epm.epbs.common.thread.ThreadPoolService;
import kd.epm.epbs.common.util.ObjectSerialUtil;

public class ChkCheckTask extends AbstractTask
{
    public static final String CHK_TASK = "chkTask";
	private static final Log LOG = LogFactory.getLog(ChkCheckTask.class);

    @Override
    public MessageHandler getMessageHandle() {
        return super.getMessageHandle();
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        final HashMap<String, Object> feedbackData = new HashMap<>();
        // Progress is set to 10 before any work so the caller sees the task has started.
        feedbackProgress(10);
        try{
            if (isStop()) {
                this.stop();
            }
            doChkByType(map, feedbackData);
        }catch (Exception e) {
            LOG.error("--->ChkCheckTask execute error：", e);
            return;
        }finally {
            feedbackCustomdata(feedbackData);
        }
    }

    private void doChkByType(Map<String, Object> map,Map<String, Object> feedbackData) {
        List<CalContext> ctxList = (List<CalContext>) ObjectSerialUtil.deSerializedBytes(map.get("PARAM_CTX").toString());
        try {
            // The first context's chksourcetype stands for the whole batch. An empty list makes
            // get(0) throw, which the generic catch only logs, so no feedback message is set.
            int type = (int) ctxList.get(0).getProperty("chksourcetype");
            if (ChkSourceEnum.CHECK_REPORT.getSourceType() == type
                    || ChkSourceEnum.RECHECK_REPORT.getSourceType() == type){
                // 多线程并发写入，需要线程安全的列表
                List<String> errorMsg = Collections.synchronizedList(new ArrayList<>());
                // The latch counts one per context and each job counts down in finally, so await
                // returns after every job ends, whether it passed or failed.
                CountDownLatch countDownLatch = new CountDownLatch(ctxList.size());
                ctxList.forEach(ctx -> {
                    ThreadPoolService.getInstance(EmrThreadPoolDefEnum.EMR_REPORT_CHK_POOLS).execute(() -> {
                        try {
                            ArticulationCheckServiceHelper.check(ctx);
                        } catch (Exception e) {
                            // A failing context is skipped rather than stopping the batch, and its
                            // org and the exception message go into a localized message.
                            errorMsg.add(String.format(ResManager.loadKDString("“%1$s”已经跳过勾稽检查，具体原因：“%2$s”。", "ChkCheckTask_0", "epm-emr-business"), ctx.getOrg(), e.getMessage()));
                            LOG.error("chkCheck Error:", e);
                        } finally {
                            countDownLatch.countDown();
                        }
                    });
                });
                try{
                    countDownLatch.await();
                }catch (InterruptedException e) {
                    LOG.error("ChkCheckError--Interrupted!", e);
                    // Restores the interrupt flag so callers further up can see it; messages
                    // gathered so far are still returned.
                    Thread.currentThread().interrupt();
                }
                if(!errorMsg.isEmpty()){
                    // Messages are serialized here as a list, while the KDBizException path below
                    // stores a single string, so readers of errorMsg must handle both forms.
                    feedbackData.put("errorMsg", ObjectSerialUtil.toByteSerialized(errorMsg));
                }
            }
        }catch(KDBizException kde){
            LOG.error("ChkCheckTask error:", kde);
            feedbackData.put("errorMsg", ObjectSerialUtil.toByteSerialized(kde.getMessage()));
        }catch(Exception e){
            LOG.error("ChkCheckTask error:", e);
        }
    }
}

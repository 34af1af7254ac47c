/*
 * Upgrade step that adds missing source-measure members to the OLAP cubes of enabled EMR data
 * models that are stored in MDDX and not yet flagged issrcmeasure. It loads the matching
 * emr_bizmodel records and reads each cube's measures. For every ordinary measure it derives the
 * source measure name, then creates any that are absent with the ubyte data type. A model is
 * flagged only when nothing was left to create or every creation succeeded. The flags are saved in
 * one batch after the loop, and then the model cache is invalidated for upgraded and partly
 * upgraded models. Models that fail or are skipped keep the flag unset, so another run retries
 * them.
 */
package kd.epm.emr.business.upgrade;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.olap.FacTabFieldDefEnum;
import kd.epm.epbs.business.olap.OlapServiceHelper;
import kd.epm.epbs.common.IUpgrade;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.DataSourceTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.bean.OlapDataTypesConstant;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.EpbsOperationResult;

/**
 * 数据模型派生界面数据模型存量数据源事实表层面创建“来源度量”度量成员升级
 *
 */
public class SourceMeasureUpgrade implements IUpgrade {

    /**
     * Shared by all runs of this class; each message is prefixed with the class name so the
     * upgrade can be traced in the log.
     */
    protected static final WatchLogger logger = EpbsLogFactory.getWatchLogInstance(true, SourceMeasureUpgrade.class);

    @Override
    public EpbsOperationResult excute() {

        // 只查询 MDDX 存储、issrcmeasure=false、有绑定 cube 且已启用的未升级的数据建模记录
        QFilter qFilter = new QFilter("issrcmeasure", "=", false)
                .and("storagedbtype", "=", DataSourceTypeEnum.MDDX.getNumber())
                .and("enable", "=", "1")
                .and("model.srcappnum", "=", AppTypeEnum.EMR.getAppNum())
                .and("cubenumber", "!=", "");

        // Only these fields are loaded; model_id, read later, is the id of the referenced model
        // field.
        DynamicObject[] bizModels = BusinessDataServiceHelper.load("emr_bizmodel",
                "id,number,name,cubenumber,model,storagedbtype,issrcmeasure", qFilter.toArray());

        // Nothing to upgrade is not an error: the same default result as the successful end is
        // returned, without touching any cube.
        if (bizModels == null || bizModels.length == 0) {
            logger.info("SourceMeasureUpgrade: no un-upgraded MDDX models found, skip.");
            return new EpbsOperationResult();
        }

        logger.info(String.format("SourceMeasureUpgrade: found %d un-upgraded MDDX models to process.", bizModels.length));

        // 检查 ubyteEnum 是否可用
        if (OlapDataTypesConstant.ubyteEnum == null) {
            // The check runs before any cube is accessed, so when the type is unavailable no model
            // is changed and every model stays eligible for the next run.
            String msg = ResManager.loadKDString("ubyte度量类型在当前OLAP客户端版本中不支持，无法执行升级。",
                    "SourceMeasureUpgrade_1", "epm-emr-business", new Object[]{});
            logger.error("SourceMeasureUpgrade: " + msg);
            return new EpbsOperationResult(false, msg);
        }

        // 设置用于缓存失效的模型ID集合
        Set<Long> upgradedSystemIds = new HashSet<>();
        // 需要刷新缓存的模型ID
        Set<Long> needRefreshIds = new HashSet<>();
        // 蓄水池，用于存储失败信息
        List<String> errorList = new ArrayList<>();
        // Holds "[number] name" labels that are later joined with "; " into the user-facing
        // failure message, while errorList keeps the detailed reasons for the log.
        List<String> failedModelList = new ArrayList<>();
        // 记录因数据源未配置而跳过的模型
        List<String> skipList = new ArrayList<>();
        // 记录状态变更的模型
        List<DynamicObject> toSaveList = new ArrayList<>();

        for (DynamicObject bizModel : bizModels) {
            // 避免重复操作
            if (!bizModel.getBoolean("issrcmeasure")) {
                String cube = bizModel.getString("cubenumber");
                // The referenced model id is the systemId passed to every OLAP call and used as
                // the cache key to invalidate.
                long systemId = bizModel.getLong("model_id");
                String bizModelNumber = bizModel.getString("number");

                Set<String> existingMeasures;
                try {
                    // A failure here skips the model without setting the flag, so the next run
                    // tries it again once the data source is usable.
                    existingMeasures = OlapServiceHelper.getCubeMeasures(systemId, cube);
                } catch (Exception ex) {
                    // MDDX 数据源不可用（未配置 Cube）或读取失败，跳过，不标记为已升级，留待下次重新执行
                    String msg = String.format("bizModel [%1$s] skipped: MDDX data source not available - %2$s",
                            bizModelNumber, ex.getMessage());
                    logger.warn("SourceMeasureUpgrade: " + msg);
                    skipList.add(msg);
                    continue;
                }
                // 若存在问题的模型，作特殊处理异常
                try {
                    // 查询不到度量成员，跳过该模型的升级过程
                    if (existingMeasures.isEmpty()) {
                        // A cube with no measures is marked complete but is not added to
                        // upgradedSystemIds. It therefore gets no cache refresh and is counted
                        // among the skipped models in the final tally.
                        bizModel.set("issrcmeasure", true);
                        toSaveList.add(bizModel);
                        String msg = String.format("bizModel [%s] cube measures is empty, marked as complete and skipped.", bizModelNumber);
                        logger.warn("SourceMeasureUpgrade: " + msg);
                        skipList.add(msg);
                        continue;
                    }
                    // 筛选出缺失来源度量
                    List<String> toCreate = new ArrayList<>();
                    for (String measure : existingMeasures) {
                        // Source measures themselves need no counterpart, so only ordinary
                        // measures are paired; for example, measures m1, m2 and the source measure
                        // of m1 queue only the source measure of m2.
                        if (FacTabFieldDefEnum.isSourceMeasure(measure)) {
                            continue;
                        }
                        String srcMeasureName = FacTabFieldDefEnum.getSourceMeasureName(measure);
                        if (!existingMeasures.contains(srcMeasureName)) {
                            toCreate.add(srcMeasureName);
                        }
                    }

                    // 如果度量成员已经完整，则不创建
                    if (toCreate.isEmpty()) {
                        // The model is already complete, so it is flagged and counted as upgraded
                        // even though no measure was created.
                        bizModel.set("issrcmeasure", true);
                        toSaveList.add(bizModel);
                        upgradedSystemIds.add(systemId);
                        logger.info(String.format("SourceMeasureUpgrade: bizModel [%s] all source measures already exist, marked as upgraded.", bizModelNumber));
                        continue;
                    }

                    // 创建度量成员
                    List<String> failedMeasures = new ArrayList<>();
                    for (String name : toCreate) {
                        try {
                            // Each name is created separately, and a failure is recorded rather
                            // than thrown, so the remaining names are still attempted.
                            OlapServiceHelper.createMeasureSchemes(
                                    cube,
                                    systemId,
                                    OlapDataTypesConstant.ubyteEnum,
                                    name,
                                    "none");
                            logger.info(String.format("SourceMeasureUpgrade: created source measure [%1$s] for bizModel [%2$s].",
                                    name, bizModelNumber));
                        } catch (Exception e) {
                            failedMeasures.add(name);
                            logger.error(String.format("SourceMeasureUpgrade: create source measure [%1$s] for bizModel [%2$s] failed.",
                                    name, bizModelNumber), e);
                        }
                    }

                    // 当前模型的升级结果，如果全部成功，则标记模型为已升级
                    if (failedMeasures.isEmpty()) {
                        // The flag is set only when every creation succeeded. On a partial failure
                        // the model stays unflagged, and the next run re-reads the cube, so
                        // measures created this time are not queued again.
                        bizModel.set("issrcmeasure", true);
                        toSaveList.add(bizModel);
                        upgradedSystemIds.add(systemId);
                        logger.info(String.format("SourceMeasureUpgrade: bizModel [%1$s] upgraded successfully (created %2$d).",
                                bizModelNumber, toCreate.size()));
                    } else {
                        // 部分失败时也需要刷新缓存
                        needRefreshIds.add(systemId);
                        String bizModelName = bizModel.getString("name");
                        failedModelList.add(String.format("[%s] %s", bizModelNumber, bizModelName));
                        String msg = String.format("bizModel [%1$s] %2$d/%3$d source measures failed: %4$s",
                                bizModelNumber, failedMeasures.size(), toCreate.size(), String.join(",", failedMeasures));
                        errorList.add(msg);
                    }
                } catch (Exception e) {
                    // Reached for errors outside single measure creation. No cache refresh is
                    // scheduled and the flag stays unset.
                    String bizModelName = bizModel.getString("name");
                    failedModelList.add(String.format("[%s] %s", bizModelNumber, bizModelName));
                    String msg = String.format("bizModel [%1$s] upgrade failed: %2$s", bizModelNumber, e.getMessage());
                    logger.error("SourceMeasureUpgrade: " + msg, e);
                    errorList.add(msg);
                }
            }
        }

        if (!toSaveList.isEmpty()) {
            // A single batch save after the loop persists every flag change, including those of
            // successful models when other models failed.
            SaveServiceHelper.save(toSaveList.toArray(new DynamicObject[]{}));
        }

        // 将成功升级的模型也纳入缓存失效
        needRefreshIds.addAll(upgradedSystemIds);
        // A failed invalidation is only logged, so it neither stops the remaining ids nor changes
        // the result.
        for (Long systemId : needRefreshIds) {
            try {
                EpbsModelCacheHelper.invalidateModelKeyById(systemId);
            } catch (Exception e) {
                logger.error(String.format("SourceMeasureUpgrade: invalidate cache for systemId [%d] failed.", systemId), e);
            }
        }

        if (!errorList.isEmpty()) {
            // Skipped models are excluded from the failures; for example, 5 models with 2 upgraded
            // and 1 skipped report 2 failed.
            int failedCount = bizModels.length - upgradedSystemIds.size() - skipList.size();
            String failedModels = String.join("; ", failedModelList);
            String errorMsg = String.format(
                    ResManager.loadKDString("来源度量升级未完成：共 %1$d 个模型，成功 %2$d 个，失败 %3$d 个。失败模型：%4$s，详情请查看日志。",
                            "SourceMeasureUpgrade_2", "epm-emr-business", new Object[]{}),
                    bizModels.length, upgradedSystemIds.size(), failedCount, failedModels);
            logger.error(String.format("SourceMeasureUpgrade: %1$s Details: %2$s", errorMsg, String.join("; ", errorList)));
            return new EpbsOperationResult(false, errorMsg);
        }

        // Skips alone do not fail the step; they are only logged as a warning and the step still
        // returns success.
        if (!skipList.isEmpty()) {
            logger.warn(String.format("SourceMeasureUpgrade: %d models skipped (MDDX data source not configured): %s",
                    skipList.size(), String.join("; ", skipList)));
        }
        logger.info(String.format("SourceMeasureUpgrade: all %d MDDX models upgraded successfully.", upgradedSystemIds.size()));
        return new EpbsOperationResult();
    }

}

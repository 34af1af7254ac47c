/*
 * Checks that the MDDX servers used by EMR models meet a minimum version. checkAllSystems reads
 * epbs_model for EMR models with a non-zero mddxds. It then resolves one cube per model in batch
 * through each model's bizmodel metadata entity, and compares versions once per data-source id.
 * Low versions and comparison exceptions become failure items in the result rather than thrown
 * errors. The isAllSystemsVersionOk methods reduce that result to a boolean, and the two nested
 * classes carry the overall flag and the per-model failure details.
 */
package kd.epm.emr.business.serviceHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.olap.OlapServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.DataSourceTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.Tuple;

/**
 * MDDX 服务版本校验工具类
 * <p>
 * 对所有使用 MDDX 数据源的 EMR 体系执行版本校验，
 * 确保 MDDX 服务版本不低于要求的最低版本（当前为 10.14.0）。
 * </p>
 */
public class MddxVersionCheckHelper {

    /**
     * Watch logger shared by every method here, for pass, skip, warning and error messages.
     */
    protected static final WatchLogger logger =
            EpbsLogFactory.getWatchLogInstance(MddxVersionCheckHelper.class);

    /** 最低要求的 MDDX 版本号（包含，>=） */
    public static final String MIN_UBYTE_VERSION = "10.14.0";

    /**
     * 对所有 EMR 体系的 MDDX 数据源执行版本校验（使用默认最低版本 10.14.0）
     *
     * @return MddxVersionCheckResult 校验结果
     */
    public static MddxVersionCheckResult checkAllSystems() {
        return checkAllSystems(MIN_UBYTE_VERSION);
    }

    /**
     * 对所有 EMR 体系的 MDDX 数据源执行版本校验（自定义最低版本）
     * <p>
     * 查询所有 srcappnum=EMR 且 mddxds!=0 的体系，
     * 对每个体系检查 MDDX 版本号是否 >= targetVersion。
     * 版本不满足时返回失败信息；校验异常时捕获并记录错误日志，不抛出异常。
     * 同一 MDDX 数据源只校验一次（按 mddxds 去重）。
     * </p>
     *
     * @param targetVersion 目标最低版本号（如 "10.14.0"），低于该版本判为不通过
     * @return MddxVersionCheckResult 校验结果
     */
    public static MddxVersionCheckResult checkAllSystems(String targetVersion) {
        // 1. 查询所有 EMR 体系且使用 MDDX 数据源的模型
        QFilter modelFilter = new QFilter("mddxds", "!=", 0L)
                .and("srcappnum", "=", AppTypeEnum.EMR.getAppNum());
        DynamicObjectCollection systems = QueryServiceHelper.query(
                "epbs_model",
                "id,number,name,mddxds,srcappnum",
                modelFilter.toArray());

        // With no matching models the check passes; the null failure list becomes an empty list in
        // the result constructor.
        if (systems == null || systems.isEmpty()) {
            logger.info("MddxVersionCheckHelper: no systems with MDDX datasource found, check passed.");
            return new MddxVersionCheckResult(true, null);
        }

        // 2. 批量解析每个体系的 MDDX cube（通过 epbs_bizmodel，storagedbtype=MDDX 的记录）
        Map<Long, String> cubeBySystem = batchQueryMddxCubes(systems);

        // 3. 校验每个体系的 MDDX 版本，收集全部不通过项
        Set<Long> checkedDsIds = new HashSet<>(); // 按 mddxds 去重，同一数据源只校验一次
        // Collects every failure instead of stopping at the first, so one result can report all
        // models that did not pass.
        List<FailedSystemItem> failedItems = new ArrayList<>();

        for (DynamicObject system : systems) {
            long systemId = system.getLong("id");
            String systemName = system.getString("name");
            long mddxDsId = system.getLong("mddxds");

            // Models without a cube are skipped before deduplication, so their data source is not
            // marked as checked. A later model on the same data source that has a cube is still
            // compared.
            String cube = cubeBySystem.get(systemId);
            if (StringUtils.isEmpty(cube)) {
                logger.info(String.format(
                        "MddxVersionCheckHelper: system [%s] has no MDDX cube, skip version check.", systemName));
                continue;
            }

            // 同一 MDDX 数据源只校验一次
            if (!checkedDsIds.add(mddxDsId)) {
                // Set.add returns false when the id was already seen. For example, if models A and
                // B both use mddxds 5, only A is compared, and a failure is reported under A
                // alone.
                continue;
            }

            // Any exception from the comparison becomes a failure item with a null actual version,
            // and the loop goes on with the next model.
            try {
                // compareVersion 返回 <0 表示版本低于目标版本，=0 等于，>0 高于
                int versionCmp = OlapServiceHelper.compareVersion(systemId, cube, targetVersion);

                // Only a negative result fails; an equal version passes. For example, a server at
                // 10.13.x against 10.14.0 compares below zero and is recorded as failed.
                if (versionCmp < 0) {
                    // Makes a separate server call only to get a version for the message. If that
                    // call fails, the text "unknown" is used rather than turning the low-version
                    // case into an exception case.
                    String actualVersion = getActualVersionString(systemId, cube);
                    String msg = String.format(
                            ResManager.loadKDString("体系[%1$s]的MDDX版本%2$s低于%3$s，请升级",
                                    "MddxVersionCheckHelper_1", "epm-emr-business"),
                            systemName, actualVersion, targetVersion);
                    failedItems.add(new FailedSystemItem(systemId, systemName, actualVersion, msg));
                    logger.warn("MddxVersionCheckHelper: " + msg);
                    continue; // 继续检查其他体系，收集全部不通过项
                } else {
                    logger.info(String.format(
                            "MddxVersionCheckHelper: system [%s] MDDX version >= %s check passed.",
                            systemName, targetVersion));
                }
            } catch (Exception e) {
                // compareVersion 校验异常：捕获并记录日志，不影响正常流程
                String detail = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                // When the exception has no message, the simple class name is put into the text
                // instead.
                String msg = String.format(
                        ResManager.loadKDString("体系[%1$s]的MDDX版本校验异常: %2$s",
                                "MddxVersionCheckHelper_2", "epm-emr-business"),
                        systemName, detail);
                failedItems.add(new FailedSystemItem(systemId, systemName, null, msg));
                logger.error("MddxVersionCheckHelper: " + msg, e);
            }
        }

        // Success means no failure items at all. Models skipped for lack of a cube, or because
        // their data source was already checked, never count as failures.
        return new MddxVersionCheckResult(failedItems.isEmpty(), failedItems);
    }

    /**
     * 检查所有 EMR 体系的 MDDX 版本是否满足要求（使用默认最低版本 10.14.0）
     *
     * @return true 表示所有校验通过；false 表示存在不通过或校验异常
     */
    public static boolean isAllSystemsVersionOk() {
        return checkAllSystems().isSuccess();
    }

    /**
     * 检查所有 EMR 体系的 MDDX 版本是否满足要求（自定义最低版本）
     *
     * @param targetVersion 目标最低版本号（如 "10.14.0"）
     * @return true 表示所有校验通过；false 表示存在不通过或校验异常
     */
    public static boolean isAllSystemsVersionOk(String targetVersion) {
        return checkAllSystems(targetVersion).isSuccess();
    }

    /**
     * 将服务器版本元组格式化为字符串，如 "10.14.1"
     *
     * @param systemId 系统 ID
     * @param cube MDDX cube 名称
     * @return 版本号字符串；获取失败时返回 "unknown"
     */
    private static String getActualVersionString(long systemId, String cube) {
        try {
            Tuple<Integer, Integer, Integer> version = OlapServiceHelper.getOlapServerVersion(systemId, cube);
            // Joins the three tuple parts with dots, so a tuple of 10, 14 and 1 gives "10.14.1".
            return version.p1 + "." + version.p2 + "." + version.p3;
        } catch (Exception e) {
            logger.error(String.format(
                    "MddxVersionCheckHelper: getOlapServerVersion failed for systemId [%d].", systemId), e);
            return "unknown";
        }
    }

    /**
     * 批量查询每个体系的 MDDX cube
     * <p>
     * 先通过每个体系的 bizmodel 注册实体（model=systemId）解析 MetaData 实体，
     * 按实体分组后批量查询，
     * 从结果中提取 systemId → cube 映射。同一体系多个 cube 时取第一个有效 cube。
     * 实体解析失败的记录跳过，不影响其他体系。
     * </p>
     */
    private static Map<Long, String> batchQueryMddxCubes(DynamicObjectCollection systems) {
        // Works in two passes: first it groups model ids by their resolved bizmodel entity name,
        // then it runs one query per entity with all of that entity's model ids.
        Map<Long, String> cubeBySystem = new HashMap<>();
        Map<String, List<Long>> systemsByEntity = new HashMap<>();
        for (DynamicObject system : systems) {
            long systemId = system.getLong("id");
            try {
                // If the cache lookup throws or returns an empty entity, the model gets no cube
                // entry and is later skipped by checkAllSystems.
                EpbsModelCache modelCache = EpbsModelCacheHelper.get(systemId);
                String entity = modelCache.getMetaDataEntity("epbs_bizmodel");
                if (StringUtils.isNotEmpty(entity)) {
                    systemsByEntity.computeIfAbsent(entity, k -> new ArrayList<>()).add(systemId);
                }
            } catch (Exception e) {
                logger.error(String.format(
                        "MddxVersionCheckHelper: resolve bizmodel entity failed for systemId [%d], skipped.",
                        systemId), e);
            }
        }
        if (systemsByEntity.isEmpty()) {
            return cubeBySystem;
        }
        for (Map.Entry<String, List<Long>> entry : systemsByEntity.entrySet()) {
            // Keeps only bizmodel rows stored in MDDX, enabled with "1", and belonging to the
            // models in this group.
            QFilter filter = new QFilter("storagedbtype", "=", DataSourceTypeEnum.MDDX.getNumber())
                    .and("enable", "=", "1")
                    .and("model", "in", entry.getValue());
            DynamicObjectCollection bizModels = QueryServiceHelper.query(
                    entry.getKey(), "cubenumber,model", filter.toArray());
            if (bizModels == null) {
                continue;
            }
            for (DynamicObject bizModel : bizModels) {
                long systemId = bizModel.getLong("model");
                String cube = bizModel.getString("cubenumber");
                // Keeps the first non-empty cube per model in the order the query returns rows.
                // For example, for rows of model 7 with cubes "" then C1 then C2, C1 is kept.
                if (StringUtils.isNotEmpty(cube) && !cubeBySystem.containsKey(systemId)) {
                    cubeBySystem.put(systemId, cube);
                }
            }
        }
        return cubeBySystem;
    }

    // ==================== 结果内部类 ====================

    /**
     * MDDX 版本校验结果
     * <p>
     * 封装整体校验结果（success 表示全部通过）及不通过的体系列表（failedItems）。
     * 不通过的体系包括：版本低于要求、版本校验异常等情况。
     * </p>
     */
    public static class MddxVersionCheckResult {
        private final boolean success;
        private final List<FailedSystemItem> failedItems;

        public MddxVersionCheckResult(boolean success, List<FailedSystemItem> failedItems) {
            this.success = success;
            // A null list becomes an empty list, so getFailedMessage and callers can iterate
            // without a null check.
            this.failedItems = failedItems != null ? failedItems : Collections.emptyList();
        }

        /** 是否全部校验通过 */
        public boolean isSuccess() {
            return success;
        }

        /** 校验不通过的体系列表 */
        public List<FailedSystemItem> getFailedItems() {
            return failedItems;
        }

        /**
         * 将不通过的体系信息格式化为一条完整消息
         * <p>
         * 多个体系的提示用 "; " 拼接，无失败项时返回 null。
         * </p>
         */
        public String getFailedMessage() {
            // Returns null, not empty text, when nothing failed. Two failures produce "msg1;
            // msg2".
            if (failedItems.isEmpty()) {
                return null;
            }
            return failedItems.stream()
                    .map(FailedSystemItem::getMessage)
                    .collect(Collectors.joining("; "));
        }
    }

    /**
     * 校验不通过的单个体系信息
     * <p>
     * 记录不通过的体系（systemId、systemName）、版本号（actualVersion 可能为 null，
     * 表示校验异常而非版本不足），以及对应的提示消息（message）。
     * </p>
     */
    public static class FailedSystemItem {
        private final long systemId;
        private final String systemName;
        /** 实际版本号（校验异常时为 null） */
        private final String actualVersion;
        private final String message;

        /**
         * An actualVersion of null marks a comparison exception, while a version string marks a
         * version below the target.
         */
        public FailedSystemItem(long systemId, String systemName, String actualVersion, String message) {
            this.systemId = systemId;
            this.systemName = systemName;
            this.actualVersion = actualVersion;
            this.message = message;
        }

        public long getSystemId() {
            return systemId;
        }

        public String getSystemName() {
            return systemName;
        }

        /** 实际版本号；校验异常时为 null */
        public String getActualVersion() {
            return actualVersion;
        }

        public String getMessage() {
            return message;
        }
    }
}

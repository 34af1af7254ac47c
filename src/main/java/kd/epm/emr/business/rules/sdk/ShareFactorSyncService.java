/*
 * Implements the open service that creates or updates one static share factor from an SDK
 * parameter. It checks the parameter and model number, resolves the model, checks permission and
 * validates the header to get the biz model, then resolves the domain. If a factor with the same
 * model, domain and number exists, the call becomes an update after extra validation; otherwise it
 * inserts a new factor. Rows are validated against the fields and any rows already stored,
 * converted, and written inside one transaction, after which an operation log entry is written.
 * KDBizException becomes a bad-request result carrying its message, and any other exception
 * becomes an error result; both are logged with a summary of the parameter.
 */
package kd.epm.emr.business.rules.sdk;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.emr.business.dataadjust.FieldInfo;
import kd.epm.emr.business.enums.ShareFactorWriteModeEnum;
import kd.epm.emr.business.rules.sharerule.sharefactor.model.ShareFactorStaticEntryDataVO;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.sdk.epm.emr.model.EmrShareFactorParameter;
import kd.sdk.epm.emr.service.sharefactor.IShareFactorService;
import kd.sdk.epm.service.EpmResult;

import org.apache.commons.lang3.StringUtils;

/**
 * 静态因子同步服务实现类
 * <p>实现IShareFactorService接口，提供静态因子同步开放服务</p>
 */
public class ShareFactorSyncService implements IShareFactorService {

    /**
     * Used only in the two catch blocks to log failed syncs together with the parameter summary.
     */
    private static final Log LOG = LogFactory.getLog(ShareFactorSyncService.class);

    @Override
    public EpmResult<Long> syncStaticFactor(EmrShareFactorParameter parameter) {
        try {
            // 1. 基础参数校验
            if (parameter == null) {
                // These early checks return a result directly without throwing, so nothing is
                // logged for them.
                return EpmResult.badRequest(
                        ResManager.loadKDString("参数不能为空", "ShareFactorSyncService_1", "epm-emr-business"));
            }
            // 参数校验
            if (StringUtils.isBlank(parameter.getModelNumber())) {
                return EpmResult.badRequest(
                        ResManager.loadKDString("体系编码不能为空", "ShareFactorSyncService_2", "epm-emr-business"));
            }
            // 2. 前置校验
            // 2.1 体系存在性校验
            EmrModelCache modelCache = EmrModelCacheHelper.get(parameter.getModelNumber());
            // An unknown model number is reported before any permission or header check runs.
            if (modelCache == null) {
                return EpmResult.badRequest(
                        ResManager.loadKDString("体系编码不存在：%s", "ShareFactorSyncService_3", "epm-emr-business", parameter.getModelNumber()));
            }
            // The model id keys every later lookup. A KDBizException thrown by the checks that
            // follow is returned below as a bad request carrying its message.
            long modelId = modelCache.getModel().getId();
            // 权限校验
            ShareFactorSyncValidator.checkPermission(modelId, parameter.getModelNumber());
            // 2.2 表头校验，返回业务模型
            BizModelBean bizModel = ShareFactorSyncValidator.validateHeader(parameter, modelCache);
            long bizModelId = bizModel.getId();
            // The domain is resolved by number. An unknown number throws here and ends the call as
            // a bad request.
            long domainId = ShareFactorSyncHandler.resolveDomainId(modelId, parameter.getDomainNumber());
            // 2.3 查询是否已存在
            DynamicObject existFactor = ShareFactorSyncHandler.queryExistFactor(modelId, domainId, parameter.getNumber());
            // 2.4 更新校验
            if (existFactor != null) {
                // Extra checks run only when updating, comparing the request with the stored
                // record and the biz model.
                ShareFactorSyncValidator.validateUpdate(parameter, existFactor, bizModel);
            }
            // 2.5 构建FieldInfo列表
            List<FieldInfo> fields = ShareFactorSyncHandler.buildFieldInfoList(modelId, bizModelId,
                    parameter.getDimFieldNumbers(), bizModel);
            // 3. 数据处理
            // 3.1 确定写入模式并校验行数
            ShareFactorWriteModeEnum writeMode = ShareFactorWriteModeEnum.getEnumFromCode(parameter.getWriteMode());
            // 如果更新且增量写入，查询已有行数
            int existCount = 0;
            // Stored rows are counted only when appending to an existing factor, so validateRows
            // can check the combined total. Inserts and overwrites pass 0; for example, appending
            // to a factor with 3 stored rows passes 3.
            if (existFactor != null && writeMode == ShareFactorWriteModeEnum.APPEND) {
                existCount = ShareFactorSyncHandler.getExistRowCount(existFactor);
            }
            // 3.2 校验行数
            String warnMsg = ShareFactorSyncValidator.validateRows(parameter, modelCache, bizModel, fields, existCount);
            // 3.3 转换数据格式
            List<ShareFactorStaticEntryDataVO> newDataList = ShareFactorSyncHandler.convertRows(parameter.getFactorRows(),
                    modelCache, bizModel, fields);
            // 4. 事务操作
            long factorId;
            // Insert and update run inside a required transaction named shareFactorSync. The
            // try-with-resources closes the handle when the block ends.
            try (TXHandle tx = TX.required("shareFactorSync")) {
                // Any failure, including errors, marks the transaction for rollback before it is
                // rethrown, so a partial save is not kept.
                try {
                    if (existFactor == null) {
                        // 新增因子
                        factorId = ShareFactorSyncHandler.doInsert(modelId, domainId, parameter, newDataList, fields, bizModelId);
                    } else {
                        // 更新因子
                        factorId = ShareFactorSyncHandler.doUpdate(existFactor.getLong("id"),
                                parameter, newDataList, writeMode);
                    }
                } catch (Throwable e) {
                    // 标记回滚
                    tx.markRollback();
                    // Rethrowing lets the outer catch blocks turn the failure into a result after
                    // the transaction has been closed.
                    throw e;
                }
            }
            // The operation log is written only after the transaction block finishes without an
            // exception, and it records the factor number.
            OperationLogUtil.writeLog(
                    "emr_sharefactor_entity",
                    OperationTypeEnum.CUSTOM_SYNC,
                    new MultiLangEnumBridge("静态因子“%s”，同步成功。","ShareFactorSyncService_5", "epm-emr-business", parameter.getNumber())
            );

            // A non-blank warning from row validation still returns code 200 with the factor id,
            // but uses the warning as the message.
            if (StringUtils.isNotBlank(warnMsg)) {
                return new EpmResult<>(200, warnMsg, factorId);
            }
            return EpmResult.success(factorId);

        } catch (KDBizException e) {
            // The parameter is null only when the call fails before the first check, so this guard
            // keeps logging from throwing. The row count is logged as 0 when the rows are null.
            if (parameter != null) {
                LOG.error(String.format("静态因子同步异常：modelNumber=%s, number=%s, domainNumber=%s, valueType=%s, writeMode=%s, rowCount=%d",
                        parameter.getModelNumber(), parameter.getNumber(), parameter.getDomainNumber(),
                        parameter.getValueType(), parameter.getWriteMode(),
                        parameter.getFactorRows() != null ? parameter.getFactorRows().size() : 0), e);
            }
            // Business exceptions pass their own localized message straight back to the caller.
            return EpmResult.badRequest(e.getMessage());
        } catch (Exception e) {
            if (parameter != null) {
                LOG.error(String.format("静态因子同步异常：modelNumber=%s, number=%s, domainNumber=%s, valueType=%s, writeMode=%s, rowCount=%d",
                        parameter.getModelNumber(), parameter.getNumber(), parameter.getDomainNumber(),
                        parameter.getValueType(), parameter.getWriteMode(),
                        parameter.getFactorRows() != null ? parameter.getFactorRows().size() : 0), e);
            }
            // Any other exception is reported as an error whose localized text includes the
            // exception's message.
            return EpmResult.error(ResManager.loadKDString("系统异常：%s", "ShareFactorSyncService_4", "epm-emr-business", e.getMessage()));
        }
    }
}

/*
 * Answers an OpenAPI report data query by checking the request, loading the model and template
 * from caches, applying the user's remembered page filters to the sheet, and querying each
 * requested business model. Results from all business models are merged with the template's
 * descriptive fields into one `ReportQueryResult`. Validation failures return code "400". Any
 * `Throwable` raised along the way is caught and returned as "500" with the exception message, so
 * callers always receive a `CustomApiResult`.
 */
package kd.epm.emr.business.report.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.epm.emr.business.cache.model.TemplateCacheHelper;
import kd.epm.emr.business.report.helper.SpreadMemberHelper;
import kd.epm.emr.business.report.helper.TranNumberHelper;
import kd.epm.emr.business.report.service.ReportUserMemoryService;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.ITemplateModel;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.helper.TemplateVersionHelper;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.emr.business.template.model.TemplateInfo;
import kd.epm.emr.common.report.query.BizModelQueryParam;
import kd.epm.emr.common.report.query.BizModelResult;
import kd.epm.emr.common.report.query.ReportQueryRequest;
import kd.epm.emr.common.report.query.ReportQueryResult;
import kd.epm.emr.common.report.query.TemplateItem;
import kd.epm.emr.common.template.ReportRecordDimMember;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/**
 * OpenAPI 报表查询门面
 *
 */
public class ReportQueryFacade {

    private static final Log logger = LogFactory.getLog(ReportQueryFacade.class);

    /**
     * Shared by every call made through this facade instance.
     */
    private final ReportQueryServiceImpl reportQueryService = new ReportQueryServiceImpl();

    /**
     * 报表数据查询
     *
     * @param request 报表查询请求
     * @return 报表查询结果
     */
    public CustomApiResult<ReportQueryResult> queryReportData(ReportQueryRequest request) {
        // Checks run in a fixed order: request, modelId, bizModels, then parsing modelId, then
        // templateId. The first failing check decides the error.
        try {
            if (request == null) {
                return CustomApiResult.fail("400", "request cannot be null");
            }

            if (request.getModelId() == null || request.getModelId().isEmpty()) {
                return CustomApiResult.fail("400", "modelId cannot be null or empty");
            }

            List<BizModelQueryParam> bizModels = request.getBizModels();
            if (bizModels == null || bizModels.isEmpty()) {
                return CustomApiResult.fail("400", "bizModels cannot be null or empty");
            }

            // 将字符串转换为 Long，并获取模型
            long modelId = Long.parseLong(request.getModelId());
            EpbsModelCacheHelper.get(modelId);

            // 获取 templateId
            if (request.getTemplateId() == null || request.getTemplateId().isEmpty()) {
                return CustomApiResult.fail("400", "templateId cannot be null or empty");
            }
            final long templateId;
            // A bad templateId is caught locally, so it returns "400" with the raw value in the
            // message.
            try {
                templateId = Long.parseLong(request.getTemplateId());
            } catch (NumberFormatException e) {
                logger.error("ReportQueryFacade queryReportData: invalid templateId={}", request.getTemplateId());
                return CustomApiResult.fail("400", "invalid templateId: " + request.getTemplateId());
            }

            // 通过 TemplateCacheHelper 获取模板
            ITemplateModel templateModel = TemplateCacheHelper.get(modelId, templateId);
            if (templateModel == null) {
                return CustomApiResult.fail("400", "templateModel not found, templateId: " + request.getTemplateId());
            }

            // 获取 sheetManager
            ISheetManager sheetManager = templateModel.getSheetManager();
            if (sheetManager == null) {
                return CustomApiResult.fail("400", "sheetManager not found, templateId: " + request.getTemplateId());
            }

            // 获取 areaRanges 并构建返回对象
            List<IDataAreaSetting> areaRanges = sheetManager.getAreaRanges();
            // Built before the area check, so even an empty result carries the template details.
            TemplateItem templateItem = buildTemplateItem(request.getTemplateId(), templateModel);

            // With no areas the method returns at once, skipping the user-memory lookup, the page
            // filters and the context build.
            if (areaRanges == null || areaRanges.isEmpty()) {
                return CustomApiResult.success(new ReportQueryResult(templateItem, new ArrayList<>()));
            }

            // Remembered dimension members for this model and template feed `initSpreadFilter`,
            // which receives an empty map as its last argument.
            Map<String, ReportRecordDimMember> recordDimMap = ReportUserMemoryService
                    .getReportQueryDimMemberFromUserMemory(modelId, templateId);

            // 筛选表页
            SpreadMemberHelper.initSpreadFilter(sheetManager, modelId, recordDimMap, new HashMap<>());

            // One context is built and shared by every business model query below.
            ReportContext ctx = TranNumberHelper.buildReportQueryContext(modelId, templateId, templateModel);

            // 遍历 bizModels，逐个查询并合并结果
            List<BizModelResult> bizModelResults = new ArrayList<>(16);
            for (BizModelQueryParam param : bizModels) {
                List<BizModelResult> results = reportQueryService.queryBizModelData(
                        sheetManager,
                        ctx,
                        param);
                if (results != null && !results.isEmpty()) {
                    bizModelResults.addAll(results);
                }
            }

            return CustomApiResult.success(new ReportQueryResult(templateItem, bizModelResults));

        } catch (Throwable e) {
            // The exception is the last array element, so the logger receives it after the two
            // placeholders; request is re-checked because the catch also covers code before the
            // null check.
            logger.error("ReportQueryFacade queryReportData failed, modelId={}, error={}",
                    new Object[]{request == null ? null : request.getModelId(), e.getMessage(), e});
            // `getMessage` may be null, in which case the failure carries no text.
            return CustomApiResult.fail("500", e.getMessage());
        }
    }

    /**
     * 构建模板信息
     *
     * @param templateId    模板ID
     * @param templateModel 模板模型
     * @return TemplateItem 模板信息
     */
    private TemplateItem buildTemplateItem(String templateId, ITemplateModel templateModel) {
        TemplateInfo baseInfo = templateModel.getTemplateBaseInfo();
        // The raw version number from the template base info is formatted before it is returned.
        String version = TemplateVersionHelper.formatVersionNumber(baseInfo.getVersionNumber());

        return new TemplateItem(
                templateId,
                baseInfo.getNumber(),
                baseInfo.getNameString(),
                baseInfo.getDescription(),
                version
        );
    }
}

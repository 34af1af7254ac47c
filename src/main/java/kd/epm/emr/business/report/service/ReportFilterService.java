/*
 * Builds the list of export files for a report export. Record-dimension members chosen on the page
 * are expanded, narrowed by the report scheme's ranges and by permission, and paired with the
 * readable, enabled templates of the chosen template groups. Each template and member combination
 * is then matched to a stored report row through a joined key and kept only if its status was
 * selected. The resulting sheets are grouped into files, or one file per sheet for PDF, with
 * unique file and sheet names. doProcess fixes the call order, because the later steps read
 * instance fields the earlier steps fill.
 */
package kd.epm.emr.business.report.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.report.export.ExportContext;
import kd.epm.emr.business.report.export.ExportFileSettingVO;
import kd.epm.emr.business.report.export.ExportTemplateVO;
import kd.epm.emr.business.report.export.OneFileVO;
import kd.epm.emr.business.report.export.OneReportSheetVO;
import kd.epm.emr.business.report.export.ReportExportParamVO;
import kd.epm.emr.business.report.export.TemplateBaseInfo;
import kd.epm.emr.business.report.export.helper.ExportSchemeDimMemHelper;
import kd.epm.emr.business.report.export.helper.ReportExportHelper;
import kd.epm.emr.business.report.export.service.ExcelSheetNameGeneratorService;
import kd.epm.emr.business.report.export.service.FileNameGeneratorService;
import kd.epm.emr.business.report.helper.IReportLog;
import kd.epm.emr.business.report.helper.ReportPermTreeHelper;
import kd.epm.emr.business.report.helper.ReportSchemeProvider;
import kd.epm.emr.business.template.pagedim.IPageDimensionEntry;
import kd.epm.emr.common.report.FileFormatEnum;
import kd.epm.emr.common.report.ReportStatusEnum;
import kd.epm.emr.common.report.constant.IReportExportConstant;
import kd.epm.emr.common.template.ReportRecordDimMember;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.IDimensionMember;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.Tuple;

/**
 * 页面维度过滤和重组
 */
public class ReportFilterService implements IReportLog, IReportExportConstant {
    private static final WatchLogger log = EpbsLogFactory.getWatchLogInstance(ReportFilterService.class);
    private ReportExportParamVO paramVO;//参数VO
    /**
     * Replaced wholesale by collectReportRecordDimMember; keyed by record dimension number.
     */
    private Map<String, List<ReportRecordDimMember>> recordDimMemberMap;//记录维度及成员
    /**
     * Filled by initTemplate in the order of the surviving template groups; groups with no enabled
     * template are left out.
     */
    private Map<Long, List<Long>> groupToTemplateIdMap;//模版分组 - 模版ID集合
    /**
     * Lazily flattened from groupToTemplateIdMap on first use and cached, so later changes to that
     * map are not seen.
     */
    private List<Long> templateIds;//模板ID集合
    private Map<String, Long> dimNumToIdMap;//记录维度 - 维度Id
    /**
     * Appended by groupDimMemMap for each record entry it visits; queryReport joins stored field
     * values in this order to key report rows.
     */
    private List<String> dimNumList;//记录维度List
    /**
     * Stays null without a valid report scheme; queryReport then returns nothing and every
     * combination counts as not yet compiled.
     */
    private LinkedHashMap<String, String> recordDimMap;//记录维度及对应的存储字段
    private Pair<String, String> currencyPair;//币别维度及对应的存储字段
    private Map<Long, Long> templateToBizDomainMap;//报表模版及对应的业务域
    private Map<Long, TemplateBaseInfo> templateBaseInfoMap; // 模版基础信息
    private List<OneFileVO> oneFileVOList;
    private FileNameGeneratorService generatorService;// 文件名生成器服务
    private ExcelSheetNameGeneratorService sheetNameGeneratorService;// Excel sheet 名生成器服务
    /**
     * Replaced in doProcess before any sheet is built, because processTemplate reads the page
     * dimensions of each template's group from it.
     */
    private Map<Long, List<IPageDimensionEntry>> groupToPageDimEntryMap; // 模板组-页面维度过滤条件(查询条件)

    /**
     * Scheme-derived data (record dimension fields, currency pair, main dimension) is loaded only
     * for a valid scheme id; otherwise those fields stay null and the main dimension is not set on
     * the context.
     */
    public ReportFilterService(ReportExportParamVO paramVO) {
        this.paramVO = paramVO;
        long rptSchemeId = paramVO.getExportContext().getRptSchemeId();
        long modelId = paramVO.getExportContext().getModelId();
        if (LongUtil.isvalidLong(rptSchemeId)) {
            recordDimMap = ReportSchemeProvider.getReportRecordDimMap(rptSchemeId);
            currencyPair = ReportSchemeProvider.getCurrencyPair(modelId, rptSchemeId);
            paramVO.getExportContext().setMainDim(ReportSchemeProvider.getMainDImNum(rptSchemeId));
        }
        oneFileVOList = new ArrayList<>(16);
        templateBaseInfoMap = new LinkedHashMap<>(16);
        templateToBizDomainMap = new HashMap<>(16);
        recordDimMemberMap = new HashMap<>(16);
        groupToTemplateIdMap = new LinkedHashMap<>(16);
        dimNumToIdMap = new HashMap<>(16);
        dimNumList = new ArrayList<>(16);
        generatorService = new FileNameGeneratorService();
        sheetNameGeneratorService = new ExcelSheetNameGeneratorService();
        groupToPageDimEntryMap = new HashMap<>(16);
    }

    public Map<String, List<ReportRecordDimMember>> getRecordDimMemberMap() {
        return recordDimMemberMap;
    }

    public Map<Long, List<Long>> getGroupToTemplateIdMap() {
        return groupToTemplateIdMap;
    }

    public Map<Long, List<IPageDimensionEntry>> getGroupToPageDimEntryMap() {
        return groupToPageDimEntryMap;
    }

    /**
     * Returns null for a group with no page-dimension entries; getTemplatePageDimMembers guards
     * the result with CollectionUtils.isNotEmpty.
     */
    public List<IPageDimensionEntry> getPageDimEntryList(long groupId) {
        return getGroupToPageDimEntryMap().get(groupId);
    }

    /**
     * If first called before initTemplate has filled the group map, an empty list is cached and
     * kept; doProcess first calls it only after initTemplate.
     */
    public List<Long> getTemplateIds() {
        if (templateIds == null) {
            templateIds = new ArrayList<>(16);
            getGroupToTemplateIdMap().forEach((k, v) -> {
                templateIds.addAll(v);
            });
        }
        return templateIds;
    }

    public Map<String, Long> getDimNumToIdMap() {
        return dimNumToIdMap;
    }

    public List<String> getDimNumList() {
        return dimNumList;
    }

    public Map<Long, Long> getTemplateToBizDomainMap() {
        return templateToBizDomainMap;
    }

    public Map<Long, TemplateBaseInfo> getTemplateBaseInfoMap() {
        return templateBaseInfoMap;
    }

    /**
     * A re-export reuses the supplied file list and skips all filtering. Either way the result
     * must pass checkExportThreshold, which throws when nothing remains.
     */
    public List<OneFileVO> doProcess() {
        long start = System.currentTimeMillis();
        if (CollectionUtils.isNotEmpty(paramVO.getOneFileVOList())) {//重导出,有OneFileVOList
            oneFileVOList = paramVO.getOneFileVOList();
        } else {//正常导出
            collectReportRecordDimMember();
            long time1 = logUseTime(log, start, "ReportFilterService collectReportRecordDimMember");
            initTemplate();
            long time2 = logUseTime(log, time1, "ReportFilterService initTemplate");
            // With no templates left, oneFileVOList stays empty and the threshold check below
            // rejects the export.
            if (CollectionUtils.isNotEmpty(getTemplateIds())) {
                groupToPageDimEntryMap = ExportSchemeDimMemHelper.groupPageDimensionEntryList(paramVO.getExportTemplateList());

                // Needs groupToPageDimEntryMap set first, since each template's page-dimension
                // combinations come from it.
                List<OneReportSheetVO> reportSheetVOList = getReportSheetVOList();
                long time3 = logUseTime(log, time2, "ReportFilterService getReportSheetVOList");
                fillOneFileVOList(oneFileVOList, reportSheetVOList);
                logUseTime(log, time3, "ReportFilterService fillOneFileVOList");
            }
        }
        logUseTime(log, start, "ReportFilterService doProcess");
        checkExportThreshold(oneFileVOList);
        return oneFileVOList;
    }

    /**
     * 报表导出数量和 Sheet 数是否超过阈值
     *
     * @param oneFileVOList 待导出的文件列表
     */
    public void checkExportThreshold(List<OneFileVO> oneFileVOList) {
        // 1、至少一个报表
        if (CollectionUtils.isEmpty(oneFileVOList)) {
            // An empty list, such as no surviving templates or no report with a selected status,
            // ends the export with a business error.
            throw new KDBizException(ResManager.loadKDString("没有需要导出的报表。", "ReportFilterService_5", "epm-emr-business"));
        }
        // 2、判断OneFileVO List 数量超过阈值
        if (oneFileVOList.size() > 100) {
            // The limit is 100 files: 100 passes, 101 throws.
            throw new KDBizException(ResManager.loadKDString("系统最多支持导出%1$s个文件，当前预计算需要导出%2$s个文件，已经超过阈值，请缩小范围后重试。",
                    "ReportFilterService_2", "epm-emr-business", 100, oneFileVOList.size()));
        }
        // 3、判断OneFileVO内OneReportSheetVO List 数量超过阈值
        for (OneFileVO oneFileVO : oneFileVOList) {
            // Each file may hold at most 100 sheets, counted after page-dimension expansion.
            if (oneFileVO.getOneReportSheetVOList().size() > 100) {
                throw new KDBizException(ResManager.loadKDString("系统单个Excel最多支持导出%1$s个报表，当前预计算需要导出%2$s个报表，已经超过阈值，请缩小范围后重试。",
                        "ReportFilterService_3", "epm-emr-business", 100, oneFileVO.getOneReportSheetVOList().size()));
            }
        }
    }

    /**
     * Sheets with the same combine key, built from the group-file settings, share one file in
     * first-seen order. For PDF, every sheet becomes its own file, named after its sheet name.
     * File names pass through generatorService, so repeats get distinct names across the whole
     * run.
     */
    public void fillOneFileVOList(List<OneFileVO> oneFileVOList, List<OneReportSheetVO> reportSheetVOList) {
        ExportFileSettingVO exportFileSettingVO = paramVO.getExportFileSettingVO();
        boolean isPDF = paramVO.getExportContext().getFileFormat() == FileFormatEnum.PDF;
        List<String> groupFiles = exportFileSettingVO.getGroupFile();
        Map<String, OneFileVO> oneFileVOMap = new LinkedHashMap<>(16);
        reportSheetVOList.forEach(oneReportSheetVO -> {
            String fileCombineKey = ReportExportHelper.getFileCombineKey(oneReportSheetVO, groupFiles);
            OneFileVO oneFileVO;
            String fileName;
            // For PDF the condition short-circuits, so the map is never consulted and a new file
            // is always created.
            if (isPDF || (oneFileVO = oneFileVOMap.get(fileCombineKey)) == null) {
                oneFileVO = ReportExportHelper.createSimpleOneFileVO(exportFileSettingVO, oneReportSheetVO);
                //生成文件名,PDF展开生成
                if (isPDF) {//PDF每一个报表导出一个文件
                    oneFileVOList.add(oneFileVO);
                    fileName = oneReportSheetVO.getSheetName();
                } else {
                    oneFileVOMap.put(fileCombineKey, oneFileVO);
                    fileName = exportFileSettingVO.generateFileName(oneFileVO.getFileDimMemberMap(), oneFileVO.getTemplateBaseInfo(), true);
                }
                // 防止文件名重复
                oneFileVO.setFileName(generatorService.generateUniqueName(fileName));
            }
            // Runs for new and existing files alike, so the first sheet of a key is also the first
            // sheet of its file.
            oneFileVO.addOneReportSheetVO(oneReportSheetVO);
        });

        // Non-PDF files are appended only after grouping completes. Sheet names are then made
        // unique within each file, not across files, because the generator is reset per file.
        if (!isPDF) {
            oneFileVOMap.forEach((k, v) -> oneFileVOList.add(v));
            oneFileVOList.forEach(oneFileVO -> {
                sheetNameGeneratorService.reset();
                oneFileVO.getOneReportSheetVOList().forEach(sheetVO ->
                        sheetVO.setSheetName(sheetNameGeneratorService.generateUniqueSheetName(sheetVO.getSheetName())));
            });
        }
    }

    public long getModelId() {
        return paramVO.getExportContext().getModelId();
    }

    public long getRptSchemeId() {
        return paramVO.getExportContext().getRptSchemeId();
    }

    /**
     * 检索报表
     *
     * @return List<OneReportSheetVO>
     */
    public List<OneReportSheetVO> getReportSheetVOList() {
        List<OneReportSheetVO> result = new ArrayList<>(16);
        // For each template this maps a dimension id to the member ids its range allows. A
        // template absent here ends up unrestricted in isMemberInRange.
        Map<Long, Map<Long, Set<Long>>> templateMemberRangeMap = ReportExportHelper.getTemplateMemberRangeMap(getModelId(), getTemplateIds(),
                getDimNumToIdMap());
        Map<Long, Map<String, DynamicObject>> templateToReportMap = queryReport();
        // Each entry maps a record dimension number to one member and is tried against every
        // template.
        List<Map<String, ReportRecordDimMember>> recordMemGroupList = ReportExportHelper.getRecordMemGroupList(getRecordDimMemberMap());

        for (Long templateId : getTemplateIds()) {
            processTemplate(templateId, templateMemberRangeMap, templateToReportMap, recordMemGroupList, result);
        }
        return result;
    }

    public void processTemplate(Long templateId, Map<Long, Map<Long, Set<Long>>> templateMemberRangeMap,
                                Map<Long, Map<String, DynamicObject>> templateToReportMap, List<Map<String, ReportRecordDimMember>> recordMemGroupList,
                                List<OneReportSheetVO> result) {
        // Templates missing from the base-info map are skipped; initTemplate adds an entry for
        // every template id it loads.
        TemplateBaseInfo templateBaseInfo = getTemplateBaseInfoMap().get(templateId);
        if (templateBaseInfo == null) {
            return;
        }
        List<Map<String, ReportRecordDimMember>> pageDimMapList = getTemplatePageDimMembers(templateBaseInfo);
        // Created per template, so one report key yields at most one sheet per template while
        // other templates may reuse it.
        Set<String> combineKeySet = new HashSet<>(16);
        Map<Long, Set<Long>> memRangeMap = templateMemberRangeMap.getOrDefault(templateId, new HashMap<>(16));
        // An empty map means no stored reports, so every combination of this template reads as not
        // yet compiled.
        Map<String, DynamicObject> reportMap = templateToReportMap.getOrDefault(templateId, new HashMap<>(16));
        for (Map<String, ReportRecordDimMember> recordDimMemberMap : recordMemGroupList) {
            processRecordDimGroup(recordDimMemberMap, memRangeMap, reportMap, combineKeySet, templateBaseInfo, pageDimMapList, result);
        }
    }

    public void processRecordDimGroup(Map<String, ReportRecordDimMember> recordDimMemberMap, Map<Long, Set<Long>> memRangeMap,
                                      Map<String, DynamicObject> reportMap, Set<String> combineKeySet,
                                      TemplateBaseInfo templateBaseInfo, List<Map<String, ReportRecordDimMember>> pageDimMapList, List<OneReportSheetVO> result) {
        if (!isMemberInRange(recordDimMemberMap, memRangeMap)) {
            return;
        }
        // This key must equal the string queryReport builds from stored fields, otherwise an
        // existing report looks missing.
        String combineKey = ReportExportHelper.getCombineKey(recordDimMemberMap, recordDimMap, currencyPair, paramVO.getExportContext().getMainDim());
        // A repeated key within the same template is dropped after its first occurrence.
        if (!combineKeySet.add(combineKey)) {
            return;
        }
        DynamicObject reportObj = reportMap.get(combineKey);
        ReportStatusEnum status = getReportStatus(reportObj);
        // Only combinations whose status is among the requested ones go on. A combination with no
        // report is kept only if the not-yet-compiled status was requested.
        if (!paramVO.getReportStatusEnums().contains(status)) {
            return;
        }
        // 0 marks a sheet with no stored report.
        long reportId = reportObj != null ? reportObj.getLong("id") : 0;
        // 0 when initTemplate saw no business domain row for the template.
        long bizDomainId = getTemplateToBizDomainMap().getOrDefault(templateBaseInfo.getTemplateId(), 0L);
        OneReportSheetVO sheetVO = createReportSheetVO(templateBaseInfo, reportId, recordDimMemberMap, paramVO.getExportContext(), bizDomainId);
        // The sheet name uses the same naming rule as files, with false as the last argument
        // instead of the true used for file names.
        String sheetName = paramVO.getExportFileSettingVO().generateFileName(recordDimMemberMap, sheetVO.getTemplateBaseInfo(), false);
        addOneReportSheetVO(sheetVO, result, pageDimMapList, sheetName);
    }

    /**
     * A dimension with no range, or an empty one, is unrestricted. Example: with range {5: {10,
     * 11}}, a member of dimension 5 with id 12 returns false, while one with id 10 passes that
     * check.
     */
    public boolean isMemberInRange(Map<String, ReportRecordDimMember> recordDimMemberMap, Map<Long, Set<Long>> memRangeMap) {
        for (ReportRecordDimMember member : recordDimMemberMap.values()) {
            Set<Long> allowedIds = memRangeMap.get(member.getDimId());
            if (CollectionUtils.isNotEmpty(allowedIds) && !allowedIds.contains(member.getId())) {
                return false;
            }
        }
        return true;
    }

    public ReportStatusEnum getReportStatus(DynamicObject reportObj) {
        if (reportObj == null) {
            // A combination with no stored report row is treated as not yet compiled.
            return ReportStatusEnum.UNWEAVE; // 未编制
        }
        return ReportStatusEnum.getEnumByStatus(reportObj.getString("reportstatus"));
    }

    public OneReportSheetVO createReportSheetVO(TemplateBaseInfo templateBaseInfo, long reportId,
                                                Map<String, ReportRecordDimMember> recordDimMemberMap, ExportContext context, long bizDomainId) {
        OneReportSheetVO sheetVO = new OneReportSheetVO();
        sheetVO.setReportId(reportId);
        sheetVO.setRecordDimMemberMap(recordDimMemberMap);
        sheetVO.setTemplateBaseInfo(templateBaseInfo);
        sheetVO.setExportContext(context);
        sheetVO.setBizDomainId(bizDomainId);
        return sheetVO;
    }

    /**
     * With page dimensions, one sheet per page-dimension combination is added. Each is a fresh
     * copy sharing the record members and sheet name, and the passed sheetVO itself is not added.
     * For example, 3 combinations give 3 sheets with one name, which fillOneFileVOList later makes
     * unique inside the file.
     */
    public void addOneReportSheetVO(OneReportSheetVO sheetVO, List<OneReportSheetVO> sheetVOList,
                                    List<Map<String, ReportRecordDimMember>> pageDimMapList, String sheetName) {
        if (CollectionUtils.isNotEmpty(pageDimMapList)) {//存在页面维度，填充页面维度成员
            pageDimMapList.forEach(pd -> {
                OneReportSheetVO reportSheetVO = createReportSheetVO(sheetVO.getTemplateBaseInfo(), sheetVO.getReportId(),
                        sheetVO.getRecordDimMemberMap(), sheetVO.getExportContext(), sheetVO.getBizDomainId());
                reportSheetVO.setSheetName(sheetName);
                reportSheetVO.setPageDimMemberMap(pd);
                sheetVOList.add(reportSheetVO);
            });
        } else {
            sheetVO.setSheetName(sheetName);
            sheetVOList.add(sheetVO);
        }
    }

    /**
     * Returns template id, then joined record key, then report row. With dimNumList [A, B] and
     * stored values 101 and 202, the key is "101|202".
     */
    public Map<Long, Map<String, DynamicObject>> queryReport() {
        Map<Long, Map<String, DynamicObject>> templateToReportMap = new HashMap<>(16);
        // Without a scheme's record dimension fields no query is run, and the map stays empty.
        if (recordDimMap != null) {
            QFBuilder builder = ReportExportHelper.getReportQueryBuilder(getModelId(),getRptSchemeId(), getTemplateIds(), getRecordDimMemberMap());
            //查询属性字段
            List<String> selectFields = new ArrayList<>(16);
            // Selects each record dimension's stored field plus id, template and status, so a row
            // can be keyed and checked.
            recordDimMap.forEach((k, v) -> selectFields.add(v));
            selectFields.add("id");
            selectFields.add("template.id");
            selectFields.add("reportstatus");

            QueryServiceHelper.query("queryReport4Export", "emr_reportentity",
                    String.join(",", selectFields), builder.toArrays(), null).forEach(row -> {
                        List<String> ids = new ArrayList<>(16);
                        for (String s : getDimNumList()) {
                            String fieldNum = recordDimMap.get(s);
                            ids.add(row.getLong(fieldNum) + "");
                        }
                        // Rows sharing a template and key overwrite each other, so the last row
                        // read wins.
                        templateToReportMap.computeIfAbsent(row.getLong("template.id"), k -> new HashMap<>(16))
                                .put(String.join("|", ids), row);
                    });
        }
        return templateToReportMap;
    }

    /**
     * 记录维度-对应的页面维度成员map
     *
     * @param pageDimEntries    页面维度条目
     * @param isReportRecordDim 是否为记录维度
     * @return Map<String, List<ReportRecordDimMember>>
     */
    public Map<String, List<ReportRecordDimMember>> groupDimMemMap(List<IPageDimensionEntry> pageDimEntries, boolean isReportRecordDim) {
        if (CollectionUtils.isEmpty(pageDimEntries)) {
            return Collections.emptyMap();
        }
        Map<String, List<ReportRecordDimMember>> groupDimMemMap = new HashMap<>(16);
        pageDimEntries.forEach(p -> {
            String dimNum = p.getDimension().getNumber();
            //记录维度和穿透维度的合并字段key
            String key;
            if (isReportRecordDim) {
                getDimNumList().add(dimNum);
                key = dimNum;
            } else {
                key = MergePageDimManagerService.getMergePageKey(getModelId(), p);
            }

            for (IDimensionMember m : p.getMembers()) {
                //根据维度号、维度成员、模型Id，获取成员范围
                groupDimMemMap.computeIfAbsent(key, k -> new ArrayList<>(16))
                        .addAll(ReportExportHelper.getRecordDimMemberList(ReportExportHelper
                                .getMemberRangeItem(getModelId(), dimNum, m)));
            }
        });
        return groupDimMemMap;
    }

    /**
     * Returns the page-dimension combinations for the template's group, or an empty list, which
     * addOneReportSheetVO treats as one sheet with no page members.
     */
    public List<Map<String, ReportRecordDimMember>> getTemplatePageDimMembers(TemplateBaseInfo templateBaseInfo) {
        if (templateBaseInfo != null) {
            List<IPageDimensionEntry> pageDimEntries = getPageDimEntryList(templateBaseInfo.getTemplateGroupId());
            if (CollectionUtils.isNotEmpty(pageDimEntries)) {
                return ReportExportHelper.getRecordMemGroupList(groupDimMemMap(pageDimEntries, false));
            }
        }
        return Collections.emptyList();
    }

    /**
     * 获取合并后的页面维度成员，排除没有权限的成员
     */
    public void collectReportRecordDimMember() {
        // Also rebuilds dimNumList as a side effect, which queryReport later relies on.
        recordDimMemberMap = groupDimMemMap(paramVO.getPageDimensionEntries(), true);
        if (LongUtil.isvalidLong(getRptSchemeId())) {
            //按报表方案成员范围过滤
            filterByReportScheme();
        }
        ReportExportHelper.permFilter(getRecordDimMemberMap(), getModelId());
        checkRecordDimMembers();
        fillDimNumToIdMap();
    }

    /**
     * 报表方案的成员过滤
     */
    public void filterByReportScheme() {
        Map<String, List<IDimensionMember>> memberRanges = ReportSchemeProvider.getMemberRanges(getRptSchemeId());
        memberRanges.forEach((dimNum, rangeMembers) -> {
            List<ReportRecordDimMember> memberList = getRecordDimMemberMap().get(dimNum);
            if (CollectionUtils.isNotEmpty(memberList)) {
                Set<Long> allowedIds = collectAllowedMemberIds(dimNum, rangeMembers);
                memberList.removeIf(member -> !allowedIds.contains(member.getId()));
            }
            if (CollectionUtils.isEmpty(memberList)) {
                throwEmptyMemberException(dimNum);
            }
        });
    }

    /**
     * Each range member is expanded through its member range item, and every matched item id is
     * collected into one set.
     */
    public Set<Long> collectAllowedMemberIds(String dimNum, List<IDimensionMember> rangeMembers) {
        Set<Long> memberIds = new HashSet<>(16);
        rangeMembers.forEach(member -> ReportExportHelper.getMemberRangeItem(getModelId(), dimNum, member)
                .matchItems(item -> memberIds.add(item.getId())));
        return memberIds;
    }

    /**
     * Catches dimensions the permission filter emptied, after the scheme check has already run.
     */
    public void checkRecordDimMembers() {
        for (Map.Entry<String, List<ReportRecordDimMember>> entry : getRecordDimMemberMap().entrySet()) {
            if (CollectionUtils.isEmpty(entry.getValue())) {
                throwEmptyMemberException(entry.getKey());
            }
        }
    }

    /**
     * The dimension id is read from the first member, which relies on every member in a list
     * sharing that dimension. Empty lists are skipped, though checkRecordDimMembers has already
     * rejected them.
     */
    public void fillDimNumToIdMap() {
        getRecordDimMemberMap().forEach((dimNum, members) -> {
            if (CollectionUtils.isNotEmpty(members)) {
                getDimNumToIdMap().put(dimNum, members.get(0).getDimId());
            }
        });
    }

    public void throwEmptyMemberException(String dimNum) {
        // Shows the dimension name when the model cache knows it, otherwise its number.
        DimensionBean dimensionBean = EpbsModelCacheHelper.get(getModelId()).getDimension(dimNum);
        String code = dimensionBean != null ? dimensionBean.getNameString() : dimNum;
        log.info("ReportFilterService record dim[" + dimNum + "] has no member.");
        throw new KDBizException(ResManager.loadKDString("记录维度【%s】成员为空，请检查。", "ReportFilterService_4", "epm-emr-business", code));
    }

    /**
     * Narrows the chosen template groups to those in the report scheme and those readable and
     * writable by the user. It then loads enabled templates of those groups and fills the template
     * base info, business domain and group-to-template maps. It returns early, leaving them empty,
     * when no group remains.
     */
    public void initTemplate() {
        //检索模版
        List<Long> templateGroupList = new ArrayList<>(16);
        Map<Long, ExportTemplateVO> map = new HashMap<>(16);
        paramVO.getExportTemplateList().forEach(t -> {
            templateGroupList.add(t.getTemplateGroupId());
            // If a group id repeats in the export list, the later template wins here while the
            // list keeps both ids.
            map.put(t.getTemplateGroupId(), t);
        });
        //检索报表方案下适用的模版
        if (LongUtil.isvalidLong(getRptSchemeId())) {
            templateGroupList.retainAll(ReportSchemeProvider.getSchemeTemplateGroups(getRptSchemeId()));
        }
        if (CollectionUtils.isNotEmpty(templateGroupList)) {
            //检索拥有权限的模版
            Collection<Long> groups = ReportPermTreeHelper.getTemplateGroupsByPerm(getModelId(), new HashSet<>(templateGroupList), DataPermTypeEnum.READ_WRITE);
            // A null result applies no permission narrowing; an empty result removes every group.
            if (groups != null) {
                templateGroupList.retainAll(groups);
            }
        }

        if (CollectionUtils.isEmpty(templateGroupList)) {
            log.info("ReportFilterService Template list is empty.");
            return;
        }
        QFBuilder qfBuilder = new QFBuilder("model", "=", getModelId());
        // Only templates of this model in the surviving groups with status "1" are loaded.
        qfBuilder.and("group", "in", templateGroupList).and("status", "=", "1");
        Map<Long, List<Long>> group4IdMap = new HashMap<>(16);
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryTemplate4Export", "emr_templateentity",
                "id,businessdomain,number,name,group", qfBuilder.toArray(), null)) {
            ds.forEach(row -> {
                Long id = row.getLong("id");
                Long groupId = row.getLong("group");
                group4IdMap.computeIfAbsent(groupId, k -> new ArrayList<>(16))
                        .add(id);
                getTemplateToBizDomainMap().put(id, row.getLong("businessdomain"));

                // Base info starts from the export settings of the template's group, then takes
                // the template's own name, number, id and group.
                TemplateBaseInfo baseInfo = new TemplateBaseInfo(map.get(groupId));
                baseInfo.setTemplateName(new LocaleString(row.getString("name")));
                baseInfo.setTemplateInfo(Tuple.create(row.getString("number"), id, groupId));
                getTemplateBaseInfoMap().put(id, baseInfo);
            });
        }

        // Iterating the group list rather than the query result keeps the user's group order in
        // groupToTemplateIdMap, and so in getTemplateIds.
        templateGroupList.forEach(group -> {
            List<Long> ids = group4IdMap.get(group);
            if (CollectionUtils.isNotEmpty(ids)) {
                getGroupToTemplateIdMap().put(group, ids);
            }
        });
    }

}

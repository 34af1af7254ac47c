/*
 * Builds the edit status of report records for a set of main-dimension members and templates, and
 * saves it as report-list rows. queryReportEditStatus narrows each member's templates by common
 * page dimensions and permissions, then sorts the stored records by status. Templates with no
 * record become unwoven. The record ids found are kept in reportIds, which saveReportListData
 * reads to load full records, so the query must run first in the same call. All rows are saved in
 * one transaction with updateModifyDate set to "false".
 */
package kd.epm.emr.business.report.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.report.helper.EmrEditReportHelper;
import kd.epm.emr.business.report.helper.ReportFilterParamVO;
import kd.epm.emr.business.report.helper.ReportPermTreeHelper;
import kd.epm.emr.business.report.helper.ReportSchemeProvider;
import kd.epm.emr.common.report.ReportStatusEnum;
import kd.epm.emr.common.report.constant.ReportListConstants;
import kd.epm.emr.common.report.model.ReportEditStatusVO;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.TXUtils;

public class ReportListService {
    private ReportFilterParamVO paramVO;
    private Set<Long> reportIds;

    public ReportListService(ReportFilterParamVO paramVO) {
        this.paramVO = paramVO;
    }

    /**
     * Filters by model, scheme, template set, each report-list dimension's member and the base ids
     * of the main-dimension members. With isDC and a dimension equal to the currency pair's first
     * element, any members' default currency passes. The exact per-member currency is checked
     * later in collectTemplatesFromRecord.
     */
    public QFilter getReportRecordFilter() {
        QFilter qFilter = new QFilter("model", "=", paramVO.getModelId());
        qFilter.and("rptscheme", "=", paramVO.getRptSchemeId());
        qFilter.and("template", "in", paramVO.getTemplates());
        Pair<String, String> currencyPair = paramVO.getCurrencyPair();
        paramVO.getReportListDimInfos().forEach((k, v) -> {
            if (paramVO.isDC() && currencyPair != null && StringUtils.equals(v.getDimNum(), currencyPair.p1)) {
                qFilter.and(v.getFieldName(), "in", paramVO.getDefCurrenctMap().values());
            } else {
                qFilter.and(v.getFieldName(), "=", v.getDimMember().getBaseMemberId());
            }

        });
        qFilter.and("maindimmem", "in", paramVO.getBaseMemMap().values());
        return qFilter;
    }

    /**
     * Keys each report-list dimension's member id by its dimension id from the member cache. It
     * then asks the scheme provider which templates each main-dimension member may use under those
     * page members.
     */
    public Map<Long, Collection<Long>> getEntityToTemplatesMap() {
        Map<Long, Long> dimToMemMap = new HashMap<>(16);
        paramVO.getReportListDimInfos().forEach((k, v) -> {
            dimToMemMap.put(EpbsMemberCacheHelper.get(paramVO.getModelId(), v.getDimNum()).getDimensionId(),
                    v.getDimMember().getId());
        });
        return ReportSchemeProvider.getTemplatesFilteredByCommonPage(paramVO.getMainDimMems(), dimToMemMap,
                paramVO.getRptSchemeId(), true);
    }

    public void filterMainDimByPerm() {
        if (paramVO.isCheckMainPerm()) {
            // Only runs when isCheckMainPerm is set, checking read-write permission.
            EmrEditReportHelper.filterDataByPerm(paramVO.getMainDimMems(), paramVO.getMainDimNum(), paramVO.getViewId(),
                    paramVO.getModelId(), DataPermTypeEnum.READ_WRITE);
        }

    }

    /**
     * Groups the templates by template group and keeps those whose group has read-write
     * permission, replacing the template set. If the query finds no templates, the set becomes
     * empty and every member's template list is emptied later.
     */
    public void filterTemplateByPerm() {
        if (paramVO.isCheckTemplatePerm()) {
            QFilter filter = new QFilter("model", "=", paramVO.getModelId());
            filter.and("id", "in", paramVO.getTemplates());
            Map<Long, Set<Long>> groupToIdMap = new HashMap<>(16);
            QueryServiceHelper.query("emr_templateentity", "id,group", filter.toArray()).forEach(d -> groupToIdMap.computeIfAbsent(
                    d.getLong("group"), v -> new HashSet<>(16)).add(d.getLong("id")));
            Set<Long> ids = new HashSet<>(16);
            if (MapUtils.isNotEmpty(groupToIdMap)) {
                Collection<Long> groups = ReportPermTreeHelper.getTemplateGroupsByPerm(paramVO.getModelId(),
                        groupToIdMap.keySet(), DataPermTypeEnum.READ_WRITE);
                groupToIdMap.forEach((k, v) -> {
                    if (groups.contains(k)) {
                        ids.addAll(v);
                    }
                });
            }

            paramVO.setTemplates(ids);
        }
    }

    public Map<Long, ReportEditStatusVO> queryReportEditStatus() {
        // get entity to templates map filtered by common page dims
        Map<Long, Collection<Long>> templateMap = getEntityToTemplatesMap();
        filterMainDimByPerm();
        filterTemplateByPerm();
        // intersection of templates
        templateMap.forEach((k, v) -> v.retainAll(paramVO.getTemplates()));

        Map<Long, ReportEditStatusVO> resultMap = paramVO.getReportEditStatusVO();
        if (templateMap.entrySet().stream().allMatch(e -> CollectionUtils.isEmpty(e.getValue()))) {
            return resultMap;
        }

        collectTemplatesFromRecord(resultMap, templateMap);

        // calculate remaining unwoven templates
        templateMap.forEach((k, v) -> {
            if (CollectionUtils.isEmpty(v)) {
                return;
            }
            Long baseId = paramVO.getBaseMemMap().get(k);
            if (IDUtils.isNotNull(baseId)) {
                ReportEditStatusVO statusVO = resultMap.get(baseId);
                if (statusVO != null) {
                    statusVO.getUnWeaveTemplates().addAll(v);
                }
            }
        });

        return resultMap;
    }

    /**
     * Fills each status from stored records. For isDC, the currency field named by the pair's
     * second element is also selected, and a record is skipped unless that field equals the
     * member's default currency.
     */
    private void collectTemplatesFromRecord(Map<Long, ReportEditStatusVO> resultMap,
                                            Map<Long, Collection<Long>> templateMap) {

        String select = String.join(",", "id,reportstatus,template,template.number", "maindimmem");
        String currencyFieldName;
        if (paramVO.isDC()) {
            currencyFieldName = paramVO.getCurrencyPair().p2;
            select = select + "," + currencyFieldName;
        } else {
            currencyFieldName = null;
        }

        Set<Long> reportIds = new HashSet<>(16);
        QueryServiceHelper.query("emr_reportentity", select, getReportRecordFilter().toArray()).forEach(d -> {
            long orgId = d.getLong("maindimmem");

            if (paramVO.isDC()) {
                Long defCId = paramVO.getDefCurrenctMap().get(orgId);
                if (defCId != d.getLong(currencyFieldName)) {
                    return;
                }
            }

            // resultMap is looked up by the record's maindimmem, while templateMap is looked up by
            // the status's input member id, matching the base-id mapping used in
            // queryReportEditStatus.
            ReportEditStatusVO statusVO = resultMap.get(orgId);
            if (statusVO != null) {
                long templateId = d.getLong("template");
                Collection<Long> ids = templateMap.get(statusVO.getInputMainMemId());
                if (!CollectionUtils.isEmpty(ids) && ids.contains(templateId)) {
                    reportIds.add(d.getLong("id"));
                    statusVO.getRecordIdToTemMap().put(d.getLong("id"), templateId);
                    // Statuses other than the four listed still register the record id and
                    // template number.
                    switch (ReportStatusEnum.getEnumByStatus(d.getString("reportstatus"))) {
                        case WEAVING:
                            statusVO.getWeavingTemplates().add(templateId);
                            break;
                        case COMPLETE:
                            statusVO.getCompleteTemplates().add(templateId);
                            break;
                        case COMMIT:
                            statusVO.getCommitTemplates().add(templateId);
                            break;
                        case BACK:
                            statusVO.getBackTemplates().add(templateId);
                            break;
                        default:
                            break;
                    }
                    // Removing the template means a second record for the same member and template
                    // is ignored, and whatever remains becomes the unwoven list.
                    ids.remove(templateId);
                    statusVO.getHasRecordTemNums().add(d.getString("template.number"));
                }
            }

        });
        // Replaces reportIds with this query's ids, discarding earlier ones.
        setReportIds(reportIds);
    }

    /**
     * Lazily creates an empty set, so callers never get null.
     */
    public Set<Long> getReportIds() {
        if (reportIds == null) reportIds = new HashSet<>(16);
        return reportIds;
    }

    public void setReportIds(Set<Long> reportIds) {
        this.reportIds = reportIds;
    }

    /**
     * A member with no status entry produces no rows. Recorded templates become rows built from
     * the loaded record, and unwoven templates become rows with a null record.
     */
    public void saveReportListData(String groupId) {

        Map<Long, ReportEditStatusVO> statusVOMap = queryReportEditStatus();

        Map<Long, DynamicObject> reportMap = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(getReportIds())) {
            QueryServiceHelper.query("emr_reportentity",
                    String.join(",", ReportListConstants.ENTITY_KEYS),
                    new QFilter("id", "in", getReportIds()).toArray()).forEach(d -> {
                reportMap.put(d.getLong("id"), d);
            });
        }
        List<DynamicObject> dynamicObjects = new ArrayList<>(16);
        for (Long entityId : paramVO.getMainDimMems()) {
            Long baseId = paramVO.getBaseMemMap().get(entityId);
            ReportEditStatusVO statusVO = statusVOMap.get(baseId);
            if (statusVO == null) {
                continue;
            }
            statusVO.getRecordIdToTemMap().forEach((k, v) -> {
                dynamicObjects.add(
                        EmrEditReportHelper.createReportList(reportMap.get(k), statusVO, paramVO, v, groupId));
            });
            statusVO.getUnWeaveTemplates().forEach(id -> {
                dynamicObjects.add(EmrEditReportHelper.createReportList(null, statusVO, paramVO, id, groupId));
            });
        }

        OperateOption op = OperateOption.create();
        op.setVariableValue("updateModifyDate", "false");
        // Saves all rows in one transaction, so either all are stored or none.
        TXUtils.required(tx -> SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]), op));

    }

}

/*
 * Holds the filter inputs for report status queries: model, report scheme, list dimension infos,
 * main-dimension members and templates. The constructor resolves the scheme's main dimension and
 * currency pair. It then maps each given main-dimension member id to its base member id, using the
 * referenced member for shared ones, and each base id to its default currency when a currency pair
 * exists. isDC is set when a list dimension info on the currency dimension has the member number
 * "DC". getReportEditStatusVO turns these maps into one status object per base member.
 */
package kd.epm.emr.business.report.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.emr.business.template.model.ReportAreaDimInfo;
import kd.epm.emr.common.report.model.ReportEditStatusVO;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.util.Pair;

public class ReportFilterParamVO {
    private long modelId;
    private long rptSchemeId ;
    private Map<String, ReportAreaDimInfo> reportListDimInfos;
    private Set<Long> mainDimMems;

    private Set<Long> templates;

    /**
     * Key is the member id as given, value is the base id; a non-shared member maps to itself.
     */
    private Map<Long,Long> baseMemMap;
    /**
     * Keyed by base member id and filled only when a currency pair exists.
     */
    private Map<Long,Long> defCurrenctMap;


    /**
     * p1 is used as the currency dimension number.
     */
    private Pair<String, String> currencyPair;

    private String mainDimNum;

    private boolean isDC = false;
    private boolean isCheckMainPerm = true;
    private boolean isCheckTemplatePerm = true;
    /**
     * Overwritten for every member processed, so it holds the view id of the last member returned.
     */
    private long viewId;

    /**
     * mainDimMems must be non-null because initMainDims streams it right away; reportListDimInfos
     * must be non-null whenever the scheme has a currency pair.
     */
    public ReportFilterParamVO(long modelId, long rptSchemeId
            , Map<String, ReportAreaDimInfo> reportListDimInfos
            , Set<Long> mainDimMems, Set<Long> templates) {
        this.modelId = modelId;
        this.rptSchemeId = rptSchemeId;
        this.reportListDimInfos = reportListDimInfos;
        this.mainDimMems = mainDimMems;
        this.templates = templates;
        initMainDims();
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public long getRptSchemeId() {
        return rptSchemeId;
    }

    public void setRptSchemeId(long rptSchemeId) {
        this.rptSchemeId = rptSchemeId;
    }

    public Map<String, ReportAreaDimInfo> getReportListDimInfos() {
        return reportListDimInfos;
    }

    public void setReportListDimInfos(Map<String, ReportAreaDimInfo> reportListDimInfos) {
        this.reportListDimInfos = reportListDimInfos;
    }

    public Set<Long> getMainDimMems() {
        return mainDimMems;
    }

    public void setMainDimMems(Set<Long> mainDimMems) {
        this.mainDimMems = mainDimMems;
    }

    public Set<Long> getTemplates() {
        return templates;
    }

    public void setTemplates(Set<Long> templates) {
        this.templates = templates;
    }

    public String getMainDimNum() {
        return mainDimNum;
    }

    /**
     * Calling this again adds to the existing maps without clearing them, and recomputes isDC only
     * when a currency pair exists.
     */
    public final void initMainDims() {
        mainDimNum = ReportSchemeProvider.getMainDImNum(rptSchemeId);
        currencyPair = ReportSchemeProvider.getCurrencyPair(modelId, rptSchemeId);
        if(currencyPair != null){
            // For example, with p1 equal to the currency dimension number, an entry on that
            // dimension whose member number is "DC" makes isDC true.
            isDC = reportListDimInfos.entrySet().stream().anyMatch(r-> currencyPair.p1.equals(r.getValue().getDimNum()) && "DC".equals(r.getValue().getDimMember().getNumber()));
        }
        EpbsMemberCacheHelper.get(modelId,mainDimNum).getMembers(mainDimMems.stream().collect(Collectors.toList())).forEach(m->{
            viewId = m.getViewId();
            Long id = m.getId();
            if(m.isShare()){
                id = m.getRefMemberId();
            }
            getBaseMemMap().put(m.getId(),id);
            if(currencyPair != null){
                // Two shared members that refer to the same base member write to the same key, so
                // the later one wins.
                getDefCurrenctMap().put(id, DCLogicHelper.getDefaultCurrency(modelId, m, currencyPair.p1));
            }
        });
    }

    public Map<Long, Long> getBaseMemMap() {
        if(baseMemMap == null){
           baseMemMap = new HashMap<>(16);
        }
        return baseMemMap;
    }

    public Map<Long, Long> getDefCurrenctMap() {
        if(defCurrenctMap == null){
            defCurrenctMap = new HashMap<>(16);
        }
        return defCurrenctMap;
    }

    public Pair<String, String> getCurrencyPair() {
        return currencyPair;
    }

    public boolean isDC() {
        return isDC;
    }

    public boolean isCheckMainPerm() {
        return isCheckMainPerm;
    }

    public void setCheckMainPerm(boolean checkMainPerm) {
        isCheckMainPerm = checkMainPerm;
    }

    public boolean isCheckTemplatePerm() {
        return isCheckTemplatePerm;
    }

    public void setCheckTemplatePerm(boolean checkTemplatePerm) {
        isCheckTemplatePerm = checkTemplatePerm;
    }

    /**
     * The result is keyed by base member id and each status object gets the given member id; when
     * two given members share a base, only one of them survives. Without a currency pair, 0 is
     * passed as the currency.
     */
    public Map<Long,ReportEditStatusVO> getReportEditStatusVO(){
        Map<Long,ReportEditStatusVO> resultMap = new HashMap<>(16);
        getBaseMemMap().forEach((k,v)->{
            resultMap.put(v,new ReportEditStatusVO(modelId,rptSchemeId,k,currencyPair != null ? getDefCurrenctMap().get(v) : 0L));
        });
        return resultMap;

    }

    public long getViewId() {
        return viewId;
    }

}

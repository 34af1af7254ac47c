/*
 * Holds one entity's consolidation flow status as plain codes and exposes each as a McStatus
 * wrapper. Static entry points hand loading, initialising and updating to McFlowServiceHelper.
 * Reads go through the helper's batch lookup keyed by entity id, and each returned McFlow yields
 * its status object via getMcFlowStatus. Single-entity reads wrap the id in a one-element set.
 * Overloads without a currency pass null for the currency number, and getters build a fresh
 * McStatus on every call.
 */
package kd.epm.emr.business.allinone.flow;

import com.google.common.collect.Sets;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.emr.common.allinone.model.ResultBox;

/**
 * 合并流程状态
 */
public class McFlowStatus {
    /**
     * Action code paired with ecFlow in getFlow; ecStatus is the code getCalculate wraps.
     */
    String ecAction;
    String ecStatus;
    // 货币转换动作号
    String pcAction;
    // 货币转换状态
    String pcStatus;
    /**
     * Calculation flow code, returned together with ecAction by getFlow.
     */
    String ecFlow;
    // 货币转换流程
    String pcFlow;
    // 折算流程
    String convertFlow;
    //归档
    String archiveStatus;
    /**
     * Wrapped by getMergeStatus; set by the full constructor and the public timed constructor.
     */
    String mergeStatus;
    // 合并控制检查
    String chkStatus;
    /**
     * Wrapped by getPcChkStatus; only the full protected constructor sets it.
     */
    String pcChkStatus;
    /**
     * Start and end times are set only by the public five-argument constructor and are read only
     * by toString.
     */
    Date beginTime;
    Date endTime;

    /**
     * Full constructor: sets every code field but leaves both times null and the per-currency map
     * empty.
     */
    protected McFlowStatus(String mergeStatus, String ecStatus, String pcStatus,
                           String ecAction, String ecFlow,
                           String pcAction, String pcFlow, String convertFlow, String archiveStatus,
                           String chkStatus, String pcChkStatus) {
        this.mergeStatus = mergeStatus;
        this.ecStatus = ecStatus;
        this.pcStatus = pcStatus;
        this.ecAction = ecAction;
        this.ecFlow = ecFlow;
        this.pcAction = pcAction;
        this.pcFlow = pcFlow;
        this.convertFlow = convertFlow;
        this.archiveStatus = archiveStatus;
        this.chkStatus = chkStatus;
        this.pcChkStatus = pcChkStatus;
    }

    /**
     * Per-currency conversion codes keyed by currency number; starts empty, so getConvert(String)
     * falls back to "B" until setConvertCurrencyFlowMap supplies entries.
     */
    Map<String, String> convertCurrencyFlowMap = new HashMap<>(16);

    /**
     * Leaves every action, flow, archive and check field null, so getFlow, getPcFlow and the check
     * getters wrap null codes, which isNone reports as blank.
     */
    public McFlowStatus(String mergeStatus, String ecStatus, String pcStatus,
                        Date beginTime, Date endTime) {
        this.mergeStatus = mergeStatus;
        this.ecStatus = ecStatus;
        this.pcStatus = pcStatus;
        this.beginTime = beginTime;
        this.endTime = endTime;
    }

    /**
     * Sets only action and flow codes; every status getter other than getFlow and getPcFlow then
     * wraps a null code.
     */
    protected McFlowStatus(String ecAction, String ecFlow, String pcAction, String pcFlow) {
        this.ecAction = ecAction;
        this.ecFlow = ecFlow;
        this.pcAction = pcAction;
        this.pcFlow = pcFlow;
    }

    public static McFlowStatus getMcStatus(Long modelId, Long domainId, Long bizModelId,
                                           Long scenarioId, Long yearId, Long periodId,
                                           Long entityDimId, Long entityId) {
        return getMcStatusByCurrencyNumber(modelId, domainId, bizModelId, scenarioId, yearId, periodId, entityDimId, entityId, null);
    }


    public static McFlowStatus getMcStatusByCurrencyNumber(Long modelId, Long domainId, Long bizModelId,
                                                           Long scenarioId, Long yearId, Long periodId,
                                                           Long entityDimId, Long entityId, String pcCurrencyNumber) {
        Map<Long, McFlow> mcFlowStatusMap = McFlowServiceHelper.batchGetMcStatus(modelId, domainId, bizModelId,
                scenarioId, yearId, periodId, entityDimId, Sets.newHashSet(entityId), pcCurrencyNumber);
        // Reads the entry for entityId directly, so this relies on the helper's map containing a
        // McFlow for the requested entity.
        return mcFlowStatusMap.get(entityId).getMcFlowStatus();
    }

    /*
    初始化本期状态
     */
    public static void batchInitMcStatus(Long modelId, Long domainId, Long bizModelId,
                                         Long scenarioId, Long yearId, Long periodId,
                                         Long entityDimId, Set<Long> entityIds, String pcCurrencyNumber) {
        McFlowServiceHelper.batchInitMcStatus(modelId, domainId, bizModelId,
                scenarioId, yearId, periodId, entityDimId, entityIds, pcCurrencyNumber);
    }

    public static void batchInitMcStatus(Long modelId, Long domainId, Long bizModelId,
                                         Long scenarioId, Long yearId, Long periodId,
                                         Long entityDimId, Set<Long> entityIds) {
        // Delegates with a null currency number.
        batchInitMcStatus(modelId, domainId, bizModelId,
                scenarioId, yearId, periodId, entityDimId, entityIds, null);

    }

    public static Map<Long, McFlowStatus> batchGetMcStatus(Long modelId, Long domainId, Long bizModelId,
                                                           Long scenarioId, Long yearId, Long periodId,
                                                           Long entityDimId, Set<Long> entityIds) {
        return batchGetMcStatus(modelId, domainId, bizModelId,
                scenarioId, yearId, periodId, entityDimId, entityIds, null);
    }

    public static Map<Long, McFlowStatus> batchGetMcStatus(Long modelId, Long domainId, Long bizModelId,
                                                           Long scenarioId, Long yearId, Long periodId,
                                                           Long entityDimId, Set<Long> entityIds, String pcCurrencyNumber) {
        // An empty id set returns a new empty map without calling the helper.
        if (entityIds.isEmpty()) {
            return new HashMap<>();
        }
        Map<Long, McFlow> controlFlowMap = McFlowServiceHelper.batchGetMcStatus(modelId, domainId, bizModelId,
                scenarioId, yearId, periodId, entityDimId, entityIds, pcCurrencyNumber);
        // Each entity id keeps its key, and its McFlow is reduced to the status object it carries.
        return controlFlowMap.entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, v -> v.getValue().getMcFlowStatus()));
    }

    public static ResultBox updateMcCalculateStatus(Long modelId, Long domainId, Long bizModelId,
                                                    Long scenarioId, Long yearId, Long periodId,
                                                    Long entityDimId, Long entityId, String pcCurrencyNumber,
                                                    McFlowStatus status) {
        // Passes the status object straight to the helper with the period and entity coordinates;
        // the returned ResultBox is the helper's.
        return McFlowServiceHelper.updateMcCalculateStatus(modelId, domainId, bizModelId,
                scenarioId, yearId, periodId, entityDimId, entityId, pcCurrencyNumber, status);
    }

    @Override
    public String toString() {
        return "McFlowStatus{" +
                "convertCurrencyFlowMap=" + convertCurrencyFlowMap +
                ", endTime=" + endTime +
                ", beginTime=" + beginTime +
                ", pcChkStatus='" + pcChkStatus + '\'' +
                ", chkStatus='" + chkStatus + '\'' +
                ", mergeStatus='" + mergeStatus + '\'' +
                ", archiveStatus='" + archiveStatus + '\'' +
                ", convertFlow='" + convertFlow + '\'' +
                ", pcFlow='" + pcFlow + '\'' +
                ", ecFlow='" + ecFlow + '\'' +
                ", pcStatus='" + pcStatus + '\'' +
                ", pcAction='" + pcAction + '\'' +
                ", ecStatus='" + ecStatus + '\'' +
                ", ecAction='" + ecAction + '\'' +
                '}';
    }

    /**
     * 抵销状态
     */
    public McStatus getMergeStatus() {
        return new McStatus(this.mergeStatus);
    }

    /**
     * 控制检查
     */
    public McStatus getChkStatus() {
        return new McStatus(this.chkStatus);
    }

    /**
     * 单据检查状态
     */
    public McStatus getPcChkStatus() {
        return new McStatus(this.pcChkStatus);
    }

    /**
     * 计算状态
     */
    public McStatus getCalculate() {
        return new McStatus(this.ecStatus);
    }

    /**
     * 货币转换状态
     */
    public McStatus getConvert() {
        return new McStatus(this.pcStatus);
    }

    public McStatus getConvert(String currencyNumber) {
        // A currency absent from the map yields code "B" rather than a null code, so isNone is
        // false for it.
        return new McStatus(this.convertCurrencyFlowMap.getOrDefault(currencyNumber, "B"));
    }

    /**
     * 计算流程状态
     */
    public McStatus getFlow() {
        // Unlike the single-code getters, also carries ecAction, readable through getAction.
        return new McStatus(this.ecFlow, this.ecAction);
    }

    /**
     * 货币转换流程状态
     */
    public McStatus getPcFlow() {
        return new McStatus(this.pcFlow, this.pcAction);
    }

    public McStatus getConvertFlow() {
        return new McStatus(this.convertFlow);
    }

    public McStatus getArchive() {
        return new McStatus(this.archiveStatus);
    }

    /**
     * Stores the caller's map reference, so later changes the caller makes to that map show up
     * here.
     */
    public void setConvertCurrencyFlowMap(Map<String, String> convertCurrencyFlowMap) {
        this.convertCurrencyFlowMap = convertCurrencyFlowMap;
    }

    /**
     * Returns the stored map itself, not a copy.
     */
    public Map<String, String> getConvertCurrencyFlowMap() {
        return this.convertCurrencyFlowMap;
    }

}

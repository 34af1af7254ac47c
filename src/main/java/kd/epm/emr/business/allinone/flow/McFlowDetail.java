/*
 * Captures the flow state of one business model from an ec flow record, a pc flow record and a
 * list of currency-conversion records. The constructor copies status codes, times and modifier
 * names out of those records, using "B", null or "" when a record is null. It also derives an
 * overall convert status and a currency-to-status map from the conversion records. After that the
 * values are plain fields changed only through setters, and McFlow reads them to build the
 * combined statuses.
 */
package kd.epm.emr.business.allinone.flow;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.common.util.Pair;

public class McFlowDetail {
    /**
     * The key McFlow matches against its own bizModelId.
     */
    private long bizModelId;
    /**
     * 调整录入状态
     */
    private String adjustEntryStatus;
    private String mergeStatus;
    private String ecCalculateStatus;
    private String pcCalculateStatus;
    private String convertStatus;
    private DynamicObject ecData;
    private DynamicObject pcData;
    /**
     * Owned by this object; the constructor copies the given records into it instead of keeping
     * the caller's list.
     */
    private List<DynamicObject> allConvertData = new ArrayList<>(16);
    /**
     * Maps a currency number to the flow status of its conversion record.
     */
    private Map<String, String> convertCurrencyFlowMap = new HashMap<>(16);
    private String ecFlowStatus;
    private String pcFlowStatus;
    private Date beginTime;
    private Date endTime;
    private String modifier;
    private Date modifyTime;
    private String flowModifier;
    private Date flowModifyTime;
    private Pair<String, String> currencyPair;

    public String getConvertStatus() {
        return convertStatus;
    }

    public void setConvertStatus(String convertStatus) {
        this.convertStatus = convertStatus;
    }

    /**
     * allConvertData must not be null, because addAll and the stream below dereference it; an
     * empty list gives convert status "B" and an empty map.
     */
    public McFlowDetail(long bizModelId, DynamicObject ecFlowDyn, DynamicObject pcFlowDyn, Pair<String, String> currencyPair, List<DynamicObject> allConvertData) {
        this.bizModelId = bizModelId;
        this.currencyPair = currencyPair;
        this.ecData = ecFlowDyn;
        this.pcData = pcFlowDyn;
        // Merge status, times and modifiers come only from the ec record; the pc record supplies
        // only its calculate status and flow status.
        this.mergeStatus = ecFlowDyn != null ?ecFlowDyn.getString("mergestatus") :"B";
        this.ecCalculateStatus = ecFlowDyn != null ?ecFlowDyn.getString("calculatestatus") :"B";
        this.pcCalculateStatus = pcFlowDyn != null ?pcFlowDyn.getString("calculatestatus") :"B";
        this.ecFlowStatus = ecFlowDyn != null ?ecFlowDyn.getString("flowstatus") :"B";
        this.pcFlowStatus = pcFlowDyn != null ?pcFlowDyn.getString("flowstatus") :"B";
        this.beginTime = ecFlowDyn != null ? ecFlowDyn.getDate("begintime") : null;
        this.endTime = ecFlowDyn != null ? ecFlowDyn.getDate("endtime") : null;
        // The dotted key reads the name of the referenced modifier object rather than its id.
        this.modifier = ecFlowDyn != null ? ecFlowDyn.getString("modifier.name") : "";
        this.modifyTime = ecFlowDyn != null ? ecFlowDyn.getDate("modifytime") : null;
        this.flowModifier = ecFlowDyn != null ? ecFlowDyn.getString("flowmodifier.name") : "";
        this.flowModifyTime = ecFlowDyn != null ? ecFlowDyn.getDate("flowmodifytime") : null;

        this.allConvertData.addAll(allConvertData);

        // "C" if any conversion record has flow status "C", otherwise "B". Example: records with
        // statuses B and C give "C".
        convertStatus = "B";
        boolean isAny = allConvertData.stream().anyMatch(o -> "C".equals(o.getString("flowstatus")));
        if (isAny) {
            convertStatus = "C";
        }

        // With a repeated currency number the later record overwrites the earlier one. Example:
        // USD C then USD B leaves USD mapped to B, while convertStatus is still "C".
        allConvertData.forEach(data -> convertCurrencyFlowMap.put(data.getString("currencynumber"), data.getString("flowstatus")));
    }

    public DynamicObject getEcData() {
        return ecData;
    }

    public void setEcData(DynamicObject ecData) {
        this.ecData = ecData;
    }

    public DynamicObject getPcData() {
        return pcData;
    }

    public void setPcData(DynamicObject pcData) {
        this.pcData = pcData;
    }

    public List<DynamicObject> getAllConvertData() {
        return allConvertData;
    }

    /**
     * Replacing the list does not recompute convertStatus or the currency map.
     */
    public void setAllConvertData(List<DynamicObject> allConvertData) {
        this.allConvertData = allConvertData;
    }

    public Pair<String, String> getCurrencyPair() {
        return currencyPair;
    }

    public void setCurrencyPair(Pair<String, String> currencyPair) {
        this.currencyPair = currencyPair;
    }

    public String getAdjustEntryStatus() {
        return adjustEntryStatus;
    }

    public void setAdjustEntryStatus(String adjustEntryStatus) {
        this.adjustEntryStatus = adjustEntryStatus;
    }

    public String getMergeStatus() {
        return mergeStatus;
    }

    public void setMergeStatus(String mergeStatus) {
        this.mergeStatus = mergeStatus;
    }

    public String getEcCalculateStatus() {
        return ecCalculateStatus;
    }

    public void setEcCalculateStatus(String ecCalculateStatus) {
        this.ecCalculateStatus = ecCalculateStatus;
    }

    public String getPcCalculateStatus() {
        return pcCalculateStatus;
    }

    public void setPcCalculateStatus(String pcCalculateStatus) {
        this.pcCalculateStatus = pcCalculateStatus;
    }

    public String getEcFlowStatus() {
        return ecFlowStatus;
    }

    public void setEcFlowStatus(String ecFlowStatus) {
        this.ecFlowStatus = ecFlowStatus;
    }

    public String getPcFlowStatus() {
        return pcFlowStatus;
    }

    public void setPcFlowStatus(String pcFlowStatus) {
        this.pcFlowStatus = pcFlowStatus;
    }

    public Date getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(Date beginTime) {
        this.beginTime = beginTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public String getModifier() {
        return modifier;
    }

    public void setModifier(String modifier) {
        this.modifier = modifier;
    }

    public String getFlowModifier() {
        return flowModifier;
    }

    public void setFlowModifier(String flowModifier) {
        this.flowModifier = flowModifier;
    }

    public Date getFlowModifyTime() {
        return flowModifyTime;
    }

    public void setFlowModifyTime(Date flowModifyTime) {
        this.flowModifyTime = flowModifyTime;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public Map<String, String> getConvertCurrencyFlowMap() {
        return convertCurrencyFlowMap;
    }

    public void setConvertCurrencyFlowMap(Map<String, String> convertCurrencyFlowMap) {
        this.convertCurrencyFlowMap = convertCurrencyFlowMap;
    }

    /**
     * 是否同币
     */
    public boolean isSameCurrency() {
        // A null pair counts as not the same currency; a pair whose two values are both null
        // counts as the same, through Objects.equals.
        if (currencyPair != null) {
            return Objects.equals(currencyPair.p1, currencyPair.p2);
        }
        return false;
    }


}

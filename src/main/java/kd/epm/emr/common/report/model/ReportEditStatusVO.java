/*
 * Collects, for one model, scheme, main member and default currency, which templates are in each
 * report status, plus record-to-template links and the numbers of templates that have records. The
 * four ids are fixed at construction, and callers fill the collections through their getters.
 */
package kd.epm.emr.common.report.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** The edit status of one main-dimension member's reports in a report scheme: templates by report status. */
public class ReportEditStatusVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long modelId;
    private final Long rptSchemeId;
    private final Long inputMainMemId;
    private final Long defCurrencyId;
    /** Report record id to its template id. */
    private final Map<Long, Long> recordIdToTemMap = new LinkedHashMap<>(16);
    /**
     * This and the next four sets match the five ReportStatusEnum values by name. Nothing here
     * stops one template id from appearing in several of them.
     */
    private final Set<Long> unWeaveTemplates = new LinkedHashSet<>(16);
    private final Set<Long> weavingTemplates = new LinkedHashSet<>(16);
    private final Set<Long> completeTemplates = new LinkedHashSet<>(16);
    private final Set<Long> commitTemplates = new LinkedHashSet<>(16);
    private final Set<Long> backTemplates = new LinkedHashSet<>(16);
    /**
     * Holds template numbers as strings, while the status sets hold template ids.
     */
    private final Set<String> hasRecordTemNums = new LinkedHashSet<>(16);

    public ReportEditStatusVO(Long modelId, Long rptSchemeId, Long inputMainMemId, Long defCurrencyId) {
        this.modelId = modelId;
        this.rptSchemeId = rptSchemeId;
        this.inputMainMemId = inputMainMemId;
        this.defCurrencyId = defCurrencyId;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getRptSchemeId() {
        return rptSchemeId;
    }

    public Long getInputMainMemId() {
        return inputMainMemId;
    }

    public Long getDefCurrencyId() {
        return defCurrencyId;
    }

    public Map<Long, Long> getRecordIdToTemMap() {
        // All the collection getters return the live collections, which is how this object is
        // filled.
        return recordIdToTemMap;
    }

    public Set<Long> getUnWeaveTemplates() {
        return unWeaveTemplates;
    }

    public Set<Long> getWeavingTemplates() {
        return weavingTemplates;
    }

    public Set<Long> getCompleteTemplates() {
        return completeTemplates;
    }

    public Set<Long> getCommitTemplates() {
        return commitTemplates;
    }

    public Set<Long> getBackTemplates() {
        return backTemplates;
    }

    /** Numbers of the templates that already have a report record. */
    public Set<String> getHasRecordTemNums() {
        return hasRecordTemNums;
    }
}

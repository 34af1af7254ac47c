/*
 * Keeps what one open report tab needs: its template, the record members it filters on, and the
 * page cache keys written for it. Callers add filters and cache keys as the tab is used, and
 * equality depends on the tab key alone.
 */
package kd.epm.emr.common.report.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.epm.emr.common.template.ReportRecordDimMember;

/**
 * One open report tab: its key, template, the record members it filters on, and the page cache keys
 * written for it (removed when the tab's data is cleared). Two tabs are equal when their keys are.
 */
public class ReportTabInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String tabKey;
    private final Long templateId;
    private boolean selected;
    /**
     * Keyed by dimension number in insertion order; putting the same dimension again replaces its
     * member.
     */
    private final Map<String, ReportRecordDimMember> filters = new LinkedHashMap<>(8);
    /**
     * Insertion-ordered, so cleanup visits keys in the order they were written.
     */
    private final Set<String> cacheKeySet = new LinkedHashSet<>(16);

    public ReportTabInfo(String tabKey, Long templateId) {
        this.tabKey = tabKey;
        this.templateId = templateId;
    }

    public String getTabKey() {
        return tabKey;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void putFilter(String dimNumber, ReportRecordDimMember member) {
        filters.put(dimNumber, member);
    }

    public Map<String, ReportRecordDimMember> getFilters() {
        return filters;
    }

    /** Records (isAdd) or forgets a page cache key written for this tab. */
    public void updatePageCacheKey(String key, boolean isAdd) {
        // Adding a key already present and removing a key that is absent both change nothing.
        if (isAdd) {
            cacheKeySet.add(key);
        } else {
            cacheKeySet.remove(key);
        }
    }

    public Set<String> getCacheKeySet() {
        return cacheKeySet;
    }

    @Override
    public boolean equals(Object o) {
        // Compares only tabKey; template, selection, filters and cache keys are ignored. Two tabs
        // with null keys are equal.
        return this == o || (o instanceof ReportTabInfo && Objects.equals(tabKey, ((ReportTabInfo) o).tabKey));
    }

    @Override
    public int hashCode() {
        // Matches equals and uses only the final key, so a tab's hash stays the same while its
        // other state changes.
        return Objects.hashCode(tabKey);
    }
}

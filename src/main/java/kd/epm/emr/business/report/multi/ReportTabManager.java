/*
 * Holds the ordered list of open report tabs for a page and is serialized whole into the page
 * cache. Tabs are added with duplicate checks, looked up by key or template id, selected one at a
 * time and removed by key. Lookups scan from the front, except getLastTabKey, which scans from the
 * back.
 */
package kd.epm.emr.business.report.multi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.epm.emr.common.report.model.ReportTabInfo;
import kd.epm.epbs.common.util.StringUtils;

public class ReportTabManager implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<ReportTabInfo> tabs = new ArrayList<>();

    public boolean addReportTabInfo(ReportTabInfo t) {
        // Duplicates are found by ReportTabInfo equality through contains.
        if (tabs.contains(t)) {
            return false;
        }
        return tabs.add(t);
    }

    public boolean addReportTabInfo4List(ReportTabInfo t) {
        // True only when addReportTab returned an empty string, meaning the tab was added.
        return StringUtils.isEmpty(addReportTab(t));
    }

    /**
     * 添加tab。对"|"分隔的tab key，前两段相同视为同一页，返回已存在的tab key；添加成功返回空串
     */
    public String addReportTab(ReportTabInfo t) {
        // For example, "a|b|x" matches an existing "a|b|y", so "a|b|y" is returned and nothing is
        // added. A key with fewer than two segments, such as "a", falls through to the equality
        // check in addReportTabInfo.
        String[] splitArr = t.getTabKey().split("\\|");
        if (splitArr.length >= 2) {
            for (ReportTabInfo tabInfo : tabs) {
                String[] splitArr1 = tabInfo.getTabKey().split("\\|");
                if (splitArr1.length >= 2 && splitArr1[0].equals(splitArr[0]) && splitArr1[1].equals(splitArr[1])) {
                    return tabInfo.getTabKey();
                }
            }
            tabs.add(t);
            //没有匹配上，添加
        } else if (!addReportTabInfo(t)) {
            return t.getTabKey();
        }
        return "";
    }

    public ReportTabInfo searchTab(String tabKey) {
        for (ReportTabInfo t : tabs) {
            // tabKey must not be null, or equals throws a NullPointerException.
            if (tabKey.equals(t.getTabKey())) {
                return t;
            }
        }
        return null;
    }

    public void releaseAll() {
        tabs.clear();
    }

    public void releaseByKey(String key) {
        // Only the first tab with the matching key is removed.
        int index = -1;
        for (int i = 0; i < tabs.size(); i++) {
            ReportTabInfo tab = tabs.get(i);
            if (tab.getTabKey().equals(key)) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            tabs.remove(index);
        }
    }

    /**
     * Returns the key of the last tab whose key differs from the given one. For example, with tabs
     * A, B, C: key C gives B and key B gives C. Returns null when the list is empty or every tab
     * has that key.
     */
    public String getLastTabKey(String key) {
        for (int i = tabs.size() - 1; i >= 0; i--) {
            ReportTabInfo tab = tabs.get(i);
            String currentKey = tab.getTabKey();
            if (!tab.getTabKey().equals(key)) {
                return currentKey;
            }
        }
        return null;
    }


    public Iterator<ReportTabInfo> iterator() {
        return tabs.iterator();
    }

    public int getTabCount() {
        return tabs.size();
    }

    public void setSelectReportTabInfo(String tabKey) {
        // Each tab is selected only if its key matches and is deselected otherwise, so at most the
        // tabs sharing that key stay selected.
        tabs.forEach(e -> e.setSelected(e.getTabKey().equals(tabKey)));
    }

    public ReportTabInfo getCurrSelectReportTabInfo() {
        for (ReportTabInfo tab : tabs) {
            if (tab.isSelected()) {
                return tab;
            }
        }
        return null;
    }

    public ReportTabInfo getFirstReportTabInfo() {
        return tabs.isEmpty() ? null : tabs.get(0);
    }

    /**
     * Falls back to the first tab when templateId is null or nothing matches, so this returns null
     * only for an empty list.
     */
    public ReportTabInfo searchTabByTemplateId(Object templateId) {
        if (templateId != null) {
            for (ReportTabInfo tab : tabs) {
                if (templateId.equals(tab.getTemplateId())) {
                    return tab;
                }
            }
        }
        return this.getFirstReportTabInfo();
    }

    /**
     * Returns the list itself, not a copy, so changes to it change the manager.
     */
    public List<ReportTabInfo> getTabs() {
        return tabs;
    }
}

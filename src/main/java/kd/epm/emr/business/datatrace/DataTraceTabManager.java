/*
 * Keeps the open data-trace tabs in insertion order and looks them up, removes them or picks a
 * neighbour by key. addTab treats keys containing '|' specially: two such keys with equal first
 * and second segments count as the same tab.
 */
package kd.epm.emr.business.datatrace;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

public class DataTraceTabManager implements Serializable {
	
	private static final long serialVersionUID = -2338628172569797364L;

	private List<DataTraceTabInfo> tabs;
	
	public DataTraceTabManager() {
		// Starts empty; tabs stay in the order they were added.
		tabs = new ArrayList<DataTraceTabInfo>();
	}
	
	/**
	 * Appends without any duplicate check.
	 */
	public boolean addReportTabInfo(DataTraceTabInfo t) {
		return tabs.add(t);
	}
	
	/**
	 * 添加签，若冲突，则返回冲突签的key，否则返回空串
	 * @param t 签信息
	 * @return 冲突签的key或空串
	 */
	public String addTab(DataTraceTabInfo t) {
		// For keys with at least two '|' segments, an existing tab whose first two segments match
		// is a conflict and the new tab is not added. For example, adding "a|b|2" while "a|b|1" is
		// open returns "a|b|1".
		String[] splitArr = t.getTabKey().split("\\|");
		if(splitArr.length >= 2){
			for(DataTraceTabInfo tabInfo : tabs) {
				// Existing tabs whose keys have fewer than two segments never count as a conflict.
				String[] splitArr1 = tabInfo.getTabKey().split("\\|");
				if(splitArr1.length >= 2 && splitArr1[0].equals(splitArr[0]) && splitArr1[1].equals(splitArr[1])){
					return tabInfo.getTabKey();
				}
			}
			tabs.add(t);
		}else {
			// Keys with fewer segments are appended without a check; ArrayList.add always returns
			// true, so this branch returns "".
			if(!addReportTabInfo(t)){
				return t.getTabKey();
			}
		}
		return "";
	}
	
	/**
	 * Returns the first tab whose key equals tabKey, or null when there is none.
	 */
	public DataTraceTabInfo searchTab(String tabKey) {
		for(DataTraceTabInfo t : tabs) {
			if(tabKey.equals(t.getTabKey())){
				return t;
			}
		}
		
		return null;
	}
	
	/**
	 * 释放指定key所在签
	 * @param key
	 */
	public void releaseByKey(String key) {
		// Removes only the first tab with a matching key; when none matches, the list is left
		// unchanged.
		int index = -1;
		for(int i = 0; i < tabs.size(); i++) {
			DataTraceTabInfo tab = tabs.get(i);
			if(tab.getTabKey().equals(key)) {
				index = i;
				break;
			}
		}
		
		if(index >= 0) {
			tabs.remove(index);
		}
	}
	
	/**
	 * 获取最后一个key不等于指定key的签的key
	 * @param key
	 */
	public String getLastTabKey(String key) {
		// Scans from the newest tab backwards; for keys [a, b, c] and key "c" it returns "b". It
		// returns null when the list is empty or every tab has that key.
		for(int i = tabs.size() - 1; i >= 0; i--) {
			DataTraceTabInfo tab = tabs.get(i);
			String currentKey = tab.getTabKey();
			if(!tab.getTabKey().equals(key)) {
				return currentKey;
			}
		}
		
		return null;
	}
	
	/**
	 * 获取迭代器
	 */
	public Iterator<DataTraceTabInfo> iterator() {
		// Iterates the live list, so removing through this iterator removes tabs from the manager.
		return tabs.iterator();
	}
	
	/**
	 * 获取签数量
	 */
	public int getTabCount() {
		return tabs.size();
	}

	public List<String> getAllTabKeys() {
		return tabs.stream().map(DataTraceTabInfo::getTabKey).collect(Collectors.toList());
	}
}

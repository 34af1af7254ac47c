/*
 * In-memory IPageCache over a HashMap, for code that needs a page cache without one. There is no
 * page id, and expiry, saveChanges and batchRemove do nothing. Big-object methods use the same map
 * as plain entries, so a key put either way is read back by both.
 */
package kd.epm.emr.business.report.cache;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IPageCache;

public class  NoPluginCache implements IPageCache {

	private Map<String, String> cacheMap = new HashMap<>(16);

	public String getPageId() {
		return null;
	}

	@Override
	public void put(String keyName, String value) {
		this.cacheMap.put(keyName, value);
	}

	public void put(Map<String, String> map) {
		this.cacheMap.putAll(map);
	}

	@Override
	public String get(String keyName) {
		return this.cacheMap.get(keyName);
	}

	@Override
	public void remove(String keyName) {
		this.cacheMap.remove(keyName);
	}

	public void expireAfter(int seconds) {

	}

	@Override
	public Map<String, String> getAll() {
		// Returns the backing map itself, so changes made through it change the cache.
		return this.cacheMap;
	}

	@Override
	public void putBigObject(String key, String value) {
		// A null value removes the key rather than storing null.
		if (value == null) {
			this.cacheMap.remove(key);
		} else {
			this.cacheMap.put(key, value);
		}
	}

	public String getBigObject(String key) {
		return this.cacheMap.get(key);
	}

	public void removeBigObject(String key) {
		this.cacheMap.remove(key);
	}

	public void saveChanges() {

	}

	public void batchRemove(List<String> list) {

	}
}

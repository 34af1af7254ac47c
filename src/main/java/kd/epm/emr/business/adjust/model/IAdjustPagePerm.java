/*
 * Keeps a page's data permission and mutex-lock flag as strings in the page cache that
 * implementers provide through getPageCache.
 */
package kd.epm.emr.business.adjust.model;

import kd.bos.form.IPageCache;
import kd.epm.epbs.common.enums.DataPermValEnum;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 统一基础上下文，用于业务单据操作上下文权限信息
 */
public interface IAdjustPagePerm {

	String SIGN_DATAPERM = "dataperm";
	String SIGN_MUTEXLOCKED = "MutexLocked";

	default void setDataPerm(DataPermValEnum dataPerm) {
		this.getPageCache().put(SIGN_DATAPERM, Integer.toString(dataPerm.getVal()));
	}

	default DataPermValEnum getDataPerm() {
		// With nothing cached, the permission defaults to WRITE. Otherwise the stored integer from
		// getVal is parsed back with indexofVal.
		String dataperm = this.getPageCache().get(SIGN_DATAPERM);
		return StringUtils.isEmpty(dataperm) ? DataPermValEnum.WRITE
				: DataPermValEnum.indexofVal(Integer.parseInt(dataperm));
	}

	default void setMutexLocked(boolean isLocked) {
		this.getPageCache().put(SIGN_MUTEXLOCKED, isLocked ? "1" : "0");
	}

	default boolean isMutexLocked() {
		// Only "1" means locked, so an absent value reads as unlocked.
		return "1".equals(this.getPageCache().get(SIGN_MUTEXLOCKED));
	}

	IPageCache getPageCache();
}

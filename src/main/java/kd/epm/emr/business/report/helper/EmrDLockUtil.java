/*
 * Coordinates report access in two ways. Open-report and open-while-saving flags are kept as
 * entries in AppCacheServiceHelper, and a DLock is held around an operation on one report entity.
 * A flag counts as set while its key has a value: lock puts true, try returns true when no value
 * exists, and unlock removes the entry.
 */
package kd.epm.emr.business.report.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.epm.epbs.common.cache.helper.AppCacheServiceHelper;

/**
 * @ClassName EmrDLockUtil
 * @Description 分布式锁工具
 **/
public class EmrDLockUtil {
	public static long REPORTENTITYWAITTIME = 5000L;


	public static String OPENREPORT = "EMRDU.OR";
	public static String CAN = "EMRDU.CAN";
	public static String OPENREPORTWHENSAVE = "EMRDU.ORWS";


	public static void lockOpenReport(String key) {
		AppCacheServiceHelper.put(OPENREPORT + key,true);
	}

	public static boolean tryOpenReport(String key) {
		return AppCacheServiceHelper.get(OPENREPORT + key) == null;
	}

	public static void canUnlockOpenReport(String key) {
		// Writes a separate flag under the prefix "EMRDU.CAN" followed by "EMRDU.OR" and the key;
		// it does not touch the open-report flag itself.
		AppCacheServiceHelper.put(CAN + OPENREPORT + key,true);
	}

	public static void unLockOpenReport(String key) {
		AppCacheServiceHelper.remove(OPENREPORT + key);

	}


	public static void lockOpenReportWhenSave(String key) {
		AppCacheServiceHelper.put(OPENREPORTWHENSAVE + key,true);
	}
	public static boolean tryOpenReportWhenSave(String key) {
		return AppCacheServiceHelper.get(OPENREPORTWHENSAVE + key) == null;
	}

	public static void unLockOpenReportWhenSave(String key) {
		AppCacheServiceHelper.remove(OPENREPORTWHENSAVE + key);
	}





	public static final String REPORT_LOCK_SEPARATE = "/";

	/**
	 * 获取报表分布式锁后执行操作
	 * @param modelId
	 * @param memIdMap
	 * @param operation
	 */
	public static void lockReportEntity(Object modelId, LinkedHashMap<String, Long> memIdMap, Consumer<DLock> operation) {
		String reportLock = getReportLockKey(modelId, memIdMap);
		DLock lock = DLock.create(reportLock).fastMode();
		// If the lock is not obtained within REPORTENTITYWAITTIME, the operation is skipped with
		// no error. Any exception from the operation is rethrown as a KDBizException carrying only
		// its message, after unlock has run in finally.
		if (lock.tryLock(REPORTENTITYWAITTIME)) {
			try {
				operation.accept(lock);
			} catch (Exception e) {
				throw new KDBizException(e.getMessage());
			} finally {
				lock.unlock();
			}
		}
	}

	public static String getReportLockKey(Object modelId, LinkedHashMap<String, Long> memIdMap) {
		// Joins "emr", "reportLock", the model id and each map value with "/", in the
		// LinkedHashMap's insertion order; map keys are ignored. Example: model 7 with
		// {entity=101, period=202} gives "emr/reportLock/7/101/202".
		List<String> list = new ArrayList<>(16);
		list.add("emr");
		list.add("reportLock");
		list.add(modelId + "");
		memIdMap.forEach((k,v) -> {
			list.add(v + "");
		});
		return String.join(REPORT_LOCK_SEPARATE, list);
	}
}

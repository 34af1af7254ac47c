// Stand-in for the host platform: network mutex on one data object per operation (group "op_" + operation key).
package kd.epm.epbs.common.util;

import java.io.IOException;
import java.util.Map;

import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexFactory;

public class MutexServiceHelper {
    public static boolean request(String id, String entityKey, String opKey) {
        try (DataMutex mutex = MutexFactory.createDataMutex()) {
            return mutex.require(id, "op_" + opKey, entityKey, opKey, true);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Map<String, String> getLockInfo(String id, String entityKey, String opKey) {
        try (DataMutex mutex = MutexFactory.createDataMutex()) {
            return mutex.getLockInfo(id, "op_" + opKey, entityKey);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}

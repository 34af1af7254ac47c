/*
 * Serializable record of one held mutex lock: the object, group, entity and operation it covers,
 * and the user, client, session and time that took it. The Redis locker stores it
 * Base64-serialized as a cache value and deserializes it when listing locks. The Jackson
 * annotations fix the field names used when it is written as JSON.
 */
package kd.epm.emr.business.adjust.lock;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class EmrMutexLockDataInfo implements Serializable {
    /**
     * Fixed so entries already serialized in the cache stay readable; changing it makes
     * deserializing them fail.
     */
    private static final long serialVersionUID = -7133002746090817808L;
    private String dataObjId;
    private String groupId;
    private String entityNumber;
    @JsonProperty("opkey")
    private String operationKey;
    @JsonProperty("userid")
    private String userId;
    /**
     * Epoch milliseconds as text when built by the Redis locker.
     */
    private String lockedTime;
    private String client;
    @JsonProperty("GLOBALSESSION")
    private String globalSession;

    /**
     * The entityKey argument is stored as entityNumber.
     */
    public EmrMutexLockDataInfo(String dataObjId, String entityKey, String groupId, String operationKey) {
        this.dataObjId = dataObjId;
        this.entityNumber = entityKey;
        this.groupId = groupId;
        this.operationKey = operationKey;
    }

    public String getDataObjId() {
        return dataObjId;
    }

    public void setDataObjId(String dataObjId) {
        this.dataObjId = dataObjId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getLockedTime() {
        return lockedTime;
    }

    public void setLockedTime(String lockedTime) {
        this.lockedTime = lockedTime;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getGlobalSession() {
        return globalSession;
    }

    public void setGlobalSession(String globalSession) {
        this.globalSession = globalSession;
    }
}

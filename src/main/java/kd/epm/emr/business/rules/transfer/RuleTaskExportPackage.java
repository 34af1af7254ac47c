/*
 * Mutable holder for one export of rule tasks: string header fields (file type, version, export
 * time, checksum), a task count, the list of RuleTaskEntity items and a nested id map. Every field
 * is only read and written through a plain getter and setter, with no checks or derived values.
 * Whatever builds or reads the package must fill the fields consistently.
 */
package kd.epm.emr.business.rules.transfer;

import java.util.List;
import java.util.Map;

import kd.epm.emr.business.rules.ruletask.models.RuleTaskEntity;

/**
 * 规则方案导出包结构
 */
public class RuleTaskExportPackage {

    private String fileType;
    private String exportVersion;
    private String exportTime;
    private String checksum;
    /**
     * Set on its own, apart from tasks; nothing in this class keeps it equal to tasks.size().
     */
    private int taskCount;
    private List<RuleTaskEntity> tasks;
    private Map<String, Map<String, String>> idMapping;

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getExportVersion() {
        return exportVersion;
    }

    public void setExportVersion(String exportVersion) {
        this.exportVersion = exportVersion;
    }

    public String getExportTime() {
        return exportTime;
    }

    public void setExportTime(String exportTime) {
        this.exportTime = exportTime;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public int getTaskCount() {
        return taskCount;
    }

    public void setTaskCount(int taskCount) {
        this.taskCount = taskCount;
    }

    public List<RuleTaskEntity> getTasks() {
        return tasks;
    }

    public void setTasks(List<RuleTaskEntity> tasks) {
        this.tasks = tasks;
    }

    /**
     * Returns the stored map itself, so a caller that changes it changes this package's contents.
     */
    public Map<String, Map<String, String>> getIdMapping() {
        return idMapping;
    }

    public void setIdMapping(Map<String, Map<String, String>> idMapping) {
        this.idMapping = idMapping;
    }
}

/*
 * Serializable record of one generated export file: the task that produced it, its name and
 * storage path, whether it was downloaded, and who created it and when.
 */
package kd.epm.emr.business.report.export;

import java.io.Serializable;
import java.util.Date;

/**
 * 导出生成的一个文件（对应 emr_export_file 一行）
 */
public class ExportResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Primitive long, so an unset task id reads as 0 rather than null.
     */
    private long taskId;
    private String fileName;
    private String filePath;
    /**
     * False until setDownload(true) is called.
     */
    private boolean download;
    private long createId;
    /**
     * Held by reference: the Date passed in and the one returned are the same object, so changing
     * that object changes this record.
     */
    private Date createTime;

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public boolean isDownload() {
        return download;
    }

    public void setDownload(boolean download) {
        this.download = download;
    }

    public long getCreateId() {
        return createId;
    }

    public void setCreateId(long createId) {
        this.createId = createId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}

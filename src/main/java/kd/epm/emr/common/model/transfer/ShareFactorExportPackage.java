/*
 * Carries one share factor export in the same shape as the rule export, with factors in place of
 * rules. It holds the header text, the factors, their IdMappings and the checksum text, all as
 * plain fields with no logic.
 */
package kd.epm.emr.common.model.transfer;

import java.util.ArrayList;
import java.util.List;

/**
 * The share factor transfer file: file type and version, export time, the factors, the ids they refer to, and a checksum.
 */
public class ShareFactorExportPackage {

    private String fileType;
    private String exportVersion;
    private String exportTime;
    /**
     * Stored as given; nothing here computes or checks it.
     */
    private String checksum;
    /**
     * Starts empty; setFactors keeps the list it is given, null included.
     */
    private List<ShareFactorBean> factors = new ArrayList<>();
    /**
     * Starts as an empty IdMappings with non-null lists; setIdMappings stores null if it is given
     * null.
     */
    private IdMappings idMappings = new IdMappings();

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

    public List<ShareFactorBean> getFactors() {
        return factors;
    }

    public void setFactors(List<ShareFactorBean> factors) {
        this.factors = factors;
    }

    public IdMappings getIdMappings() {
        return idMappings;
    }

    public void setIdMappings(IdMappings idMappings) {
        this.idMappings = idMappings;
    }
}

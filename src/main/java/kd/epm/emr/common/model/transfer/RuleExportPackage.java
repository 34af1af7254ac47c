/*
 * Carries one rule export: the header text fields, the exported rules, the IdMappings of
 * everything they refer to, and the checksum text. Nothing is computed here; the fields hold
 * whatever the exporter sets.
 */
package kd.epm.emr.common.model.transfer;

import java.util.ArrayList;
import java.util.List;
import kd.epm.epbs.business.rules.models.RuleBean;

/**
 * The rule transfer file: file type and version, export time, the rules, the ids they refer to, and a SHA-256 checksum over rules and ids.
 */
public class RuleExportPackage {

    private String fileType;
    private String exportVersion;
    /**
     * Kept as text; this class imposes no time format.
     */
    private String exportTime;
    private String checksum;
    /**
     * Starts empty; setRules keeps the list it is given, null included, unlike the IdMappings
     * setters.
     */
    private List<RuleBean> rules = new ArrayList<>();
    /**
     * Starts as an empty IdMappings whose lists are all non-null; setIdMappings stores null if it
     * is given null.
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

    public List<RuleBean> getRules() {
        return rules;
    }

    public void setRules(List<RuleBean> rules) {
        this.rules = rules;
    }

    public IdMappings getIdMappings() {
        return idMappings;
    }

    public void setIdMappings(IdMappings idMappings) {
        this.idMappings = idMappings;
    }
}

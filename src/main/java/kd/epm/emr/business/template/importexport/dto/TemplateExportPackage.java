/*
 * Root object of the export JSON, holding a version string, the exported templates, business model
 * snapshots keyed by model code and referenced dimension properties keyed by dimension code.
 * Jackson maps it field by field through the getters and setters and skips unknown top-level keys
 * on import.
 */
package kd.epm.emr.business.template.importexport.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 模板导出包 - 包含多个模板、业务模型快照和引用维度
 * 
 * JSON 格式：
 * {
 * "version": "...",
 * "templates": [TemplateMainData, ...],
 * "bizModelSnapshots": {"modelNumber1": BizModelSnapshotData, ...},
 * "refDimProperties": {"dimNumber1": ["prop1",
 * "prop2"], ...}
 * }
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TemplateExportPackage {

    /** 导出版本号 */
    private String version;

    /** 模板列表 */
    private List<TemplateMainData> templates;

    /** 业务模型结构快照（Map<modelNumber, snapshot>） */
    private Map<String, BizModelSnapshotData> bizModelSnapshots;

    /** 引用维度属性快照（Map<dimNumber, Set<propNumber>>） */
    private Map<String, Set<String>> refDimProperties;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public List<TemplateMainData> getTemplates() {
        return templates;
    }

    public void setTemplates(List<TemplateMainData> templates) {
        this.templates = templates;
    }

    public Map<String, BizModelSnapshotData> getBizModelSnapshots() {
        return bizModelSnapshots;
    }

    public void setBizModelSnapshots(Map<String, BizModelSnapshotData> bizModelSnapshots) {
        this.bizModelSnapshots = bizModelSnapshots;
    }

    /**
     * Each dimension code maps to the set of property codes referenced for it, so a property
     * listed twice is stored once.
     */
    public Map<String, Set<String>> getRefDimProperties() {
        return refDimProperties;
    }

    public void setRefDimProperties(Map<String, Set<String>> refDimProperties) {
        this.refDimProperties = refDimProperties;
    }
}

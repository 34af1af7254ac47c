/*
 * Carries one file's parsed templates together with the code-to-id caches that successive import
 * stages fill in and read. The file name and template list are fixed at construction. Every cache
 * starts as an empty HashMap, so a getter returns null only after its setter was given null.
 * Getters return the live maps, so one stage adds entries in place and later stages see them.
 */
package kd.epm.emr.business.template.importexport.dto;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 模板导入包 - 用于批量导入时在多个处理阶段之间传递上下文数据
 * 
 * 该类封装了导入过程中需要共享的缓存数据。
 *
 */
public class TemplateImportPackage {

    // ========== 基础数据 ==========

    /** 源文件名 */
    private final String fileName;

    /** 原始模板数据列表 */
    private final List<TemplateMainData> templates;

    // ========== 编码到ID的缓存 ==========

    /** 业务域编码到ID的映射 */
    private Map<String, Long> bizDomainCodeToId;

    /** 业务模型编码到ID的映射 */
    private Map<String, Long> bizModelCodeToId;

    /** 业务模型字段编码到ID的映射，Map<bizModelCode, Map<fieldCode, fieldId>> */
    private Map<String, Map<String, Long>> bizModelFieldCodeToId;

    /** 维度属性编码到ID的映射，Map<dimCode, Map<propCode, propId>> */
    private Map<String, Map<String, Long>> dimPropCodeToId;

    /** 维度编码到ID的映射 */
    private Map<String, Long> dimCodeToId;

    /** 视图编码到ID的映射，Map<dimCode, Map<viewCode, viewId>> */
    private Map<String, Map<String, Long>> viewCodeToId;

    /** 成员编码到ID的映射，Map<dimCode, Map<memberCode, memberId>> */
    private Map<String, Map<String, Long>> memberCodeToId;

    /** 额外的业务模型维度编码集合，Map<bizModelId, Set<dimCode>> */
    private Map<Long, Set<String>> extraBizModelDims;

    // ========== 构造函数 ==========

    /**
     * 创建导入包
     *
     * @param fileName  源文件名
     * @param templates 原始模板数据列表
     */
    public TemplateImportPackage(String fileName, List<TemplateMainData> templates) {
        this.fileName = fileName;
        // The list is kept as passed, not copied.
        this.templates = templates;
        this.bizDomainCodeToId = new HashMap<>();
        this.bizModelCodeToId = new HashMap<>();
        // Only the outer maps are created here; the per-model and per-dimension inner maps must be
        // created by whoever fills them. A lookup goes outer key first, e.g.
        // memberCodeToId.get(dimCode).get(memberCode) gives the member id.
        this.bizModelFieldCodeToId = new HashMap<>();
        this.dimPropCodeToId = new HashMap<>();
        this.dimCodeToId = new HashMap<>();
        this.viewCodeToId = new HashMap<>();
        this.memberCodeToId = new HashMap<>();
        // Unlike the other caches this one is keyed by business model id rather than code, mapping
        // each id to a set of dimension codes.
        this.extraBizModelDims = new HashMap<>();
    }

    // ========== Getters ==========

    public String getFileName() {
        return fileName;
    }

    public List<TemplateMainData> getTemplates() {
        return templates;
    }

    // ========== 缓存访问器 ==========

    public Map<String, Long> getBizDomainCodeToId() {
        return bizDomainCodeToId;
    }

    /**
     * Replacing a map here drops every entry that earlier stages put into the previous one.
     */
    public void setBizDomainCodeToId(Map<String, Long> bizDomainCodeToId) {
        this.bizDomainCodeToId = bizDomainCodeToId;
    }

    public Map<String, Long> getBizModelCodeToId() {
        return bizModelCodeToId;
    }

    public void setBizModelCodeToId(Map<String, Long> bizModelCodeToId) {
        this.bizModelCodeToId = bizModelCodeToId;
    }

    public Map<String, Map<String, Long>> getBizModelFieldCodeToId() {
        return bizModelFieldCodeToId;
    }

    public void setBizModelFieldCodeToId(Map<String, Map<String, Long>> bizModelFieldCodeToId) {
        this.bizModelFieldCodeToId = bizModelFieldCodeToId;
    }

    public Map<String, Map<String, Long>> getDimPropCodeToId() {
        return dimPropCodeToId;
    }

    public void setDimPropCodeToId(Map<String, Map<String, Long>> dimPropCodeToId) {
        this.dimPropCodeToId = dimPropCodeToId;
    }

    public Map<String, Long> getDimCodeToId() {
        return dimCodeToId;
    }

    public void setDimCodeToId(Map<String, Long> dimCodeToId) {
        this.dimCodeToId = dimCodeToId;
    }

    /**
     * Views and members are nested per dimension, so the same code under two dimensions resolves
     * to two separate ids.
     */
    public Map<String, Map<String, Long>> getViewCodeToId() {
        return viewCodeToId;
    }

    public void setViewCodeToId(Map<String, Map<String, Long>> viewCodeToId) {
        this.viewCodeToId = viewCodeToId;
    }

    public Map<String, Map<String, Long>> getMemberCodeToId() {
        return memberCodeToId;
    }

    public void setMemberCodeToId(Map<String, Map<String, Long>> memberCodeToId) {
        this.memberCodeToId = memberCodeToId;
    }

    public Map<Long, Set<String>> getExtraBizModelDims() {
        return extraBizModelDims;
    }

    public void setExtraBizModelDims(Map<Long, Set<String>> extraBizModelDims) {
        this.extraBizModelDims = extraBizModelDims;
    }
}

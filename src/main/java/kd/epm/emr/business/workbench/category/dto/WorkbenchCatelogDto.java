/*
 * Carries one workbench catalog between layers as a plain serializable bean: its identity fields,
 * its parent and model, how it is shown, and three separate lists of linked items. No member holds
 * logic. Every getter returns the stored field itself and every setter overwrites it, so the bean
 * is only as consistent as the code that fills it.
 */
package kd.epm.emr.business.workbench.category.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A workbench catalog with its linked reports. The relation lists start empty, never null.
 */
public class WorkbenchCatelogDto implements Serializable {

    /**
     * Kept fixed so that serialized instances stay readable while the field set changes only
     * compatibly.
     */
    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    /**
     * The parent id and parentName below are set independently, so nothing keeps the name in step
     * with the id.
     */
    private Long parentId;
    private String parentName;
    private Long modelId;
    private String displayType;
    private String instruction;
    /**
     * The three lists share one element type and are told apart only by which list holds a
     * relation; each field starts as its own empty ArrayList.
     */
    private List<WorkbenchCatelogReportRelation> reportRelationList = new ArrayList<>();
    private List<WorkbenchCatelogReportRelation> reportQueryRelationList = new ArrayList<>();
    private List<WorkbenchCatelogReportRelation> fidmReportRelationList = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getDisplayType() {
        return displayType;
    }

    public void setDisplayType(String displayType) {
        this.displayType = displayType;
    }

    public String getInstruction() {
        return instruction;
    }

    public void setInstruction(String instruction) {
        this.instruction = instruction;
    }

    /**
     * Returns the held list itself, not a copy, so adding to the result changes this DTO directly.
     */
    public List<WorkbenchCatelogReportRelation> getReportRelationList() {
        return reportRelationList;
    }

    /**
     * Stores the caller's reference without copying, so later changes the caller makes to that
     * list show through here.
     */
    public void setReportRelationList(List<WorkbenchCatelogReportRelation> reportRelationList) {
        this.reportRelationList = reportRelationList;
    }

    public List<WorkbenchCatelogReportRelation> getReportQueryRelationList() {
        return reportQueryRelationList;
    }

    public void setReportQueryRelationList(List<WorkbenchCatelogReportRelation> reportQueryRelationList) {
        this.reportQueryRelationList = reportQueryRelationList;
    }

    public List<WorkbenchCatelogReportRelation> getFidmReportRelationList() {
        return fidmReportRelationList;
    }

    public void setFidmReportRelationList(List<WorkbenchCatelogReportRelation> fidmReportRelationList) {
        this.fidmReportRelationList = fidmReportRelationList;
    }
}

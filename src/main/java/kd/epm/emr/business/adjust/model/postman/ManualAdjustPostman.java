/*
 * Postman for manual adjustment documents. Besides the base ids, it adds process, scene, fiscal
 * year, period, subject type, belonging subject and a link flag. The model constructor copies
 * these from an AdjustManualModel and stores name, entry source, balance type, link create type
 * and catalog id in the base property map. The no-arg constructor leaves everything at defaults so
 * it can be filled through setters. Neither constructor sets pkId, so it stays 0 with status
 * ADDNEW unless changed.
 */
package kd.epm.emr.business.adjust.model.postman;

import java.io.Serializable;

import kd.epm.emr.business.adjust.model.AdjustManualModel;

public class ManualAdjustPostman extends AbstractAdjustPostman implements Serializable {

    private static final long serialVersionUID = 1L;

    private long processId;

    private long sceneId;

    private long fyId;

    private long periodId;

    private long subjectTypeId;

    private long belongSubjectId;

    /**
     * Neither constructor sets this flag; it stays false until setLink is called.
     */
    private boolean isLink;


    public long getProcessId() {
        return processId;
    }


    public ManualAdjustPostman() {

    }

    public ManualAdjustPostman(AdjustManualModel adjustManualModel) {
        this.setModelId(adjustManualModel.getModelId());
        this.setBizModelId(adjustManualModel.getBizModelId());
        this.setSceneId(adjustManualModel.getScenarioId());
        this.setFyId(adjustManualModel.getYearId());
        this.setPeriodId(adjustManualModel.getPeriodId());
        this.setProcessId(adjustManualModel.getProcessId());
        // The subject type takes the model's entity dimension id.
        this.setSubjectTypeId(adjustManualModel.getEntityDimId());
        this.setBelongSubjectId(adjustManualModel.getBelongSubject());

        // Readers must fetch these values with the same string keys through getProperty, which
        // casts to the caller's expected type.
        super.setProperty("name", adjustManualModel.getName());
        super.setProperty("entrysource", adjustManualModel.getEntrySource());
        // 带出调整单平衡方式，联查机制，存放目录
        super.setProperty("balancetype", adjustManualModel.getBalancetype());
        super.setProperty("linkcreatetype", adjustManualModel.getLinkCreateType());
        super.setProperty("adjustcatalog", adjustManualModel.getCatalogId());

    }



    public final void setProcessId(long processId) {
        this.processId = processId;
    }

    public long getSceneId() {
        return sceneId;
    }

    public final void setSceneId(long sceneId) {
        this.sceneId = sceneId;
    }

    public long getFyId() {
        return fyId;
    }

    public final void setFyId(long fyId) {
        this.fyId = fyId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public final void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public long getSubjectTypeId() {
        return subjectTypeId;
    }

    public final void setSubjectTypeId(long subjectTypeId) {
        this.subjectTypeId = subjectTypeId;
    }

    public long getBelongSubjectId() {
        return belongSubjectId;
    }

    public final void setBelongSubjectId(long belongSubjectId) {
        this.belongSubjectId = belongSubjectId;
    }

    public boolean isLink() {
        return isLink;
    }


    public final void setLink(boolean link) {
        isLink = link;
    }
}

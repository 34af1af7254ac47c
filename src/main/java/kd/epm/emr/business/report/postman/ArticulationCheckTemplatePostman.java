/*
 * Postman tied to one template, where each pair's first element is a main dimension member that
 * serves as both main entity and sort key. Tab keys have no random part, so template 42 and member
 * 7 always give "42|7". No sort view is supplied, and the sort flag keeps its default of false.
 */
package kd.epm.emr.business.report.postman;

import kd.epm.epbs.common.util.Pair;

public class ArticulationCheckTemplatePostman extends AbstractReportPostman{

    private Object templatePK ;

    public ArticulationCheckTemplatePostman(Object modelId, Object templatePK) {
        super(modelId);
        this.templatePK = templatePK;
    }

    @Override
    public Object getMainEntityPK(Pair<Object, Object> p) {
        return p.p1;
    }

    @Override
    public Object getTemplatePK(Pair<Object, Object> p) {
        return templatePK;
    }


    @Override
    public String getTabKey(Pair<Object, Object> p) {
        return templatePK.toString() +"|" + p.p1;
    }

    @Override
    public Object querySortPrimaryPK(Pair<Object, Object> p) {
        return p.p1;
    }

    @Override
    public Object getSortViewPK() {
        return null;
    }

    @Override
    public String getFormEntityNumber() {
        return "emr_templateentity";
    }

    @Override
    public String getEntityNum() {
        return "emr_templateentity";
    }

}

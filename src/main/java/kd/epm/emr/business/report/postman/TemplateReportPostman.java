/*
 * Postman over several templates, whose pairs are (template, 0L), with the main entity always
 * reported as 0L. Each template's main dimension number is stored in templateToMainDimMap by the
 * factory and read back with getMainDimNum(Object). Tab keys are "111|template|random long", and
 * the template also serves as the sort key.
 */
package kd.epm.emr.business.report.postman;

import java.util.HashMap;
import java.util.Map;

import kd.epm.epbs.common.util.Pair;

public class TemplateReportPostman extends AbstractReportPostman {


    private Map<Object, String> templateToMainDimMap;

    public TemplateReportPostman(Object modelId) {
        super(modelId);
        this.setSortByTemplate(false);
        this.templateToMainDimMap = new HashMap<>(16);
    }

    @Override
    public Object getMainEntityPK(Pair<Object, Object> p) {
        return 0L;
    }

    @Override
    public Object getTemplatePK(Pair<Object, Object> p) {
        return p.p1;
    }

    @Override
    public String getTabKey(Pair<Object, Object> p) {
        return "111|"+p.p1 +"|" + random.nextLong();
    }

    @Override
    public Object querySortPrimaryPK(Pair<Object, Object> p) {
        return this.getTemplatePK(p);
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

    @Override
    public void addTemplateToMainDimMap(Object templateId, String mainDimNum) {
        super.addTemplateToMainDimMap(templateId, mainDimNum);

        // A later call for the same template replaces its earlier main dimension number.
        this.templateToMainDimMap.put(templateId, mainDimNum);
    }

    public String getMainDimNum(Object templateId) {
        // Returns null for a template that was never registered.
        return this.templateToMainDimMap.get(templateId);
    }

    public static String getSuffix() {
        return "template";
    }

}

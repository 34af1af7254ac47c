/*
 * Report submission carrier sorted by template: it keeps one template key, also added as the first
 * pair, and answers tab key and template queries with it whatever pair is passed in. Entity and
 * sort-view lookups are not supported and throw a KDException.
 */
package kd.epm.emr.business.rules.articulationcheck;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.epm.epbs.common.util.Pair;

/**
 * 按模板排序的报表提交载体模型
 *
 */
public class ReportPostmanByTemplateStyleView extends AbstractReportPostman{
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";

	private static final long serialVersionUID = 1L;
	
	private Object templatePK;

	public ReportPostmanByTemplateStyleView(Object templatePK,Object scenarioPK,Object yearPK,Object periodPK,Object currencyPK,Object modelPK) {
		// Scenario and currency keys are accepted but not stored.
		super(yearPK,periodPK,modelPK);
		this.templatePK = templatePK;
		addPair(templatePK,null);
	}
	
	public ReportPostmanByTemplateStyleView(Object modelPK,Object templatePK) {
		// Year and period stay null in this form.
		super(null,null,modelPK);
		this.templatePK = templatePK;
		addPair(templatePK,null);
	}
	
	public void addTemplate(Object templatePK) {
		addPair(templatePK,null);
	}

	@Override
	public String getTabKey(Pair<Object, Object> p) {
		// Every pair yields the same key, the template key as text, e.g. 200 gives "200".
		return "" + templatePK;
	}

	@Override
	public SortEnum getTabSort() {
		return SortEnum.SORT_TEMPLATE;
	}
	
	@Override
	public String getFormEntityNumber() {
	    return SortEnum.SORT_TEMPLATE.getEntityNumber();
	}
	
	@Override
	public Object getEntityPK(Pair<Object, Object> p) {
		throw new KDException(new ErrorCode("fi.bcm.report", ResManager.loadKDString("不适用的参数获取。", "ReportPostmanByTemplateStyleView_0", FI_BCM_FORMPLUGIN, new Object[0])),ResManager.loadKDString("不适用的参数获取。", "ReportPostmanByTemplateStyleView_0", FI_BCM_FORMPLUGIN, new Object[0]));
	}

	@Override
	public Object getTemplatePK(Pair<Object, Object> p) {
		return templatePK;
	}

	@Override
	public Object querySortPrimaryPK(Pair<Object, Object> p) {
		// Unlike getTemplatePK, this returns each pair's own template key, so templates added by
		// addTemplate sort individually.
		return p.p1;
	}

	@Override
	public Object getSortViewPK() {
		
		throw new KDException(new ErrorCode("fi.bcm.report", ResManager.loadKDString("不适用的参数获取。", "ReportPostmanByTemplateStyleView_0", FI_BCM_FORMPLUGIN, new Object[0])),ResManager.loadKDString("不适用的参数获取。", "ReportPostmanByTemplateStyleView_0", FI_BCM_FORMPLUGIN, new Object[0]));

	}

}

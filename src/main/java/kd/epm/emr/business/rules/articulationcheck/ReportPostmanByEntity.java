/*
 * Report submission carrier for one entity, holding template and report pairs plus the year,
 * period and model keys passed to the parent class, and sorting tabs by entity.
 */
package kd.epm.emr.business.rules.articulationcheck;

import kd.epm.epbs.common.util.Pair;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ReportPostmanByEntity extends AbstractReportPostman {

	private static final long serialVersionUID = 1L;

	private Object entityPK;
	
	private Object baseEntityPK;

	public void setBaseEntityPK(Object baseEntityPK) {
		this.baseEntityPK = baseEntityPK;
	}

	public ReportPostmanByEntity(Object entityPK,Object yearPK,Object periodPK,Object modelPK) {
		super(yearPK,periodPK,modelPK);
		this.entityPK = entityPK;
	}
	
	/**
	 * @param tmplPK
	 * @param rptPK 可以为空
	 */
	public void addTemplateAndRptPair(Object tmplPK,Object rptPK) {
		// The report key may be null; the template key becomes the pair's first value, which
		// getTemplatePK returns.
		addPair(tmplPK,rptPK);
	}

	@Override
	public String getTabKey(Pair<Object, Object> p) {
		// The base entity replaces the entity unless it is null or "0", and a random long is
		// appended so each call yields a new key: entity 100 with template 200 gives "100|200|"
		// followed by a random number.
		return ((baseEntityPK != null&& !"0".equals(baseEntityPK.toString())) ? baseEntityPK.toString()
				: entityPK.toString())
				+ "|"
				+ p.p1
				+ "|"
				+ random.nextLong();
	}

	@Override
	public SortEnum getTabSort() {
		return SortEnum.SORT_ENT;
	}

	
	@Override
	public Object getEntityPK(Pair<Object, Object> p) {
		return entityPK;
	}

	@Override
	public Object getTemplatePK(Pair<Object, Object> p) {
		return p.p1;
	}

	@Override
	public Object querySortPrimaryPK(Pair<Object, Object> p) {
		return getTemplatePK(p);
	}

	@Override
	public Object getSortViewPK() {
		return entityPK;
	}

	@Override
	public int hashCode() {
		// Model and base entity are left out, and pairs are compared in order, matching equals.
		return new HashCodeBuilder().append(entityPK)
				.append(getYearPK())
				.append(getPeriodPK())
				.append(getPairs().toArray()).build();
	}

	@Override
	public boolean equals(Object o) {
		if(o==null) {
			return false;
		}
		ReportPostmanByEntity t = (ReportPostmanByEntity)o;
		return new EqualsBuilder().append(entityPK, t.entityPK)
				.append(getYearPK(),t.getYearPK())
				.append(getPeriodPK(), t.getPeriodPK())
				.append(getPairs().toArray(), t.getPairs().toArray())
				.isEquals();
	}

}

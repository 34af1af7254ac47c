/*
 * Postman for a single template, whose pairs are (main dimension member, report). The sort flag is
 * true, so the base class puts each member into the tab info filter. Tab keys are
 * "template|member" with no random part. Here the form entity number is looked up lazily from the
 * main dimension's member tree, and getEntityNum returns the template entity, the reverse of
 * ReportPostmanByMainEntity.
 */
package kd.epm.emr.business.report.postman;

import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * 通用 
 */
public class ReportPostmanByTemplate extends AbstractReportPostman {

	private static final long serialVersionUID = 6496272845004150693L;
	//模板ID
	private Object templatePK;




	/**
	 *
	 * @param modelId 业务模型id
	 * @param templatePK 模板id
	 * @param dimNum 逻辑模型维度编码
	 */
	public ReportPostmanByTemplate(Object modelId, Object templatePK, String dimNum) {
		super(modelId);

		this.templatePK = templatePK;
		this.setSortByTemplate(true);
		this.mainDimNum = dimNum;
	}


	@Override
	public Object getMainEntityPK(Pair<Object, Object> p) {
		return p.p1;
	}

	@Override
	public Object getTemplatePK(Pair<Object, Object> p) {
		return this.templatePK;
	}

	@Override
	public String getTabKey(Pair<Object, Object> p) {
		return this.templatePK.toString() +"|" + p.p1;
	}

	@Override
	public Object querySortPrimaryPK(Pair<Object, Object> p) {
		// The member id is passed to the base class, which looks it up in the main dimension to
		// fill the tab info.
		return this.getMainEntityPK(p);
	}

	@Override
	public Object getSortViewPK() {
		return this.templatePK;
	}

	@Override
	public String getFormEntityNumber() {
		if (StringUtils.isEmpty(entityNum)) {
			entityNum = EpbsModelCacheHelper.get(LongUtil.toLong(this.getModelId()).longValue())
					.getMemberTreeModelByDimensionNumber(this.getMainDimNum());

		}

		return entityNum;
	}

	@Override
	public String getEntityNum() {
		return "emr_templateentity";
	}





	@Override
	public boolean equals(Object obj) {
		// Adds the template id to the base comparison; the cast is reached only after super.equals
		// has confirmed the class.
		return super.equals(obj)
				&& new EqualsBuilder().append(this.templatePK,  ((ReportPostmanByTemplate) obj).templatePK)
				.build();
	}

	@Override
	public int hashCode() {
		return super. getHashCode(new HashCodeBuilder().append(this.templatePK));
	}


}

/*
 * Postman for a single main dimension member, whose pairs are (template, report). The template is
 * the sort key, and the member is the sort view key. The entity number is looked up once, from the
 * model cache's member tree for the main dimension, and then kept in entityNum. Equality and
 * hashing add the member id and the main dimension number to the base fields.
 */
package kd.epm.emr.business.report.postman;

import java.util.LinkedHashMap;

import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * 通用
 */
public class ReportPostmanByMainEntity extends AbstractReportPostman {


	private static final long serialVersionUID = 1726934514422903357L;

	//主维度的id
	private Object mainEntityPK;


	/** 业务模型维度跟逻辑模型维度可能不一样
	 *
	 * @param modelId 业务模型id
	 * @param dimNum  逻辑模型维度的编码
	 * @param mainEntityPK
	 */
	public ReportPostmanByMainEntity(Object modelId,  String dimNum, Object mainEntityPK) {
		super(modelId);
		this.mainEntityPK = mainEntityPK;
		// False here, so fillMainEntityToReportTabInfo leaves tab info unchanged for this type.
		this.setSortByTemplate(false);
		this.mainDimNum = dimNum;
	}
	public ReportPostmanByMainEntity(Object modelId, LinkedHashMap<String, Long> reportRecordDimMap, String dimNum, Object mainEntityPK) {
		super(modelId, reportRecordDimMap);
		this.mainEntityPK = mainEntityPK;
		this.setSortByTemplate(false);
		this.mainDimNum = dimNum;
	}

	@Override
	public Object getMainEntityPK(Pair<Object, Object> p) {
		return this.mainEntityPK;
	}

	@Override
	public Object getTemplatePK(Pair<Object, Object> p) {
		return  p.p1;
	}

	@Override
	public String getTabKey(Pair<Object, Object> p) {
		// Member 5 with template 9 gives "5|9|" followed by a random long, so tabs for repeated
		// templates never share a key.
		return  this.mainEntityPK.toString() +"|" + p.p1 +"|" +random.nextLong();
	}

	@Override
	public Object querySortPrimaryPK(Pair<Object, Object> p) {
		return this.getTemplatePK(p);
	}

	@Override
	public Object getSortViewPK() {
		return this.mainEntityPK;
	}

	@Override
	public String getFormEntityNumber() {
		return "emr_templateentity";
	}

	@Override
	public String getEntityNum() {

		// Looked up only while entityNum is empty; after that the cached value is returned.
		if (StringUtils.isEmpty(entityNum)) {

			entityNum = EpbsModelCacheHelper.get(LongUtil.toLong(this.getModelId()).longValue())
					.getMemberTreeModelByDimensionNumber(this.getMainDimNum());

		}

		return entityNum;
	}




	@Override
	public boolean equals(Object obj) {
		// The casts run only once super.equals has confirmed that both objects are of the same
		// class, because && stops at a false result.
		return super.equals(obj) && new EqualsBuilder().append(this.mainEntityPK,  ((ReportPostmanByMainEntity) obj).mainEntityPK)
				.append(this.getMainDimNum(), ((ReportPostmanByMainEntity) obj).getMainDimNum()).isEquals();
	}

	@Override
	public int hashCode() {
		// Appends the member id and the main dimension number before the base fields, matching the
		// fields compared in equals.
		return super. getHashCode(new HashCodeBuilder().append(this.mainEntityPK).append(this.getMainDimNum()));
	}
}

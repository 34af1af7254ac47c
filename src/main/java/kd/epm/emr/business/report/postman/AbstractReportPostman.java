/*
 * Carries what is needed to open a set of report tabs: a model id, an ordered map from dimension
 * number to member id, a list of pairs, and the ids of the report records. Subclasses decide what
 * each pair's two elements mean through the abstract getters for main entity, template, tab key
 * and sort key. Equality and hashing are built from the model id, the sort flag, the dimension map
 * and the pairs, so postmen built from the same records compare equal. getOtherDimInfo and
 * fillMainEntityToReportTabInfo turn stored member ids into ReportRecordDimMember objects through
 * EpbsThreadCache, so the dimension map and main dimension number must be set before either is
 * called.
 */
package kd.epm.emr.business.report.postman;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.emr.business.report.helper.TranNumberHelper;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.emr.common.report.model.ReportTabInfo;
import kd.epm.emr.common.template.ReportRecordDimMember;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.Pair;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public abstract class AbstractReportPostman  implements Serializable {

	private static final long serialVersionUID = 6039968150817403185L;

	private Object modelId;

	//维度编码 -> 成员id
	private LinkedHashMap<String, Long> reportRecordDimMap;

	/**
	 * Each pair's meaning depends on the subclass; ReportPostmanFactory adds (template, report) or
	 * (main dimension member, report) depending on the sort mode.
	 */
	private List<Pair<Object, Object>> pairs;

	/**
	 * Filled by the factory with the "id" of every report record that went into this postman.
	 */
	private List<Long> reportListIds;

	//是否按照模板排序
	private boolean isSortByTemplate = false;

	public String entityNum;

	//当前选中模板
	public Object selectTemplateId;

	//分组的主维度编码
	public String mainDimNum;

	/**
	 * Shared by all instances; subclasses append random.nextLong() to tab keys so that two tabs
	 * built from equal pairs still get distinct keys.
	 */
	protected final static transient SecureRandom random = new SecureRandom();



	public AbstractReportPostman(Object modelId) {
		this.modelId = modelId;
		pairs = new ArrayList<>(16);
		reportRecordDimMap = new LinkedHashMap<>(16);
		reportListIds = new ArrayList<>(16);

	}

	/**
	 * Keeps the caller's map object itself, so later changes by either side are seen by both.
	 */
	public AbstractReportPostman(Object modelId, LinkedHashMap<String, Long> reportRecordDimMap) {
		this.modelId = modelId;
		pairs = new ArrayList<>(16);
		this.reportRecordDimMap = reportRecordDimMap;
		reportListIds = new ArrayList<>(16);

	}

	public void addPair(Object p1, Object p2) {
		getPairs().add(Pair.onePair(p1, p2));

	}

	public List<Pair<Object, Object>> getPairs() {
		return pairs;
	}

	public List<Long> getReportListId() {
		return reportListIds;
	}

	public void addReportListId(Long reportId) {
		getReportListId().add(reportId);
	}

	public Object getModelId() {
		return modelId;
	}

	public Map<String, Long> getReportRecordDimMap() {
		return reportRecordDimMap;
	}

	public  void setReportRecordDimMap(LinkedHashMap<String, Long> reportRecordDimMap) {
		this.reportRecordDimMap = reportRecordDimMap;
	}

	public  void addSingleReportRecordDim(String number, long id) {
		getReportRecordDimMap().put(number, id);
	}

	/**
	 * Returns null when no member was registered for the dimension number.
	 */
	public Object getSingleReportRecordDim(String number) {
		return getReportRecordDimMap().get(number);
	}

	public boolean isSortByTemplate() {
		return isSortByTemplate;
	}

	public final  void setSortByTemplate(boolean sortByTemplate) {
		isSortByTemplate = sortByTemplate;
	}

	public String getMainDimNum() {
		return mainDimNum;
	}

	public void setMainDimNum(String mainDimNum) {
		this.mainDimNum = mainDimNum;
	}

	/**
	 * 获取单据上的主维度成员的id
	 */
	public abstract Object getMainEntityPK(Pair<Object, Object> p);

	/**
	 * 获取报表模板
	 */
	public abstract Object getTemplatePK(Pair<Object, Object> p);

	/**
	 * 获取页签的key值
	 */
	public abstract String getTabKey(Pair<Object, Object> p);

	/**
	 * 用于排序的主键
	 */
	public abstract Object querySortPrimaryPK(Pair<Object, Object> p);

	/**
	 * 排序视图的主键
	 */
	public abstract Object getSortViewPK();

	/**
	 * 获取DataEntity标识符
	 */
	public abstract String getFormEntityNumber();

	public abstract String getEntityNum();



	@Override
	public int hashCode() {
		return this.getHashCode(new HashCodeBuilder());
	}

	/**
	 * Takes a builder so that subclasses can append their own fields first and then reuse this
	 * logic. Only the map's values are hashed, in insertion order; the keys do not take part.
	 */
	public int getHashCode(HashCodeBuilder builder) {
		builder.append(this.getModelId());
		builder.append(this.isSortByTemplate());
		this.getReportRecordDimMap().forEach((k, v) -> builder.append(v));
		builder.append(this.getPairs().toArray());
		return builder.build();
	}



	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// getClass rather than instanceof, so two postmen of different subclasses are never equal
		// even with identical contents.
		if (o != null && getClass() == o.getClass()) {
			AbstractReportPostman reportPostman = (AbstractReportPostman) o;
			EqualsBuilder builder = new EqualsBuilder().append(this.getModelId(), reportPostman.getModelId());

			builder.append(this.isSortByTemplate(), reportPostman.isSortByTemplate());
			//依次比较maindim
			final Map<String, Long> recordDimMap = reportPostman.getReportRecordDimMap();
			// Walks this postman's own keys and compares each value with the other map's value for
			// the same key.
			this.getReportRecordDimMap().forEach((k, v) -> builder.append(v, recordDimMap.get(k)));
			//依次比较报表的pair
			builder.append(this.getPairs().toArray(), reportPostman.getPairs().toArray());
			return builder.isEquals();
		}
		return false;
	}

	/**
	 * Example: map {A→1, B→2, C→3} with main dimension B, where members 1 and 3 have numbers a1
	 * and c3, gives "a1_c3". Members not found in the thread cache are left out.
	 */
	public String getOtherDimInfo() {

		List<String> otherDimNum = new ArrayList<>(16);
		long modelId = LongUtil.toLong(getModelId());
		Map<String, ReportRecordDimMember> dimMemberMap = new LinkedHashMap<>(16);
		this.getReportRecordDimMap().forEach((k, v) -> {
			MemberBean memberBean = EpbsThreadCache.findMemberBeanById(modelId, k, v);
			if (memberBean != null) {
				dimMemberMap.put(k, ReportRecordDimMember.loadReportRecordDimMember(memberBean, modelId));
			}
		});

		//可透处理
		ReportContext ctx= new ReportContext(modelId, 0L);
		// The main dimension number is put on the context before the helper is called on the
		// member map.
		ctx.setMainDimNum(this.getMainDimNum());

		TranNumberHelper.handleECLogicWithoutBizModel(dimMemberMap,ctx);

		dimMemberMap.forEach((k, v) -> {
			// When the main dimension number is null, no key matches it and every dimension's
			// number is joined.
			if (!k.equals(this.getMainDimNum())) {
				otherDimNum.add(v.getNumber());
			}
		});


		return String.join("_", otherDimNum);
	}

	/**
	 * 按模板排序时，把主维成员填到ReportTabInfo中
	 */
	public void fillMainEntityToReportTabInfo(ReportTabInfo info, Pair<Object, Object> p) {
		// Only postmen that sort by template have a main dimension member per pair; in the other
		// modes this method does nothing.
		if (this.isSortByTemplate()) {
			long modelId = LongUtil.toLong(this.getModelId());
			// For ReportPostmanByTemplate this is the pair's first element, the main dimension
			// member id.
			Long id = LongUtil.toLong(this.querySortPrimaryPK(p));
			//需要主维数据

			MemberBean memberBean = EpbsThreadCache.findMemberBeanById(modelId, this.getMainDimNum(), id);
			if (memberBean != null) {
				info.putFilter(this.getMainDimNum(), ReportRecordDimMember.loadReportRecordDimMember(memberBean, modelId));
			}


		}
	}

	//添加映射关系
	public void addTemplateToMainDimMap(Object templateId, String mainDimNum) {

	}

	//选中的模板 按主维分组时
	public Object getSelectTemplateId() {
		return selectTemplateId;
	}

	public void setSelectTemplateId(Object selectTemplateId) {
		this.selectTemplateId = selectTemplateId;
	}

}

/*
 * Holds one report scheme (entity emr_rptscheme). Plain fields live in the dynamic property store
 * through get/put, and derived data is kept in Java fields. loadSimpleDynamicObject copies the
 * scalar columns first, then derives the business domain id. After that it fills the
 * record-dimension map, the per-dimension member ranges and the template lists from the three
 * entry collections. The order matters: the domain lookup and the template-id lookup both read the
 * model id set earlier in the same call. The member cache, property cache and thread cache resolve
 * ids into numbers, names and views.
 */
package kd.epm.emr.business.report.scheme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.epm.emr.business.report.helper.ReportSchemeProvider;
import kd.epm.emr.business.template.quote.QuoteTypeEnum;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.model.DefaultDimMember;
import kd.epm.epbs.common.model.DynaEntityObject;
import kd.epm.epbs.common.model.IDimensionMember;
import kd.epm.epbs.common.model.PropertyValueEntry;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IPropValue;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsPropCache;
import kd.epm.epbs.common.model.cache.EpbsPropCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;

public class ReportSchemeInfo extends DynaEntityObject {

	public static final String ID = "id";
	public static final String NUMBER = "number";
	public static final String NAME="name";
	public static final String STATUS="status";
	public static final String MODEL="model";
	public static final String MODEL_ID="model.id";
	public static final String BIZMODELID="bizmodelid";
	public static final String BIZTYPE="biztype";
	public static final String REPORTSCHEMECATALOG="reportschemecatalog";
	public static final String REPORTSCHEMECATALOG_ID="reportschemecatalog.id";
	public static final String SEQUENCE="sequence";

	/**
	 * Maps dimension number to record field name. A LinkedHashMap is used so the main dimension,
	 * inserted first, stays first.
	 */
	private Map<String,String> reportRecordDimMap =new LinkedHashMap<>();
	private String mainDimNumber = null;
	private Long mainDimId = null;

	private Long bizDomainId = null;

	/**
	 * Keyed by dimension number. Each list holds the members or property values chosen for that
	 * dimension, in entry order.
	 */
	private Map<String, List<IDimensionMember>> memberRanges = new HashMap<>(16);

	/**
	 * Template group ids in entry order. templateIds holds the ids they resolve to within the
	 * scheme's model.
	 */
	private List<Long> templateGroups= new ArrayList<>(16);
	private List<Long> templateIds= new ArrayList<>(16);

	/**
	 * Binds the dynamic property store to the emr_rptscheme entity.
	 */
	public ReportSchemeInfo(){
		super();
		setDataEntityNumber("emr_rptscheme");
	}

	/**
	 * A localized name is returned through its toString, and any other value through toString. A
	 * missing name gives null.
	 */
	public String getNameString() {
		Object obj = this.get(NAME);
		
		if (obj instanceof ILocaleString) {
			return ((ILocaleString) obj).toString();
		}
		
		return obj == null ? null : obj.toString();
	}
	
	public String getStatus() {
		return (String)this.get(STATUS);
	}
	public void setStatus(String status) {
		this.put(STATUS, status);
	}

	public Long getModelId() {
		return (Long)this.get(MODEL);
	}
	public void setModelId(Long modelId) {
		this.put(MODEL, modelId);
	}

	public Long getBizModelId() {
		return (Long)this.get(BIZMODELID);
	}
	public void setBizModelId(Long bizModelId) {
		this.put(BIZMODELID, bizModelId);
	}

	public String getBizType() {
		return (String)this.get(BIZTYPE);
	}
	public void setBizType(String bizType) {
		this.put(BIZTYPE, bizType);
	}

	public Long getBizDomainId() {
		return bizDomainId;
	}

	public void setReportSchemeCatalog(Long reportSchemeCatalog) {
		this.put(REPORTSCHEMECATALOG, reportSchemeCatalog);
	}
	public Long getReportSchemeCatalog() {
		return (Long)this.get(REPORTSCHEMECATALOG);
	}

	public void setSequence(Integer sequence) {
		this.put(SEQUENCE, sequence);
	}
	public Integer getSequence() {
		return (Integer)this.get(SEQUENCE);
	}

	public Map<String, String> getReportRecordDimMap() {
		return reportRecordDimMap;
	}

	public String getMainDimNumber() {
		return mainDimNumber;
	}

	public void setMainDimNumber(String mainDimNumber) {
		this.mainDimNumber = mainDimNumber;
	}

	public Long getMainDimId() {
		return mainDimId;
	}

	public void setMainDimId(Long mainDimId) {
		this.mainDimId = mainDimId;
	}

	public Map<String, List<IDimensionMember>> getMemberRanges() {
		return memberRanges;
	}

	public List<Long> getTemplateGroups(){
		return templateGroups;
	}

	public List<Long> getTemplateIds(){
		return templateIds;
	}

	/**
	 * A null source leaves the object unchanged.
	 */
	public void loadSimpleDynamicObject(DynamicObject dynamicObject){
		if (dynamicObject == null) {
			return;
		}
		Predicate<String> pexist = getPexist(dynamicObject);
		setId((Long)dynamicObject.getLong(ID));
		setNumber(dynamicObject.getString(NUMBER));
        // A fresh LocaleString is passed as the default used when pexist reports no name column on
        // the source.
        setName(defaultIfNotExist(pexist, NAME, new LocaleString(), () -> dynamicObject.get(NAME)));
        setStatus(dynamicObject.getString(STATUS));
        setModelId((Long)dynamicObject.getLong(MODEL_ID));
        setBizModelId((Long)dynamicObject.getLong(BIZMODELID));
        setBizType(dynamicObject.getString(BIZTYPE));
		// biz type "0": the biz model id is the domain id itself
		if ("0".equals(getBizType())) {
			// In the else branch the domain comes from the business model bean in the model cache.
			// If no bean is found, bizDomainId keeps its previous value, which is null on a new
			// object.
			this.bizDomainId = getBizModelId();
		}else {
			BizModelBean bizModelBean = EpbsModelCacheHelper.get(this.getModelId()).getBizModelById(this.getBizModelId());
			if(bizModelBean != null) {
				this.bizDomainId = bizModelBean.getBizModelDomainId();
			}
		}
        setReportSchemeCatalog((Long)dynamicObject.getLong(REPORTSCHEMECATALOG_ID));
        setSequence(dynamicObject.getInt(SEQUENCE));

		// The record dimensions are loaded first, then the member ranges, then the templates.
		// These loaders read only the source object and the model id set above.
		loadRecordDims(dynamicObject);
		loadMemberRanges(dynamicObject);
		loadTemplates(dynamicObject);
	}

	private void loadTemplates(DynamicObject dynamicObject) {
		// The template group ids are read in row order, replacing any earlier lists.
		DynamicObjectCollection temps = dynamicObject.getDynamicObjectCollection("temps_entryentiry");
		this.templateGroups.clear();
		this.templateGroups.addAll(temps.stream().map(temp->temp.getLong("tempgroup")).collect(Collectors.toList()));

		this.templateIds.clear();
		// Needs getModelId, so setModelId must already have run in loadSimpleDynamicObject.
		this.templateIds.addAll(ReportSchemeProvider.templateGroupToId(getModelId(),this.templateGroups));
	}

	private void loadMemberRanges(DynamicObject dynamicObject) {
		DynamicObjectCollection mems = dynamicObject.getDynamicObjectCollection("dimmems_entryentity");
		Long modelId = dynamicObject.getLong(MODEL_ID);
		for (DynamicObject mem : mems) {
			String dimNumber = mem.getString("memberdim.number");
			// A list is created for each dimension number that appears, even before any member is
			// added to it.
			List<IDimensionMember> viewMemRanges = this.memberRanges.computeIfAbsent(dimNumber, key -> new ArrayList<>(16));
			IDimensionMember dimMember;
			if((dimMember = this.toIDimensionMember(modelId,mem))!=null) {
				viewMemRanges.add(dimMember);
			}
		}
	}

	/**
	 * The result is never null. When the member lookup finds nothing, only the type is set on the
	 * returned object.
	 */
	private IDimensionMember toIDimensionMember(Long modelId, DynamicObject mem) {
		DefaultDimMember dimMember = new DefaultDimMember();
		String dimNumber = mem.getString("memberdim.number");
		Long dimId = mem.getLong("memberdim.id");
		Long id = mem.getLong("member");
		Long propId = mem.getLong("property");
		Long viewId = mem.getLong("view");
		// type "2": property value range
		if ("2".equals(mem.getString("type"))) {
			EpbsPropCache propCache = EpbsPropCacheHelper.get(modelId, dimId);
			dimMember.setType(QuoteTypeEnum.PROPERTY.getValue());
			dimMember.setViewId(viewId);
			// The view comes from the entry row itself, not from a member.
			dimMember.setViewNumber(EpbsThreadCache.findViewBeanById(modelId, viewId).getNumber());
			PropertyValueEntry pv = new PropertyValueEntry();
			// The property number and filter condition are filled only when a property is chosen.
			if(IDUtils.isNotNull(propId)) {
				pv.setPropNum(propCache.getProp(propId).getNumber());
				pv.setFilterCondition(mem.getString("filtercondition"));
			}

			if (IDUtils.isNotNull(id)) {
				pv.setId(id);
				IPropValue propValue;
				// When the value is in the property cache, its number and name are copied.
				// Otherwise only the id is kept.
				if((propValue=propCache.getPropValue(id))!=null) {
					pv.setNumber(propValue.getNumber());
					pv.setName(propValue.getNameString());
				}else {
					pv.setId(id);
				}
			}
			dimMember.setPropertyValue(pv);

		} else { //普通成员
			dimMember.setType(QuoteTypeEnum.MEMBER.getValue());
		// An ordinary member is resolved by model, dimension number and member id through the
		// thread cache.
		MemberBean mb = EpbsThreadCache.findMemberBeanById(modelId, dimNumber, id);
		if(mb!=null) {
			dimMember.setId(mb.getId());
			dimMember.setNumber(mb.getNumber());
			dimMember.setName(mb.getNameString());
            // The scope is taken from the entry's "range" column. It is set only when the member
            // bean was found.
            dimMember.setScope(mem.getInt("range"));
			dimMember.setViewId(mb.getViewId());
			dimMember.setViewNumber(EpbsThreadCache.findViewBeanById(modelId, mb.getViewId()).getNumber());
			}
		}
		return dimMember;
	}

	/**
	 * The map is rebuilt from scratch on each load. An empty or null entry collection leaves it
	 * empty, with no main dimension set.
	 */
	private void loadRecordDims(DynamicObject dynamicObject) {
		DynamicObjectCollection dims = dynamicObject.getDynamicObjectCollection("dims_entryentity");
		reportRecordDimMap.clear();
		if(CollectionUtils.isNotEmpty(dims)) {
			// 处理主形态标记
			DynamicObject mainDim = dims.stream()
					.filter(item -> "maindimmem".equals(item.getString("fieldname")))
					.findFirst().orElse(null);
			// The first row whose field name is "maindimmem" marks the main dimension. It is
			// inserted before the other rows so the map lists it first.
			if(mainDim!=null){
				reportRecordDimMap.put(mainDim.getString("dim.number"),mainDim.getString("fieldname"));
				setMainDimNumber(mainDim.getString("dim.number"));
				setMainDimId(mainDim.getLong("dim.id"));
			}

			// Re-putting a key that is already present keeps its original position in the
			// LinkedHashMap. That is why the main dimension stays first after this loop.
			for (DynamicObject dim : dims) {
				if(!"maindimmem".equals(dim.getString("dim.number"))) {
					reportRecordDimMap.put(dim.getString("dim.number"), dim.getString("fieldname"));
				}
			}
		}
	}
}

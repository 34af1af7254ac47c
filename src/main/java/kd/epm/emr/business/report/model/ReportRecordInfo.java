/*
 * Turns one report record into a flat list of display strings. loadFromObject reads the record id,
 * the scheme number, the template number, and then one value per requested field. getValuesCombine
 * joins the list into one key string.
 */
package kd.epm.emr.business.report.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.util.IDUtils;

public class ReportRecordInfo {

	/**
	 * Property paths to load for each record, including dim1 through dim15, modifier and modify
	 * time.
	 */
	public static final String SELECT_FIELDS = "id,model.id,rptscheme.id,rptscheme.number,rptscheme.name,template.id,template.group,template.number,template.name,"
			+ "maindimmem.id,maindimmem.number,maindimmem.name,year.id,year.number,year.name,period.id,period.number,period.name,reportstatus,"
			+ "dim1,dim2,dim3,dim4,dim5,dim6,dim7,dim8,dim9,dim10,dim11,dim12,dim13,dim14,dim15,modifier.id,modifytime";
	
	private Long id;
	
	private List<String> values = new ArrayList<>(16);
	
	/**
	 * The values list starts with the scheme number and the template number, then follows the
	 * order of fields.
	 */
	public static ReportRecordInfo loadFromObject(DynamicObject r,List<String> fields,Map<String,String> fieldDimMap) {
		ReportRecordInfo e = new ReportRecordInfo();
		List<String> list = e.getValues();

		e.setId(r.getLong("id"));
		list.add(r.getString("rptscheme.number"));
		list.add(r.getString("template.number"));

		for(String field : fields) {
			if(isBaseField(field)) {
				// Base fields reference objects, so their number is read through the ".number"
				// path.
				list.add(r.getString(field + ".number"));
			} else {
				Long memId = IDUtils.toLong(r.getString(field));
				String dimNumber;
				// If the member id is null or the field has no dimension in fieldDimMap, no entry
				// is added and later values move up one place. A member not found in the thread
				// cache adds an empty string.
				if(IDUtils.isNotNull(memId) && (dimNumber = fieldDimMap.get(field)) != null) {
					MemberBean mb = EpbsThreadCache.findMemberBeanById(r.getLong("model.id"), dimNumber, memId);
					list.add(mb == null ? "" : mb.getNumber());
				}
			}
		}
		return e;
	}
	
	public static boolean isBaseField(String field) {
		return "maindimmem".equals(field)|| "year".equals(field) || "period".equals(field);
	}
	
	public void setId(Long id) {
		this.id = id;
	}
	
	public Long getId() {
		return this.id;
	}
	
	public List<String> getValues() {
		return this.values;
	}

	public void setValues(List<String> values) {
		this.values = values;
	}
	
	/**
	 * For example, values ["S1","T1","E01"] give "S1|T1|E01".
	 */
	public String getValuesCombine() {
		return String.join("|", this.values);
	}
}

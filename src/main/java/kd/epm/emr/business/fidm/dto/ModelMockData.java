/*
 * Packs one model together with its domains, business models, field lists and member lists into a
 * single serializable object. Fields are grouped by String keys and members by Long keys. Every
 * collection starts out empty, while the model itself stays null until it is set.
 */
package kd.epm.emr.business.fidm.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModelMockData implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private ModelDisplayInfo model;
	
	private List<ModelDomainDisplayInfo> domains = new ArrayList<>(1);
    
    private List<BizModelDisplayInfo> bizModels = new ArrayList<>(1);
    
    /**
     * Keys are Strings, and each one maps to a list of fields.
     */
    private Map<String, List<FieldDisplayInfo>> fieldMaps = new HashMap<>(1);
    
    /**
     * Keys are Longs, and each one maps to a list of members.
     */
    private Map<Long, List<MemberDisplayInfo>> dimMaps = new HashMap<>(1);
    
	public ModelDisplayInfo getModel() {
		return model;
	}

	public void setModel(ModelDisplayInfo model) {
		this.model = model;
	}

	public List<ModelDomainDisplayInfo> getDomains() {
		return domains;
	}

	public void setDomains(List<ModelDomainDisplayInfo> domains) {
		this.domains = domains;
	}
	
	public List<BizModelDisplayInfo> getBizModels() {
		return bizModels;
	}

	public void setBizModels(List<BizModelDisplayInfo> bizModels) {
		this.bizModels = bizModels;
	}

	public Map<String, List<FieldDisplayInfo>> getFieldMaps() {
		return fieldMaps;
	}

	public void setFieldMaps(Map<String, List<FieldDisplayInfo>> fieldMaps) {
		this.fieldMaps = fieldMaps;
	}

	public Map<Long, List<MemberDisplayInfo>> getDimMaps() {
		return dimMaps;
	}

	public void setDimMaps(Map<Long, List<MemberDisplayInfo>> dimMaps) {
		this.dimMaps = dimMaps;
	}
	
}

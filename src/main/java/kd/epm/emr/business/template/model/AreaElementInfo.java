/*
 * Describes one row, column or filter element of a data area, keyed by a lowercase sign built from
 * entity, number, panel and the filter flag, with an optional filter value. Both field
 * constructors derive the sign through buildSign, but the setters do not, so reBuildSign must be
 * called after changing any of those four values. The field bean is transient, so getFieldBean
 * reloads it lazily from model id, business model number and field number, and isRelationModel,
 * isNothingField and getDimNumber all depend on that lookup. The checkbox flag lives in the
 * inherited key-value store under "isCheckBox" instead of a field.
 */
package kd.epm.emr.business.template.model;

import java.util.Locale;

import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.relation.RelationBaseEntityObject;
import kd.epm.epbs.common.model.bean.relation.RelationModelBeanProvider;
import kd.epm.epbs.common.model.bean.relation.RelationTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 数据区域行列要素信息
 */
public class AreaElementInfo extends RelationBaseEntityObject {

	private static final long serialVersionUID = 8377213540697584697L;
	// 字段编码
	private String fieldNum;
	// 业务模型编码
    private String bizModelNum;
    // 模型ID
    private Long modelId;
    // 要素名称
    private String name;
    // 要素编码
    private String number;
    // 要素类型(维度、关联实体)
    private String entity;
    // 展示面板
    private String panel;
    // 唯一标识
    private String sign;
    // 作为筛选条件值
    private Object value;
    // 是否是过滤维度
    private boolean isFilterDim;
    // 是否公用页面
    private boolean isCommonPage;
   // 字段对应的字段bean
    private transient BizModelFieldBean fieldBean;
    
    /**
     * 空构造函数用作反序列化时使用
     */
    public AreaElementInfo() {
    	
    }
    
    /**
     * Builds the element from a field bean, which must be non-null because getNumber is called on
     * it unguarded. Both fieldNum and number take the bean's number. A non-empty entity argument
     * wins; otherwise the business model number is used. If both are absent, entity stays null and
     * the sign starts with "null!".
     */
    public AreaElementInfo(BizModelFieldBean fieldBean,String panel,boolean isFilterDim,boolean isCommonPage,String entity) {
    	this.fieldBean = fieldBean;
    	this.fieldNum = fieldBean.getNumber();
    	this.bizModelNum = fieldBean.getBizModelBean() == null ? null : fieldBean.getBizModelBean().getNumber();
    	this.modelId = fieldBean.getModeId();
    	this.name = fieldBean.getNameString();
    	this.number = fieldBean.getNumber();
    	if(StringUtils.isNotEmpty(entity)) {
    		this.entity = entity;
    	}else if(fieldBean.getBizModelBean() != null) {
    		this.entity = fieldBean.getBizModelBean().getNumber();
    	}
    	this.panel = panel;
    	this.isFilterDim = isFilterDim;
    	// isCommonPage is not part of the sign, so two elements that differ only in it share the
    	// same key.
    	this.sign = AreaElementInfo.buildSign(this.entity,this.number,this.panel,this.isFilterDim);
    	this.isCommonPage = isCommonPage;
    }

	/**
	 * Used for elements without a field bean. fieldNum, bizModelNum and modelId stay null, so
	 * getFieldBean returns null unless a bean is set, and getDimNumber then falls back to number.
	 */
	public AreaElementInfo(String name,String number,String entity,String panel,boolean isFilterDim,boolean isCommonPage) {
    	this.name = name;
    	this.number = number;
    	this.entity = entity;
    	this.panel = panel;
    	this.isFilterDim = isFilterDim;
    	this.sign = AreaElementInfo.buildSign(this.entity,this.number,this.panel,this.isFilterDim);
    	this.isCommonPage = isCommonPage;
    }

    /**
     * Call this after setEntity, setNumber, setPanel or setFilterDim; those setters leave the
     * stored sign unchanged.
     */
    public void reBuildSign() {
    	this.sign = AreaElementInfo.buildSign(this.entity,this.number,this.panel,this.isFilterDim);
    }
    
	@Override
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getNumber() {
		return number;
	}
	public void setNumber(String number) {
		this.number = number;
	}
	
	public String getEntity() {
		return entity;
	}
	public void setEntity(String entity) {
		this.entity = entity;
	}
	
	public BizModelFieldBean getFieldBean() {
		// Reloads only when model id, field number and business model number are all present. A
		// found bean is cached in the transient field, while a null result is looked up again on
		// the next call.
		if(fieldBean == null && IDUtils.isNotNull(getModelId()) && fieldNum != null && bizModelNum != null) {
			fieldBean = RelationModelBeanProvider.getRelationFieldBean(getModelId(), getBizModelNum(), getFieldNum());
		}
		return fieldBean;
    }
	
	private EpbsModelCache getModelCache() {
		return EpbsModelCacheHelper.get(getModelId());
	}
	
	public void setFieldBean(BizModelFieldBean fieldBean) {
		this.fieldBean = fieldBean;
	}
	public String getFieldNum() {
		return fieldNum;
	}


	public void setFieldNum(String fieldNum) {
		this.fieldNum = fieldNum;
	}


	public String getBizModelNum() {
		return bizModelNum;
	}


	public void setBizModelNum(String bizModelNum) {
		this.bizModelNum = bizModelNum;
	}


	public Long getModelId() {
		return modelId;
	}


	public void setModelId(Long modelId) {
		this.modelId = modelId;
	}


	public String getPanel() {
		return panel;
	}


	public void setPanel(String panel) {
		this.panel = panel;
	}


	public String getSign() {
		return sign;
	}


	public void setSign(String sign) {
		this.sign = sign;
	}

	/**
	 * 是否是关联模型字段
	 * @return true：是
	 */
	public boolean isRelationModel(){
		return getFieldBean() != null;
    }
	
	/**
	 * 是否是空字段
	 * @return
	 */
	public boolean isNothingField() {
		// The second getFieldBean call hits the bean cached by the first.
		return getFieldBean() != null && getFieldBean().getRelationType() == RelationTypeEnum.NOTHING;
	}


	public Object getValue() {
		return value;
	}


	public void setValue(Object value) {
		this.value = value;
	}


	public boolean isFilterDim() {
		return isFilterDim;
	}


	public void setFilterDim(boolean isFilterDim) {
		this.isFilterDim = isFilterDim;
	}


	public boolean isCommonPage() {
		return isCommonPage;
	}


	public void setCommonPage(boolean isCommonPage) {
		this.isCommonPage = isCommonPage;
	}
	
	/**
	 * 是否行列要素的复选框
	 * @return
	 */
	public boolean isCheckBox() {
		// Reads the flag from the inherited store and defaults to false when setCheckBox was never
		// called.
		return (boolean)get("isCheckBox",false);
	}
	
	public void setCheckBox(boolean isCheckBox) {
		put("isCheckBox",isCheckBox);
	}



	/**
	 * 构造唯一标识
	 * @param entity
	 * @param number
	 * @param panel
	 * @param isFilterDim
	 * @return
	 */
	public static String buildSign(String entity,String number,String panel,boolean isFilterDim) {
		// 过滤维度+后缀
		if (isFilterDim == true) {
			// For example, ("Ent","Acct","Row",true) gives "ent!acct!row!fd", and the same
			// arguments with false give "ent!acct!row". Lowercasing with Locale.ENGLISH makes the
			// key ignore case and the default locale.
			panel = panel + "!fd";
		}
		String sign =  entity + "!" + number + "!" + panel;
		return sign.toLowerCase(Locale.ENGLISH);
	}

	@Override
	public String toString() {
		// Returns null for an instance made with the empty constructor until setSign or
		// reBuildSign runs.
		return this.getSign();
	}

	/**
	 * 获取字段关联的维度编码
	 * @return
	 */
	public String getDimNumber(){
		// The assignment also caches the looked-up bean. With a bean, the result is its
		// dimension's number, or null if it has no dimension; without a bean, the element's own
		// number is used.
		if((fieldBean = getFieldBean()) != null){
			return fieldBean.getDimensionBean() == null ? null:fieldBean.getDimensionBean().getNumber();
		}else {
			return this.getNumber();
		}
	}
}

/*
 * Serializable holder for one locked dimension or field in a data trace. It is built in one of two
 * ways: tied to a dimension member by field number, dimension number and member id, or tied to a
 * raw field value with no member. Display name, entity field, dimension id, dimension type, sign,
 * column visibility and FieldScope are filled in later through setters. isSum is derived from the
 * attached FieldScope.
 */
package kd.epm.emr.business.datatrace;

import java.io.Serializable;

import kd.epm.emr.business.template.areasetting.FieldScope;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;

/**
 * 穿透锁定维度包装对象
 */
public class DataTraceDimensionInfo implements Serializable {
    private static final long serialVersionUID = 8867990178713133034L;

    /**
     * The text field this info belongs to; both constructors set it.
     */
    private String fieldNum; // 文本字段编码
    private String dimNum; // 维度编码
    private String name; // 显示名字
    private String entityName; // 按实体字段存，实体主键字段

    /**
     * Set only by the member-based constructor or its setter; null for infos built from a field
     * value.
     */
    private Long memberId; // 成员id
    /**
     * When true, this dimension's value is taken in edit mode.
     */
    private boolean isLock; // 编辑态：是否取值该维度(勾选)

    private String sign; // 符号标签
    /**
     * Raw value used by the field-value constructor in place of a member id.
     */
    private Object fieldValue;
    private Long dimId; //维度id

    /**
     * 是否在下钻列显示
     */
    private boolean isShowInColumn;

    private MDDimTypeEnum dimType;

    /**
     * Leaves every field null or false, for callers that fill the object through setters.
     */
    public DataTraceDimensionInfo() {
    }

    /**
     * Member-based form: name, entityName, sign, dimId, dimType and fieldScope stay unset until
     * their setters are called.
     */
    public DataTraceDimensionInfo(String fieldNum, String dimNum, Long memberId, boolean isLock){
        this.fieldNum = fieldNum;
        this.dimNum = dimNum;
        this.memberId = memberId;
        this.isLock = isLock;
    }

    /*
     * 按字段值构建，不关联维度成员
     */
    public DataTraceDimensionInfo(String fieldNum, Object fieldValue, boolean isLock) {
        this.fieldNum = fieldNum;
        this.fieldValue = fieldValue;
        this.isLock = isLock;
    }

    public String getDimNum() {
        return dimNum;
    }

    public void setDimNum(String dimNum) {
        this.dimNum = dimNum;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }

    public boolean isLock() {
        return isLock;
    }

    public void setLock(boolean lock) {
        isLock = lock;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getFieldNum() {
        return fieldNum;
    }

    public void setFieldNum(String fieldNum) {
        this.fieldNum = fieldNum;
    }

    public Object getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(Object fieldValue) {
        this.fieldValue = fieldValue;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

	public MDDimTypeEnum getDimType() {
		return dimType;
	}

	public void setDimType(MDDimTypeEnum dimType) {
		this.dimType = dimType;
	}

    public boolean isShowInColumn() {
        return isShowInColumn;
    }

    public void setShowInColumn(boolean showInColumn) {
        isShowInColumn = showInColumn;
    }

    /**
     * Null until set; a null scope makes isSum return false.
     */
    private FieldScope fieldScope;

    public FieldScope getFieldScope() {
        return fieldScope;
    }

    public void setFieldScope(FieldScope fieldScope) {
        this.fieldScope = fieldScope;
    }

    /**
     * True only when a scope is present and reports sum. Both a null scope and a scope whose isSum
     * is false give false.
     */
    public boolean isSum(){
        return !(null == fieldScope || !fieldScope.isSum());
    }
}

/*
 * One field in a data locator, either plain or bound to a dimension. It carries the raw value, the
 * display value, the value type and the scope as strings. Its expandability is derived rather than
 * stored directly: an attached dimension member overrides the field's own flag.
 */
package kd.epm.emr.business.cardtrace.dto;

public class FieldInfoDTO extends BaseInfoDTO {

    private static final long serialVersionUID = 1L;

    private String valueType;
    private String value;
    private String valueDisp;
    private String fieldScope;

    /**
     * 字段关联的维度
     * 为 null 表示普通字段，非 null 表示维度字段
     */
    private BaseInfoDTO refDimension;

    /**
     * 维度成员信息，非 null 时决定是否可展开
     */
    private DimensionInfoDTO refDimensionMember;

    /**
     * 是否可展开（无维度成员信息时使用）
     */
    private boolean canExpand;

    public FieldInfoDTO() {
        super();
    }

    /**
     * This constructor leaves canExpand at its default of false.
     */
    public FieldInfoDTO(Long id, String number, String name) {
        super(id, number, name);
    }

    public FieldInfoDTO(Long id, String number, String name, boolean canExpand) {
        super(id, number, name);
        this.canExpand = canExpand;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValueDisp() {
        return valueDisp;
    }

    public void setValueDisp(String valueDisp) {
        this.valueDisp = valueDisp;
    }

    public String getFieldScope() {
        return fieldScope;
    }

    public void setFieldScope(String fieldScope) {
        this.fieldScope = fieldScope;
    }

    public BaseInfoDTO getRefDimension() {
        return refDimension;
    }

    public void setRefDimension(BaseInfoDTO refDimension) {
        this.refDimension = refDimension;
    }

    public DimensionInfoDTO getRefDimensionMember() {
        return refDimensionMember;
    }

    public void setRefDimensionMember(DimensionInfoDTO refDimensionMember) {
        this.refDimensionMember = refDimensionMember;
    }

    /**
     * 是否为维度字段
     */
    public boolean isDimension() {
        // The result depends only on refDimension. A field with a refDimensionMember but a null
        // refDimension still reports false.
        return refDimension != null;
    }

    public boolean getCanExpand() {
        // For example, with a member whose flag is false and an own flag of true, the method
        // returns false. With no member it returns the own flag.
        return refDimensionMember != null ? refDimensionMember.getCanExpand() : canExpand;
    }

    /**
     * The setter writes only the local flag, so it has no visible effect through getCanExpand
     * while a member is attached.
     */
    public void setCanExpand(boolean canExpand) {
        this.canExpand = canExpand;
    }
}

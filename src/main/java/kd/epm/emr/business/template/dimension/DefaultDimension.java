/*
 * Bean describing one dimension: id, name, number, short number, display sequence, member model
 * number, mapped field and a list of property entries. The constructors fill growing subsets of
 * these fields; anything not passed stays null, except propertyEntries, which starts as an empty
 * list. loadFromDimensionBean copies a DimensionBean into a new instance and returns null for a
 * null bean.
 */
package kd.epm.emr.business.template.dimension;

import java.util.ArrayList;
import java.util.List;

import kd.epm.epbs.common.model.PropertyEntry;
import kd.epm.epbs.common.model.bean.DimensionBean;

public class DefaultDimension implements IDimension {

    private static final long serialVersionUID = -8686442818312422808L;

    /**
     * 维度id
     */
    private Long id;

    /**
     * 维度名称
     */
    private String name;

    /**
     * 维度简码
     */
    private String number;

    /**
     * 维度缩写
     */
    private String shortNumber;

    /**
     * 维度sequence，显示维度的顺序
     */
    private Integer DSeq;

    /**
     * 维度对应的成员模型number
     */
    private String memberModel;

    /**
     * 对应成员关联维度，关联到维度number
     */
    private String fieldMapped;

    /**
     * 全局参数
     */
    private List<PropertyEntry> propertyEntries = new ArrayList<PropertyEntry>();

    /**
     * Leaves every field except propertyEntries null; values are then set through the setters.
     */
    public DefaultDimension() {
    }

    public DefaultDimension(Long id, String name, String number) {
        this.id = id;
        this.name = name;
        this.number = number;
    }

    public DefaultDimension(Long id, String name, String number, Integer DSeq) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.DSeq = DSeq;
    }

    public DefaultDimension(Long id, String name, String number, Integer DSeq, String memberModel) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.DSeq = DSeq;
        this.memberModel = memberModel;
    }

    /**
     * Here and in the next constructor shortNumber comes before DSeq in the parameter list.
     */
    public DefaultDimension(Long id, String name, String number, String shortNumber, Integer DSeq, String memberModel) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.shortNumber = shortNumber;
        this.DSeq = DSeq;
        this.memberModel = memberModel;
    }

    /**
     * The only constructor that sets fieldMapped; in every other case it is set through
     * setFieldMapped.
     */
    public DefaultDimension(Long id, String name, String number, String shortNumber, Integer DSeq, String memberModel, String fieldMapped) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.shortNumber = shortNumber;
        this.DSeq = DSeq;
        this.memberModel = memberModel;
        this.fieldMapped = fieldMapped;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public Long getId() {
        return this.id;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Integer getDSeq() {
        return this.DSeq;
    }

    @Override
    public void setDSeq(Integer DSeq) {
        this.DSeq = DSeq;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public String getShortNumber() {
        return shortNumber;
    }

    @Override
    public void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    @Override
    public String getMemberModel() {
        return this.memberModel;
    }

    @Override
    public void setMemberModel(String memberModel) {
        this.memberModel = memberModel;
    }

    @Override
    public String getFieldMapped() {
        return fieldMapped;
    }

    @Override
    public void setFieldMapped(String fieldMapped) {
        this.fieldMapped = fieldMapped;
    }

    @Override
    public List<PropertyEntry> getPropertyEntries() {
        // Returns the held list itself, so callers changing it change this dimension.
        return this.propertyEntries;
    }

    @Override
    public void setPropertyEntries(List<PropertyEntry> propertyEntries) {
        // Replaces the list reference; passing null makes getPropertyEntries return null.
        this.propertyEntries = propertyEntries;
    }

    public static IDimension loadFromDimensionBean(DimensionBean bean) {
        if (bean != null) {
            // Uses the five-argument constructor, so shortNumber and fieldMapped stay null and
            // propertyEntries empty; the member model is read from the bean's dimension type.
            return new DefaultDimension(bean.getId(), bean.getNameString(), bean.getNumber(), Integer.valueOf(bean.getDseq()), bean.getDimType().getMemberTreemodel());
        }
        return null;
    }
}

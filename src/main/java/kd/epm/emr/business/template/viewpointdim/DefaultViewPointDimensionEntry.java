/*
 * A serializable viewpoint entry. It stores a dimension with its member, or a relation-field
 * number with a field scope, in plain fields. Whether it is a relation field is worked out from
 * the number alone. The setters never clear the fields of the other kind, so both kinds of value
 * can be present at once.
 */
package kd.epm.emr.business.template.viewpointdim;

import java.io.Serializable;

import kd.epm.emr.business.template.areasetting.FieldScope;
import kd.epm.emr.business.template.dimension.IDimension;
import kd.epm.epbs.common.model.IDimensionMember;
import kd.epm.epbs.common.util.StringUtils;

/**
 * Plain holder of one viewpoint entry: a dimension with its fixed member, or a relation field
 * (the number) with its field scope.
 */
public class DefaultViewPointDimensionEntry implements IViewPointDimensionEntry, Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    /**
     * 关联字段编码
     */
    private String number;
    /**
     * The dimension and member are kept even on a relation-field entry. Readers should check
     * isRelationField first, not whether these fields are null.
     */
    private IDimension dimension;
    private IDimensionMember member;
    /**
     * Stored by reference, with no copy made.
     */
    private FieldScope fieldScope;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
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
    public IDimensionMember getMember() {
        return member;
    }

    @Override
    public void setMember(IDimensionMember member) {
        this.member = member;
    }

    @Override
    public IDimension getDimension() {
        return dimension;
    }

    @Override
    public void setDimension(IDimension dimension) {
        this.dimension = dimension;
    }

    /**
     * As for page entries: a set field number makes the entry a relation field.
     */
    @Override
    public boolean isRelationField() {
        // The dimension and scope are ignored here. A number of "" or null gives false, while "f1"
        // gives true even if a dimension is also set.
        return StringUtils.isNotEmpty(number);
    }

    @Override
    public FieldScope getFieldScope() {
        return fieldScope;
    }

    @Override
    public void setFieldScope(FieldScope fieldScope) {
        this.fieldScope = fieldScope;
    }
}

/*
 * Declares the extra accessors a template dimension carries beyond the base id, number and name
 * entry. It holds no logic. Because it extends Serializable, an implementation's fields must be
 * serializable or transient for serialization to succeed.
 */
package kd.epm.emr.business.template.dimension;

import java.io.Serializable;
import java.util.List;

import kd.epm.epbs.common.model.IBaseEntry;
import kd.epm.epbs.common.model.PropertyEntry;

/**
 * A dimension as the template model keeps it: id, number, name, display sequence, member model,
 * the field it is mapped to and its property entries.
 */
public interface IDimension extends IBaseEntry, Serializable {

    Integer getDSeq();

    void setDSeq(Integer DSeq);

    String getShortNumber();

    void setShortNumber(String shortNumber);

    String getMemberModel();

    void setMemberModel(String memberModel);

    String getFieldMapped();

    void setFieldMapped(String fieldMapped);

    List<PropertyEntry> getPropertyEntries();

    void setPropertyEntries(List<PropertyEntry> propertyEntries);
}

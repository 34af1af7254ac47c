/*
 * Read-write contract for a dimension entry on a sheet. Number and member model have no setters,
 * so they are fixed once created, while name, field number, field name and business model can
 * change. getMembers and getRelatedAreas return collections that are filled after creation; in
 * Dimension, isRelationField is true exactly when fieldNum is non-empty.
 */
package kd.epm.emr.common.spread.model;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

/** A dimension (or a field of a relation table) placed on a sheet, with the members chosen for it. */
public interface IDimension extends Serializable {

    String getName();

    String getNumber();

    /** The dimension's member model, or the unique code of the area it belongs to. */
    String getMemberModel();

    String getFieldNum();

    String getFieldName();

    void setName(String name);

    void setFieldNum(String fieldNum);

    void setFieldName(String fieldName);

    /** The business model a relation field belongs to. */
    String getBizModelNum();

    void setBizModelNum(String bizModelNum);

    /** A field of a relation (detail) table rather than a dimension. */
    boolean isRelationField();

    List<IDimMember> getMembers();

    void addMember(IDimMember member);

    /** Keys of the data areas that use this dimension. */
    Set<String> getRelatedAreas();
}

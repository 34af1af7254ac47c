/*
 * Mutable implementation of IDimension holding a dimension's names, its member model and, for a
 * relation field, the field number and name. Members keep the order they are added and may repeat;
 * related area keys keep their first-insertion order and drop duplicates. toString shows
 * number.fieldNum for relation fields and number otherwise.
 */
package kd.epm.emr.common.spread.model;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Dimension implements IDimension {

    private static final long serialVersionUID = 1L;

    private String name;
    private String number;
    private String memberModel;
    private String fieldNum;
    private String fieldName;
    private String bizModelNum;
    /**
     * Returned directly by getMembers, so callers can add or remove members through it as well as
     * through addMember.
     */
    private final List<IDimMember> members = new ArrayList<>();
    /**
     * A LinkedHashSet, so adding the same area key twice keeps one entry in its first position.
     */
    private final Set<String> relatedAreas = new LinkedHashSet<>();

    public Dimension(String name, String number, String memberModel) {
        // The three-argument form leaves fieldNum null, so isRelationField returns false.
        this(name, number, memberModel, null, null);
    }

    public Dimension(String name, String number, String memberModel, String fieldNum, String fieldName) {
        this.name = name;
        this.number = number;
        this.memberModel = memberModel;
        this.fieldNum = fieldNum;
        this.fieldName = fieldName;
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
    public String getMemberModel() {
        return memberModel;
    }

    @Override
    public String getFieldNum() {
        return fieldNum;
    }

    @Override
    public String getFieldName() {
        return fieldName;
    }

    @Override
    public void setFieldNum(String fieldNum) {
        this.fieldNum = fieldNum;
    }

    @Override
    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    @Override
    public String getBizModelNum() {
        return bizModelNum;
    }

    @Override
    public void setBizModelNum(String bizModelNum) {
        this.bizModelNum = bizModelNum;
    }

    @Override
    public boolean isRelationField() {
        // Both null and empty count as no field; for example, fieldNum "" gives false.
        return fieldNum != null && !fieldNum.isEmpty();
    }

    @Override
    public List<IDimMember> getMembers() {
        return members;
    }

    @Override
    public void addMember(IDimMember member) {
        members.add(member);
    }

    @Override
    public Set<String> getRelatedAreas() {
        return relatedAreas;
    }

    @Override
    public String toString() {
        // For example, number D1 with fieldNum F2 prints "D1.F2", while an empty fieldNum prints
        // just "D1".
        return isRelationField() ? number + "." + fieldNum : number;
    }
}

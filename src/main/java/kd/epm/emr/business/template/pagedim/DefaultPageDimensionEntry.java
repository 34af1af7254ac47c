/*
 * Mutable holder for one page dimension of a template: the dimension, its chosen members, the view
 * it uses, a relation field number, common and filter flags, the business model number and the
 * areas that reference it. The number getter and setter use fieldNum, and isRelationField is true
 * exactly when that number is non-empty, so setting a number makes the entry a relation-field
 * entry. The member list and area set are returned as the entry's own objects, not copies, so
 * callers change the entry's state through them.
 */
package kd.epm.emr.business.template.pagedim;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.epm.emr.business.template.dimension.IDimension;
import kd.epm.epbs.common.model.IDimensionMember;
import kd.epm.epbs.common.util.StringUtils;

public class DefaultPageDimensionEntry implements IPageDimensionEntry {

    private static final long serialVersionUID = 2648433722319151519L;
    /**
     * Starts as an empty list, so addOneMember and addMembers work before setMembers; after
     * setMembers(null), both adds throw NullPointerException.
     */
    private List<IDimensionMember> members = new ArrayList<>();

    private IDimension dimension;

    /**
     * 页面维使用的viewId，对应框架ViewInfo
     */
    private Long viewId;

    private String viewNumber;

    /**
     * Backs getNumber and setNumber and also decides isRelationField.
     */
    private String fieldNum;

    private Long id;
    private String name;

    private boolean common;

    private boolean filterDim;

    private String bizModelNum;

    /**
     * Insertion-ordered with no duplicates; there is no setter, so areas are added through the set
     * that getRelatedAreas returns.
     */
    private Set<String> relatedAreas = new LinkedHashSet<>(16);

    @Override
    public List<IDimensionMember> getMembers() {
        return this.members;
    }

    @Override
    public void setMembers(final List<IDimensionMember> members) {
        // Keeps the caller's list by reference, so later changes the caller makes to that list
        // show up here.
        this.members = members;
    }

    @Override
    public boolean addOneMember(final IDimensionMember member) {
        return this.members.add(member);
    }

    @Override
    public boolean addMembers(final List<IDimensionMember> members) {
        // Returns true if the list changed; a null argument throws NullPointerException from
        // addAll.
        return this.members.addAll(members);
    }

    @Override
    public IDimension getDimension() {
        return this.dimension;
    }

    @Override
    public void setDimension(final IDimension dimension) {
        this.dimension = dimension;
    }

    @Override
    public boolean isRelationField() {
        // A null or "" number gives false, and any non-empty number such as "f1" gives true.
        return StringUtils.isNotEmpty(this.fieldNum);
    }

    @Override
    public Long getViewId() {
        return this.viewId;
    }

    @Override
    public void setViewId(final Long viewId) {
        this.viewId = viewId;
    }

    @Override
    public String getViewNumber() {
        return this.viewNumber;
    }

    @Override
    public void setViewNumber(final String viewNumber) {
        this.viewNumber = viewNumber;
    }

    @Override
    public void setId(final Long id) {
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
    public void setName(final String name) {
        this.name = name;
    }

    @Override
    public String getNumber() {
        return this.fieldNum;
    }

    @Override
    public void setNumber(final String number) {
        this.fieldNum = number;
    }

    @Override
    public boolean isCommon() {
        return this.common;
    }

    @Override
    public void setCommon(final boolean common) {
        this.common = common;
    }

    @Override
    public boolean isFilterDim() {
        return this.filterDim;
    }

    @Override
    public void setFilterDim(final boolean filterDim) {
        this.filterDim = filterDim;
    }

    @Override
    public boolean isCommonOrFilterDim() {
        // For example, common false and filterDim true gives true; only both false gives false.
        return this.common || this.filterDim;
    }

    @Override
    public String getBizModelNum() {
        return this.bizModelNum;
    }

    @Override
    public void setBizModelNum(final String bizModelNum) {
        this.bizModelNum = bizModelNum;
    }

    @Override
    public Set<String> getRelatedAreas() {
        return this.relatedAreas;
    }
}

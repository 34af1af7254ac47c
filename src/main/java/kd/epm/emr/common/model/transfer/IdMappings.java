/*
 * Groups the id-and-number pairs of an export by kind of object, with one list per kind from
 * business model to mapping. Every list starts empty, and each setter turns null into a new empty
 * list. So no getter ever returns null, and callers may add to a list without checking it first.
 * Getters return the live list and setters keep the list passed in, so a change made through
 * either shows in this object.
 */
package kd.epm.emr.common.model.transfer;

import java.util.ArrayList;
import java.util.List;

/**
 * The source ids and numbers of everything exported rules refer to, per kind of object.
 */
public class IdMappings {

    /**
     * All nine lists follow the same rules: they start empty and a null set becomes empty.
     */
    private List<IdMappingItem> bizModel = new ArrayList<>();
    private List<IdMappingItem> domain = new ArrayList<>();
    private List<IdMappingItem> dimension = new ArrayList<>();
    /**
     * Members of every dimension share this one list, because an item holds only an id and a
     * number.
     */
    private List<IdMappingItem> member = new ArrayList<>();
    private List<IdMappingItem> field = new ArrayList<>();
    private List<IdMappingItem> category = new ArrayList<>();
    private List<IdMappingItem> template = new ArrayList<>();
    private List<IdMappingItem> factor = new ArrayList<>();
    private List<IdMappingItem> mapping = new ArrayList<>();

    public List<IdMappingItem> getBizModel() {
        // Returns the live list, so adding to it adds to this mapping set.
        return bizModel;
    }

    public void setBizModel(List<IdMappingItem> bizModel) {
        // Keeps the caller's list itself, not a copy; null becomes a new empty list.
        this.bizModel = bizModel == null ? new ArrayList<>() : bizModel;
    }

    public List<IdMappingItem> getDomain() {
        return domain;
    }

    public void setDomain(List<IdMappingItem> domain) {
        this.domain = domain == null ? new ArrayList<>() : domain;
    }

    public List<IdMappingItem> getDimension() {
        return dimension;
    }

    public void setDimension(List<IdMappingItem> dimension) {
        this.dimension = dimension == null ? new ArrayList<>() : dimension;
    }

    public List<IdMappingItem> getMember() {
        return member;
    }

    public void setMember(List<IdMappingItem> member) {
        this.member = member == null ? new ArrayList<>() : member;
    }

    public List<IdMappingItem> getField() {
        return field;
    }

    public void setField(List<IdMappingItem> field) {
        this.field = field == null ? new ArrayList<>() : field;
    }

    public List<IdMappingItem> getCategory() {
        return category;
    }

    public void setCategory(List<IdMappingItem> category) {
        this.category = category == null ? new ArrayList<>() : category;
    }

    public List<IdMappingItem> getTemplate() {
        return template;
    }

    public void setTemplate(List<IdMappingItem> template) {
        this.template = template == null ? new ArrayList<>() : template;
    }

    public List<IdMappingItem> getFactor() {
        return factor;
    }

    public void setFactor(List<IdMappingItem> factor) {
        this.factor = factor == null ? new ArrayList<>() : factor;
    }

    public List<IdMappingItem> getMapping() {
        return mapping;
    }

    public void setMapping(List<IdMappingItem> mapping) {
        this.mapping = mapping == null ? new ArrayList<>() : mapping;
    }
}

/*
 * Extends SimpleDimMember with an offset and an optional scope, and widens equality and hashing to
 * cover both.
 */
package kd.epm.emr.business.bizstatus.model;

import java.util.Objects;

/**
 * 变量维度成员：按视图与偏移量（及可选范围）相对当前成员取值，成员编码可为空
 */
public class SimpleVarDimMember extends SimpleDimMember {

    private static final long serialVersionUID = 1L;

    private Integer offset;
    /**
     * Set only through setScope, so it stays null unless set; a null scope and a set scope make
     * two members unequal.
     */
    private Integer scope;

    /**
     * Passes null as the first parent argument, so the member number is left empty and the offset
     * decides which member is meant.
     */
    public SimpleVarDimMember(String viewNum, String dimNum, Integer offset) {
        super(null, viewNum, dimNum);
        this.offset = offset;
    }

    public Integer getOffset() {
        return offset;
    }

    public Integer getScope() {
        return scope;
    }

    public void setScope(Integer scope) {
        this.scope = scope;
    }

    @Override
    public boolean equals(Object o) {
        // Variables with different offsets or scopes are different members.
        return super.equals(o) && Objects.equals(offset, ((SimpleVarDimMember) o).offset)
                && Objects.equals(scope, ((SimpleVarDimMember) o).scope);
    }

    @Override
    public int hashCode() {
        // Mixes the parent's hash with offset and scope, in step with equals; for example, offsets
        // -1 and 0 on the same view and dimension give unequal members.
        return Objects.hash(super.hashCode(), offset, scope);
    }
}

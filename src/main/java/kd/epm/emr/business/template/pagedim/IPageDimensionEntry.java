/*
 * Contract for a page dimension entry. On top of the base entry and view info, it adds the
 * dimension, its member list, the relation-field check, the common and filter flags, the business
 * model number and the set of areas that quote the template on their own.
 * DefaultPageDimensionEntry in the same package implements it.
 */
package kd.epm.emr.business.template.pagedim;

import java.util.List;
import java.util.Set;

import kd.epm.emr.business.template.dimension.IDimension;
import kd.epm.epbs.common.model.IBaseEntry;
import kd.epm.epbs.common.model.IDimensionMember;
import kd.epm.epbs.common.model.IViewInfo;

/**
 * 页面维信息
 */
public interface IPageDimensionEntry extends IBaseEntry, IViewInfo {

    List<IDimensionMember> getMembers();

    void setMembers(List<IDimensionMember> members);

    /**
     * Reports whether the member was added; the default implementation passes on the result of
     * List.add.
     */
    boolean addOneMember(IDimensionMember member);

    boolean addMembers(List<IDimensionMember> members);

    /**
     * 页面维度
     *
     * @return dimension
     */
    IDimension getDimension();

    /**
     * 页面维度
     *
     * @param dimension
     */
    void setDimension(IDimension dimension);

    /**
     * 是否是关联维度
     *
     * @return
     */
    boolean isRelationField();

    /**
     * 是否是公共维度
     *
     * @return
     */
    boolean isCommon();

    void setCommon(boolean common);

    /**
     * 是否是联动维度
     *
     * @return
     */
    boolean isFilterDim();

    void setFilterDim(boolean filterDim);

    /**
     * True when either isCommon or isFilterDim holds.
     */
    boolean isCommonOrFilterDim();

    /**
     * 获取业务模型编码
     *
     * @return
     */
    String getBizModelNum();

    /**
     * 设置业务模型编码
     *
     * @param bizModelNum
     */
    void setBizModelNum(String bizModelNum);

    /**
     * 单独引用模板的区域页面维
     *
     * @return
     */
    Set<String> getRelatedAreas();

}

package kd.epm.emr.business.template.viewpointdim;

import kd.epm.emr.business.template.areasetting.FieldScope;
import kd.epm.emr.business.template.dimension.IDimension;
import kd.epm.epbs.common.model.IBaseEntry;
import kd.epm.epbs.common.model.IDimensionMember;

/**
 * 视角维度分录信息，分录维度信息、分录金额维度信息 公用
 */
public interface IViewPointDimensionEntry extends IBaseEntry {

    /**
     * 获取维度分录字段
     */
    IDimensionMember getMember();

    /**
     * 设置维度分录字段
     *
     * @param member
     */
    void setMember(IDimensionMember member);

    /**
     * 获取维度字段
     */
    IDimension getDimension();

    /**
     * 设置维度字段
     *
     * @param dimension
     */
    void setDimension(IDimension dimension);

    /**
     * @return 判断是不是关联字段
     */
    boolean isRelationField();

    /**
     * @return 判断字段范围类型
     */
    FieldScope getFieldScope();

    /**
     * 设置字段范围类型
     *
     * @param fieldScope
     */
    void setFieldScope(FieldScope fieldScope);
}

/*
 * Contract for one slot in a header's object list. It adds a float flag, name, member type, scope
 * info, dynamic offset and level range, and a keyed map of extra values to the view, parent and
 * type-conversion contracts it extends.
 */
package kd.epm.emr.business.template.headerarea;

import java.io.Serializable;
import java.util.Map;

import kd.epm.emr.business.template.areasetting.IScopeInfo;
import kd.epm.epbs.common.model.IParSonInfo;
import kd.epm.epbs.common.model.ISupportTransType;
import kd.epm.epbs.common.model.IViewInfo;

/**
 * <a>表头信息</a>
 */
public interface IHeaderObject extends Serializable, IParSonInfo,
        IViewInfo, ISupportTransType {

    String ORI_NUM = "ori_num";
    String PAR_SON_NUM = "par_son_num";
    String ISTEMP = "istemp";

    boolean isFloat();

    void setFloat(boolean isFloat);

    String getName();

    void setName(String name);

    void putObject(String key, Object object);

    Object getObject(String key);

    void setObjects(Map<String, Object> map);

    Map<String, Object> getObjects();

    /**
     * 设置成员类型
     */
    void setType(String type);

    /**
     * 获取成员类型
     */
    String getType();

    IScopeInfo getScopeInfo();

    void setScopeInfo(IScopeInfo scope);

    /**
     * In HeaderObject, a slot is empty only when its number is empty and it has no scope info.
     */
    boolean isEmpty();
    boolean isMemberType();
    boolean isVarType();

    /**
     * Offset is the one dynamic setting that HeaderObject.copyIHeaderObject carries over, and only
     * for var-type objects.
     */
    void setOffset(Integer offset);

    Integer getOffset();

    void setVarScope(Integer scope);
    Integer getVarScope();
}

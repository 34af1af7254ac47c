// Stand-in for the host platform: a field of a business model (a dimension, a metric or a plain field).
package kd.epm.epbs.common.model.bean;

import java.util.List;

import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelStorageTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.model.bean.relation.RelationTypeEnum;

public interface IBizModelDim extends IBaseBizModelDim {
    BizModelBean getBizModelBean();

    DimensionBean getDimensionBean();

    DimTypeEnum getDimType();

    BizModelErDataTypeEnum getDataType();

    MDDimTypeEnum getMdDimType();

    RelationTypeEnum getRelationType();

    BizModelStorageTypeEnum getBizModelStorageType();

    Long getModeId();

    Long getEnumId();

    Integer getFieldSize();

    Boolean getMustInput();

    boolean getEnable();

    boolean isDecimal();

    boolean isDynamicCalcMetric();

    boolean isFromDomain();

    boolean isFromFieldManager();

    boolean isConsolidationEntityDim();

    Integer getDseq();

    List<Long> getViewIds();

    List<MemberBean> getMembers();

    MemberBean getMember(String number);

    MemberBean getMember(String parentNumber, String number);

    MemberBean getMemberPreferNonShare(String number);

    MemberBean getDefaultMember();
}

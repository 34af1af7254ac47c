// Stand-in for the host platform: what data integration asks an application about its models and data.
package kd.epm.epbs.business.di.spi;

import java.util.Map;

import kd.epm.epbs.common.enums.MemberDataTypeEnum;
import kd.epm.epbs.common.util.Pair;

public interface IDISpiService {
    Map<Long, Map<String, Object>> getAllDimenNumberByModel(Long modelId, Long busmodelId);

    Map<String, Object> findMemberByNumber(Long modelId, Long busmodelId, String dimNum, String starTar);

    MemberDataTypeEnum getMemberDataType(Long modelId, Long busmodelId, Map<String, String> dim2Members);

    Map<String, Object> getModelInfoById(Long modelId);

    Map<String, Object> getBusModelInfoById(Long busmodelId);

    Pair<Boolean, String> checkData(Long modelId, Long busModelId, String extModelNumber, Map<String, Object> dataMap,
            CheckListEnum[] checkListAfterMatch);
}

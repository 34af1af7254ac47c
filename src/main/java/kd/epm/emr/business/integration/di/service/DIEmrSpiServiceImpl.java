/*
 * Data integration hook for this module. The model and member lookups return null. checkData runs
 * the requested post-match checks on one data row through a per-thread DiIntegrationCheckHanlder
 * and returns a pair of pass flag and message.
 */
package kd.epm.emr.business.integration.di.service;

import java.util.Map;

import kd.bos.util.StringUtils;
import kd.epm.epbs.business.di.spi.CheckListEnum;
import kd.epm.epbs.business.di.spi.IDISpiService;
import kd.epm.epbs.common.enums.MemberDataTypeEnum;
import kd.epm.epbs.common.util.Pair;

/**
 * 数据集成 SPI 服务实现类
 */
public class DIEmrSpiServiceImpl implements IDISpiService {


    @Override
    public Map<Long, Map<String, Object>> getAllDimenNumberByModel(Long modelId, Long busmodelId) {
        return null;
    }

    @Override
    public Map<String, Object> findMemberByNumber(Long modelId, Long busmodelId, String dimNum, String starTar) {
        return null;
    }

    @Override
    public MemberDataTypeEnum getMemberDataType(Long modelId, Long busmodelId, Map<String, String> dim2Members) {
        return null;
    }

    @Override
    public Map<String, Object> getModelInfoById(Long modelId) {
        return null;
    }

    @Override
    public Map<String, Object> getBusModelInfoById(Long busmodelId) {
        return null;
    }

    @Override
    public Pair<Boolean, String> checkData(Long modelId, Long busModelId, String extModelNumber, Map<String, Object> dataMap, CheckListEnum[] checkListAfterMatch) {

        // A zero model id, no data or an empty check list counts as a pass with an empty message.
        if(modelId==0||dataMap==null||checkListAfterMatch==null||checkListAfterMatch.length==0){
            return Pair.onePair(true,StringUtils.getEmpty());
        }
        // The handler is reused per thread and business model, so its model setup is built only
        // once.
        DiIntegrationCheckHanlder instance = DiIntegrationCheckHanlder.getInstance(modelId, busModelId);
        // starter must run first: it resolves every dimension member from the row, and the later
        // checks read those members.
        if(!instance.starter(dataMap))
        {
            return Pair.onePair(false,instance.getMsg());
        }
        // Checks run in array order, and the first failure returns that check's message. Write
        // permission fails on false while the other checks fail on true, and ConInput checks
        // nothing.
        for (CheckListEnum checkListEnum:checkListAfterMatch){
            if(checkListEnum==CheckListEnum.OrgWritePermission){
                if(!instance.checkWritePermission())
                    return Pair.onePair(false,instance.getMsg());
            }else if(checkListEnum==CheckListEnum.DataLock){
                if(instance.checkDataLock())
                    return Pair.onePair(false,instance.getMsg());
            }else if(checkListEnum==CheckListEnum.EntVersion){
                if(instance.checkEntVersion())
                    return Pair.onePair(false,instance.getMsg());
            }else if(checkListEnum==CheckListEnum.Conversion){
                if(instance.checkConversion())
                    return Pair.onePair(false,instance.getMsg());
            }else if(checkListEnum==CheckListEnum.ConInput){

            }else if(checkListEnum==CheckListEnum.MergeECFlowstatus){
                if(instance.checkMergeECFlowstatus())
                    return Pair.onePair(false,instance.getMsg());
            }
        }
        return Pair.onePair(true,StringUtils.getEmpty());
    }

}

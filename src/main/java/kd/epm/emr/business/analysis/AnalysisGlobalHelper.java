/*
 * Static helpers for the analysis code. They build member F7 parameters, pass model queries and
 * session close to EmrModelQueryServiceHelper, and turn enum numbers into display names.
 * getMemberEnumValueBeanMap fetches an enum's value map from the EPBS enum cache for a field, and
 * getMemberEnumName looks a number up in that map. When the enum cannot be resolved, the number
 * itself is returned, so callers always get some text.
 */
package kd.epm.emr.business.analysis;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.emr.business.model.f7.EmrMemberF7Parameter;
import kd.epm.emr.business.serviceHelper.EmrModelQueryServiceHelper;
import kd.epm.emr.business.serviceHelper.model.EmrModelRequest;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.business.mservice.BizDataModelResponse;
import kd.epm.epbs.common.model.bean.EnumBean;
import kd.epm.epbs.common.model.bean.EnumValueBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsEnumCache;
import kd.epm.epbs.common.model.cache.EpbsEnumCacheHelper;

public class AnalysisGlobalHelper {

    /**
     * 编辑维度成员
     */
    public static MemberF7Parameter getMemberF7Parameter(Long modelId, Long dimensionBeanId){
        return new EmrMemberF7Parameter(modelId, dimensionBeanId);
    }

    /**
     * 查询数据
     */
    public static BizDataModelResponse emrModelQuery(EmrModelRequest emrModelRequest){
        return EmrModelQueryServiceHelper.query(emrModelRequest);
    }

    /**
     * 关闭模型服务
     */
    public static void emrModelQueryClose(String session){
        EmrModelQueryServiceHelper.close(session);
    }


    public static Map<String,EnumValueBean> getMemberEnumValueBeanMap(IBizModelDim fieldBean){
        // Returned empty when the cache entry or its enum is missing, so name lookups fall back to
        // the raw number.
        Map<String, EnumValueBean> valueBeanMap = new LinkedHashMap<>(1);
        EpbsEnumCache enumCache = EpbsEnumCacheHelper.get(fieldBean.getModeId(), fieldBean.getEnumId());
        if (enumCache == null) {
            return valueBeanMap;
        }
        EnumBean enumBean = enumCache.getEnum();
        if(enumBean==null){
            return valueBeanMap;
        }

        // The enum's own map is returned rather than the empty one built above.
        Map<String, EnumValueBean> enumValueBeanMap = enumBean.getEnumValueBeanMap();
        return enumValueBeanMap;
    }


    public static String getMemberEnumName(Map<String,EnumValueBean> valueBeanMap, String number){

        // Tolerates a null map as well as an unknown number: a number "A" not in the map returns
        // "A" unchanged.
        if(valueBeanMap==null){
            return number;
        }
        EnumValueBean enumValueBean = valueBeanMap.get(number);
        if(enumValueBean ==null){
            return number;
        }
        return enumValueBean.getNameString();
    }

}

/*
 * Checks GETDATASET arguments before the function runs, and either returns true or throws a
 * RuleException. The first argument must be a ScopeInfo, and its business model's status is
 * checked. The field arguments are comma-separated names resolved against that business model.
 * With two arguments the second lists selected fields. With three, the second lists summed fields
 * that must be decimal, and the third lists group-by fields.
 */
package kd.epm.emr.business.rules.scriptrule.handler;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.rules.exception.RuleException;
import kd.epm.epbs.business.rules.function.ScopeInfo;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;

public class EmrGetDataSetMethodHandler {

    private static final EmrGetDataSetMethodHandler INSTANCE = new EmrGetDataSetMethodHandler();

    private EmrGetDataSetMethodHandler() {
    }

    public static EmrGetDataSetMethodHandler getInstance() {
        return INSTANCE;
    }


    public boolean beforeExecute(Object[] params) {

        if (Objects.isNull(params)) {
            throw new RuleException(ResManager.loadKDString("GETDATASET函数参数不能为空。", "GetDataSetMethodHandler_3", "epm-emr-business", new Object[0]));
        }

        // This caps the argument count at three; the lower end is checked only by the ScopeInfo
        // test below.
        if (params.length>3) {
            throw new RuleException(ResManager.loadKDString("GETDATASET函数的参数个数或类型不正确，参考：GETDATASET(SCOPE('数据范围'))或GETDATASET(SCOPE('数据范围'),'数据字段')或GETDATASET(SCOPE('数据范围'),'数据字段','分组字段')。", "GetDataSetMethodHandler_9", "epm-emr-business", new Object[0]));
        }

        if (!(params[0] instanceof ScopeInfo)) {
            throw new RuleException(ResManager.loadKDString("GETDATASET函数的范围参数格式不正确，请检查输入参数是否满足要求。", "GetDataSetMethodHandler_2", "epm-emr-business", new Object[0]));
        }
        // The business model is found through the scope's model id and business model id, the same
        // lookup repeated for the field checks below.
        RuleUtil.checkBizModelStatus(EpbsModelCacheHelper.get(((ScopeInfo)params[0]).getModelId()).getBizModelById(((ScopeInfo)params[0]).getBizmodelId()));

        if (params.length == 2) {
            String selectFields = String.valueOf(params[1]);
            BizModelBean bizModelBean = EpbsModelCacheHelper.get(((ScopeInfo)params[0]).getModelId()).getBizModelById(((ScopeInfo)params[0]).getBizmodelId());
            // Names are split on commas with no trimming, so "amount, org" looks up " org" with
            // its leading space.
            List<String> invalidSelectFields = Arrays.stream(selectFields.split(",")).filter(f -> bizModelBean.getBizModelDim(f) == null).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(invalidSelectFields)) {
                throw new RuleException(ResManager.loadKDString("GETDATASET函数第二个参数指定了无效的字段“%s”，请检查并修正。", "GetDataSetMethodHandler_8", "epm-emr-business", new Object[]{String.join(",", invalidSelectFields)}));
            }

        }

        // 计算字段不为空时校验
        if (params.length == 3) {
            // With three arguments, the second argument is read as the fields to sum rather than
            // the fields to select.
            String sumFields = String.valueOf(params[1]);
            BizModelBean bizModelBean = EpbsModelCacheHelper.get(((ScopeInfo)params[0]).getModelId()).getBizModelById(((ScopeInfo)params[0]).getBizmodelId());
            // 校验模型字段
            List<String> invalidSumFields = Arrays.stream(sumFields.split(",")).filter(f -> {
                IBizModelDim bizModelDim = bizModelBean.getBizModelDim(f);
                return bizModelDim == null;
            }).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(invalidSumFields)) {
                throw new RuleException(ResManager.loadKDString("GETDATASET函数第二个参数指定了无效的字段“%s”，请检查并修正。", "GetDataSetMethodHandler_8", "epm-emr-business", new Object[]{String.join(",", invalidSumFields)}));
            }
            // 校验模型字段数据类型是否是数值/货币/比例
            List<String> invalidTypeSumFields = Arrays.stream(sumFields.split(",")).filter(f -> {
                IBizModelDim bizModelDim = bizModelBean.getBizModelDim(f);
                return !bizModelDim.isDecimal();
            }).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(invalidTypeSumFields)) {
                throw new RuleException(ResManager.loadKDString("GETDATASET函数指定了分组字段参数，第二个参数“%s”中只能包含数据类型为数值、货币或比例的字段/度量，请检查并修正。", "GetDataSetMethodHandler_6", "epm-emr-business", new Object[]{String.join(",", invalidTypeSumFields)}));
            }
            // 分组字段校验
            String groupByFields = String.valueOf(params[2]);
            Set<String> sumFieldsSet = Arrays.stream(sumFields.split(",")).collect(Collectors.toSet());
            // 校验是否为模型中字段且不能在计算字段中
            List<String> invalidGroupFields = Arrays.stream(groupByFields.split(",")).filter(f -> {
                IBizModelDim bizModelDim = bizModelBean.getBizModelDim(f);
                return bizModelDim == null || sumFieldsSet.contains(f);
            }).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(invalidGroupFields)) {
                throw new RuleException(ResManager.loadKDString("GETDATASET函数第三个参数指定了无效的字段“%s”，必须是模型中包含的字段，且不能包含第二个参数中已有的字段，请检查并修正。", "GetDataSetMethodHandler_7", "epm-emr-business", new Object[]{String.join(",", invalidGroupFields)}));
            }


        }

        return true;
    }
}

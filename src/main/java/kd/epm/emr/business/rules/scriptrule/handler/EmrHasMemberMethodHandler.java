/*
 * Checks HASMEMBER arguments before the call runs. It accepts two or three arguments, and the
 * second must name a dimension of the context's model. The shortDimNum2DimNum map of the model
 * cache accepts either a short number as its key or a full number as its value. With a third
 * argument, the view must also resolve for that dimension. Each failure throws a RuleException,
 * and otherwise the method returns true.
 */
package kd.epm.emr.business.rules.scriptrule.handler;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.rules.core.ComputingContext;
import kd.epm.epbs.business.rules.exception.RuleException;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public class EmrHasMemberMethodHandler {

    private static final EmrHasMemberMethodHandler INSTANCE = new EmrHasMemberMethodHandler();

    private EmrHasMemberMethodHandler() {
    }

    public static EmrHasMemberMethodHandler getInstance() {
        return INSTANCE;
    }


    public boolean beforeExecute(ComputingContext rulesEngineContext, Object[] params) {
        Long modelId = rulesEngineContext.getModelId();
        if (params.length != 2 && params.length != 3) {
            throw new RuleException(ResManager.loadKDString("HASMEMBER方法的参数个数或类型不正确，参考：HASMEMBER('维度成员编码','维度编码')或HASMEMBER('维度成员编码','维度编码','维度视图编码')", "EmrHasMemberMethodHandler_4", "epm-emr-business", new Object[0]));

        }
        String dim = String.valueOf(params[1]);
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
        Map<String, String> shortDimNum2DimNum = epbsModelCache.getShortDimNum2DimNum();
        // Short numbers are looked up as keys and full numbers as values, so either form passes.
        if (!shortDimNum2DimNum.containsKey(dim) && !shortDimNum2DimNum.containsValue(dim)) {
            throw new RuleException(ResManager.loadKDString("HASMEMBER方法指定的维度%s无效，请检查并修正。", "EmrHasMemberMethodHandler_1", "epm-emr-business", new Object[]{dim}));
        }
        if (params.length == 3) {
            String view = String.valueOf(params[2]);
            try {
                // The view lookup uses the full dimension number, so a short number is first
                // replaced by the full number it maps to.
                if (shortDimNum2DimNum.containsKey(dim)) {
                    dim = shortDimNum2DimNum.get(dim);
                }
                epbsModelCache.getView(dim, view);
            } catch (Exception e) {
                throw new RuleException(ResManager.loadKDString("HASMEMBER方法指定的维度视图%s无效，请检查并修正。", "EmrHasMemberMethodHandler_2", "epm-emr-business", new Object[]{view}));
            }
        }
        return true;
    }


}

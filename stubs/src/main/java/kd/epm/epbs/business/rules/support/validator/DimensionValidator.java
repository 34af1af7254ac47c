// Stand-in for the host platform: checks that the values written to dimension fields are members of their dimensions.
package kd.epm.epbs.business.rules.support.validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.util.Pair;

public class DimensionValidator implements Validator {
    private final List<Pair<String, Object>> values = new ArrayList<>();
    private final long modelId;
    private final BizModelBean bizModel;
    private String errMsg;

    public DimensionValidator(List<Pair<String, Object>> values, long modelId, BizModelBean bizModel) {
        this.values.addAll(values);
        this.modelId = modelId;
        this.bizModel = bizModel;
    }

    public DimensionValidator(Map<String, ?> values, BizModelBean bizModel) {
        values.forEach((k, v) -> this.values.add(Pair.onePair(k, (Object) v)));
        this.modelId = bizModel.getModelCache().getModel().getId();
        this.bizModel = bizModel;
    }

    @Override
    public boolean validate() {
        for (Pair<String, Object> p : values) {
            IBizModelDim dim = bizModel.getBizModelDim(p.p1);
            if (dim == null) {
                errMsg = String.format("field %s does not exist in business model %s", p.p1, bizModel.getNumber());
            } else if (dim.getDimensionId() != null && dim.getDimensionId() != 0L && p.p2 != null
                    && EpbsMemberCacheHelper.get(modelId, dim.getDimensionId()).getMemberOnlyForNotHasViewDim(String.valueOf(p.p2)) == null) {
                errMsg = String.format("member %s of field %s does not exist", p.p2, p.p1);
            } else {
                continue;
            }
            ThreadCache.put(ERROR_KEY, errMsg);
            return false;
        }
        return true;
    }

    public String getErrMsg() {
        return errMsg;
    }
}

// Stand-in for the host platform: checks that the values written to enumeration fields are items (by number or name) of their enumerations.
package kd.epm.epbs.business.rules.support.validator;

import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.EnumBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsEnumCacheHelper;
import kd.epm.epbs.common.util.Pair;

public class EnumFieldValidator implements Validator {
    private final List<Pair<String, Object>> values;
    private final long modelId;
    private final BizModelBean bizModel;

    public EnumFieldValidator(List<Pair<String, Object>> values, long modelId, BizModelBean bizModel) {
        this.values = values;
        this.modelId = modelId;
        this.bizModel = bizModel;
    }

    @Override
    public boolean validate() {
        for (Pair<String, Object> p : values) {
            if (p.p2 == null) {
                continue;
            }
            IBizModelDim dim = bizModel.getBizModelDim(p.p1);
            EnumBean e = dim == null ? null : EpbsEnumCacheHelper.get(modelId, dim.getEnumId()).getEnum();
            String v = String.valueOf(p.p2);
            if (e == null || (!e.getEnumValueBeanMap().containsKey(v) && !e.getEnumValueBeanByNameMap().containsKey(v))) {
                ThreadCache.put(ERROR_KEY, String.format("value %s of field %s is not an item of its enumeration", v, p.p1));
                return false;
            }
        }
        return true;
    }
}

// Stand-in for the host platform: a model's authorization settings, read from the store entity "epbs_authset"
// (rows: model, authtype, entryentity[dimnumber]); a single-dimension setting (authtype DIM) puts its
// dimension under data permission control. Without settings no dimension is controlled.
package kd.epm.epbs.common.cache.permset;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.epbs.common.cache.permset.bean.SinglePermDimItem;
import kd.epm.epbs.common.enums.AuthTypeEnum;
import stubhost.Store;
import stubhost.Values;

public class AuthSetBeanCache {
    public static final String ENTITY = "epbs_authset";
    private final List<SinglePermDimItem> singleDims = new ArrayList<>();
    private final Set<String> usefulPermDims = new LinkedHashSet<>();

    @SuppressWarnings("unchecked")
    public AuthSetBeanCache(long modelId) {
        for (Map<String, Object> row : Store.rows(ENTITY)) {
            if (Values.toLong(row.get("model")) == null || Values.toLong(row.get("model")) != modelId) {
                continue;
            }
            Object entries = row.get("entryentity");
            if (!(entries instanceof List)) {
                continue;
            }
            for (Map<String, Object> e : (List<Map<String, Object>>) entries) {
                String dim = Values.toStr(e.get("dimnumber"));
                if (dim == null) {
                    continue;
                }
                usefulPermDims.add(dim);
                Integer type = Values.toInt(row.get("authtype"));
                if (type != null && type == AuthTypeEnum.DIM.getType()) {
                    singleDims.add(new SinglePermDimItem(dim, Values.toLong(row.get("id"))));
                }
            }
        }
    }

    public Collection<String> getUsefulPermDim() {
        return usefulPermDims;
    }

    public SinglePermDimItem hitSingleDim(String dimNumber) {
        for (SinglePermDimItem item : singleDims) {
            if (item.getDimNumber().equals(dimNumber)) {
                return item;
            }
        }
        return null;
    }
}

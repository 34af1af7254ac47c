/*
 * Collects DimensionVersionScope entries keyed by dimension id and renders every collected scope
 * as one display string through AdjustLinkMappingHelper, using the requested display type.
 */
package kd.epm.emr.business.adjust.model.scope;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.epm.emr.business.adjust.helper.AdjustLinkMappingHelper;
import kd.epm.epbs.common.enums.ShowTypeEnum;

public class MultiScopeF7Result implements Serializable {


    private Map<Long,DimensionVersionScope> dimMemSelectRangeMap = new HashMap<>(16);

    public void addSelectRangeScope(DimensionVersionScope rowData) {
        // A later scope for the same dimension id replaces the earlier one.
        dimMemSelectRangeMap.put(rowData.getDimensionId(), rowData);
    }

    public Map<Long,DimensionVersionScope> getDimMemSelectRangeMap() {
        // Returns the live map, so changes made by callers affect this object.
        return dimMemSelectRangeMap;
    }

    public String toPlantString(ShowTypeEnum showType) {
        return AdjustLinkMappingHelper.toPlantStringDimMemScopeMap(dimMemSelectRangeMap.values(), showType);
    }
}

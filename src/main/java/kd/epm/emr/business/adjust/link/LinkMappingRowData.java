/*
 * Serializable row of linkage mapping data: a template id plus one member selection scope per
 * dimension id, which the mapping helper can render as display text.
 */
package kd.epm.emr.business.adjust.link;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.epm.emr.business.adjust.helper.AdjustLinkMappingHelper;
import kd.epm.emr.business.adjust.model.scope.DimensionVersionScope;
import kd.epm.epbs.common.enums.ShowTypeEnum;

public class LinkMappingRowData implements Serializable {

    private Long templateId;
    /**
     * Keyed by dimension id, so adding a second scope for the same dimension replaces the first.
     */
    private final Map<Long, DimensionVersionScope> dimMemRangeMap = new HashMap<>(16);


    public void addSelectRangeScope(DimensionVersionScope rowData) {
        dimMemRangeMap.put(rowData.getDimensionId(), rowData);
    }

    public Map<Long, DimensionVersionScope> getDimMemRangeMap() {
        return dimMemRangeMap;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    /**
     * Text is built from the scopes in HashMap iteration order.
     */
    public String toPlantString(ShowTypeEnum showType) {
        return AdjustLinkMappingHelper.toPlantStringDimMemScopeMap(getDimMemRangeMap().values(), showType);
    }
}

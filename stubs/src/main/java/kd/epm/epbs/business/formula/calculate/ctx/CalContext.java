// Stand-in for the host platform: a formula calculation context held in memory; serializable, as background checks get it
// serialized (the data provider stays behind).
package kd.epm.epbs.business.formula.calculate.ctx;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.formula.calculate.IExternalDataProvider;
import kd.epm.epbs.business.formula.model.CalCommonDim;

public class CalContext implements ICalContext, Serializable {
    private static final long serialVersionUID = 1L;
    private final Long modelId;
    private final Long businessId;
    private final Long schemeId;
    private final Long orgId;
    private String org;
    private final List<CalCommonDim> calCommonDims;
    private final Map<String, Object> properties = new HashMap<>();
    private transient IExternalDataProvider externalDataProvider;

    public CalContext(Long modelId, Long businessId, Long schemeId, Long orgId, List<CalCommonDim> calCommonDims) {
        this.modelId = modelId;
        this.businessId = businessId;
        this.schemeId = schemeId;
        this.orgId = orgId;
        this.calCommonDims = calCommonDims == null ? new ArrayList<>() : calCommonDims;
    }

    @Override
    public Long getModelId() {
        return modelId;
    }

    @Override
    public Long getBusinessId() {
        return businessId;
    }

    @Override
    public Long getSchemeId() {
        return schemeId;
    }

    @Override
    public Long getOrgId() {
        return orgId;
    }

    @Override
    public String getOrg() {
        return org;
    }

    @Override
    public void setOrg(String org) {
        this.org = org;
    }

    @Override
    public List<CalCommonDim> getCalCommonDims() {
        return calCommonDims;
    }

    @Override
    public Object getProperty(String key) {
        return properties.get(key);
    }

    @Override
    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    @Override
    public IExternalDataProvider getExternalDataProvider() {
        return externalDataProvider;
    }

    @Override
    public void setExternalDataProvider(IExternalDataProvider provider) {
        this.externalDataProvider = provider;
    }
}

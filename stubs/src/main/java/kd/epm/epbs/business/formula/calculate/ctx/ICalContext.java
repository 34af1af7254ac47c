// Stand-in for the host platform: what a formula calculation runs for: model, business (model), scheme, organisation, common dimensions, properties, cell values.
package kd.epm.epbs.business.formula.calculate.ctx;

import java.util.List;

import kd.epm.epbs.business.formula.calculate.IExternalDataProvider;
import kd.epm.epbs.business.formula.model.CalCommonDim;

public interface ICalContext {
    Long getModelId();

    Long getBusinessId();

    Long getSchemeId();

    Long getOrgId();

    String getOrg();

    void setOrg(String org);

    List<CalCommonDim> getCalCommonDims();

    Object getProperty(String key);

    void setProperty(String key, Object value);

    IExternalDataProvider getExternalDataProvider();

    void setExternalDataProvider(IExternalDataProvider provider);
}

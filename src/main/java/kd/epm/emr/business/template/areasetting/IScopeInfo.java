/*
 * Contract tying together field scopes, a row/column dimension entry, a float flag and
 * float_offset, a number and metric infos. FieldScopeDTO.getIScopeInfo fills the float flag,
 * offset and one field scope on a new ScopeInfo.
 */
package kd.epm.emr.business.template.areasetting;

import java.io.Serializable;
import java.util.List;

import kd.epm.emr.business.template.arearangedim.IRowColDimensionEntry;

public interface IScopeInfo extends Serializable {
    FieldScope getFieldScope();

    List<FieldScope> getFieldScopes();

    void addFieldScope(FieldScope fieldScope);

    IRowColDimensionEntry getRowColDimensionEntry();

    void setRowColDimensionEntry(IRowColDimensionEntry dimensionEntry);

    int getFloat_offset();

    void setFloat_offset(int float_offset);

    boolean isFloat();

    void setFloat(boolean aFloat);

    String getNumber();

    void setNumber(String number);

    List<MetricInfo> getMetricInfos();

    void setMetricInfos(List<MetricInfo> metricInfos);

    void addMetricInfo(MetricInfo metricInfo);

}

// Stand-in for the host platform: what every field of a business model has.
package kd.epm.epbs.common.model.bean;

public interface IBaseBizModelDim {
    Long getId();

    String getNumber();

    String getNameString();

    boolean isMetric();

    Long getDimensionId();
}

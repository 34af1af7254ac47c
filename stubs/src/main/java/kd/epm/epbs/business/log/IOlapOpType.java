// Stand-in for the host platform: a kind of cube-data audit event.
package kd.epm.epbs.business.log;

public interface IOlapOpType {
    String getCode();

    String getDesc();

    int getGroup();
}

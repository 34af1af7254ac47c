// Stand-in for the host platform: constants shared by OLAP services (none are used here).
package kd.epm.epbs.business.olap;

public interface IOlapConstant {
}

// Stand-in for the host platform: operations other applications offer to this one.
package kd.epm.epbs.business.mservice;

public enum AppBizServiceEnum {
    queryModelInfo
}

// Stand-in for the host platform: something a data permission is checked on (a member, by its permission id).
package kd.epm.epbs.common.cache.permset.bean;

public interface IPermCheckBean<T> {
    T getPermId();
}

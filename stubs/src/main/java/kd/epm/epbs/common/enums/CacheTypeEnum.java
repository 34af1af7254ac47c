// Stand-in for the host platform: kinds of caches.
package kd.epm.epbs.common.enums;

public enum CacheTypeEnum {
    CustomCache
}

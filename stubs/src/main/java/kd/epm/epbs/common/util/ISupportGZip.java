// Stand-in for the host platform: marks beans that may be stored gzip-compressed.
package kd.epm.epbs.common.util;

public interface ISupportGZip {
}

/*
 * Exposes the adjustment PlatUtil's inherited static helpers under this package; the private
 * constructor prevents instances.
 */
package kd.epm.emr.common.util;

/**
 * The transaction and lock helpers under the common util package; see the adjustment one.
 */
public class PlatUtil extends kd.epm.emr.common.adjust.util.PlatUtil {

    private PlatUtil() {
    }
}

/*
 * Declares an empty marker interface with no methods.
 */
package kd.epm.emr.business.adanalytics.base;

public interface IOperInfo {
}

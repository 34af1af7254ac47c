/*
 * Adds no state; only its type marks these dimensions as view point ones.
 */
package kd.epm.emr.common.spread.domain;

/** The view point dimensions (fixed for the whole sheet or area). */
public class ViewPointDimDomain extends Domain {

    private static final long serialVersionUID = 1L;
}

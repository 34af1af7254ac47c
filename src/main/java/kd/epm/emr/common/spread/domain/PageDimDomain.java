/*
 * Adds no state; only its type tells page dimensions apart from other domains.
 */
package kd.epm.emr.common.spread.domain;

/** The page (filter) dimensions of a sheet or area. */
public class PageDimDomain extends Domain {

    private static final long serialVersionUID = 1L;
}

/*
 * Adds no fields to AdjustRouteBean; it only gives data adjustment routes their own type and a
 * shared empty instance.
 */
package kd.epm.emr.common.dataadjust.model;

import kd.epm.emr.common.adjust.model.AdjustRouteBean;

/**
 * Where the data adjustment bills of one model and business model are kept: the head and entry
 * forms and the entry table, as an adjustment route keeps them. Cached globally, so it is serializable.
 */
public class DataAdjustRouteBean extends AdjustRouteBean {

    /**
     * Kept fixed so that cached instances stay readable by this class.
     */
    private static final long serialVersionUID = 1L;

    /** Cached in place of a missing route so that the lookup is not repeated. */
    public static final DataAdjustRouteBean EMPTY_ROUTE_BEAN = new DataAdjustRouteBean();
}

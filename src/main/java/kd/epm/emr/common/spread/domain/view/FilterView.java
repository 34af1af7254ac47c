/*
 * Immutable holder of a sheet's three filter domains, each fixed when the view is built.
 */
package kd.epm.emr.common.spread.domain.view;

import java.io.Serializable;

import kd.epm.emr.common.spread.domain.CondFilterDomain;
import kd.epm.emr.common.spread.domain.PageDimDomain;
import kd.epm.emr.common.spread.domain.ViewPointDimDomain;

/** The filters of a sheet or area: view point, page and condition dimensions. Kept byte-serialized. */
public class FilterView implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ViewPointDimDomain viewPointDomain;
    private final PageDimDomain pageDomain;
    private final CondFilterDomain condFilterDomain;

    /**
     * A null view point or page domain is replaced by an empty one, so those two getters never
     * return null. The condition domain is kept as given and may be null, so callers of
     * getCondFilterDomain must check for null.
     */
    public FilterView(ViewPointDimDomain viewPointDomain, PageDimDomain pageDomain, CondFilterDomain condFilterDomain) {
        this.viewPointDomain = viewPointDomain == null ? new ViewPointDimDomain() : viewPointDomain;
        this.pageDomain = pageDomain == null ? new PageDimDomain() : pageDomain;
        this.condFilterDomain = condFilterDomain;
    }

    public ViewPointDimDomain getViewPointDomain() {
        return viewPointDomain;
    }

    public PageDimDomain getPageDomain() {
        return pageDomain;
    }

    public CondFilterDomain getCondFilterDomain() {
        return condFilterDomain;
    }
}

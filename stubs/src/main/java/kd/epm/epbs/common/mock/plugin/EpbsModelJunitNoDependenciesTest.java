// Stand-in for the host platform: base of model unit tests; gives the ids of the test model's default dimension and view.
package kd.epm.epbs.common.mock.plugin;

public abstract class EpbsModelJunitNoDependenciesTest extends EpbsJunitNoDependenciesTest {

    private static final long DEFAULT_DIMENSION_ID = 1001L;
    private static final long DEFAULT_VIEW_ID = 2001L;

    public Long getDefaultDimensionId() {
        return DEFAULT_DIMENSION_ID;
    }

    public Long getDefaultViewId() {
        return DEFAULT_VIEW_ID;
    }
}

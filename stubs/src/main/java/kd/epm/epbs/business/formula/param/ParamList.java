// Stand-in for the host platform: the parameters of a formula, in order.
package kd.epm.epbs.business.formula.param;

import java.util.ArrayList;

public class ParamList extends ArrayList<ParamItem> {
    private static final long serialVersionUID = 1L;
}

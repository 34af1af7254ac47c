// Stand-in for the host platform: a list of pairs.
package kd.epm.epbs.common.util;

import java.util.ArrayList;

public class PairList<A, B> extends ArrayList<Pair<A, B>> {
    private static final long serialVersionUID = 1L;
}

// Stand-in for the host platform: constants of the formula engine.
package kd.epm.epbs.business.computing.fel.common;

import java.math.BigDecimal;

public class FelConstant {

    /** The zero the engine returns for empty results (compared by identity by its callers). */
    public static final BigDecimal Zero = new BigDecimal("0");
}

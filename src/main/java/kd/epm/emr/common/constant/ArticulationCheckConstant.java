package kd.epm.emr.common.constant;

import java.util.regex.Pattern;

/**
 * Constants of articulation (cross-check) formulas.
 */
public interface ArticulationCheckConstant {

    /**
     * One factor of an expanded check formula (the "leftformula"/"rightformula" of a report's result map): the code
     * a V call was replaced by, e.g. A, B, AB (function names there are lower-cased first, so they never match).
     */
    Pattern PATTERN_FORMULA = Pattern.compile("[A-Z]+");
}

package kd.epm.emr.common.constant;

import java.util.regex.Pattern;

/**
 * Constants of articulation (cross-check) formulas.
 */
public interface ArticulationCheckConstant {

    /**
     * One factor of a check formula: a function call such as V(...), #V(...) or R('...'), whose
     * arguments contain no closing parenthesis.
     */
    Pattern PATTERN_FORMULA = Pattern.compile("#?[A-Za-z_][A-Za-z0-9_]*\\([^()]*\\)");
}

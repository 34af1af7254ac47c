package kd.epm.emr.common.report.constant;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.epm.epbs.common.enums.model.ProcessPreMemberEnum;

/** Dimension numbers and member sets used when report data is read and saved. */
public interface DimMemberConstant {

    /** The route dimension; rows of leaf entities carry its member "RNone". */
    String R_DIM = "Route";

    /** Process members whose stored member depends on whether the entity is a leaf. */
    Set<String> needCovProSet = Collections.unmodifiableSet(new HashSet<>(java.util.Arrays.asList(
            ProcessPreMemberEnum.ERPT.getNumber(), ProcessPreMemberEnum.EIRPT.getNumber(),
            ProcessPreMemberEnum.ERADJ.getNumber())));
}

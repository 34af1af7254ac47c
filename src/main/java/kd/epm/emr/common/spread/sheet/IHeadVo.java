package kd.epm.emr.common.spread.sheet;

import java.io.Serializable;

/** A member shown in a header: a dimension member (MutilHeadVo) or a field value (RelationHeadVo). */
public interface IHeadVo extends Serializable {

    /** The text shown for it. */
    String getMsv();
}

/*
 * Names the two operations of a merge flow stage, with no stored code.
 */
package kd.epm.emr.common.allinone.enums;

/**
 * Merge flow operations: submit (commit) or send back.
 */
public enum StageOpTypeEnum {
    COMMIT, BACK
}

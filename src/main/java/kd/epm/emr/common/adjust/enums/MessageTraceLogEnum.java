/*
 * DetailDataLog is the only kind, and it has no code or label attached.
 */
package kd.epm.emr.common.adjust.enums;

/**
 * Kinds of trace logs written by adjustment operations.
 */
public enum MessageTraceLogEnum {
    DetailDataLog
}

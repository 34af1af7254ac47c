package kd.epm.emr.common.constant;

/**
 * Marker of the ad-hoc analysis classes (they implement it; no constant is read from it).
 */
public interface EmrAnalyticsConstant {
}

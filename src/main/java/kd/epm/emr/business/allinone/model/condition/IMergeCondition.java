/*
 * Marker interface for all merge condition types; extending Serializable lets every implementation
 * be serialized.
 */
package kd.epm.emr.business.allinone.model.condition;

import java.io.Serializable;

public interface IMergeCondition extends Serializable {
}

/*
 * Common contract for derivation strategies: each applies a rule described by its parameter
 * object.
 */
package kd.epm.emr.business.rules.derivationrule.service;

import java.util.List;
import java.util.Map;

import kd.epm.epbs.common.util.EpbsOperationResult;

public interface IDerivationService<T> {
    EpbsOperationResult<Map<Long, List<String>>> derive(T derivationExecuteParameter);
}

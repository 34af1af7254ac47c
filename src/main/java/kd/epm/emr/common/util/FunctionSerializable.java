package kd.epm.emr.common.util;

import java.io.Serializable;
import java.util.function.Function;

/**
 * A Function that can be kept in a serialized (page-cached) object; lambdas assigned to it are
 * serializable.
 */
@FunctionalInterface
public interface FunctionSerializable<T, R> extends Function<T, R>, Serializable {
}

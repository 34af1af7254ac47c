// Stand-in for the host platform: loads objects from rows (A), given a supplier of their owner (C).
package kd.epm.epbs.common.model;

import java.util.function.Supplier;

public interface ILoader<A, B, C> {
    B loadDynaObject(A rows, Supplier<C> owner);
}

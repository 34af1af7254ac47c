/*
 * A mutable pair with public fields. Equality and hash use both fields, null-aware through
 * Objects, so a tuple works as a map key only while k and v stay unchanged.
 */
package kd.epm.emr.common.template;

import java.io.Serializable;
import java.util.Objects;

/** A pair of values. */
public class Tuple<K, V> implements Serializable {

    private static final long serialVersionUID = 1L;

    public K k;
    public V v;

    public Tuple(K k, V v) {
        this.k = k;
        this.v = v;
    }

    public static <K, V> Tuple<K, V> newOne(K k, V v) {
        return new Tuple<>(k, v);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Tuple)) {
            return false;
        }
        Tuple<?, ?> t = (Tuple<?, ?>) o;
        // Any Tuple compares by its field values regardless of its type arguments.
        return Objects.equals(k, t.k) && Objects.equals(v, t.v);
    }

    @Override
    public int hashCode() {
        return Objects.hash(k, v);
    }

    @Override
    public String toString() {
        return "(" + k + ", " + v + ")";
    }
}

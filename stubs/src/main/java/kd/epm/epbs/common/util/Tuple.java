// Stand-in for the host platform: three values.
package kd.epm.epbs.common.util;

import java.io.Serializable;
import java.util.Objects;

public class Tuple<A, B, C> implements Serializable {
    private static final long serialVersionUID = 1L;
    public A p1;
    public B p2;
    public C p3;

    public Tuple() {
    }

    public Tuple(A p1, B p2, C p3) {
        this.p1 = p1;
        this.p2 = p2;
        this.p3 = p3;
    }

    public static <A, B, C> Tuple<A, B, C> create(A p1, B p2, C p3) {
        return new Tuple<>(p1, p2, p3);
    }

    public A getP1() {
        return p1;
    }

    public B getP2() {
        return p2;
    }

    public C getP3() {
        return p3;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Tuple)) {
            return false;
        }
        Tuple<?, ?, ?> t = (Tuple<?, ?, ?>) o;
        return Objects.equals(p1, t.p1) && Objects.equals(p2, t.p2) && Objects.equals(p3, t.p3);
    }

    @Override
    public int hashCode() {
        return Objects.hash(p1, p2, p3);
    }

    @Override
    public String toString() {
        return "(" + p1 + ", " + p2 + ", " + p3 + ")";
    }
}

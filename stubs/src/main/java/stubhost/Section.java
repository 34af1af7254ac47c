// Stand-in for the host platform: a top-level section of a data file that another stand-in loads
// (business-model data, cubes, ...); the runner prints what changes() returns after the call.
package stubhost;

public interface Section {
    String key();

    void load(Object json);

    Object changes();

    /** Forgets everything loaded (Store.clear calls it). */
    default void clear() {
    }
}

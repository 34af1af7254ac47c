// Stand-in for the host platform: names a thread pool (enums implement it; their name is the pool name).
package kd.epm.epbs.common.thread.define;

public interface IThreadPoolDef {
    String name();
}

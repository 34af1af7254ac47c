// Stand-in for the host platform: the environment datasets are created in (an Algo here).
package kd.bos.algo.env;

public interface Environment {
}

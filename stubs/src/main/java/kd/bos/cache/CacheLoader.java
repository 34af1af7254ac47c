// Stand-in for the host platform: computes a value on a cache miss.
package kd.bos.cache;

@FunctionalInterface
public interface CacheLoader<T> {
    T load();
}

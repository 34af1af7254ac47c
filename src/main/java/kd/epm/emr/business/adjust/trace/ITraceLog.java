/*
 * Buffered trace log contract: tags arrive through loaders, and close flushes them by calling
 * publish.
 */
package kd.epm.emr.business.adjust.trace;

import kd.bos.cache.CacheLoader;

/**
 * description: 访问日志 统一输出
 *
 */
public interface ITraceLog extends AutoCloseable{

    void addTag(CacheLoader<ITraceLogInfo> loader);

    void publish();

    @Override
    default void close(){
        publish();
    }
}

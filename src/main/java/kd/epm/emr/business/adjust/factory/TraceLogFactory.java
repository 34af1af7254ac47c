/*
 * Chooses a trace logger by kind. DetailDataLog gets a per-thread instance, and every other kind
 * gets one shared logger whose methods do nothing. Repeated calls on the same thread return the
 * same detail logger object.
 */
package kd.epm.emr.business.adjust.factory;

import kd.bos.cache.CacheLoader;
import kd.bos.util.ThreadLocals;
import kd.epm.emr.business.adjust.trace.ITraceLog;
import kd.epm.emr.business.adjust.trace.ITraceLogInfo;
import kd.epm.emr.business.adjust.trace.impl.DetailDataMessageTraceLogImpl;
import kd.epm.emr.common.adjust.enums.MessageTraceLogEnum;

public class TraceLogFactory {

    private static final EmptyMessageTraceLogImpl EMPTY_TRACELOG = new EmptyMessageTraceLogImpl();

    /**
     * The supplier runs on a thread's first use, so each thread gets its own instance built with
     * the no-argument constructor.
     */
    private static final ThreadLocal<DetailDataMessageTraceLogImpl> DETAILDATA_TRACELOG
            = ThreadLocals.create(DetailDataMessageTraceLogImpl::new);

    public static ITraceLog getLogger(MessageTraceLogEnum logEnum) {
        if (MessageTraceLogEnum.DetailDataLog == logEnum) {
            return DETAILDATA_TRACELOG.get();
        }
        return EMPTY_TRACELOG;
    }

    /**
     * 空日志记录器，用于无需记录日志的场景
     */
    public static class EmptyMessageTraceLogImpl implements ITraceLog {

        /**
         * The empty bodies let callers call addTag, publish and close on any returned logger
         * without first checking its kind.
         */
        @Override
        public void addTag(CacheLoader<ITraceLogInfo> loader) {

        }

        @Override
        public void publish() {

        }

        @Override
        public void close() {

        }
    }
}

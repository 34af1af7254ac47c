/*
 * Maps each event name to one shared handler instance, registered in a static block when the class
 * loads. Callers test a name with hasHandler or fetch the handler with getHandler, which returns
 * null for an unknown name.
 */
package kd.epm.emr.business.cardtrace;

import java.util.HashMap;
import java.util.Map;

import kd.epm.emr.business.cardtrace.handler.CardTraceEventHandler;
import kd.epm.emr.business.cardtrace.handler.DetailHandler;
import kd.epm.emr.business.cardtrace.handler.ExpandToAllDetailsHandler;
import kd.epm.emr.business.cardtrace.handler.ExpandToAllDimDetailsHandler;
import kd.epm.emr.business.cardtrace.handler.ExpandToChildHandler;
import kd.epm.emr.business.cardtrace.handler.ExpandToDetailHandler;
import kd.epm.emr.business.cardtrace.handler.GetTreeChildrenHandler;
import kd.epm.emr.business.cardtrace.handler.QueryListPageHandler;
import kd.epm.emr.business.cardtrace.handler.SearchInTreeHandler;

public class CardTraceEventHandlerFactory {

    /**
     * Filled only during class initialisation and only read afterwards, so the same handler
     * instances serve every request.
     */
    private static final Map<String, CardTraceEventHandler> HANDLERS = new HashMap<>();

    static {
        register(new ExpandToDetailHandler());
        register(new ExpandToAllDimDetailsHandler());
        register(new ExpandToAllDetailsHandler());
        register(new QueryListPageHandler());
        register(new ExpandToChildHandler());
        register(new GetTreeChildrenHandler());
        register(new SearchInTreeHandler());
        register(new DetailHandler());
    }

    private CardTraceEventHandlerFactory() {
    }

    private static void register(CardTraceEventHandler handler) {
        // Keyed by the handler's own getEventName, so if two handlers report the same name, only
        // the one registered later remains.
        HANDLERS.put(handler.getEventName(), handler);
    }

    public static CardTraceEventHandler getHandler(String eventName) {
        return HANDLERS.get(eventName);
    }

    public static boolean hasHandler(String eventName) {
        return HANDLERS.containsKey(eventName);
    }
}

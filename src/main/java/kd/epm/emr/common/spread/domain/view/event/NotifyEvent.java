/*
 * Carries a spread notification: the source passed to EventObject plus an optional parameter,
 * which the one-argument constructor leaves null.
 */
package kd.epm.emr.common.spread.domain.view.event;

import java.util.EventObject;

/** An event raised by the spread: its source (e.g. the row/column request) and an optional parameter. */
public class NotifyEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so serializing the event drops it and a deserialized copy reads null.
     */
    private final transient Object param;

    public NotifyEvent(Object source) {
        this(source, null);
    }

    public NotifyEvent(Object source, Object param) {
        super(source);
        this.param = param;
    }

    public Object getParam() {
        return param;
    }
}

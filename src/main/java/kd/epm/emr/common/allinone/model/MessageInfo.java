/*
 * Immutable message value carried by ResultBox. The error flag decides whether the message counts
 * against success, and toString returns only the text.
 */
package kd.epm.emr.common.allinone.model;

import java.io.Serializable;

/**
 * One message of a merge check: its text and whether it is an error or only a tip.
 */
public class MessageInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String message;
    private final boolean error;

    public MessageInfo(String message, boolean error) {
        this.message = message;
        this.error = error;
    }

    public String getMessage() {
        return message;
    }

    public boolean isError() {
        return error;
    }

    @Override
    public String toString() {
        return message;
    }
}

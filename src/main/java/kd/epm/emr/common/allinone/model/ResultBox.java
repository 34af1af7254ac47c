/*
 * Collects messages in insertion order and works out success from them on every call rather than
 * storing a flag, so a single error added at any point makes the box unsuccessful. Tips never
 * affect success. Boxes are merged with append, which returns this so it chains like the add
 * methods.
 */
package kd.epm.emr.common.allinone.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Outcome of a merge check or operation: error and tip messages, and optional data (e.g. the ids
 * of the progress records started). Successful while it holds no error.
 */
public class ResultBox implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<MessageInfo> messages = new ArrayList<>(8);
    /**
     * Free-form payload whose type is whatever the producer set, so readers must cast it.
     */
    private Object data;

    public static ResultBox of() {
        return new ResultBox();
    }

    public ResultBox addError(String message) {
        messages.add(new MessageInfo(message, true));
        return this;
    }

    public ResultBox addTip(String message) {
        messages.add(new MessageInfo(message, false));
        return this;
    }

    /**
     * A message that blocks the operation, the same as addError.
     */
    public ResultBox add(String message) {
        return addError(message);
    }

    /**
     * Takes over the other box's messages (and its data when this box has none).
     */
    public ResultBox append(ResultBox other) {
        // A null box is ignored; data is taken only while this box has none, so across repeated
        // appends the first box with data wins.
        if (other != null) {
            messages.addAll(other.messages);
            if (data == null) {
                data = other.data;
            }
        }
        return this;
    }

    public boolean isSuccess() {
        return !isError();
    }

    public boolean isNotSuccess() {
        return isError();
    }

    public boolean isError() {
        // An empty box counts as successful.
        return messages.stream().anyMatch(MessageInfo::isError);
    }

    public List<MessageInfo> getErrorList() {
        return messages.stream().filter(MessageInfo::isError).collect(Collectors.toList());
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}

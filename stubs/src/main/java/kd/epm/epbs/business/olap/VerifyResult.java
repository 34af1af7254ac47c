// Stand-in for the host platform: messages collected while checking data before a save (empty = passed).
package kd.epm.epbs.business.olap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class VerifyResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<String> messages = new ArrayList<>();

    public void addVerifyMsg(String msg) {
        messages.add(msg);
    }

    public void mergeVerifyResult(VerifyResult other) {
        if (other != null) {
            messages.addAll(other.messages);
        }
    }

    public boolean isEmpty() {
        return messages.isEmpty();
    }

    public List<String> getMessages() {
        return messages;
    }

    @Override
    public String toString() {
        return String.join("\n", messages);
    }
}

// Stand-in for the host platform: records the client control methods the code invokes.
package stubhost.op;

import java.util.Arrays;

import kd.bos.form.IClientViewProxy;
import stubhost.Host;

public class RecordingClientViewProxy implements IClientViewProxy {

    private final String pageId;

    public RecordingClientViewProxy() {
        this("client");
    }

    public RecordingClientViewProxy(String pageId) {
        this.pageId = pageId;
    }

    @Override
    public void invokeControlMethod(String key, String methodName, Object... args) {
        // Only records the call; nothing reaches a client, unlike the platform's proxy.
        Host.record("invokeControlMethod", pageId + ": " + key + "." + methodName + Arrays.deepToString(args));
    }
}

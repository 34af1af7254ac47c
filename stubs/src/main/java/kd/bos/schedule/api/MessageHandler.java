// Stand-in for the host platform: receives the messages a running task gets (stop requests).
package kd.bos.schedule.api;

public interface MessageHandler {
    void onMessage(String taskId, String message);
}

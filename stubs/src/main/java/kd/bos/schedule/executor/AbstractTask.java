// Stand-in for the host platform: a background or scheduled task; the host calls execute(RequestContext, Map).
// Progress and custom results are recorded (Host.record: taskProgress, taskResult) for the run's output.
package kd.bos.schedule.executor;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.MessageHandler;
import stubhost.Host;

public abstract class AbstractTask {
    protected String taskId = getClass().getSimpleName();

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public MessageHandler getMessageHandle() {
        return (id, message) -> {
            if ("stop".equalsIgnoreCase(message)) {
                TaskHelper.stop(taskId);
            }
        };
    }

    public boolean isStop() {
        return TaskHelper.isStop(taskId);
    }

    public void stop() {
        TaskHelper.stop(taskId);
    }

    protected void feedbackProgress(int percent) {
        feedbackProgress(percent, null, null);
    }

    protected void feedbackProgress(int percent, String desc, Map<String, Object> data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("task", taskId);
        m.put("percent", percent);
        if (desc != null) {
            m.put("desc", desc);
        }
        if (data != null) {
            m.put("data", data);
        }
        Host.record("taskProgress", m);
    }

    protected void feedbackCustomdata(Map<String, Object> data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("task", taskId);
        m.put("data", data);
        Host.record("taskResult", m);
    }
}

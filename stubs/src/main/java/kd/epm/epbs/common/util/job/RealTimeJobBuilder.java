// Stand-in for the host platform: an immediate job with a progress window. The stand-in records the job ("jobs")
// and runs its task class at once on this thread with the custom parameters and its context (serialized, "PARAM_CTX")
// when the class is present.
package kd.epm.epbs.common.util.job;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import stubhost.Host;

public class RealTimeJobBuilder {
    private final Map<String, Object> customParams = new LinkedHashMap<>();
    private Object context;
    private String jobTitle;
    private String taskClassName;
    private String clickClassName;
    private boolean canBackground;
    private boolean showClose;
    private boolean canStop;

    public void setContext(Object context) {
        this.context = context;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public void setTaskClassName(String taskClassName) {
        this.taskClassName = taskClassName;
    }

    public void setClickClassName(String clickClassName) {
        this.clickClassName = clickClassName;
    }

    public void setCanBackground(boolean canBackground) {
        this.canBackground = canBackground;
    }

    public void setShowClose(boolean showClose) {
        this.showClose = showClose;
    }

    public void setCanStop(boolean canStop) {
        this.canStop = canStop;
    }

    public void addCustomParams(String key, Object value) {
        if (value != null) {
            customParams.put(key, value);
        }
    }

    public void showForm(AbstractFormPlugin plugin, CloseCallBack closeCallBack) {
        run();
    }

    public void showForm(IFormView view, CloseCallBack closeCallBack) {
        run();
    }

    private void run() {
        Map<String, Object> job = new LinkedHashMap<>();
        job.put("title", jobTitle);
        job.put("taskClass", taskClassName);
        job.put("clickClass", clickClassName);
        job.put("canBackground", canBackground);
        job.put("showClose", showClose);
        job.put("canStop", canStop);
        job.put("params", new LinkedHashMap<>(customParams));
        Host.record("jobs", job);
        Class<?> clazz;
        try {
            clazz = Class.forName(taskClassName);
        } catch (ClassNotFoundException | RuntimeException e) {
            job.put("run", "task class not present");
            return;
        }
        try {
            AbstractTask task = (AbstractTask) clazz.getDeclaredConstructor().newInstance();
            Map<String, Object> params = new LinkedHashMap<>(customParams);
            if (context != null) {
                // the task reads its context serialized, as the job service hands it over
                params.put("PARAM_CTX", ObjectSerialUtil.toByteSerialized(context));
            }
            task.execute(RequestContext.get(), params);
            job.put("run", "done");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(taskClassName + ": " + e, e);
        }
    }
}

// Stand-in for the host platform: a form view that records what the code shows or invokes on it
// (stubhost.Host.record), with a map page cache, an in-memory data model, child views and controls.
package stubhost.op;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.mvc.SessionManager;
import stubhost.Host;

public class RecordingFormView implements IFormView {

    private final String pageId;
    private final String entityId;
    private final FormShowParameter formShowParameter;
    private final MapPageCache pageCache = new MapPageCache();
    private final MapDataModel model;
    private final RecordingClientViewProxy clientViewProxy;
    private final FormViewPluginProxy pluginProxy = new FormViewPluginProxy();
    private final Map<String, IFormView> views = new LinkedHashMap<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private IFormView parentView;
    private IFormView mainView;

    public RecordingFormView() {
        this("stub_form", UUID.randomUUID().toString().replace("-", ""));
    }

    public RecordingFormView(String entityId, String pageId) {
        this.entityId = entityId;
        this.pageId = pageId;
        this.model = new MapDataModel(entityId);
        this.clientViewProxy = new RecordingClientViewProxy(pageId);
        this.formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(entityId);
        formShowParameter.setPageId(pageId);
        SessionManager.getCurrent().put(this);
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    public void setMainView(IFormView mainView) {
        this.mainView = mainView;
    }

    /** Registers an open child view, found by getView(pageId). */
    public void addView(IFormView view) {
        views.put(view.getPageId(), view);
    }

    /** Registers a control of this form, found by getControl(key). */
    public void addControl(String key, Control control) {
        control.setKey(key);
        controls.put(key, control);
    }

    public FormViewPluginProxy getPluginProxy() {
        return pluginProxy;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    @Override
    public IFormView getMainView() {
        return mainView;
    }

    @Override
    public IFormView getView(String pageId) {
        return views.get(pageId);
    }

    @Override
    public <T> T getService(Class<T> type) {
        // Only the page cache, the client proxy and the plug-in proxy are served; every other
        // service type gives null in this stub.
        if (type == IPageCache.class) {
            return type.cast(pageCache);
        }
        if (type == IClientViewProxy.class) {
            return type.cast(clientViewProxy);
        }
        if (type == FormViewPluginProxy.class) {
            return type.cast(pluginProxy);
        }
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        // Only records the parameter; no form opens, unlike the platform's view.
        record("showForm", parameter);
    }

    @Override
    public void sendFormAction(IFormView view) {
        record("sendFormAction", view.getPageId());
    }

    @Override
    public void activate() {
        record("activate", pageId);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        // Like setEnable below, this only records the keys; the controls' visible and enabled
        // states stay as they were, unlike the platform's view, which changes them on the client.
        record("setVisible", visible + " " + Arrays.toString(keys));
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        record("setEnable", enable + " " + Arrays.toString(keys));
    }

    @Override
    public void updateView(String key) {
        record("updateView", key);
    }

    @Override
    public void updateView(String key, int rowIndex) {
        record("updateView", key + "[" + rowIndex + "]");
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        record("updateControlMetadata", key + " " + metadata);
    }

    @Override
    public void showTipNotification(String message) {
        record("showTipNotification", message);
    }

    @Override
    public void showErrorNotification(String message) {
        record("showErrorNotification", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        record("showSuccessNotification", message);
    }

    @Override
    public void hideLoading() {
        record("hideLoading", pageId);
    }

    private void record(String kind, Object what) {
        Host.record(kind, entityId + "/" + pageId + ": " + what);
    }
}

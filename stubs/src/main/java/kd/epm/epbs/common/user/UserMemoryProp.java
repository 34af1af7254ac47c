// Stand-in for the host platform: which form's remembered selections a user memory is about, and its F7 fields.
package kd.epm.epbs.common.user;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UserMemoryProp implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String appId;
    private final String formId;
    private List<String> f7Fields = new ArrayList<>();

    public UserMemoryProp(String appId, String formId) {
        this.appId = appId;
        this.formId = formId;
    }

    public String getAppId() {
        return appId;
    }

    public String getFormId() {
        return formId;
    }

    public List<String> getF7Fields() {
        return f7Fields;
    }

    public void setF7Fields(List<String> f7Fields) {
        this.f7Fields = f7Fields;
    }
}

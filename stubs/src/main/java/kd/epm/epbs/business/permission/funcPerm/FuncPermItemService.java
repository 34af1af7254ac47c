// Stand-in for the host platform: checks one function permission item of a form on a model.
package kd.epm.epbs.business.permission.funcPerm;

import kd.epm.epbs.business.permission.model.ModelPermHelper;

public class FuncPermItemService {
    public boolean check(String formId, String permItemId, Long modelId, String appId) {
        return ModelPermHelper.checkPermission(modelId, appId, formId, permItemId);
    }
}

// Stand-in for the host platform: opens the member F7 (single pick) or F8 (range pick) form for a member F7 parameter.
package kd.epm.epbs.business.member.f7;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;

public class NewF7Utils {
    public static void openF7(IFormView view, MemberF7Parameter param, CloseCallBack callBack) {
        open(view, param.getF7FormId(), param, callBack);
    }

    public static void openF8(IFormView view, MemberF7Parameter param, CloseCallBack callBack) {
        param.initF8();
        open(view, param.getF8FormId(), param, callBack);
    }

    private static void open(IFormView view, String formId, MemberF7Parameter param, CloseCallBack callBack) {
        FormShowParameter show = new FormShowParameter();
        show.setFormId(formId);
        show.setCustomParam("modelId", param.getModelId());
        show.setCustomParam("dimensionId", param.getDimensionId());
        show.setCustomParam("bizModelId", param.getBizModelId());
        show.setCustomParam("multiSelect", param.isMultiSelect());
        show.setCustomParam("viewIds", param.getViewFilterList());
        show.setCloseCallBack(callBack);
        view.showForm(show);
    }
}

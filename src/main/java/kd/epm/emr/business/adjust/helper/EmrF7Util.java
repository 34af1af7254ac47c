/*
 * Opens two modal pick forms, a multi-dimension scope form and an effective-period form. Each
 * passes the model and business model ids as custom parameters with its payload byte-serialized
 * under a parameter key, then shows the form through the given view; the picked result returns
 * through the close callback.
 */
package kd.epm.emr.business.adjust.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.epm.emr.business.adjust.link.EffectivePeriod;
import kd.epm.emr.business.adjust.model.scope.MutiDimScopeF7Parameter;
import kd.epm.epbs.common.util.ObjectSerialUtil;

/**
 * @description：公共弹窗f7工具类
 */
public class EmrF7Util {

    /**
     * Parameter key under which the serialized scope parameter is placed for the opened form to
     * read.
     */
    public static final String F7_PARAMETER = "f7_parameter";

    public static void showMutiDimScopeF7Page(IFormView view, MutiDimScopeF7Parameter f7Parameter, CloseCallBack closeCallBack) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("emr_linkmutidimf7");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(f7Parameter.getCaption());
        showParameter.setCustomParam("model", f7Parameter.getModelId());
        showParameter.setCustomParam("bizmodel", f7Parameter.getBizModelId());
        // The whole f7Parameter object is serialized into one parameter, so its type must be
        // serializable by ObjectSerialUtil.
        showParameter.setCustomParam(F7_PARAMETER, ObjectSerialUtil.toByteSerialized(f7Parameter));
        if (closeCallBack != null) {
            showParameter.setCloseCallBack(closeCallBack);
        }
        view.showForm(showParameter);
    }

    public static void showEffectivePeriodF7Page(IFormView view, Long modelId, Long bizModelId, List<EffectivePeriod> effectivePeriods, CloseCallBack closeCallBack) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("model", modelId);
        showParameter.setCustomParam("bizmodel", bizModelId);
        showParameter.setFormId("emr_effectiveperiod_f7");
        // A null list is sent as an empty list, so the form always receives a serialized list.
        showParameter.setCustomParam("effectivePeriods", ObjectSerialUtil.toByteSerialized(
                effectivePeriods == null ? new ArrayList<>() : effectivePeriods));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(closeCallBack);
        view.showForm(showParameter);
    }
}

/*
 * Holds what the strategies read during a refresh: the form view, the adjustment data, the source
 * page that selects the control keys, and whether the current operation is permitted. The four ids
 * go to AbstractContext, whose property methods also carry the "isLinkPage" flag.
 */
package kd.epm.emr.business.adjust.controller;

import kd.bos.form.IFormView;
import kd.epm.emr.business.adjust.model.context.AbstractContext;
import kd.epm.emr.common.adjust.enums.AdjustSrcPageControlEnum;
import kd.epm.emr.common.adjust.model.entity.SpreadDynaEntityObject;

public class AdjustStyleNewContext<T extends SpreadDynaEntityObject> extends AbstractContext {

    private IFormView view;
    private T data;
    // 调整单来源页面
    private AdjustSrcPageControlEnum srcPage;
    // 调整单是否有当前操作权限
    private boolean hasOperationPerm = true;

    public AdjustStyleNewContext(long modelId, long sceneId, long fyId, long periodId) {
        super(modelId, sceneId, fyId, periodId);
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public void setSrcPage(AdjustSrcPageControlEnum srcPage) {
        this.srcPage = srcPage;
    }

    public AdjustSrcPageControlEnum getSrcPage() {
        return srcPage;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public void setOperationPerm(boolean hasOperationPerm) {
        this.hasOperationPerm = hasOperationPerm;
    }

    public boolean hasOperationPerm() {
        return hasOperationPerm;
    }

}

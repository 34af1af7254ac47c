/*
 * Opens a form inside a container of a parent view, running only one custom plugin.
 * showDataEditView sets up the show parameters and takes a page id from getTabPageId, which also
 * stores it in the parent's page cache. It returns that id so the caller can find the embedded
 * page. Closing the page calls back the given plugin with the key callBack_dataEditForm.
 */
package kd.epm.emr.business.dataadjust.helper;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.epbs.common.page.InteractivePageUtil;

public class DataEditHelper {
    /**
     * 打开数据调整表单
     * @param formPlugin 主表单插件
     * @param iFormView 主表单视图
     * @param formId 打开的表单ID
     * @param targetKey  容器key
     * @param paramValues 自定义参数
     * @param pluginName 自定义表单插件
     * @return 页面id
     */
    public static String showDataEditView(IFormPlugin formPlugin, IFormView iFormView, String formId, String targetKey, Map<String,Object> paramValues, String pluginName){
        FormShowParameter fsp = new FormShowParameter();
        // 设置打开的表单编号
        fsp.setFormId(formId);
        fsp.setCustomParams(paramValues);
        fsp.getOpenStyle().setTargetKey(targetKey); //动态加载到指定容器中
        fsp.getOpenStyle().setShowType(ShowType.InContainer);
        //生成页面id并缓存为tab_paege_id
        String tabPageId = getTabPageId(formId, iFormView.getPageCache());
        fsp.setPageId(tabPageId);
        //设置父页面
        fsp.setParentPageId(iFormView.getFormShowParameter().getPageId());

        //设置formConfig
        FormConfig formConfig = FormMetadataCache.getFormConfig(formId);
        fsp.setFormConfig(formConfig);
        
        //清除原有插件,只使用自定义插件
        formConfig.getPlugins().clear();
        fsp.addCustPlugin(pluginName);
        //设置关闭回调
        fsp.setCloseCallBack(new CloseCallBack(formPlugin, "callBack_dataEditForm"));
        iFormView.showForm(fsp);
        return tabPageId;
    }

    private static String getTabPageId(String formId, IPageCache pageCache) {
        String tabPageId = InteractivePageUtil.getPageIdAndCache(pageCache, formId);
        // Overwritten on each call, so the key always holds the id of the most recently opened
        // page.
        pageCache.put("tab_paege_id", tabPageId);
        return tabPageId;
    }

}

/*
 * Keeps a template's excluded-dimension numbers in the page cache as one JSON list under
 * CACHE_SET_FILTER_DIM, and moves that list between the template model, the cache and a modal
 * selection form. loadFilterDimsCache seeds the cache from the model.
 * getSetFilterDimFormShowParameter sends the candidate dimensions and the current selection to the
 * form. setFilterDimCallBack stores what the form returns, removeSetFilterDimsCache prunes the
 * selection to the current candidates, and fillBack2TemplateModelFilterDims copies the cache back
 * into the model for saving. An empty list is never written; a missing key stands for no
 * exclusions.
 */
package kd.epm.emr.business.template.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.emr.business.template.ITemplateModel;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.StringUtils;

public class SetFilterDimHelper {

    public static final String DIMMAPS_KEY = "dimMaps";
    public static final String FILTERDIMS_KEY = "filterDims";

    public static final String CACHE_SET_FILTER_DIM = "CACHE_SET_FILTER_DIM";
    public static final String SET_FILTER_DIM = "setfilterdim";
    public static final String CALLBACK_SET_FILTER_DIM = "callback_setfilterdim";


    /**
     * Holder idiom: the single instance is built when InnerClass is first initialised, which
     * happens on the first getInstance call and only once per class loader.
     */
    private static class InnerClass{
        private static SetFilterDimHelper instance = new SetFilterDimHelper();
    }

    public static SetFilterDimHelper getInstance() {
        return InnerClass.instance;
    }


    public String getEpbsTplSetfilterDim(){
        return "epbs_tplsetfilterdim";
    }

    /**
     * 获取 设置剔除维度 页面的参数
     *
     * @param rangeDims 可选维度
     * @param pageCache 页面缓存
     * @param plugin 当前页面插件
     * @return 父页面显示【设置剔除维度】的页面参数
     */
    public FormShowParameter getSetFilterDimFormShowParameter(List<Map<String, String>> rangeDims, IPageCache pageCache, AbstractFormPlugin plugin) {
        String dimMaps = SerializationUtils.toJsonString(rangeDims);
        List<String> filterDims = getFilterDimsByCache(pageCache);

        // When nothing is cached, the form gets an empty string rather than "[]" as its prior
        // selection.
        String filterDimsCache = "";
        if (filterDims.size() > 0) {
            filterDimsCache = SerializationUtils.toJsonString(filterDims);
        }

        FormShowParameter showParam = new FormShowParameter();
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        showParam.setFormId(getEpbsTplSetfilterDim());
        Map<String, Object> params = new HashMap<>(16);
        params.put(DIMMAPS_KEY, dimMaps);
        params.put(FILTERDIMS_KEY, filterDimsCache);
        showParam.setCustomParams(params);

        // The plugin receives the form's close event under the CALLBACK_SET_FILTER_DIM action id,
        // so its close handling must check that id.
        CloseCallBack closeCallBack = new CloseCallBack(plugin, CALLBACK_SET_FILTER_DIM);
        showParam.setCloseCallBack(closeCallBack);

        return showParam;
    }


    /**
     * 获取缓存中已设置剔除维度，json转list
     *
     * @param pageCache  页面缓存
     * @return  list格式已设置剔除维度
     */
    public List<String> getFilterDimsByCache(IPageCache pageCache) {
        // Returns this fresh mutable list when the key is absent, so callers never get null and
        // may modify the result, as removeSetFilterDimsCache does.
        List<String> filterDims = new ArrayList<>(16);
        String filterDimsCache = pageCache.get(CACHE_SET_FILTER_DIM);
        if (StringUtils.isNotEmpty(filterDimsCache)) {
            filterDims = (List)SerializationUtils.fromJsonString(filterDimsCache, List.class);
        }
        return filterDims;
    }


    /**
     * 加载数据-设置缓存
     * @param template  模板实体
     * @param pageCache 页面缓存
     */
    public void loadFilterDimsCache(ITemplateModel template, IPageCache pageCache) {
        // A null template or an empty dimension list returns without touching the cache, so an
        // entry already cached stays in place.
        if (template == null || CollectionUtils.isEmpty(template.getFilterDims())){
            return;
        }
        List<String> filterDims = template.getFilterDims();
        if (filterDims != null && filterDims.size() > 0) {
            String f7dimSetFilterJson = SerializationUtils.toJsonString(filterDims);
            pageCache.put(CACHE_SET_FILTER_DIM, f7dimSetFilterJson);
        } else {
            pageCache.remove(CACHE_SET_FILTER_DIM);
        }
    }

    /**
     * 填充缓存到模板（保存）
     *
     * @param templateModel 模板实体
     * @param pageCache 页面缓存
     */
    public void fillBack2TemplateModelFilterDims(ITemplateModel templateModel, IPageCache pageCache){
        String f7dimFilterJson = pageCache.get(CACHE_SET_FILTER_DIM);
        if (StringUtils.isNotEmpty(f7dimFilterJson)) {
            List<String> filterDimNumbers = (List)SerializationUtils.fromJsonString(f7dimFilterJson, List.class);
            templateModel.setFilterDims(filterDimNumbers);
        }else {
            // An empty cache clears the model's list in place, which requires getFilterDims to
            // return a non-null, modifiable list.
            templateModel.getFilterDims().clear();
        }
    }

    /**
     * 设置 设置剔除维度 关闭回调
     * @param evt 关闭回调事件
     * @param pageCache 页面缓存
     */
    public void setFilterDimCallBack(ClosedCallBackEvent evt, IPageCache pageCache){
        // Null return data leaves the cache as it was.
        if (evt.getReturnData() == null){
            return;
        }
        //设置剔除维度页面返回的维度编码
        if (evt.getReturnData() instanceof String && StringUtils.isNotEmpty((String)evt.getReturnData())) {
            String returnData = (String)evt.getReturnData();
            // The form returns a JSON array of dimension numbers; for example ["A","B"] replaces
            // the whole cached selection.
            List<String> selDimNumbers = (List)SerializationUtils.fromJsonString(returnData, List.class);
            setSetFilterDimsCache(selDimNumbers, pageCache);
        }
    }

    /**
     * 设置 设置剔除维度 缓存信息
     * @param f7Items 已设置的剔除维度
     * @param pageCache 页面缓存
     */
    public void setSetFilterDimsCache(List<String> f7Items, IPageCache pageCache) {
        if (f7Items != null && f7Items.size() > 0) {
            String f7dimSetFilterJson = SerializationUtils.toJsonString(f7Items);
            pageCache.put(CACHE_SET_FILTER_DIM, f7dimSetFilterJson);
        } else {
            pageCache.remove(CACHE_SET_FILTER_DIM);
        }
    }

    /**
     * 设置 设置剔除维度 校验已选择维度
     * @param rangeDims 可选剔除维度
     * @param pageCache 页面缓存
     */
    public void removeSetFilterDimsCache(Collection<String> rangeDims, IPageCache pageCache) {
        // With no candidate dimensions nothing can stay selected, so the whole entry is dropped.
        if (CollectionUtils.isEmpty(rangeDims)) {
            pageCache.remove(CACHE_SET_FILTER_DIM);
            return;
        }

        List<String> filterDims = getFilterDimsByCache(pageCache);
        if (CollectionUtils.isNotEmpty(filterDims)) {
            // Keeps only selections still among the candidates: cached ["A","B"] with rangeDims
            // {"B","C"} leaves ["B"]. If every entry is removed, setSetFilterDimsCache deletes the
            // key.
            filterDims.removeIf(e -> !rangeDims.contains(e));
            setSetFilterDimsCache(filterDims, pageCache);
        }
    }
}

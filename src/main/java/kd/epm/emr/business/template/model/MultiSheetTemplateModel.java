/*
 * Keeps one template model per sheet in a map keyed by sheet name, with sheetNames holding the
 * sheet order. Jackson uses the named custom serializer and deserializer for the whole object.
 * addSheet, both deleteSheet overloads and initTemplateModel update the list and the map together
 * so they stay in step. setTemplateBaseInfo pushes the base info into every current sheet model,
 * while getTemplateBaseInfo reads it back from the first sheet's model.
 */
package kd.epm.emr.business.template.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.emr.business.template.IMultiSheetTemplateModel;
import kd.epm.emr.business.template.ITemplateModel;
import kd.epm.emr.business.template.serializer.MultiSheetTemplateModelDeserializer;
import kd.epm.emr.business.template.serializer.MultiSheetTemplateModelSerializer;
import kd.epm.epbs.common.util.CollectionUtils;

/**
 * 多sheet的TemplateModel
 * @param <T>
 */
@JsonSerialize(using = MultiSheetTemplateModelSerializer.class)
@JsonDeserialize(using = MultiSheetTemplateModelDeserializer.class)
public class MultiSheetTemplateModel<T extends TemplateInfo> implements IMultiSheetTemplateModel<T> {
    private T templateBaseInfo;
    private Map<String,ITemplateModel> templateModels = new HashMap<>(16);
    private List<String> sheetNames = new ArrayList<>(16);

    public static <T extends TemplateInfo> MultiSheetTemplateModel<T> getInstance() {
        return new MultiSheetTemplateModel<T>();
    }
    @Override
    public void setTemplateBaseInfo(T templateBaseInfo) {
        this.templateBaseInfo = templateBaseInfo;
        // 设置集合信息
        getTemplateModels().entrySet()
                .forEach(e-> e.getValue().setTemplateBaseInfo(templateBaseInfo));
    }

    @Override
    public T getTemplateBaseInfo() {
        // Requires at least one sheet whose name has a model; an empty sheetNames makes get(0)
        // throw.
        return (T)this.getTemplateModels().get(sheetNames.get(0)).getTemplateBaseInfo();
    }

    @Override
    public Map<String, ITemplateModel> getTemplateModels() {
        return this.templateModels;
    }

    @Override
    public List<String> getSheetNames() {
        // Returns a copy, so editing it does not reorder sheets. setSheetNames, by contrast,
        // stores the caller's list itself.
        List<String> sheets = new ArrayList<>(16);
        if(CollectionUtils.isNotEmpty(this.sheetNames)){
            sheets = new ArrayList<>(this.sheetNames);
        }
        return sheets;
    }

    @Override
    public void setSheetNames(List<String> sheetNames) {
        this.sheetNames = sheetNames;
    }

    @Override
    public void addSheet(String sheetName, int sheetIndex) {
        // 添加空sheet
        if(this.sheetNames.size() >= sheetIndex) {
            this.sheetNames.add(sheetIndex, sheetName);
            ITemplateModel model = TemplateModel.getInstance();
            model.setTemplateBaseInfo(this.templateBaseInfo);
            // 为了设置默认的sheet名称
            model.getSheetManager().getSheet().setSheetName(sheetName);
            getTemplateModels().put(sheetName, model);
        }
    }

    @Override
    public void deleteSheet(String sheetName) {
        // Removes only the first list entry with that name.
        this.sheetNames.remove(sheetName);
        this.getTemplateModels().remove(sheetName);
    }

    @Override
    public void deleteSheet(int sheetIndex) {
        // Indexes at or beyond size are ignored; a negative index passes this check and
        // ArrayList.remove throws.
        if(this.sheetNames.size() > sheetIndex) {
            String sheetName = this.sheetNames.remove(sheetIndex);
            this.getTemplateModels().remove(sheetName);
        }
    }

    @Override
    public void initTemplateModel(ITemplateModel<T> templateModel) {
        // The sheet name comes from the first entry of the model's template sheet list. The
        // following setTemplateBaseInfo call then pushes that model's base info into every sheet
        // already held.
        String sheetName = templateModel.getTemplateBaseInfo().getTemplateSheet().get(0).getSheetName();
        this.sheetNames.add(sheetName);
        this.getTemplateModels().put(sheetName,templateModel);
        this.setTemplateBaseInfo(templateModel.getTemplateBaseInfo());
    }

}

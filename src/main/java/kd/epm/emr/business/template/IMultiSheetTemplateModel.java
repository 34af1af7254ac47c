/*
 * Contract for a template made of several sheets: base template info, the per-sheet template
 * models and their sheet names, plus adding and removing sheets by template id or position.
 */
package kd.epm.emr.business.template;

import java.util.List;
import java.util.Map;

import kd.epm.emr.business.template.model.TemplateInfo;

public interface IMultiSheetTemplateModel<T extends TemplateInfo> {
    //region 模板基础功能
    void setTemplateBaseInfo(T templateInfo);

    T getTemplateBaseInfo();
    //endregion

    //region Sheet处理功能
    /** 获取当前存在的表单 */
    Map<String, ITemplateModel> getTemplateModels();
    List<String> getSheetNames();

    void setSheetNames(List<String> sheetNames);
    //endregion

    //region 主要需要重载的方法
    void initTemplateModel(ITemplateModel<T> templateModel);

    /**
     * The position gives where the new sheet goes among the sheet names.
     */
    void addSheet(String templateId, int position);

    void deleteSheet(String templateId);
    void deleteSheet(int positionIndex);
    //endregion
}

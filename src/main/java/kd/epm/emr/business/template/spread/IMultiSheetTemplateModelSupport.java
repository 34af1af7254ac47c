/*
 * Declares access to a multi-sheet template model typed by a TemplateInfo subtype. Implementers
 * must supply and cache it, while the setter does nothing unless overridden. The two string
 * constants are shared by implementers.
 */
package kd.epm.emr.business.template.spread;

import kd.epm.emr.business.template.IMultiSheetTemplateModel;
import kd.epm.emr.business.template.model.TemplateInfo;

public interface IMultiSheetTemplateModelSupport<T extends TemplateInfo> {
    String  MULTISHEET_TEMPLATE_INFO = "MULTISHEET_TEMPLATE_INFO";
    String  MULTISHEET_TEMPLATE_MODEL = "MULTISHEET_TEMPLATE_MODEL";
    /**
     * 获取多sheet页工具
     */

    IMultiSheetTemplateModel<T> getMultiSheetTemplateModel();

    /**
     * 设置多sheet页工具
     */
    default void setMultiSheetTemplateModel(IMultiSheetTemplateModel<T> templateModel) {

    }

    /**
     * 缓存多sheet页工具
     */

   void cacheMultiSheetTemplateModel();
}

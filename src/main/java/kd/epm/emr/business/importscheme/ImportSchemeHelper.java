/*
 * Turns an import scheme's first attachment into a full download URL.
 */
package kd.epm.emr.business.importscheme;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.url.UrlService;

public class ImportSchemeHelper {

    /**
     * Loads the scheme bill by primary key, follows its first attachment row to the base data
     * record and passes that record's url to UrlService. The scheme must exist and carry at least
     * one attachment, since each step dereferences the previous one.
     */
    public static String queryFullUrlById(Object primaryKeyValue) {

        //获取导入方案的单据
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(primaryKeyValue, MetadataServiceHelper.getDataEntityType(ImportSchemeConstant.FORM_ID));
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(ImportSchemeConstant.ATTACHMENT);
        DynamicObject rfDyn = (DynamicObject) dynamicObjectCollection.get(0);  //获取第一个附件
        DynamicObject baseData = rfDyn.getDynamicObject(ImportSchemeConstant.BASE_DATA_ID);
        String url = baseData.getString(ImportSchemeConstant.BASE_DATA_URL);
        return UrlService.getAttachmentFullUrl(url);
    }
}

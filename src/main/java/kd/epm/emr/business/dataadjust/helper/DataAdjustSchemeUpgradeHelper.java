/*
 * Fills in the scheme model and normalizes visibility for a model's data adjustment schemes, then
 * saves them. upgrade first checks whether any scheme of the model has a blank scheme model and
 * returns if none does. Otherwise it loads every scheme whose scheme model is neither "1" nor "2"
 * and sets the value from enablewf. It also gives the scheme numbered Default to the model's
 * creator and rewrites visiblecontrol through the enum.
 */
package kd.epm.emr.business.dataadjust.helper;

import com.google.common.collect.Lists;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.common.dataadjust.enums.DataAdjustVisibleControlEnum;

//兼容老的数据
public class DataAdjustSchemeUpgradeHelper {
    public static void upgrade(Long modelId){
        boolean exists = QueryServiceHelper.exists("emr_dataadjustscheme", new QFilter("model","=",modelId)
                .and("schememodel","=","").toArray());
        if(!exists){
            return;
        }
        DynamicObject[] schemeObjects = BusinessDataServiceHelper.load("emr_dataadjustscheme",
                "number,schememodel,status,enablewf,creator,visiblecontrol", new QFilter[]{new QFilter("model", "=", modelId),
                        new QFilter("schememodel","not in", Lists.newArrayList("1","2"))});
        if(schemeObjects != null) {
            DynamicObject object = QueryServiceHelper.queryOne("emr_model", "creator", new QFilter("id", "=", modelId).toArray());
            // A missing model row gives creator id 0L.
            Long modelCreatorId = object != null ? object.getLong("creator") : 0L;

            for (DynamicObject schemeObject : schemeObjects) {
                // enablewf true gives "2"; false gives "1".
                schemeObject.set("schememodel", schemeObject.getBoolean("enablewf") ? "2" : "1");
                if("Default".equals(schemeObject.getString("number"))){
                    schemeObject.set("creator", modelCreatorId);
                }
                DataAdjustVisibleControlEnum visibleControl = DataAdjustVisibleControlEnum.getByValue(schemeObject.getString("visiblecontrol"));
                // Stores whatever value the enum maps the stored text to.
                schemeObject.set("visiblecontrol", visibleControl.getValue());
            }
            SaveServiceHelper.save(schemeObjects);
        }
    }
}

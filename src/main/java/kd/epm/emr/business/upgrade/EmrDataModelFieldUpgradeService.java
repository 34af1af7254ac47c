/*
 * Sets the source field of each data model's preset fields to the matching business model field.
 * Fields are read only for business models linked to a data model, and both updates run as batches
 * on the EPDM route.
 */
package kd.epm.emr.business.upgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.IUpgrade;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.enums.model.BizModelTypeEnum;
import kd.epm.epbs.common.util.EpbsOperationResult;

/**
 * 更新数据模型预置字段对应的来源字段
 **/
public class EmrDataModelFieldUpgradeService implements IUpgrade {

    @Override
    public EpbsOperationResult excute() {
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("emr_relationmodelentity",
                "number,bizmodel.type,bizmodel.isextmulti,bizmodel.datamodelid",
                new QFilter("bizmodel.datamodelid","<>",0).toArray());
        List<Object[]> params = new ArrayList<>(dynamicObjects.size());
        List<Object[]> fmoneyParams = new ArrayList<>(dynamicObjects.size());
        for (DynamicObject dynamicObject : dynamicObjects) {
            String number = dynamicObject.getString("number");
            String dbField = number;
            String modelType = dynamicObject.getString("bizmodel.type");
            // Picks the preset column to match: relation models use f plus the lower-cased number,
            // so Amount becomes famount; multi models use the lower-cased number; other types keep
            // the number unchanged.
            if( BizModelTypeEnum.RELATION.getValue().equals(modelType)){
                dbField = "f"+ number.toLowerCase(Locale.ENGLISH);
            } else if (BizModelTypeEnum.MUITL.getValue().equals(modelType)) {
                dbField = number.toLowerCase(Locale.ENGLISH);
                // Multi models that are not extended-multi get their fmoney preset relabelled; one
                // entry is added per field, so the same data model id can repeat and the update
                // simply runs again.
                if(!dynamicObject.getBoolean("bizmodel.isextmulti")){
                    fmoneyParams.add(new Object[]{dynamicObject.get("bizmodel.datamodelid")});
                }
            }
            // Parameter order follows the SQL below: source field value, data model id, preset
            // field.
            params.add(new Object[]{number,dynamicObject.get("bizmodel.datamodelid"),dbField});
        }
        String sql="update t_epdm_dm_preset set fsrcfield = ? where fmainmodel = ? and ffield = ?";
        DBRoute dbRoute = EPDMConstant.getDBRoute();
        DB.executeBatch(dbRoute,sql,params);
        sql="update t_epdm_dm_preset set flabel = '3',fsrcfield = 'FMONEY' where fmainmodel = ? and ffield = 'fmoney'";
        DB.executeBatch(dbRoute,sql,fmoneyParams);
        return new EpbsOperationResult();
    }
}

/*
 * Brings business models and their fields up to date in one pass. Dimension references of type 1
 * models are merged into relation model fields, and a field is created where a business model has
 * none. Type 2 fields get a create type, business-domain fields without a dimension are matched to
 * a reference, and models without a catalog get one. Table-wide SQL updates follow, and the cache
 * entry of every model id collected along the way is invalidated at the end.
 */
package kd.epm.emr.business.upgrade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.model.bizmodel.er.BizModelErInitHelper;
import kd.epm.epbs.common.IUpgrade;
import kd.epm.epbs.common.enums.AppDBRouteEnum;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelCreateTypeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.model.bean.relation.RelationTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.DynamicObjectUtils;
import kd.epm.epbs.common.util.EpbsOperationResult;

/**
 * 数据模型升级
 **/
public class BizModelUpgrade implements IUpgrade {

    @Override
    public EpbsOperationResult excute() {
        // Collects the model ids of rows loaded below, so their cached models can be invalidated
        // once every change is saved.
        Set<Long> modelIds = new HashSet<>(10);
        //维度模型引用
        Map<Long, List<DynamicObject>> dimRefMap = Arrays.stream(BusinessDataServiceHelper.load("emr_dimmodelref",
                "id,model_id,dimension,dimension.number,dimension.name,bizmodel,dseq,aggoprttype,model,issync,createtype,dimviews.view",
                new QFilter[]{new QFilter("bizmodel.type", "=", "1")}))
                .collect(Collectors.groupingBy(o -> o.getLong("bizmodel_id")));
        //模型字段
        DynamicObject[] relationFields = BusinessDataServiceHelper.load("emr_relationmodelentity",
                "id,model_id,number,name,ismetric,ismustinput,type,datatye,dimension_id,bizmodel_id,dimmembers.view",
                new QFilter("bizmodel", "in", dimRefMap.keySet()).toArray());
        // Groups the loaded fields by business model id, so each group of dimension references can
        // be matched against the fields of the same business model.
        Map<Long, List<DynamicObject>> relationMap = Arrays.stream(relationFields).collect(Collectors.groupingBy(o -> o.getLong("bizmodel_id")));
        List<DynamicObject> newDyList = new ArrayList<>(10);
        for (Map.Entry<Long, List<DynamicObject>> entry : dimRefMap.entrySet()) {
            //如果有模型字段需要合并维度引用，没有的话直接添加
            List<DynamicObject> dynamicObjects = relationMap.get(entry.getKey());
            // A business model with no loaded fields gets one new field per dimension reference
            // (else branch); otherwise references are merged into existing fields by dimension id.
            if (dynamicObjects != null) {
                // Keys the existing fields by dimension id; when two fields share a dimension, the
                // first one loaded is kept and only it is updated by the merge.
                Map<Long, DynamicObject> objectMap = dynamicObjects.stream()
                        .collect(Collectors.toMap(o -> o.getLong("dimension_id"), o -> o, (o1, o2) -> o1));
                for (DynamicObject dimRef : entry.getValue()) {
                    modelIds.add(dimRef.getLong("model_id"));
                    // A reference whose dimension has no field in this business model is skipped;
                    // this branch creates no field for it.
                    DynamicObject dynamicObject = objectMap.get(dimRef.getLong("dimension_id"));
                    if (dynamicObject != null) {
                        dynamicObject.set("number", dimRef.getString("dimension.number"));
                        dynamicObject.set("name", dimRef.getString("dimension.name"));
                        dynamicObject.set("ismetric", false);
                        dynamicObject.set("ismustinput", true);
                        dynamicObject.set("type", RelationTypeEnum.DIMLIB.getType());
                        dynamicObject.set("datatye", BizModelErDataTypeEnum.STRING.getCode());
                        dynamicObject.set("model_id", dimRef.get("model_id"));
                        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("dimmembers");
                        // Drops member rows without a view (view id 0) before deciding whether to
                        // copy views from the reference.
                        dynamicObjectCollection.removeIf(o -> o.getLong("view_id") == 0);
                        // Views are copied from the reference only when no member row with a view
                        // is left, so existing view rows are not duplicated or replaced.
                        if (dynamicObjectCollection.isEmpty()) {
                            for (DynamicObject dimView : dimRef.getDynamicObjectCollection("dimviews")) {
                                DynamicObject viewRef = dynamicObjectCollection.addNew();
                                viewRef.set("view", dimView.get("view"));
                            }
                        }
                    }
                }
            } else {
                for (DynamicObject dimRef : entry.getValue()) {
                    newDyList.add(newRelationField(dimRef));
                    modelIds.add(dimRef.getLong("model_id"));
                }
            }
        }

        // Saves the new fields and every loaded field, including those whose dimension matched no
        // reference and were left unchanged.
        SaveServiceHelper.save(newDyList.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(relationFields);
        //修改创建类型：有业务域的为业务组织维度，否则为新增字段
        DynamicObject[] dys = BusinessDataServiceHelper.load("emr_relationmodelentity", "businessdomainid_id,createtype,model_id",
                new QFilter("bizmodel.type", "=", "2").and("bizmodel.storagedbtype", "=", "1").toArray());
        // These rows were loaded while their business models still have type 2 and storage type 1;
        // the SQL update further down switches such models to type 1, so this step has to come
        // first. A field with business domain id 42 becomes a business-organization dimension
        // field, and one with id 0 becomes a new field.
        for (DynamicObject dy : dys) {
            if (dy.getLong("businessdomainid_id") != 0L) {
                dy.set("createtype", BizModelCreateTypeEnum.BUSINESSDIM.getValue());
            } else {
                dy.set("createtype", BizModelCreateTypeEnum.NEW_FIELD.getValue());
            }
            modelIds.add(dy.getLong("model_id"));
        }
        SaveServiceHelper.save(dys);

        //业务组织维度的集合字段 修改维度ID，维度成员
        DynamicObject[] relationFieldDys = BusinessDataServiceHelper.load("emr_relationmodelentity",
                "dimension,dimmembers,dimmembers.view,businessdomainid_id,number,createtype,model_id",
                new QFilter("dimension", "=", 0L).and("businessdomainid", "<>", 0L).toArray());
        // Fields without a dimension but with a business domain are grouped by domain id, and
        // those ids select the dimension references to match against.
        Map<Long, List<DynamicObject>> relationDyMap = Arrays.stream(relationFieldDys)
                .collect(Collectors.groupingBy(o -> o.getLong("businessdomainid_id")));
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("emr_dimmodelref",
                "businessdomain,dimension,dimension.number,dimviews,dimviews.view",
                new QFilter("businessdomain", "in", relationDyMap.keySet()).toArray());
        // The key is the domain id text followed by the dimension number, so domain 42 and number
        // Org give 42Org; the loop below builds the same key from the field's domain id and its
        // own number. When keys repeat, the first reference is kept.
        Map<String, DynamicObject> domainFieldMap = Arrays.stream(dynamicObjects)
                .collect(Collectors.toMap(o -> o.getString("businessdomain_id") + o.getString("dimension.number"), o -> o, (o1, o2) -> o1));
        for (DynamicObject relationFieldDy : relationFieldDys) {
            DynamicObject dynamicObject = domainFieldMap.get(relationFieldDy.getString("businessdomainid_id")
                    + relationFieldDy.getString("number"));
            // Without a matching reference the field is saved unchanged, but its model id is still
            // collected for cache invalidation.
            if (dynamicObject != null) {
                relationFieldDy.set("createtype", BizModelCreateTypeEnum.BUSINESSDIM.getValue());
                relationFieldDy.set("dimension", dynamicObject.getLong("dimension_id"));
                DynamicObjectCollection dynamicObjectCollection = relationFieldDy.getDynamicObjectCollection("dimmembers");
                // As in the merge above, views are copied only when the field has no member rows
                // yet.
                if (dynamicObjectCollection.isEmpty()) {
                    for (DynamicObject dimView : dynamicObject.getDynamicObjectCollection("dimviews")) {
                        DynamicObject viewRef = dynamicObjectCollection.addNew();
                        viewRef.set("view", dimView.get("view"));
                    }
                }
            }
            modelIds.add(relationFieldDy.getLong("model_id"));
        }
        SaveServiceHelper.save(relationFieldDys);
        //补充数据模型目录
        DynamicObject[] bizModels = BusinessDataServiceHelper.load("emr_bizmodel", "model,dmcatalog",
                new QFilter("dmcatalog", "=", 0L).and("datamodelid", "<>", 0L).toArray());
        // Every business model that has a data model id but no catalog is given the table catalog
        // of the model ER helper.
        for (DynamicObject bizModel : bizModels) {
            modelIds.add(bizModel.getLong("model_id"));
            bizModel.set("dmcatalog", BizModelErInitHelper.TABLE_CATALOG);
        }
        SaveServiceHelper.save(bizModels);

        // Raw SQL bypasses the ORM, so these statements run after all entity saves; rows they
        // change are not in the arrays loaded above, and their model ids are not collected.
        DB.execute(AppDBRouteEnum.EMR.getDbRoute(),
                "update t_emr_bizmodel set ftype = '1',fisextmulti = '1' where fstoragedbtype = '1'  and ftype = '2'");
        // Runs after the previous update, so rows just set to type 1 are switched here too when
        // their unique check is not a single blank.
        DB.execute(AppDBRouteEnum.EMR.getDbRoute(),
                "update t_emr_bizmodel set ftype = '2',fisextmulti = '0',fstoragedbtype = '2' where funiquecheck <> ' ' and ftype <> '2'");
        DB.execute(AppDBRouteEnum.EMR.getDbRoute(),
                "update t_emr_relationmodel set fismetric = '0' where fdimensionid <> 0 and fismetric = '1'");
        DB.execute(AppDBRouteEnum.EMR.getDbRoute(),
                "update t_emr_relationmodel set fcreatetype = '5' where ftype = '4' and fcreatetype <> '5'");
        //清空缓存
        for (Long modelId : modelIds) {
            // Because this runs after every save and SQL update, the next read of each collected
            // model loads its stored state.
            EpbsModelCacheHelper.invalidateModelKeyById(modelId);
        }
        return new EpbsOperationResult();
    }

    /**
     * Builds a new, unsaved relation model field from a dimension reference; the caller saves it.
     */
    protected DynamicObject newRelationField(DynamicObject dimRef) {
        DynamicObject dynamicObject = DynamicObjectUtils.newDynamicObject("emr_relationmodelentity");
        setRelationField(dynamicObject, dimRef);
        return dynamicObject;
    }

    /**
     * Copies the model, dimension, business model, sequence, aggregation type, create type and
     * sync flag (stored as the enable flag) from the reference. Number and name come from the
     * referenced dimension. The field is marked non-metric and required, as a normal dimension of
     * the dimension-library type with string data, and gets one member row per reference view.
     */
    protected void setRelationField(DynamicObject dynamicObject, DynamicObject dimRef) {
        dynamicObject.set("model", dimRef.get("model"));
        dynamicObject.set("dimension", dimRef.get("dimension"));
        dynamicObject.set("bizmodel", dimRef.get("bizmodel"));
        dynamicObject.set("dseq", dimRef.get("dseq"));
        dynamicObject.set("aggoprttype", dimRef.get("aggoprttype"));
        dynamicObject.set("isenable", dimRef.get("issync"));
        dynamicObject.set("createtype", dimRef.get("createtype"));
        dynamicObject.set("number", dimRef.getString("dimension.number"));
        dynamicObject.set("name", dimRef.getString("dimension.name"));
        dynamicObject.set("ismetric", false);
        dynamicObject.set("ismustinput", true);
        dynamicObject.set("mddimtype", MDDimTypeEnum.NORMAL.getType());
        dynamicObject.set("type", RelationTypeEnum.DIMLIB.getType());
        dynamicObject.set("datatye", BizModelErDataTypeEnum.STRING.getCode());
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("dimmembers");
        for (DynamicObject dimView : dimRef.getDynamicObjectCollection("dimviews")) {
            DynamicObject viewRef = dynamicObjectCollection.addNew();
            viewRef.set("view", dimView.get("view"));
        }
    }


}

/*
 * Backfills field-management records from relation model entity rows that do not yet reference
 * one. getQf selects rows of basedata, dimension-library or plain type that have reffield_id 0,
 * createtype NEW_FIELD, and a business model that is neither EDAH-sourced nor a union. Existing
 * field-manage records with createtype "1" are loaded from cache and indexed by genKey. Each row
 * with a model gets a FieldManageBean that either reuses a matching record or creates a new one.
 * Rows then point at that record through reffield, and new records, rows and widened cached
 * records are saved inside one TXUtils.required callback.
 */
package kd.epm.emr.business.model.fieldmanage.upgrade;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.model.field.entity.FieldManageBean;
import kd.epm.epbs.business.model.field.service.FieldManageService;
import kd.epm.epbs.common.IUpgrade;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelCreateTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelSourceEnum;
import kd.epm.epbs.common.enums.model.BizModelStorageTypeEnum;
import kd.epm.epbs.common.enums.model.ModelFieldDataTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.RelationFieldBaseDatasBean;
import kd.epm.epbs.common.model.bean.relation.RelationTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.TXUtils;

/**
 * 根据业务模型的插入字段规则,生成字段管理记录
 */
public class BizModelToFieldUpgrade implements IUpgrade {

    private String getAppNum() {
        return AppTypeEnum.EMR.getAppNum();
    }

    private QFilter getQf() {
        QFilter filter = new QFilter("type", "in", Arrays.asList(RelationTypeEnum.BASICDATA.getType(),
                RelationTypeEnum.DIMLIB.getType(),
                RelationTypeEnum.NOTHING.getType()));
        // 4. 查询所有RelationModelEntity 中RefFieldId为0,且源头为新增字段的的记录
        filter.and("reffield_id", "=", 0L);
        filter.and("createtype", "=", BizModelCreateTypeEnum.NEW_FIELD.getValue());
        filter.and("bizmodel.modelsource", "<>", BizModelSourceEnum.EDAH.getValue());
        filter.and("bizmodel.isunion", "<>", "1");
        return filter;
    }

    @Override
    public EpbsOperationResult excute() {

        // String.replace swaps every "epbs" in FORM_ID for the EMR app number, while the entity
        // name below uses replaceFirst and changes only the first one.
        String formId = FieldManageService.FORM_ID.replace("epbs", getAppNum());
        // 1. 查询 RelationModelEntity
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("epbs_relationmodelentity".replaceFirst("epbs", getAppNum()));
        // 3. 查询所有RelationModelEntity 中RefFieldId为0的记录
        List<Object> objects = QueryServiceHelper.queryPrimaryKeys(dataEntityType.getName(), dataEntityType, getQf().toArray(), null, -1);
        // New records are keyed by the id of the bean each was built from, so a later size
        // widening can find and patch the unsaved record.
        Map<Long, DynamicObject> saveList = new HashMap<>(10);
        // A set, so the same cached record instance widened by several rows is queued once.
        Set<DynamicObject> updateList = new HashSet<>(10);
        // With no matching rows nothing is loaded or saved, and the method still reports success.
        if (CollectionUtils.isNotEmpty(objects)) {
            // Keyed by genKey rather than by number, so two records with the same number but
            // different definitions stay apart.
            Map<String, FieldManageBean> number2BeanMap = new HashMap<>(16);
            DynamicObject[] load = BusinessDataServiceHelper.load(objects.toArray(), dataEntityType);
            // 2.查询字段管理档案
            Map<Object, DynamicObject> idDys = BusinessDataServiceHelper.loadFromCache(formId, new QFilter("createtype", "=", "1").toArray());

            // 5. 将RelationModelEntity中 RefilfuaeID等于字段管理中的数据，给 RefFieldId赋值
            // 5.1 将字段管理的数据放到number2BeanMap
            idDys.forEach((id, cachedDy) -> {
                FieldManageBean bean1 = FieldManageService.fromDynamicObject(cachedDy);
                // Existing records are indexed first, so a row whose definition matches one reuses
                // it instead of creating a duplicate.
                number2BeanMap.put(genKey(bean1), bean1);
            });
            for (DynamicObject dy : load) {
                long modelId = dy.getLong("model.id");
                // Rows with model id 0 get no bean and stay unlinked, though they are still saved
                // unchanged with the rest of load.
                if (modelId > 0L) {
                    FieldManageBean bean = new FieldManageBean();
                    bean.setNumber(dy.getString("number"));
                    bean.setName(dy.getLocaleString("name"));
                    bean.setDescription(dy.getLocaleString("description"));
                    bean.setFieldSize(dy.getInt("fieldsize"));
                    // 所有的字段都是已启用状态
                    bean.setEnable(true);
                    // Basedata rows become BASEDATA with their base data list, dimension-library
                    // rows become DIMENSION with the dimension id as refId plus view ids, and
                    // plain rows take their stored datatype code and use the enum id as refId.
                    String type = dy.getString("type");
                    if (RelationTypeEnum.BASICDATA.getType().equals(type)) {
                        bean.setDataType(ModelFieldDataTypeEnum.BASEDATA);
                        bean.setBaseDatas(BizModelFieldBean.initRelationBeanBaseData(dy));
                    } else if (RelationTypeEnum.DIMLIB.getType().equals(type)) {
                        bean.setDataType(ModelFieldDataTypeEnum.DIMENSION);
                        bean.setRefId(dy.getLong("dimension.id"));
                        bean.setViewIds(BizModelFieldBean.initViewId(dy));
                    } else if (RelationTypeEnum.NOTHING.getType().equals(type)) {
                        bean.setDataType(ModelFieldDataTypeEnum.getByCode(dy.getString("datatype")));
                        Long enumId = dy.getLong("enum.id");
                        bean.setRefId(enumId);
                    }
                    bean.setMustInput(dy.getBoolean("ismustinput"));
                    // createtype "1" matches the filter used to load existing records, so records
                    // created here are found and reused on a later run.
                    bean.setCreateType("1");
                    bean.setFieldSize(dy.getInt("fieldsize"));
                    bean.setMetric(dy.getBoolean("ismetric"));
                    // Dimension rows carry the DYNAMIC_CALC storage flag as dynamicCalc and all
                    // other rows as metricDynamicCalc; both flags are part of the key.
                    if (RelationTypeEnum.DIMLIB.getType().equals(type)) {
                        bean.setDynamicCalc(BizModelStorageTypeEnum.DYNAMIC_CALC.getValue().equals(dy.getString("aggoprttype")));
                    } else {
                        bean.setMetricDynamicCalc(BizModelStorageTypeEnum.DYNAMIC_CALC.getValue().equals(dy.getString("aggoprttype")));
                    }

                    bean.setModelId(modelId);
                    // The key starts with the model id, so a record is never shared between
                    // models.
                    String key = genKey(bean);
                    // The first row with a given key creates and registers a new record, and later
                    // rows with that key get the same bean. Field size is not in the key, so rows
                    // differing only in size share one record.
                    FieldManageBean bean2 = number2BeanMap.computeIfAbsent(key, k -> {
                        // 探测字段管理表中有没有, 没有则新建一个
                        DynamicObject newDy = BusinessDataServiceHelper.newDynamicObject(formId);
                        new FieldManageService(bean.getModelId()).formatDynamicByBean(newDy, bean);
                        saveList.put(bean.getId(), newDy);
                        return bean;
                    });
                    // 如果前面关联了, 则将字段长度使用个更大的
                    if (bean2.getDataType() == ModelFieldDataTypeEnum.STRING && bean2.getFieldSize() < bean.getFieldSize()) {
                        // For example, rows of sizes 50 and then 100 share a STRING record: the
                        // first creates it at 50 and the second raises it to 100. The new value is
                        // written to the unsaved record if one exists, or to the cached existing
                        // record, which is then queued for update.
                        bean2.setFieldSize(bean.getFieldSize());
                        DynamicObject savedDy = saveList.get(bean2.getId());
                        if (savedDy != null) {
                            savedDy.set("fieldsize", bean2.getFieldSize());
                        }
                        DynamicObject cachedDy = idDys.get(bean2.getId());
                        if (cachedDy != null) {
                            cachedDy.set("fieldsize", bean2.getFieldSize());
                            updateList.add(cachedDy);
                        }
                    }
                    // The chosen record id goes into both reffield and reffield_id.
                    dy.set("reffield", bean2.getId());
                    dy.set("reffield_id", bean2.getId());
                }
            }

            // 6.保存数据
            TXUtils.required(tx -> {
                // New records are saved before the relation rows that reference them, and widened
                // existing records are saved last.
                SaveServiceHelper.save(saveList.values().toArray(new DynamicObject[0]));
                SaveServiceHelper.save(load);
                SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
            });
        }

        return EpbsOperationResult.successOf(null);
    }

    /**
     * Joins model id, number, name text, data type code, refId and four flag bits with "&".
     * Nonempty view ids are appended sorted as "&dim&…"; otherwise nonempty base data values are
     * appended sorted as "&bd&…". Size and description are left out.
     */
    protected String genKey(FieldManageBean bean) {
        String str = bean.getModelId() + "&" + bean.getNumber()
                + "&" + bean.getName().toString() + "&" + bean.getDataType().getCode()
                + "&" + bean.getRefId() + "&" + (bean.isMetric() ? "1" : "0")
                + "&" + (bean.isMustInput() ? "1" : "0") + "&" + (bean.isMetricDynamicCalc() ? "1" : "0") + "&" + (bean.isDynamicCalc() ? "1" : "0");
        if (CollectionUtils.isNotEmpty(bean.getViewIds())) {
            // View ids are sorted in their own natural order before being turned into text, while
            // base data values below are sorted as strings. If both are nonempty, only the view
            // ids reach the key.
            str = str + "&dim&" + bean.getViewIds().stream().sorted().map(e -> e + "").collect(Collectors.joining(","));
        } else if (CollectionUtils.isNotEmpty(bean.getBaseDatas())) {
            str = str + "&bd&" + bean.getBaseDatas().stream().map(RelationFieldBaseDatasBean::getBdValue).sorted().collect(Collectors.joining(","));
        }
        return str;
    }

}

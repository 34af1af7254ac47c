/*
 * Static services for "emr_mapping_relation" records: building relation-string key maps for one
 * mapping or a batch, deleting mappings, and switching their enable status. The key-map methods
 * load only the fields they need and pass the record's business model and entries to
 * EmrMappingRelationServiceHelper. Delete and disable first ask the helper for rules that
 * reference the ids and remove those ids from the caller's collection in place. They then act on
 * the remaining ids inside a transaction and return the referencing rule objects, so the caller
 * can report what was skipped.
 */
package kd.epm.emr.business.rules.mapping.service;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.rules.mapping.helper.EmrMappingRelationServiceHelper;
import kd.epm.epbs.common.enums.status.StatusEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.ThrowableHelper;

public class EmrMappingRelationService {

    /**
     * 获取映射关系字符串作为 key 与 映射关系简名 的 map，关系字符串由映射关系分录拼装得出
     *
     * @param mappingId 映射关系ID
     * @return map
     */
    public static Map<String, String> getMappingKeyMap(Long mappingId) {
        // Delegates with onlyMember false, so keys are built from full member names.
        return getMappingKeyMap(mappingId, false);
    }

    /**
     * 获取映射关系字符串作为 key 与 映射关系简名 的 map，关系字符串由映射关系分录拼装得出
     *
     * @param mappingId  映射关系ID
     * @param onlyMember 是否只采用成员 id 替代 number 和 name，默认使用全名
     *
     * @return map
     */
    public static Map<String, String> getMappingKeyMap(Long mappingId, boolean onlyMember) {
        // A null id or a missing record yields an immutable empty map instead of an exception, so
        // callers must not add to the result.
        if (IDUtils.isNull(mappingId)) {
            return Collections.emptyMap();
        }
        QFilter idFilter = new QFilter("id", "=", mappingId);
        DynamicObject mappingDyn = BusinessDataServiceHelper.loadSingle("emr_mapping_relation",
                "id,model,bizmodel,mappingentry,mappingentry.originmappingtext,mappingentry.targetmappingtext",
                idFilter.toArray());
        if (mappingDyn == null) {
            return Collections.emptyMap();
        }
        BizModelBean bizModelBean = EmrMappingRelationServiceHelper.getBizModelBean(mappingDyn);

        DynamicObjectCollection mappingentry = mappingDyn.getDynamicObjectCollection("mappingentry");

        return EmrMappingRelationServiceHelper.buildMappingKeyMap(bizModelBean, mappingentry, onlyMember);
    }

    /**
     * 批量获取映射关系字符串作为 key 与 映射关系简名 的 map，关系字符串由映射关系分录拼装得出
     *
     * @param mappingIds 映射关系 id 集合
     * @return 缓存映射关系字符串作为 key 与 映射关系简名构成的 map
     */
    public static Map<Long, Map<String, String>> getBatchMappingKeyMap(Collection<Long> mappingIds) {
        return getBatchMappingKeyMap(mappingIds, false);
    }

    /**
     * 批量获取映射关系字符串作为 key 与 映射关系简名 的 map，关系字符串由映射关系分录拼装得出
     *
     * @param mappingIds 映射关系 id 集合
     * @return 缓存映射关系字符串作为 key 与 映射关系简名构成的 map
     */
    public static Map<Long, Map<String, String>> getBatchMappingKeyMap(Collection<Long> mappingIds, boolean onlyMember) {
        // Ids that load nothing are simply absent from the result, which is keyed by each loaded
        // record's own id.
        if (CollectionUtils.isEmpty(mappingIds)) {
            return Collections.emptyMap();
        }
        QFilter idFilter = new QFilter("id", "in", mappingIds);
        DynamicObject[] mappingDyns = BusinessDataServiceHelper.load("emr_mapping_relation",
                "id,model,bizmodel,mappingentry,mappingentry.originmappingtext,mappingentry.targetmappingtext",
                idFilter.toArray());
        if (mappingDyns == null || mappingDyns.length == 0) {
            return Collections.emptyMap();
        } else {
            Map<Long, Map<String, String>> map = new HashMap<>(mappingDyns.length);
            for (DynamicObject mappingDyn : mappingDyns) {

                BizModelBean bizModelBean = EmrMappingRelationServiceHelper.getBizModelBean(mappingDyn);
                DynamicObjectCollection mappingentry = mappingDyn.getDynamicObjectCollection("mappingentry");

                map.put(mappingDyn.getLong("id"), EmrMappingRelationServiceHelper.buildMappingKeyMap(bizModelBean, mappingentry, onlyMember));
            }
            return map;
        }
    }

    /**
     * 根据映射关系 id 删除数据
     *
     * @param deleteMappingIds 映射关系 id
     * @return 被规则引用的映射关系数据, 不符合删除条件
     */
    public static List<DynamicObject> deleteMapping(Collection<Long> deleteMappingIds) {
        // Mutates the argument: referenced ids are removed, so the collection must be modifiable,
        // and afterwards it holds only the ids sent to delete. The return value lists rule
        // objects, not mappings, and nothing is deleted when every id is referenced.
        if (CollectionUtils.isEmpty(deleteMappingIds)) {
            return Collections.emptyList();
        }
        List<DynamicObject> referencedRules = EmrMappingRelationServiceHelper.getReferencedRules(deleteMappingIds);
        // Each referencing rule row carries the referenced mapping id in "mappingids.fbasedataid".
        Set<Long> referenceIds = referencedRules.stream()
                .map(r -> r.getLong("mappingids.fbasedataid"))
                .collect(Collectors.toSet());
        // 移除被规则引用的数据
        deleteMappingIds.removeIf(referenceIds::contains);

        if (!deleteMappingIds.isEmpty()) {
            QFilter idFilter = new QFilter("id", "in", deleteMappingIds);
            // On any failure the transaction is marked for rollback, and the error is rethrown as
            // KDBizException with a message that ThrowableHelper builds from the cause.
            try (TXHandle tx = TX.required("deleteMapping")) {
                try {
                    DeleteServiceHelper.delete("emr_mapping_relation", idFilter.toArray());
                } catch (Throwable t) {
                    // 发生异常 回滚事务
                    tx.markRollback();
                    throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(t, 30));
                }
            }

        }
        return referencedRules;
    }


    /**
     * 更新映射关系状态，停用时跳过被规则引用的数据
     *
     * @param selectRowsIds 映射关系 id
     * @param code          目标状态
     * @return 被规则引用的数据
     */
    public static List<DynamicObject> updateMappingStatus(Collection<Long> selectRowsIds, String code) {
        // Only disabling checks references; enabling updates every selected id, and the empty list
        // is returned.
        List<DynamicObject> referencedRules = Collections.emptyList();
        if (CollectionUtils.isEmpty(selectRowsIds)) {
            return referencedRules;
        }
        if (StatusEnum.DISABLE.getCode().equals(code)) {
            // 停用的数据是否被规则引用
            referencedRules = EmrMappingRelationServiceHelper.getReferencedRules(selectRowsIds);
            Set<Long> referenceIds = referencedRules.stream()
                    .map(r -> r.getLong("mappingids.fbasedataid"))
                    .collect(Collectors.toSet());
            selectRowsIds.removeIf(referenceIds::contains);
        }

        if (!selectRowsIds.isEmpty()) {
            QFilter qFilter = new QFilter("id", "in", selectRowsIds);
            // Loads only records in the opposite status. ENABLE selects disabled records and any
            // other code selects enabled ones, so records already in the target status are not
            // loaded or re-stamped.
            qFilter.and("status", "=", code.equals(StatusEnum.ENABLE.getCode()) ? StatusEnum.DISABLE.getCode() : StatusEnum.ENABLE.getCode());
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("emr_mapping_relation",
                    "id,status,modifier,modifytime",
                    qFilter.toArray());

            // One timestamp and one user are taken for the whole batch, so every updated record
            // gets identical modifier and modifytime values.
            Date now = TimeServiceHelper.now();
            DynamicObject user = EmrMappingRelationServiceHelper.getUser();
            // 状态更新
            for (DynamicObject dynamicObject : dynamicObjects) {
                dynamicObject.set("status", code);
                dynamicObject.set("modifier", user);
                dynamicObject.set("modifytime", now);
            }

            // A failed update marks rollback and rethrows the original error unchanged, unlike
            // deleteMapping, which wraps it.
            try (TXHandle tx = TX.required("mapping_doUpdate")) {
                try {
                    SaveServiceHelper.update(dynamicObjects);
                } catch (Throwable e) {
                    // 发生异常 回滚事务
                    tx.markRollback();
                    throw e;
                }
            }

        }
        return referencedRules;
    }
}

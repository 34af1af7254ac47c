/*
 * Converts adjustment bill entry rows between two shapes. One shape is maps keyed by lower-case
 * field number, where dimension fields hold member numbers. The other is entity rows on the bill's
 * entry form, where those fields hold member ids. Both directions derive the entry form and field
 * list from the model and business-model ids, and name each property "dim_" plus the field's
 * lower-case number. It also reads, saves and formats the members chosen by a bill's business
 * owner, which are stored per bill and dimension in emr_databill_owner.
 */
package kd.epm.emr.business.dataadjust.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.dataadjust.DataAdjustHelper;
import kd.epm.emr.business.dataadjust.FieldInfo;
import kd.epm.emr.common.adjust.util.PlatUtil;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CodeRuleUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.Pair;

public class DataAdjustBillHelper {

    private static final Log log = LogFactory.getLog(DataAdjustBillHelper.class);
    /**
     * 获取调整单编号
     *
     * @return 调整单编号
     */
    public static String getCodeRuleNumber() {
        return CodeRuleUtil.getCodeRuleNumber("emr_datadbill", "createtime");
    }

    /**
     * 构造调整单分录数据实体
     *
     * @param modelId          模型Id
     * @param bizModelId       预算体系Id
     * @param billId           调整单Id
     * @param adjustDataList   分录数据, Pair.p1为 标记列, p2为维度字段->维度值
     * @return 调整单分录数据实体列表
     */
    public static List<DynamicObject> getAdjustDataObjects(Long modelId, Long bizModelId, Long billId, List<Pair<String, Map<String, Object>>> adjustDataList) {
        BizModelBean bizModelBean = EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        List<FieldInfo> fieldInfoList = DataAdjustHelper.getFields(modelId, bizModelId);
        String entryFormNum = DataAdjustCustomFormHelper.getEntryFormNum(modelId, bizModelId);
        DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType(entryFormNum).getProperties();
        List<DynamicObject> adjustDataObjects = new ArrayList<>(10);
        for (Pair<String, Map<String, Object>> pair : adjustDataList) {
            String mark = pair.p1;
            Map<String, Object> adjustData = pair.p2;
            // Rows are only built and returned here, not saved.
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entryFormNum);
            adjustDataObjects.add(object);
            object.set("model", modelId);
            object.set("bizmodel", bizModelId);
            object.set("pkid", object.getLong("pkid"));
            object.set("mark", mark);
            object.set("dataadjustbill", billId);
            // For a field numbered "Entity", the property is "dim_entity" and the value is read
            // from the key "entity" of the row's map.
            for (FieldInfo field : fieldInfoList) {
                String propertyName = "dim_" + field.getLowerCaseNumber();
                Object value = adjustData.get(field.getLowerCaseNumber());
                // Dimension fields must carry a String member number, which is resolved to the
                // member id. The field is left unset when the member is not found or the entry
                // form lacks the property.
                if (IDUtils.isNotNull(field.getDimId())) {
                    IBizModelDim bizModelDim = bizModelBean.getBizModelDim(field.getNumber());
                    String memNum = (String) value;
                    MemberBean memberBean = bizModelDim.getMember(memNum);
                    if (memberBean != null && properties.containsKey(propertyName)) {
                        object.set(propertyName, memberBean.getId());
                    }
                } else {
                    // Plain fields are set as given, without checking that the property exists.
                    object.set(propertyName, value);
                }
            }
        }
        return adjustDataObjects;
    }

    /**
     * 获取调整单分录数据
     *
     * @param modelId          模型Id
     * @param bizModelId       预算体系Id
     * @param billId           调整单Id
     * @param isShow           是否用于数据展示, 如果是的话,维度字段值的值为 member.number|member.name
     * @return 调整单分录数据信息列表
     */
    public static List<Map<String, Object>> getBillAdjustDataList(Long modelId, Long bizModelId, Long billId, boolean isShow) {
        // Returns null, not an empty list, when the bill has no entry rows, because the bill's key
        // is then absent from the map.
        return getBillAdjustDataMap(modelId, bizModelId, Collections.singleton(billId), isShow).get(billId);
    }

    /**
     * 获取调整单分录数据
     *
     * @param modelId          模型Id
     * @param bizModelId       预算体系Id
     * @param billIds          调整单Ids
     * @param isShow           是否用于数据展示, 如果是的话,维度字段值的值为 member.number|member.name
     * @return 调整单Id -> 调整单分录数据信息列表
     */
    public static Map<Long, List<Map<String, Object>>> getBillAdjustDataMap(Long modelId, Long bizModelId, Collection<Long> billIds, boolean isShow) {
        String entryFormNum = DataAdjustCustomFormHelper.getEntryFormNum(modelId, bizModelId);
        List<FieldInfo> fields = DataAdjustHelper.getFields(modelId, bizModelId);

        DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType(entryFormNum).getProperties();
        // The header columns are always selected; each field then appends its own columns below.
        StringBuilder selectFields = new StringBuilder("mark,pkid,dataadjustbill");
        Map<FieldInfo, String> fieldInfoToPropertyKeyMap = new HashMap<>(16);
        for (FieldInfo field : fields) {
            String fieldKey = "dim_" + field.getLowerCaseNumber();
            // Fails the whole read when any field has no backing property, instead of returning
            // rows with columns missing.
            if(!properties.containsKey(fieldKey)){
                throw new KDBizException(ResManager.loadKDString("存在后台存储数据模型缺少字段，请重新启用模型后再进入界面。", "DataAdjustBillHelper_1", "epm-emr-business" ));
            }
            // Dimension fields fetch the referenced member's number and name, such as
            // "dim_entity.number,dim_entity.name"; plain fields fetch their stored value.
            if (IDUtils.isNotNull(field.getDimId())) {
                selectFields.append(",").append(fieldKey).append(".number");
                selectFields.append(",").append(fieldKey).append(".name");
            } else {
                selectFields.append(",").append(fieldKey);
            }
            // FieldInfo does not override equals, so this map works by identity; lookups below
            // must use the same instances taken from fields.
            fieldInfoToPropertyKeyMap.put(field, fieldKey);
        }
        // One query covers all requested bills; a bill with no entry rows gets no key in the
        // result.
        DynamicObjectCollection adjustDataObjects = QueryServiceHelper.query(entryFormNum, selectFields.toString(),
                new QFilter("dataadjustbill", "in", billIds).toArray());

        EmrModelCache modelCache = EmrModelCacheHelper.get(modelId);
        BizModelBean bizModelCache = modelCache.getBizModelById(bizModelId);

        Map<Long, List<Map<String, Object>>> billAdjustDataMap = new HashMap<>(16);
        for (DynamicObject object : adjustDataObjects) {
            Map<String, Object> dataMap = new HashMap<>(16);
            dataMap.put("mark", object.getString("mark"));
            dataMap.put("pkid", object.getLong("pkid"));
            for (FieldInfo field : fields) {
                String propertyKey = fieldInfoToPropertyKeyMap.get(field);
                if(propertyKey == null){
                    continue;
                }

                if (IDUtils.isNotNull(field.getDimId())) {
                    // Stays an empty string when the member column is empty and the business model
                    // is not multi-model.
                    Object value = "";
                    // number
                    String number = object.getString(propertyKey + ".number");
                    // name
                    String name = object.getString(propertyKey + ".name");

                    // In a multi-model business model, an empty member column falls back to the
                    // dimension's default member.
                    if(number == null){
                        if(bizModelCache.isMultiModel()){
                            MemberBean defaultMember = bizModelCache.getBizModelDim(field.getNumber()).getDefaultMember();
                            number = defaultMember.getNumber();
                            name = defaultMember.getNameString();

                            // With isShow, member "E001" named "Head Office" becomes "E001|Head
                            // Office"; without it, the value is just "E001".
                            value = isShow ? String.format("%s|%s", number, name) : number;
                        }
                    }else{
                        value = isShow ? String.format("%s|%s", number, name) : number;
                    }
                    dataMap.put(field.getLowerCaseNumber(), value);
                } else {
                    dataMap.put(field.getLowerCaseNumber(), object.get(propertyKey));
                }
            }
            // Rows are grouped by their bill id, in the order the query returns them.
            billAdjustDataMap.computeIfAbsent(object.getLong("dataadjustbill"), k -> new ArrayList<>(10)).add(dataMap);
        }
        return billAdjustDataMap;
    }

    /**
     * 获取每张调整单业务负责人所选择的成员(维度数据权限所用)
     */
    public static Map<Long, Long> getBillOwnerMemberSelected(Long modelId, Long bizModelId, Long billId) {
        // A bill with no owner rows gives an empty immutable map instead of null.
        return getBillOwnerMemberSelected(modelId, bizModelId, Collections.singleton(billId)).getOrDefault(billId, Collections.emptyMap());
    }

    /**
     * 获取每张调整单业务负责人所选择的成员(维度数据权限所用)
     */
    public static Map<Long, Map<Long, Long>> getBillOwnerMemberSelected(Long modelId, Long bizModelId, Set<Long> billIds) {
        // Filters by model and business model as well as by bill, so rows stored under another
        // business model are not included.
        DynamicObjectCollection query = QueryServiceHelper.query("emr_databill_owner", "bill,dimension,member",
                new QFilter("model", "=", modelId).and("bizmodel", "=", bizModelId).and("bill", "in", billIds).toArray());
        Map<Long, Map<Long, Long>> billOwnerMemberSelected = new HashMap<>(16);
        for (DynamicObject object : query) {
            // Builds bill id -> (dimension id -> member id); if a bill has two rows for one
            // dimension, the row read later wins.
            billOwnerMemberSelected.computeIfAbsent(object.getLong("bill"), k -> new HashMap<>(10))
                    .put(object.getLong("dimension"), object.getLong("member"));
        }
        return billOwnerMemberSelected;
    }

    /**
     * 获取业务负责人选择成员文本显示
     */
    public static String getBillOwnerShowText(EmrModelCache emrModelCache, Map<Long, Long> ownerSelected) {
        // Output looks like "DimA@MemberA;DimB@MemberB;" with a trailing semicolon; a null map
        // yields an empty string.
        StringBuilder showText = new StringBuilder();
        if (ownerSelected != null) {
            Long modelId = emrModelCache.getModel().getId();
            for (Map.Entry<Long, Long> entry : ownerSelected.entrySet()) {
                Long dimId = entry.getKey();
                Long memId = entry.getValue();
                DimensionBean dimension = emrModelCache.getDimensionById(dimId);
                // A dimension not found in the model cache adds nothing to the text, not even a
                // separator.
                if (dimension == null) continue;
                MemberBean memberBean = EpbsThreadCache.findMemberBeanById(modelId, dimension.getNumber(), memId);
                if (memberBean != null) {
                    showText.append(dimension.getNameString()).append("@").append(memberBean.getNameString());
                }
                // The separator is appended even when the member was not found, which leaves an
                // empty segment such as "DimA@MemberA;;".
                showText.append(";");
            }
        }
        return showText.toString();
    }

    /**
     * 保存调整单业务负责人所选择的成员
     */
    public static void saveBillOwnerMemberSelected(Long modelId, Long bizModelId, Long billId, Map<Long, Long> billOwnerMemberSelected) {
        // Returns without deleting or saving anything when IDUtils treats any of the three ids as
        // empty.
        if (IDUtils.isNull(modelId) || IDUtils.isNull(bizModelId) || IDUtils.isNull(billId)) return;
        List<DynamicObject> objects = new ArrayList<>(10);
        // A null or empty map builds no rows, so the transaction below only deletes, and the bill
        // ends with no owner selection.
        if (billOwnerMemberSelected != null && !billOwnerMemberSelected.isEmpty()) {
            for (Map.Entry<Long, Long> entry : billOwnerMemberSelected.entrySet()) {
                Long dimId = entry.getKey();
                Long memberId = entry.getValue();
                DynamicObject object = BusinessDataServiceHelper.newDynamicObject("emr_databill_owner");
                objects.add(object);
                object.set("model", modelId);
                object.set("bizmodel", bizModelId);
                object.set("bill", billId);
                object.set("dimension", dimId);
                object.set("member", memberId);
            }
        }
        // Delete and save run in one transaction, so the old selection is replaced as a whole.
        // Deleting first keeps the same filter from removing the newly saved rows.
        PlatUtil.executeWithTX((tx) -> {
            DeleteServiceHelper.delete("emr_databill_owner", new QFilter("model", "=", modelId)
                    .and("bizmodel", "=", bizModelId).and("bill", "=", billId).toArray());
            SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
        });
    }
}

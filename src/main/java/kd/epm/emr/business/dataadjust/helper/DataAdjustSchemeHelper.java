/*
 * Reads data adjustment schemes and the settings around them. getScheme builds a
 * DataInputAdjustScheme from the stored scheme, cached per thread by model, business model and
 * scheme id, and turns its field entries and default entries into maps keyed by lower-case field
 * number. The getDefaultFilter overloads build one QFilter that queryByDefaultQFilter and
 * checkExistEnableSchemeByDefaultFilter run against the scheme table. It covers model, business
 * model or business domain, scheme model, enabled status and, for users without root permission on
 * the model, visibility. Other methods look up bills that reference schemes and the per business
 * model control setting.
 */
package kd.epm.emr.business.dataadjust.helper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.dataadjust.DataAdjustHelper;
import kd.epm.emr.business.dataadjust.FieldInfo;
import kd.epm.emr.common.dataadjust.enums.DataAdjustVisibleControlEnum;
import kd.epm.emr.common.dataadjust.model.DataInputAdjustScheme;
import kd.epm.emr.common.dataadjust.model.DataSchemeDimFieldConfig;
import kd.epm.emr.common.model.cache.EmrMemberCacheHelper;
import kd.epm.emr.common.util.TypeUtils;
import kd.epm.epbs.business.permission.model.ModelPermHelper;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.UserUtils;

public class DataAdjustSchemeHelper {

    /**
     * The loader passed to EpbsThreadCache runs only when no entry exists yet for the cache name
     * plus these three ids.
     */
    public static DataInputAdjustScheme getScheme(Long modelId, Long bizModelId, Long schemeId) {
        return (DataInputAdjustScheme) EpbsThreadCache.get("EmrDataAdjSchemeCache", modelId,bizModelId, schemeId, () -> {
            DynamicObject object = BusinessDataServiceHelper.loadSingle("emr_dataadjustscheme", new QFilter("id", "=", schemeId).toArray());
            if (object == null) {
                // A missing scheme raises a business exception with a localized message instead of
                // returning null.
                throw new KDBizException(ResManager.loadKDString("当前编辑方案不存在，可能已经被删除。","DataAdjustSchemeHelper_1", "epm-emr-business"));
            }
            DataInputAdjustScheme scheme = new DataInputAdjustScheme();
            scheme.setId(object.getLong("id"));
            scheme.setNumber(object.getString("number"));
            scheme.setName(object.getString("name"));
            scheme.setAdjType(object.getString("adjtype"));
            scheme.setVisibleControl(DataAdjustVisibleControlEnum.getByValue(object.getString("visiblecontrol")));

            // The field list is loaded once and shared by both entry tables below.
            List<FieldInfo> fields = DataAdjustHelper.getFields(modelId, bizModelId);
            // The same routine reads both tables with different column names: fieldentry, field,
            // member and fieldvalue for the scheme settings, and defaultentry, dffield, dfmember
            // and dfvalue for the defaults.
            scheme.setSchemeConfig(getFieldConfigMap(modelId, object, fields, "fieldentry", "field", "member", "fieldvalue"));
            scheme.setDefaultConfig(getFieldConfigMap(modelId, object, fields, "defaultentry", "dffield", "dfmember", "dfvalue"));

            return scheme;
        });
    }

    /**
     * Resolves each entry row to a FieldInfo and returns one config per field, keyed by the
     * field's lower-case number. Rows that match no field are skipped, and a later row for the
     * same field overwrites an earlier one.
     */
    private static Map<String, DataSchemeDimFieldConfig> getFieldConfigMap(Long modelId, DynamicObject object, List<FieldInfo> fields,
                                                                           String entryKey,
                                                                           String fieldIdKey,
                                                                           String memberIdKey,
                                                                           String valueKey) {
        Map<String, DataSchemeDimFieldConfig> schemeConfig = new HashMap<>(16);
        DynamicObjectCollection dimFieldsConfig = object.getDynamicObjectCollection(entryKey);
        if (CollectionUtils.isNotEmpty(dimFieldsConfig)) {
            // If two fields share an id, the last one wins.
            Map<Long, FieldInfo> fieldMap = fields.stream().collect(Collectors.toMap(FieldInfo::getId, v -> v, (e1, e2) -> e2));
            for (DynamicObject dyn : dimFieldsConfig) {
                FieldInfo fieldInfo = fieldMap.get(dyn.getLong(fieldIdKey));
                if (fieldInfo == null) {
                    // Fallback for rows whose stored id is a dimension id rather than a field id;
                    // the first field with that dimId is used.
                    fieldInfo = fields.stream().filter(e -> IDUtils.equals(e.getDimId(), dyn.getLong(fieldIdKey))).findFirst().orElse(null);
                }
                if (fieldInfo != null) {
                    DataSchemeDimFieldConfig config = new DataSchemeDimFieldConfig();
                    // Member number and name are filled only for dimension fields, and stay unset
                    // when the member id is not in the cache.
                    if (IDUtils.isNotNull(fieldInfo.getDimId())) {
                        MemberBean member = EmrMemberCacheHelper.get(modelId, fieldInfo.getDimId()).getMember(dyn.getLong(memberIdKey));
                        if (member != null) {
                            config.setMemberNumber(member.getNumber());
                            config.setMemberName(member.getNameString());
                        }
                    }
                    String fieldvalue = dyn.getString(valueKey);
                    // Blank values leave fieldValue unset; others are converted to the field's own
                    // type.
                    if (StringUtils.isNotBlank(fieldvalue)) {
                        config.setFieldValue(TypeUtils.convert2OriginalValue(fieldInfo.getType(), fieldvalue, true));
                    }
                    config.setDataType(fieldInfo.getType().getCode());
                    schemeConfig.put(fieldInfo.getLowerCaseNumber(), config);
                }
            }
        }
        return schemeConfig;
    }

    /**
     * Returns the subset of the given ids that at least one emr_datadbill row references, or an
     * empty set when none does.
     */
    public static Set<Long> checkExistBillScheme(Set<Long> schemeIds) {
        DynamicObjectCollection query = QueryServiceHelper.query("emr_datadbill", "scheme", new QFilter("scheme", "in", schemeIds).toArray());
        if (CollectionUtils.isNotEmpty(query)) {
            return query.stream().map(d -> d.getLong("scheme")).collect(Collectors.toSet());
        }
        return Collections.emptySet();
    }

    public static boolean checkExistBillScheme(Object schemeId){
        return QueryServiceHelper.exists("emr_datadbill", new QFilter("scheme", "=", schemeId).toArray());
    }

    public static DynamicObjectCollection queryByDefaultQFilter(Long modelId, Long bizModelId,String schemeModel,  String selectFields, String orderBys) {
        return QueryServiceHelper.query("emr_dataadjustscheme", selectFields, getDefaultFilter(modelId, bizModelId,schemeModel).toArray(),orderBys);
    }

    public static boolean checkExistEnableSchemeByDefaultFilter(Long modelId, Long bizModelId,String schemeModel) {
        return QueryServiceHelper.exists("emr_dataadjustscheme", getDefaultFilter(modelId, bizModelId, schemeModel).toArray());
    }

    /**
     * Passes 0L as the domain id, so the result depends only on the business model filter plus the
     * enabled-only default.
     */
    public static QFilter getDefaultFilter(Long modelId, Long bizModelId,String schemeModel) {
        return getDefaultFilter(modelId, 0L, bizModelId, schemeModel);
    }

    /**
     * Keeps only enabled schemes.
     */
    public static QFilter getDefaultFilter(Long modelId,Long doMainId,Long bizModelId,String schemeModel) {
        return getDefaultFilter(modelId, doMainId, bizModelId, schemeModel, true);
    }

    public static QFilter getDefaultFilter(Long modelId,Long doMainId,Long bizModelId,String schemeModel,boolean onlyEnable) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        // The domain filter is used only when a domain id is set and the business model id is not.
        // Otherwise the filter compares bizmodel for equality, even with a null id.
        if(IDUtils.isNotNull(doMainId) && IDUtils.isNull(bizModelId)){
            qFilter.and("bizmodel.businessdomainid","=",doMainId);
        }else {
            qFilter.and("bizmodel", "=", bizModelId);
        }
        // A null schemeModel matches schemes of any scheme model.
        if(schemeModel != null){
            qFilter.and("schememodel", "=", schemeModel);
        }
        if(onlyEnable){
            qFilter.and("status", "=", true);
        }
        // Users without root permission on the model see only schemes they created or schemes
        // marked all-visible. The result is model conditions AND (creator OR all-visible).
        if(!ModelPermHelper.isUserHasRootPermByModel(modelId, AppTypeEnum.EMR)){
            //根据创建人和可见性进行过滤
            QFilter visibleQFilter = new QFilter("creator", "=", UserUtils.getUserId())
                    .or("visiblecontrol","=", DataAdjustVisibleControlEnum.ALL_VISIBLE.getValue());
            return qFilter.and(visibleQFilter);
        }
        return qFilter;
    }

    /**
     * Returns the single control setting row for this model and business model, or null when there
     * is none.
     */
    public static DynamicObject getCurBizModelControlSetting(Long modelId, Long bizModelId, String selectFields) {
        return QueryServiceHelper.queryOne("emr_dataschemecontrol", selectFields, new QFilter("model","=",modelId)
                .and("bizmodel","=", bizModelId).toArray());
    }

    public static List<String> getCurBizModelControlSettingDimFields(Long modelId, Long bizModelId){
        // One row per control dimension field of the setting; null numbers are dropped.
        DynamicObjectCollection query = QueryServiceHelper.query("emr_dataschemecontrol", "controldimfield.fbasedataid.number",
                new QFilter("model", "=", modelId)
                        .and("bizmodel", "=", bizModelId).toArray());
        if(CollectionUtils.isNotEmpty(query)){
            return query.stream().map(e -> e.getString("controldimfield.fbasedataid.number"))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * Looks a scheme up by number and returns the raw row (id, adjtype, schememodel, status) or
     * null, with no thread cache and no visibility filter.
     */
    public static DynamicObject getScheme(Long modelId, Long bizModelId, String schemeNumber){
        return QueryServiceHelper.queryOne("emr_dataadjustscheme", "id,adjtype,schememodel,status",
                new QFilter("model","=",modelId).and("bizmodel", "=",bizModelId).and("number","=",schemeNumber).toArray());
    }

}

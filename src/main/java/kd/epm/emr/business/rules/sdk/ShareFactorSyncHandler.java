/*
 * Static helpers used by the share factor sync service to read, build and persist static share
 * factors in emr_sharefactor_entity. They resolve the domain id, look up an existing factor by
 * model, domain and number, and turn the requested dimension field numbers into FieldInfo objects.
 * They also convert SDK rows into value objects with one column per field. All rows of a factor
 * are stored as a single JSON string in the "factor" column. An insert also writes the dimension
 * field entry rows, while an update changes only the name, the max count, the rows and the
 * modifier stamps, either replacing the rows or appending to them.
 */
package kd.epm.emr.business.rules.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.dataadjust.DataAdjustHelper;
import kd.epm.emr.business.dataadjust.FieldInfo;
import kd.epm.emr.business.enums.ShareFactorTypeEnum;
import kd.epm.emr.business.enums.ShareFactorWriteModeEnum;
import kd.epm.emr.business.rules.sharerule.sharefactor.ShareFactorHelper;
import kd.epm.emr.business.rules.sharerule.sharefactor.model.ShareFactorStaticEntryDataVO;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.common.enums.status.StatusEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.bean.IBaseBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.sdk.epm.emr.model.EmrShareFactorParameter;
import kd.sdk.epm.emr.model.EmrShareFactorRow;

/**
 * 共享因子同步数据处理工具类
 * <p>处理新增和增量数据写入的公共逻辑</p>
 */
public class ShareFactorSyncHandler {

    /**
     * The constructor is private so that no instance is created; every member is static.
     */
    private ShareFactorSyncHandler() {
    }

    /**
     * 查询已存在的共享因子
     */
    public static DynamicObject queryExistFactor(long modelId, long domainId, String factorNumber) {

        // Model, domain and number together identify a factor. The selected fields include the
        // dimension field entry beanid, so the validators can compare the stored fields with the
        // request.
        QFilter filter = new QFilter("model", "=", modelId)
                .and("domain", "=", domainId)
                .and("number", "=", factorNumber);
        DynamicObject[] results = BusinessDataServiceHelper.load(
                "emr_sharefactor_entity", "id,type,bizmodel,field,factor,valuetype,maxcount,emr_sharefactor_dimfield.beanid",
                filter.toArray());
        // If several records match, the first one is returned. No match returns null, which the
        // sync service treats as the signal to insert.
        if (results != null && results.length > 0) {
            return results[0];
        }
        return null;
    }

    /**
     * 解析业务域编码为ID
     */
    public static long resolveDomainId(long modelId, String domainNumber) {

        // The domain is looked up in the cached model's domain collection by number, and the first
        // match wins. No database query is made.
        Optional<BizModelDomainBean> domainBean = EmrModelCacheHelper
                .get(modelId)
                .getBizModelDomainCollection()
                .stream()
                .filter(e -> domainNumber.equals(e.getNumber()))
                .findFirst();
        // An unknown domain number throws KDBizException, which the sync service turns into a
        // bad-request result.
        if (!domainBean.isPresent()) {
            throw new KDBizException(ResManager.loadKDString("业务域编码不存在：%s", "ShareFactorSyncHandler_1", "epm-emr-business", domainNumber));

        }
        return domainBean.get().getId();
    }

    /**
     * 转换SDK行数据为因子数据VO
     */
    public static List<ShareFactorStaticEntryDataVO> convertRows(List<EmrShareFactorRow> rows,
                                                                 EmrModelCache modelCache,
                                                                 BizModelBean bizModel,
                                                                 List<FieldInfo> fields) {

        // Null or empty input returns a shared immutable empty list. It is never mutated later,
        // because doUpdate copies rows into a new list.
        if (CollectionUtils.isEmpty(rows)) {
            return Collections.emptyList();
        }
        // Rows keep their input order. Each value object gets exactly one ColData per field, in
        // field order, even when the row has no value for that field.
        List<ShareFactorStaticEntryDataVO> result = new ArrayList<>(rows.size());
        for (EmrShareFactorRow row : rows) {
            ShareFactorStaticEntryDataVO vo = new ShareFactorStaticEntryDataVO();
            // 转换value：BigDecimal → String
            vo.setValue(row.getValue() != null ? row.getValue().toPlainString() : null);
            // 转换字段值
            List<ShareFactorStaticEntryDataVO.ColData> colDataList = new ArrayList<>(fields.size());
            // Values are keyed by field number. A null map makes every field value null, so those
            // columns fall through to the plain-value branch with a null val.
            Map<String, String> fieldValues = row.getFieldValues();
            for (FieldInfo field : fields) {
                ShareFactorStaticEntryDataVO.ColData colData = new ShareFactorStaticEntryDataVO.ColData();
                colData.setBeanId(field.getId());
                colData.setNumber(field.getNumber());
                // 从fieldValues中获取值
                String fieldValue = fieldValues != null ? fieldValues.get(field.getNumber()) : null;
                // 判断字段类型
                if (IDUtils.isNotNull(field.getDimId()) && fieldValue != null) {
                    // 维度字段：根据number获取成员信息
                    MemberBean memberBean = DataAdjustHelper.getMemberBean(modelCache, bizModel.getId(), field.getNumber(), fieldValue);
                    // A dimension value that resolves to no member leaves memberId, memberNum and
                    // val all unset, so only the beanId and number remain on that column. For
                    // example, a dimension field with value X becomes memberId and memberNum when
                    // member X exists. A non-dimension field with value 10, or a dimension field
                    // with a null value, instead gets val "10" or val null.
                    if (memberBean != null) {
                        colData.setMemberId(memberBean.getId());
                        colData.setMemberNum(memberBean.getNumber());
                    }
                } else {
                    // 非维度字段：直接使用字符串值
                    colData.setVal(fieldValue);
                }
                colDataList.add(colData);
            }
            vo.setColDataList(colDataList);
            result.add(vo);
        }
        return result;
    }

    /**
     * 构建FieldInfo列表
     */
    public static List<FieldInfo> buildFieldInfoList(long modelId,
                                                     long bizModelId,
                                                     List<String> dimFieldNumbers,
                                                     BizModelBean bizModel) {
        // Dimension numbers that the biz model does not know are dropped silently, and the order
        // of the rest is kept. For example, the list A, Z, B with Z unknown yields the bean ids of
        // A and B only.
        List<Long> beanIds = dimFieldNumbers.stream()
                .map(bizModel::getBizModelDim)
                .filter(dim -> dim != null)
                .map(IBaseBizModelDim::getId)
                .collect(Collectors.toList());
        return ShareFactorHelper.buildFields(modelId, bizModelId, beanIds);
    }

    /**
     * 执行新增操作
     */
    public static long doInsert(long modelId,
                                long domainId,
                                EmrShareFactorParameter param,
                                List<ShareFactorStaticEntryDataVO> dataVOList,
                                List<FieldInfo> fields,
                                long bizModelId) {

        // A new record is always a static factor with status enabled. The creator and the modifier
        // are the same current user, and the two timestamps come from separate now() calls.
        DynamicObject shareFactor = BusinessDataServiceHelper.newDynamicObject(
                "emr_sharefactor_entity");
        // 设置基本字段
        shareFactor.set("model", modelId);
        shareFactor.set("domain", domainId);
        shareFactor.set("number", param.getNumber());
        shareFactor.set("name", param.getName());
        shareFactor.set("bizmodel", bizModelId);
        shareFactor.set("type", ShareFactorTypeEnum.STATIC.getCode());
        shareFactor.set("field", 0L);
        shareFactor.set("valuetype", param.getValueType());
        shareFactor.set("maxcount", param.getMaxCount());
        shareFactor.set("status", StatusEnum.ENABLE.getCode());
        // 设置因子数据（JSON）
        String factorJson = JSONUtils.toString(dataVOList);
        // The whole row list is serialized to one JSON string, so the row count is limited only by
        // what the column and the validator allow.
        shareFactor.set("factor", factorJson);
        // 设置创建人
        DynamicObject user = ShareFactorHelper.getUser();
        shareFactor.set("creator", user);
        shareFactor.set("createtime", TimeServiceHelper.now());
        shareFactor.set("modifier", user);
        shareFactor.set("modifytime", TimeServiceHelper.now());
        // 写入维度字段分录
        writeDimFieldEntry(shareFactor, fields);
        // 保存
        DynamicObject[] saveResult = SaveServiceHelper.save(new DynamicObject[]{shareFactor});
        // The id comes from the saved object. An empty save result returns 0 instead of throwing.
        if (saveResult != null && saveResult.length > 0) {
            return saveResult[0].getLong("id");
        }
        return 0L;
    }

    /**
     * 执行更新操作（增量写入或覆盖写入）
     */
    public static long doUpdate(long factorId,
                                EmrShareFactorParameter param,
                                List<ShareFactorStaticEntryDataVO> newDataList,
                                ShareFactorWriteModeEnum writeMode) {

        // The full record is reloaded by id, so the update works on fresh data rather than on the
        // object that queryExistFactor loaded.
        DynamicObject shareFactor = BusinessDataServiceHelper.loadSingle(
                factorId, "emr_sharefactor_entity");
        // This can happen only if the record was deleted between the existence query and this
        // point.
        if (shareFactor == null) {
            throw new KDBizException(ResManager.loadKDString("因子不存在，ID：%s", "ShareFactorSyncHandler_2", "epm-emr-business", factorId));

        }
        // 更新基本信息
        shareFactor.set("name", param.getName());
        // Number, domain, biz model, value type, type and the dimension field entries are left
        // unchanged on update. Only these fields, the rows and the modifier stamps change.
        shareFactor.set("maxcount", param.getMaxCount());
        List<ShareFactorStaticEntryDataVO> finalDataList;
        // 根据写入模式确定最终数据
        if (writeMode == ShareFactorWriteModeEnum.OVERWRITE) {
            // Overwrite replaces all stored rows with the new list, even when that list is empty.
            finalDataList = newDataList;
        } else {
            // 增量写入：合并数据
            String existFactorJson = shareFactor.getString("factor");
            // Every mode other than OVERWRITE, including a null write mode, appends. Existing rows
            // come first and duplicates are not merged; for example, 3 stored rows plus 2 new rows
            // give 5 rows.
            List<ShareFactorStaticEntryDataVO> existDataList = ShareFactorHelper.getStaticFactorData(existFactorJson);
            finalDataList = new ArrayList<>(existDataList.size() + newDataList.size());
            finalDataList.addAll(existDataList);
            finalDataList.addAll(newDataList);
        }
        // 设置因子数据
        String factorJson = JSONUtils.toString(finalDataList);
        shareFactor.set("factor", factorJson);
        // 设置修改人
        DynamicObject user = ShareFactorHelper.getUser();
        shareFactor.set("modifier", user);
        shareFactor.set("modifytime", TimeServiceHelper.now());
        // 保存
        SaveServiceHelper.save(new DynamicObject[]{shareFactor});
        // The input id is returned whatever the save call returns.
        return factorId;
    }

    /**
     * 获取已存在的行数
     */
    public static int getExistRowCount(DynamicObject existFactor) {

        // Without an existing factor there are no rows to count. Otherwise the count is the number
        // of entries parsed from the stored JSON.
        if (existFactor == null) {
            return 0;
        }
        String factorJson = existFactor.getString("factor");
        List<ShareFactorStaticEntryDataVO> existData = ShareFactorHelper.getStaticFactorData(factorJson);
        return existData.size();
    }

    /**
     * 写入维度字段分录
     */
    private static void writeDimFieldEntry(DynamicObject shareFactor, List<FieldInfo> fields) {
        // If the record type has no such entry collection, no dimension field rows are written and
        // no error is raised.
        DynamicObjectCollection dimFieldCollection =
                (DynamicObjectCollection) shareFactor.get("emr_sharefactor_dimfield");
        if (dimFieldCollection != null) {
            // Old entries are cleared first so that the collection matches the field list exactly.
            // Sequence numbers start at 0 in field order, so three fields get seq 0, 1 and 2, each
            // holding the field bean id and its dimension id.
            dimFieldCollection.clear();
            int seq = 0;
            for (FieldInfo field : fields) {
                DynamicObject dimField = new DynamicObject(dimFieldCollection.getDynamicObjectType());
                dimField.set("seq", seq++);
                dimField.set("beanid", field.getId());
                dimField.set("dimensionid", field.getDimId());
                dimFieldCollection.add(dimField);
            }
        }
    }
}

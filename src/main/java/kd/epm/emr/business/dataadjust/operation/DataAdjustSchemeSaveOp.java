/*
 * Validates data adjustment schemes before the save transaction and cancels the whole operation at
 * the first problem. For each scheme, checkNumberAndName checks that the number and name are
 * present, that the number uses allowed characters and that it is unique. checkFieldEntry then
 * walks the field entry rows and, for scheme model "1", the default entry rows. It hands each row
 * to checkEntry, which checks the value against the data type of the business model field. Each
 * check sets a cancel message and returns true on failure, so later checks and later schemes are
 * skipped.
 */
package kd.epm.emr.business.dataadjust.operation;

import java.text.ParseException;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.EnumBean;
import kd.epm.epbs.common.model.bean.EnumValueBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsEnumCacheHelper;
import kd.epm.epbs.common.util.DateTimeUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.NumberUtil;
import kd.epm.epbs.common.util.StringUtils;

public class DataAdjustSchemeSaveOp extends AbstractOperationServicePlugIn {

    /**
     * Must match the whole string: "A-01_x" passes, while "A 01" or a number with Chinese
     * characters fails. A blank number never reaches this pattern, because it is rejected first.
     */
    private static final Pattern PATTERN = Pattern.compile("[0-9a-zA-Z_-]+");
    private static final String FIELD_ENTRY = "fieldentry";
    public static final String DEFAULT_ENTRY = "defaultentry";

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dynamicObjects = e.getDataEntities();
        for (DynamicObject dynamicObject : dynamicObjects) {
            // The || short-circuits, so entries are checked only when the number and name pass.
            // setCancel is overwritten with each scheme's result, which is why the loop stops as
            // soon as a message exists. Otherwise a later valid scheme would reset the cancel flag
            // to false.
            e.setCancel(checkNumberAndName(dynamicObject, e) || checkFieldEntry(dynamicObject, e));
            if (e.getCancelMessage() != null) {
                return;
            }
        }
    }


    /**
     * Runs the checks in order (blank number, blank name, pattern, duplicate), so only the first
     * failure is reported.
     */
    private boolean checkNumberAndName(DynamicObject scheme, BeforeOperationArgs e) {
        String number = scheme.getString("number");
        OrmLocaleValue schemeName = (OrmLocaleValue) scheme.get("name");

        if (StringUtils.isBlank(number)) {
            e.setCancelMessage(ResManager.loadKDString("方案编码不能为空。", "DataAdjustSchemeSaveOp_1", "epm-emr-business"));
            return true;
        }

        // 判断方案名称是否为空
        if (schemeName == null
                || StringUtils.isBlank(schemeName.getLocaleValue())) {
            e.setCancelMessage(ResManager.loadKDString("方案名称不能为空。", "DataAdjustSchemeSaveOp_2", "epm-emr-business"));
            return true;
        }

        // 判断方案编码是否合法
        if (!PATTERN.matcher(number).matches()) {
            e.setCancelMessage(ResManager.loadKDString("方案编码只能输入数字、字母、减号和下划线，请修改后重试。", "DataAdjustSchemeSaveOp_3", "epm-emr-business"));
            return true;
        }
        // 判断方案编码是否重复
        QFilter qf = new QFilter("bizmodel", "=", scheme.getLong("bizmodel.id"))
                .and("number", "=", number)
                .and("schememodel", "=", scheme.getString("schememodel"));
        Long schemeId = scheme.getLong("id");
        // For an existing scheme, the query excludes its own id so that re-saving does not count
        // the scheme as its own duplicate. A new scheme without an id adds no exclusion.
        if (IDUtils.isNotNull(schemeId)) {
            qf.and("id", "!=", schemeId);
        }
        if (QueryServiceHelper.exists("emr_dataadjustscheme", qf.toArray())) {
            e.setCancelMessage(String.format(ResManager.loadKDString("已存在编码为“%s”的方案，请调整后再保存。", "DataAdjustSchemeSaveOp_4", "epm-emr-business"), number));
            return true;
        }
        return false;
    }

    private boolean checkFieldEntry(DynamicObject scheme, BeforeOperationArgs e) {
        long modelId = scheme.getLong("model.id");
        long bizModelId = scheme.getLong("bizmodel.id");

        // 校验维度/字段设置
        DynamicObjectCollection doc = scheme.getDynamicObjectCollection(FIELD_ENTRY);
        // Resolves the business model from the model cache once, and each row's field id is looked
        // up in it.
        BizModelBean bizModelCache = EmrModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        for (int i = 0; i < doc.size(); i++) {
            DynamicObject dyn = doc.get(i);
            IBizModelDim fieldBean = bizModelCache.getBizModelDim(dyn.getLong("field"));
            // The loop index is zero-based, and checkEntry reports rowIndex + 1, so the first row
            // shows as row 1.
            if (checkEntry(modelId, e, dyn.getString("fieldvalue"), dyn.getLong("member"), i, fieldBean, ResManager.loadKDString("维度/字段设置", "DataAdjustSchemeSaveOp_11", "epm-emr-business"))) {
                return true;
            }
        }

        // 校验默认值设置
        if ("1".equals(scheme.getString("schememodel"))) {
            DynamicObjectCollection defDoc = scheme.getDynamicObjectCollection(DEFAULT_ENTRY);
            for (int i = 0; i < defDoc.size(); i++) {
                DynamicObject dyn = defDoc.get(i);
                IBizModelDim fieldBean = bizModelCache.getBizModelDim(dyn.getLong("dffield"));
                if (checkEntry(modelId, e, dyn.getString("dfvalue"), dyn.getLong("dfmember"), i, fieldBean, ResManager.loadKDString("默认值设置", "DataAdjustSchemeSaveOp_14", "epm-emr-business"))) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * A row needs a field value, a member, or both. When only a member is given, the type checks
     * below are skipped.
     */
    private static boolean checkEntry(long modelId, BeforeOperationArgs e, String fieldValue, Long memberId, int rowIndex, IBizModelDim fieldBean, String panelName) {
        // 成员与字段值不能同时为空
        if (StringUtils.isBlank(fieldValue)
                && IDUtils.isNull(memberId)
        ) {
            e.setCancelMessage(String.format(ResManager.loadKDString("%1$s第%2$s行成员或字段值未填写完整，请填写后保存。", "DataAdjustSchemeSaveOp_6", "epm-emr-business"), panelName, rowIndex + 1));
            return true;
        }

        if (StringUtils.isNotBlank(fieldValue)) {
            BizModelErDataTypeEnum dataType = fieldBean.getDataType();

            //字段值不能和字段类型不匹配
            if (dataType.isDigital() && !NumberUtil.isBigDecimal(fieldValue)) {
                e.setCancelMessage(String.format(ResManager.loadKDString("%1$s第%2$s行是数值类型字段，请重新填写。", "DataAdjustSchemeSaveOp_7", "epm-emr-business"), panelName, rowIndex + 1));
                return true;
            } else if (BizModelErDataTypeEnum.DATETIME == dataType) {
                try {
                    DateTimeUtils.parseStrDate(fieldValue);
                } catch (ParseException p) {
                    e.setCancelMessage(String.format(ResManager.loadKDString("%1$s第%2$s行是日期类型字段，请重新填写日期类型的内容。", "DataAdjustSchemeSaveOp_8", "epm-emr-business"), panelName, rowIndex + 1));
                    return true;
                }
            } else if (BizModelErDataTypeEnum.ENUMTP == dataType) {
                // For enum fields, the keys of the enum's value map are the accepted values. When
                // the enum allows detail, only leaf values qualify; otherwise every value is
                // accepted.
                EnumBean enumBean = EpbsEnumCacheHelper.get(modelId, fieldBean.getEnumId()).getEnum();
                Set<String> availableEnums = enumBean.getEnumValueBeanMap().entrySet().stream().filter(k -> !enumBean.getAllowDetail() || (enumBean.getAllowDetail() && ((EnumValueBean) k.getValue()).getLeaf())).map(Map.Entry::getKey).collect(Collectors.toSet());
                if (!availableEnums.contains(fieldValue)) {
                    e.setCancelMessage(String.format(ResManager.loadKDString("%1$s第%2$s行，“%3$s”不是有效的枚举值，请重新填写。", "DataAdjustSchemeSaveOp_9", "epm-emr-business"), panelName, rowIndex + 1, fieldValue));
                    return true;
                }
            } else if (BizModelErDataTypeEnum.STRING == dataType && fieldValue.length() > fieldBean.getFieldSize()) {
                e.setCancelMessage(String.format(ResManager.loadKDString("%1$s第%2$s行只能输入最大长度为“%3$s”的字符串，请重新填写。", "DataAdjustSchemeSaveOp_13", "epm-emr-business"), panelName, rowIndex + 1, fieldBean.getFieldSize()));
                return true;
            }
        }
        return false;
    }


}

package kd.epm.emr.business.template;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.CharMatcher;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.areasetting.IFloatInfo;
import kd.epm.emr.business.template.model.CellInfo;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.emr.common.enums.DataAreaUsageEnum;
import kd.epm.emr.common.spread.common.variant.Variant;
import kd.epm.emr.common.spread.model.AskExcuteInfo;
import kd.epm.emr.common.spread.sheet.AbstractSheet;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.emr.common.spread.sheet.ISheet;
import kd.epm.emr.common.spread.sheet.Sheet;
import kd.epm.emr.common.spread.util.CellUserObjectHelper;
import kd.epm.emr.common.template.enums.FloatTypeEnum;
import kd.epm.epbs.business.model.bizmodel.BizModelMemberServiceHelper;
import kd.epm.epbs.business.model.bizmodel.MemberDataType;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.EnumBean;
import kd.epm.epbs.common.model.bean.EnumValueBean;
import kd.epm.epbs.common.model.bean.relation.RelationModelBeanProvider;
import kd.epm.epbs.common.model.cache.EpbsEnumCache;
import kd.epm.epbs.common.model.cache.EpbsEnumCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.ExcelUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.OlapDateUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.Point;
import kd.epm.epbs.common.util.RangeModel;
import kd.epm.epbs.common.util.Recorder;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.ThrowableHelper;
import kd.epm.epbs.common.util.Tuple;
import kd.epm.epbs.common.util.TypeConversionUtils;

public class SpreadDataModelUtil {
    public static boolean notEquals(Object val, Variant oldCellData) {
        val = dealValue(val);
        Variant temp = convert2Variant(val);
        boolean oldValIsNull = oldCellData == null || oldCellData.isNull() || oldCellData.isEmpty();
        //判断新旧值是否不同
        if ((oldValIsNull && (val != null && StringUtils.isNotEmpty(val.toString())))
                || (!oldValIsNull && val == null) || (!oldValIsNull && temp.compareTo(oldCellData) != 0)) {
            return true;
        }
        return false;
    }

    public static Variant convert2Variant(Object val) {
        if (val instanceof BigDecimal) {
            return new Variant(val);
        }
        if (val instanceof Number) {
            return new Variant(new BigDecimal(val.toString()));
        }
        if (val instanceof Variant && Variant.encryptVariant.equals(val)) {
            return (Variant) val;
        }
        return new Variant(val);
    }

    public static Object dealValue(Object val) {
        if (val instanceof String && val != null && isNotSupportExcelFormat(val.toString())
                && !StringUtils.isNumeric(val.toString())) {
            String vdata = removeAmountSign(val.toString().trim()).trim();
            boolean isNegative = vdata.startsWith("(");
            String validateData = vdata.replaceAll("\\(", "").replaceAll("\\)", "").replaceAll(",", "");
            if (!validateData.startsWith("-") && isNegative) {
                validateData = "-" + validateData;
            }
            val = new BigDecimal(validateData);
        }
        return val;
    }

    private static String AMOUNT_PATTERN = "^\\(?((-?([0-9]+|[0-9]{1,3}(,[0-9]{3})*))(\\.[0-9]{1,})?)\\)?$";

    /**
     * 只支持四种amount格式 12,456.00 (12,456.12) -12,456.00 12,456.00
     */
    protected static boolean isNotSupportExcelFormat(String data) {
        return StringUtils.isNotEmpty(data) ? Pattern.matches(AMOUNT_PATTERN, data.trim()) : false;
    }

    /**
     * <li>处理货币前缀后缀，以及千位分隔符</li>
     * <li>$ S$ £ ¥</li>
     */
    private static String removeAmountSign(String data) {
        //移除千位分隔符，货币前缀后缀符
        return data.replaceAll("[\\\\$,S\\\\$,£,¥]", "");
    }

    /**
     * 去除首尾空白字符（含\u00a0等）
     */
    public static String trim(String str) {
        return CharMatcher
                .anyOf(" \u000B\f\u00A0\u0085\u1680\u180E\uFEFF\u2000\u2001\u2002\u2003\u2004" +
                        "\u2005\u2006\u2007\u2008\u2009\u200A\u200B\u2028\u2029\u202F\u205F\u3000")
                .trimFrom(str);
    }

    public static ISheetManager getSheetManager(String spreadSerial) {
        return TemplateModelJSONUtil.parseSheetManager(spreadSerial);
    }

    public static String toJson(ISheetManager sm) {
        return TemplateModelJSONUtil.toJsonSheetManager(sm);
    }

    public static String getInsertSheetName(List<String> sheetNames) {
        String prefix = "Sheet";
        int i = 1;
        boolean flag = true;
        String name = "";
        while (flag) {
            name = prefix + i;
            if (!sheetNames.contains(name)) {
                flag = false;
                continue;
            }
            name = "";
            if (i == 200) {
                throw new KDBizException("Automatic generation of sheet name failed.");
            }
            i++;
        }
        return name;
    }

    public static Pair<Object, Boolean> adjustRelationValFromCell(long modelId, BizModelFieldBean rfb, Object obj, String areaMessage, boolean checkThreshold, boolean isTransDate) {
        BizModelErDataTypeEnum dataType = rfb == null ? null : rfb.getDataType();
        Object val = null;
        boolean oneCheck = true;
        if (dataType == BizModelErDataTypeEnum.STRING) {
            val = obj == null ? null : TypeConversionUtils.objToString(obj);
        } else if (rfb != null && obj != null && dataType != null && StringUtils.isNotBlank(obj.toString())) {
            try {
                switch (dataType) {
                    case DATETIME:
                        if (isTransDate) {
                            val = OlapDateUtils.getOADateForSpreadJs(obj);
                        } else {
                            val = OlapDateUtils.getDate(obj);
                        }
                        break;
                    case RATIO:
                    case CURRENCY:
                    case NUMBER:
                        BigDecimal bigDecimal = objToBigDecimal(obj);
                        if (bigDecimal != null) {
                            if (bigDecimal.scale() > 0) {
                                val = bigDecimal.stripTrailingZeros();
                            } else {
                                val = bigDecimal;
                            }
                            if(checkThreshold && !isPassValue(val)) {
                                    oneCheck = false;
                            }
                        }
                        break;
                    case ENUMTP:
                        val = findEnumValueBean(modelId, rfb, obj, areaMessage);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                if (e instanceof KDBizException) {
                    throw new KDBizException(e.getMessage());
                } else {
                    throw new KDBizException(String.format(ResManager.loadKDString("数据区域【%1$s】字段【%2$s】的录入值【%3$s】数据类型错误，应为【%4$s】。", "SpreadDataModelUtil_1", "epm-emr-business", new Object[0]), areaMessage, String.join("|", rfb.getNumber(), rfb.getNameString()), obj, rfb.getDataType().getDesc().getDescription()));
                }
            }
        }
        return Pair.onePair(val, oneCheck);
    }

    public static Object getValveFromCell(long modelId, BizModelFieldBean rfb, Object obj, String areaMessage) {
        return getValveFromCell(modelId, rfb, obj, areaMessage, false, true);
    }

    public static Object getValveFromCell(long modelId, BizModelFieldBean rfb, Object obj, String areaMessage, boolean checkThreshold, boolean isTransDate) {
        try {
            return getValByPurpose(adjustRelationValFromCell(modelId, rfb, obj, areaMessage, checkThreshold, isTransDate).p1, false);
        } catch (Throwable e) {
            return obj;
        }
    }

    public static Object getRelationFieldValve(long modelId, BizModelBean bizModelBean, String fieldNum, Object val) {
        BizModelFieldBean fieldBean = RelationModelBeanProvider.getRelationFieldBean(bizModelBean, fieldNum);
        if (fieldBean != null) {
            val = getValveFromCell(modelId, fieldBean, val, "getRelationFieldValve");
        }
        return val;
    }

    public static EnumValueBean findEnumValueBean(long modelId, long enumId, Object obj, int r, int c) {
        Tuple<String, EnumValueBean, String> tuple = getEnumValue(modelId, enumId, obj);
        if (tuple.p2 != null) {
            return tuple.p2;
        } else {
            throw new KDBizException(ResManager.loadKDString("数据区域单元格【%1$s】的录入值【%2$s】不合法，应为枚举【%3$s】下的%4$s枚举项。", "SpreadDataModelUtil_3", "epm-emr-business", new Object[]{new Point(c, r), obj, tuple.p1, tuple.p3}));
        }
    }

    public static Tuple<String, EnumValueBean, String> getEnumValue(long modelId, long enumId, Object obj) {
        return ThreadCache.get(String.join("|", "getEnumValue", modelId + "", enumId + "", obj + ""), () -> {
            EpbsEnumCache enumCache = EpbsEnumCacheHelper.get(modelId, enumId);
            EnumBean enumBean = enumCache.getEnum();
            EnumValueBean enumValueBean = null;
            String number = null;
            boolean onlyLeaf = false;
            String suffix = "";
            if (enumBean != null) {
                enumValueBean = enumBean.getEnumValueBeanByNameMap().get(obj.toString());
                if (enumValueBean == null) {
                    enumValueBean = enumBean.getEnumValueBeanMap().get(obj.toString());//输入编码
                }
                if ((onlyLeaf = enumBean.getAllowDetail()) && enumValueBean != null && !enumValueBean.getLeaf()) {
                    enumValueBean = null;
                }
                number = enumBean.getNumber();
            }
            if (onlyLeaf) {
                suffix = ResManager.loadKDString("明细", "SpreadDataModelUtil_5", "epm-emr-business", new Object[0]);
            }
            return Tuple.create(number, enumValueBean, suffix);
        });
    }

    public static EnumValueBean findEnumValueBean(long modelId, BizModelFieldBean rfb, Object obj, String areaMessage) {
        Tuple<String, EnumValueBean, String> pair = getEnumValue(modelId, rfb.getEnumId(), obj);
        if (pair.p2 != null) {
            return pair.p2;
        } else {
            throw new KDBizException(ResManager.loadKDString("数据区域【%1$s】字段【%2$s】的录入值【%3$s】不合法，应为枚举【%4$s】下的%5$s枚举项。", "SpreadDataModelUtil_4", "epm-emr-business", new Object[]{areaMessage, String.join("|", rfb.getNumber(), rfb.getNameString()), obj, pair.p1, pair.p3}));
        }
    }

    public static Pair<Object, Boolean> adjustMDValveFromCell(long modelId, MemberDataType mdType, Object obj, int r, int c) {
        Object val = dealValue(obj);
        boolean oneCheck = true;
        if (obj != null) {
            try {
                switch (mdType.getMemberDataTypeEnum()) {
                    default:
                        BigDecimal bigDecimal = objToBigDecimal(obj);
                        if (bigDecimal != null) {
                            if(!isPassValue(bigDecimal)){
                                oneCheck = false;
                            }
                        }
                        val = bigDecimal;
                        break;
                    case DATETP:
                        val = OlapDateUtils.getOADateForSpreadJs(val);
                        break;
                    case TXT:
                        break;
                    case ENUMTP:
                        val = findEnumValueBean(modelId, mdType.getEnumId(), obj, r, c);
                        break;
                }
            } catch (Exception e) {
                if (e instanceof KDBizException) {
                    throw new KDBizException(e.getMessage());
                } else {
                    throw new KDBizException(String.format(ResManager.loadKDString("数据区域单元格【%1$s】的录入值【%2$s】数据类型错误，应为【%3$s】。", "SpreadDataModelUtil_2", "epm-emr-business", new Object[0]), new Point(c, r), obj, mdType.getMemberDataTypeEnum().getName()));
                }
            }
        }
        return Pair.onePair(val, oneCheck);
    }

    public static boolean isPassValue(Object val){
        BigDecimal bd = new Variant(val).toBigDecimal();
        //最大可允许的精度,如果超过15位,则会丢失精度
        int scale = bd.scale();
        int maxScale2 = 15;
        scale = Math.min(scale,maxScale2);
        bd = bd.setScale(scale,RoundingMode.HALF_UP);
        //超过了最大限制-9223372036854775808~9223372036854775807
        if(bd.compareTo(new BigDecimal(Long.MAX_VALUE)) > 0) {
            return false;
        }
        //超过了最小限制
        if(bd.compareTo(new BigDecimal(Long.MIN_VALUE)) < 0) {
            return false;
        }
        return true;
    }


    public static boolean compareObject(Object obj1, Object obj2) {
        if (isLikeZero(obj1) && isLikeZero(obj2)) {
            return true;
        }
        boolean o1null = obj1 == null || StringUtils.isEmpty(obj1.toString());
        boolean o2null = obj2 == null || StringUtils.isEmpty(obj2.toString());
        if (o1null && o2null) {
            return true;
        } else {
            if (!o1null && !o2null) {
                return obj1.toString().equals(obj2.toString());
            }
        }
        return false;
    }

    public static boolean isLikeZero(Object obj) {
        if (obj == null) {
            return true;
        } else {
            if (StringUtils.isEmpty(obj.toString())) {
                return true;
            }
            if (obj instanceof Number) {
                return new BigDecimal(obj.toString()).compareTo(BigDecimal.ZERO) == 0;
            }
        }
        return false;
    }

    public static BigDecimal objToBigDecimal(Object obj) {
        Object exchangeVal = obj;
        BigDecimal divisor = null;
        if (obj instanceof BigDecimal) {
            return (BigDecimal) obj;
        }
        String str;
        if (obj != null && StringUtils.isNotBlank(str = obj.toString())
                && str.endsWith("%")) {
            exchangeVal = str.substring(0, str.length() - 1);
            divisor = new BigDecimal("100");
        }

        BigDecimal decimal = TypeConversionUtils.objToBigDecimal(exchangeVal);
        if (divisor != null && decimal != null) {
            decimal = decimal.divide(divisor);
        }
        return decimal;
    }


    public static int getMaxCountForLock(boolean isRow, ISheetManager sm) {
        int maxCount = isRow ? sm.getSheet().getMaxRowCount() : sm.getSheet().getMaxColumnCount();
        if (sm.hasAreaRange()) {
            for (IDataAreaSetting dsa : sm.getAreaRanges()) {
                RangeModel rangeModel = new RangeModel(dsa.getAreaRange());
                int size = isRow ? rangeModel.getY_end() + 1 : rangeModel.getX_end() + 1;
                if (maxCount < size) {
                    maxCount = size;
                }
            }
        }
        return maxCount;
    }

    public static Map<String, Object> adjustRelationValFromPageView(long modelId, BizModelBean bizModelBean, Map<String, String> pvMap, String areaRangeStr, boolean checkThreshold, boolean isTransDate) {
        Map<String, Object> adjustedMap = new HashMap<>(16);
        if (pvMap != null && bizModelBean != null) {
            pvMap.forEach((k, v) -> {
                BizModelFieldBean fb = RelationModelBeanProvider.getRelationFieldBean(bizModelBean, k);
                if (fb != null) {
                    Pair<Object, Boolean> pair = adjustRelationValFromCell(modelId, fb, v, areaRangeStr, checkThreshold, isTransDate);
                    if(!pair.p2) {
                        throw new KDBizException(ResManager.loadKDString("超过限制数值%s。", "SpreadDataModelUtil_6", "epm-emr-business", pair.p1));
                    }
                    adjustedMap.put(k, getValByPurpose(pair.p1, false));
                } else {
                    adjustedMap.put(k, v);
                }
            });
        }
        return adjustedMap;
    }

    public static Object getValByPurpose(Object val, boolean isDisplay) {
        if (val instanceof EnumValueBean) {
            return isDisplay ? ((EnumValueBean) val).getNameString() : ((EnumValueBean) val).getNumber();
        }
        return val;
    }

    public static Object getShowVal(Object val, Supplier<Cell> cellSupplier) {
        if (val instanceof EnumValueBean) {
            return CellUserObjectHelper.updateEnumCellVal(cellSupplier.get(), val, null);
        }
        return val;
    }

    public static String rangeValuesSync(long modelId, ReportContext ctx, String data, ISheetManager sm) {
        if (modelId == 0L || ctx == null || StringUtils.isEmpty(data) || sm == null) {
            return null;
        }
        JSONArray valueArray = parseJSONArrayFromData(data);
        if (valueArray == null) {
            return null;
        }
        JSONObject range = (JSONObject) valueArray.get(valueArray.size() - 1);
        int rc = range.getInteger("rc");
        int cc = range.getInteger("cc");
        int sr = range.getInteger("r");
        int sc = range.getInteger("c");
        ISheet sheet = sm.getSheet();
        List<RangeModel> floatRanges = getFloatRanges(sm);
        boolean hasFloatRange = CollectionUtils.isNotEmpty(floatRanges);
        RangeModel rangeModel = new RangeModel(sc, sc + cc - 1, sr, sr + rc - 1);
        Recorder<Integer> index = new Recorder<>(0);
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
        StringJoiner msg = new StringJoiner(";");
        sheet.iteratorRangeCells(rangeModel, true, true, cell -> {
            boolean changeBySync = false;
            boolean originChanged;
            Object val = valueArray.get(index.getRecord());
            index.setRecord(index.getRecord() + 1);
            if (val instanceof Number || val instanceof String || val instanceof Character || val == null) {
                if (cell == null) {
                    return;
                }
                if (val instanceof String) {
                    val = SpreadDataModelUtil.trim((String) val);
                }
                int r = cell.getRow();
                int c = cell.getCol();
                originChanged = cell.isChangeVal();
                CellInfo cellInfo = new CellInfo(r, c, sm, ctx, true, true);
                boolean oneCheck = false;
                IDataAreaSetting as;
                try {
                    if ((as = cellInfo.getAreaSetting()) != null) {
                        if (DataAreaUsageEnum.QUERY == as.getUsage()) {
                            return;
                        }
                        if (cellInfo.isRelation()) {
                            if (val != null) {
                                BizModelBean bizModelBean = modelCache.getBizModelByNum(as.getBizModelNum());
                                BizModelFieldBean bizModelDim = RelationModelBeanProvider.getRelationFieldBean(bizModelBean, cellInfo.getFieldNum());
                                if (bizModelDim != null) {
                                    Pair<Object, Boolean> pair = adjustRelationValFromCell(modelId, bizModelDim, val, new RangeModel(as.getAreaRange()).toString(), true, true);
                                    val = getShowVal(pair.p1, () -> cell);
                                    oneCheck = !pair.p2;
                                }
                            }
                        } else if (cellInfo.isMDCell() && val != null) {
                            //对于多维数据根据维度指定MemberDataType
                            BizModelMemberServiceHelper memberServiceHelper = new BizModelMemberServiceHelper(modelId, as.getBizModelNum());
                            MemberDataType dataType = memberServiceHelper.getMemberDataType(cellInfo.getAllDimMemMap());
                            Pair<Object, Boolean> pair = adjustMDValveFromCell(modelId, dataType, val, r, c);
                            val = getShowVal(pair.p1, () -> cell);
                            oneCheck = !pair.p2;
                        }
                        changeBySync = cell.setValue(val);
                    } else if (!(hasFloatRange && inRanges(r, c, floatRanges))) {
                        changeBySync = cell.setValue(val == null ? null : new Variant(val).getValue());
                    } else {
                        return;
                    }
                } catch (KDBizException ex) {
                    msg.add(ExcelUtils.xy2Pos(c, r) + "->" + ex.getMessage());
                    return;
                } catch (Exception ex) {
                    msg.add(ExcelUtils.xy2Pos(c, r) + "->" + ThrowableHelper.toString(ex));
                    return;
                }
                // 超过限制数时提示
                if (oneCheck){
                    msg.add(ExcelUtils.xy2Pos(c,r) + "->" + "checkFail:" + val);
                    return;
                }
                if (changeBySync && !originChanged) {
                    msg.add(ExcelUtils.xy2Pos(c, r) + "->" + cell.getValue());
                }
            }
        });
        return msg.toString();
    }

    private static boolean inRanges(int r, int c, List<RangeModel> floatRanges) {
        return floatRanges != null && floatRanges.stream().anyMatch(range -> range.checkIsInArea(r, c));
    }

    private static List<RangeModel> getFloatRanges(ISheetManager sm) {
        List<RangeModel> floatRanges = new ArrayList<>(16);
        sm.getAreaRanges().forEach(areaSetting -> {
            if (areaSetting.isRelationListMode() || FloatTypeEnum.NONE == areaSetting.getFloatOnWhere()) {
                return;
            }
            for (IFloatInfo fi : areaSetting.getFloatInfos(true)) {
                floatRanges.add(areaSetting.getFloatRange(fi));
            }
            for (IFloatInfo fi : areaSetting.getFloatInfos(false)) {
                floatRanges.add(areaSetting.getFloatRange(fi));
            }
        });
        return floatRanges;
    }

    public static JSONArray parseJSONArrayFromData(String data) {
        JSONArray array = JSONObject.parseArray(ObjectSerialUtil.uncompress(data));
        if (array == null || array.size() == 0) {
            return null;
        }
        JSONArray valueArray = (JSONArray) array.get(0);
        for (int i = 0; i < valueArray.size(); i++) {
            Object val = valueArray.get(i);
            if (val instanceof String) {
                val = val.toString().trim();
            }
            if (val instanceof Number || val instanceof String || val instanceof Character || val == null) {
                valueArray.set(i, dealValue(val));
            }
        }
        return valueArray;
    }


    public static void showMsgForm(IFormView formView, String msg) {
        if (formView != null) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("epbs_textmsg");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParam("msg", msg);
            formView.showForm(formShowParameter);
        }
    }

    /**
     *
     * @param askExcuteInfo 行列操作
     * @param sm 表单管理对象
     */
    public static void adjustSheet(AskExcuteInfo askExcuteInfo, ISheetManager sm) {
        Sheet sheet = (Sheet) sm.getSheet();
        switch (askExcuteInfo.getMethod().getMethod()){
            case "deleteCol":
                askExcuteInfo.getOperationdata().forEach(((AbstractSheet) sheet)::delColumn);
                askExcuteInfo.getBatchOperationData().forEach(e -> {
                    for (int i = 0; i < e.getSize(); i++) {
                        sheet.delColumn(e.getOprtPosition());
                    }
                });
                break;
            case "insertCol":
                askExcuteInfo.getOperationdata().forEach(e -> {
                    if (askExcuteInfo.isRev()) {
                        sheet.insertColumnToRight(e);
                    } else {
                        sheet.insertColumn(e);
                    }
                });
                askExcuteInfo.getBatchOperationData().forEach(e -> {
                    for (int i = 0; i < e.getSize(); i++) {
                        if (askExcuteInfo.isRev()) {
                            sheet.insertColumnToRight(e.getOprtPosition());
                        } else {
                            sheet.insertColumn(e.getOprtPosition());
                        }
                    }
                });
                break;
            case "deleteRow":
                askExcuteInfo.getOperationdata().forEach(((AbstractSheet) sheet)::delRow);
                askExcuteInfo.getBatchOperationData().forEach(e -> {
                    for (int i = 0; i < e.getSize(); i++) {
                        sheet.delRow(e.getOprtPosition());
                    }
                });
                break;
            case "insertRow":
                askExcuteInfo.getOperationdata().forEach(e -> {
                    if (askExcuteInfo.isRev()) {
                        sheet.insertRowToBottom(e);
                    } else {
                        sheet.insertRow(e);
                    }
                });
                askExcuteInfo.getBatchOperationData().forEach(e -> {
                    for (int i = 0; i < e.getSize(); i++) {
                        if (askExcuteInfo.isRev()) {
                            sheet.insertRowToBottom(e.getOprtPosition());
                        } else {
                            sheet.insertRow(e.getOprtPosition());
                        }
                    }
                });
                break;
            default:
                break;
        }
    }
}

/*
 * Serializes and deserializes template models, multi-sheet template models and sheet managers to
 * and from JSON with Jackson, wrapping any IOException in a KDBizException with a localized
 * message. Sheet-manager JSON may carry a "#gzip#" prefix: parseSheetManager uncompresses it
 * before reading, and toJsonSheetManager compresses by default. correctIdValuesInSheetData chains
 * these steps. It uncompresses and parses the data, walks row headers, column headers and float
 * partitions, passes each member's property value to correctPropValueIdInScope, and re-serializes
 * with the original compression. Each call creates its own ObjectMapper, so no mapper state is
 * shared.
 */
package kd.epm.emr.business.template;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.function.BiFunction;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.areasetting.IFloatInfo;
import kd.epm.emr.business.template.areasetting.IScopeInfo;
import kd.epm.emr.business.template.model.MultiSheetTemplateModel;
import kd.epm.emr.business.template.model.SheetManager;
import kd.epm.epbs.common.model.IDimensionMember;
import kd.epm.epbs.common.model.PropertyValueEntry;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.ThrowableHelper;

public class TemplateModelJSONUtil {

    private static final Log log = LogFactory.getLog(TemplateModelJSONUtil.class);

    /**
     * Returns null for null or empty input without calling Jackson. Otherwise it parses into
     * MultiSheetTemplateModel and logs the elapsed milliseconds and the input length.
     */
    public static IMultiSheetTemplateModel parseIMultiSheetTemplateModel(String jsonString) {
        if (StringUtils.isEmpty(jsonString)) {
            return null;
        }
        long time1 = System.currentTimeMillis();
        IMultiSheetTemplateModel templateModel = readMulti(jsonString, MultiSheetTemplateModel.class);
        long time2 = System.currentTimeMillis();
        // jsonString is non-empty at this point, so the null branch of the length expression is
        // never taken.
        log.info("IMultiSheetTemplateModel.parseIMultiSheetTemplateModel 用时= " + (time2 - time1) + " length=" +
                (null == jsonString ? "null" : jsonString.length()) );
        return templateModel;
    }

    /**
     * The class argument decides what Jackson builds. A parse failure is logged and rethrown as
     * KDBizException, with the exception text filled into the %s slot.
     */
    public static <T extends IMultiSheetTemplateModel> IMultiSheetTemplateModel readMulti(String serial, Class<T> templateModelClazz) {
        ObjectMapper OBJECT_MAPPER = new ObjectMapper();
        try {
            IMultiSheetTemplateModel templateModel = OBJECT_MAPPER.readValue(serial, templateModelClazz);
            return templateModel;
        } catch (IOException e) {
            log.error("IMultiSheetTemplateModel反序列化失败。", e);
            throw new KDBizException(ResManager.loadKDString("IMultiSheetTemplateModel反序列化失败。%s", "TemplateModelJSONUtil_0", "epm-emr-business", new Object[]{ThrowableHelper.toString(e)}));
        }
    }


    /**
     * Passes the interface ITemplateModel to read, whereas the multi-sheet parser passes a
     * concrete class. Jackson can build an interface only when type handling is configured for it.
     */
    public static ITemplateModel parseITemplateModel(String jsonString) {
        if (StringUtils.isEmpty(jsonString)) {
            return null;
        }
        long time1 = System.currentTimeMillis();
        ITemplateModel templateModel = read(jsonString, ITemplateModel.class);
        long time2 = System.currentTimeMillis();
        log.info("TemplateModelJSONUtil.parseITemplateModel 用时= " + (time2 - time1) + " length=" +
                (null == jsonString ? "null" : jsonString.length()) );
        return templateModel;
    }

    /**
     * Same error handling as readMulti, but under message key TemplateModelJSONUtil_1.
     */
    public static <T extends ITemplateModel> ITemplateModel read(String serial, Class<T> templateModelClazz) {
        ObjectMapper OBJECT_MAPPER = new ObjectMapper();
        try {
            ITemplateModel templateModel = OBJECT_MAPPER.readValue(serial, templateModelClazz);
            return templateModel;
        } catch (IOException e) {
            log.error("TemplateModel反序列化失败。", e);
            throw new KDBizException(ResManager.loadKDString("TemplateModel反序列化失败。%s", "TemplateModelJSONUtil_1", "epm-emr-business", new Object[]{ThrowableHelper.toString(e)}));
        }
    }

    /**
     * Serialization counterpart of read; a Jackson failure becomes a KDBizException under key
     * TemplateModelJSONUtil_2.
     */
    public static String toJson(ITemplateModel templateModel) {
        ObjectMapper OBJECT_MAPPER = new ObjectMapper();
        try {
            String serial = OBJECT_MAPPER.writeValueAsString(templateModel);
            return serial;
        } catch (IOException e) {
            log.error("TemplateModel序列化失败。", e);
            throw new KDBizException(ResManager.loadKDString("TemplateModel序列化失败。%s", "TemplateModelJSONUtil_2", "epm-emr-business", new Object[]{ThrowableHelper.toString(e)}));
        }
    }

    /**
     * Writes the multi-sheet model without compression and reuses toJson's message key on failure.
     */
    public static String toJsonMulti(IMultiSheetTemplateModel multiSheetTemplateModel) {
        ObjectMapper OBJECT_MAPPER = new ObjectMapper();
        try {
            String serial = OBJECT_MAPPER.writeValueAsString(multiSheetTemplateModel);
            return serial;
        } catch (IOException e) {
            log.error("TemplateModel序列化失败。", e);
            throw new KDBizException(ResManager.loadKDString("TemplateModel序列化失败。%s", "TemplateModelJSONUtil_2", "epm-emr-business", new Object[]{ThrowableHelper.toString(e)}));
        }
    }

    /**
     * Accepts plain JSON or a "#gzip#"-prefixed string, so it reads output from toJsonSheetManager
     * in either mode. Null or empty input returns null.
     */
    public static ISheetManager parseSheetManager(String jsonString){
        if (StringUtils.isEmpty(jsonString)) {
            return null;
        }
        long time1 = System.currentTimeMillis();
        if(jsonString.startsWith("#gzip#")){
            jsonString = ObjectSerialUtil.uncompress4GZip(jsonString);
        }
        ISheetManager sheetManager = readSheetManager(jsonString, SheetManager.class);
        long time2 = System.currentTimeMillis();
        // When the input was compressed, the logged length is that of the uncompressed JSON.
        log.info("parseSheetManager----->useTime="+(time2-time1) + " length=" +
                (null == jsonString ? "null" : jsonString.length()) );
        return sheetManager;
    }

    /**
     * Shared reader for parseSheetManager and correctIdValuesInSheetData. A failed parse throws
     * KDBizException instead of returning null.
     */
    public static <T extends ISheetManager> ISheetManager readSheetManager(String serial, Class<T> clazz) {
        ObjectMapper OBJECT_MAPPER = new ObjectMapper();
        try {
            ISheetManager sheetManager = OBJECT_MAPPER.readValue(serial, clazz);
            return sheetManager;
        } catch (IOException e) {
            log.error("SheetManager反序列化失败。", e);
            throw new KDBizException(ResManager.loadKDString("SheetManager反序列化失败。%s", "TemplateModelJSONUtil_3", "epm-emr-business", new Object[]{ThrowableHelper.toString(e)}));
        }
    }

    /**
     * Output is compressed by default, so callers that need readable JSON must use the
     * two-argument overload.
     */
    public static String toJsonSheetManager(ISheetManager sheetManager){
        return toJsonSheetManager(sheetManager,true);
    }

    /**
     * The logged time covers serialization and, when requested, compression.
     */
    public static String toJsonSheetManager(ISheetManager sheetManager, boolean isCompress) {
        ObjectMapper OBJECT_MAPPER = new ObjectMapper();
        try {
            long time1 = System.currentTimeMillis();
            String serial = OBJECT_MAPPER.writeValueAsString(sheetManager);

            if(isCompress){
                serial = ObjectSerialUtil.compress4GZip(serial);
            }
            long time2 = System.currentTimeMillis();
            log.info("toJsonSheetManager----->useTime="+(time2-time1));
            return serial;
        } catch (IOException e) {
            log.error("SheetManager序列化失败。", e);
            throw new KDBizException(ResManager.loadKDString("SheetManager序列化失败。%s", "TemplateModelJSONUtil_4", "epm-emr-business", new Object[]{ThrowableHelper.toString(e)}));
        }
    }

    /**
     * Passes uncompressed JSON so the message form shows readable text.
     */
    public static void showSheetManager(IFormView view, ISheetManager sm){
        SpreadDataModelUtil.showMsgForm(view, toJsonSheetManager(sm,false));
    }

    /**
     * 修正 sheet 数据中行列表头及浮动分区范围内成员的属性值ID。
     * 数据中不含 "pvid" 或处理失败时，原样返回原始数据串。
     *
     * @param sheetDataStr      原始序列化的数据串（可为 #gzip# 压缩格式）
     * @param idResolver        根据属性值和维度ID返回新的属性值ID，返回 null 时保持不变
     * @return 是否已修正及修正后的数据串（保持原压缩方式）
     */
    public static Pair<Boolean, String> correctIdValuesInSheetData(String sheetDataStr, BiFunction<PropertyValueEntry, Long, Long> idResolver) {
        // Returns false with the input unchanged whenever nothing is corrected: blank input, no
        // "pvid" key, a null parse result, or any exception.
        if (StringUtils.isBlank(sheetDataStr)) {
            return Pair.onePair(false, sheetDataStr);
        }
        String jsonStr = sheetDataStr;
        boolean isCompressed = sheetDataStr.startsWith("#gzip#");
        if (isCompressed) {
            jsonStr = ObjectSerialUtil.uncompress4GZip(sheetDataStr);
        }
        // A plain text search on the uncompressed JSON avoids full deserialization when no
        // property value id is present. The original string is returned as given, compressed or
        // not.
        if (!jsonStr.contains("\"pvid\"")) {
            return Pair.onePair(false, sheetDataStr);
        }

        try {
            ISheetManager sheetManager = readSheetManager(jsonStr, SheetManager.class);
            if (sheetManager == null) {
                return Pair.onePair(false, sheetDataStr);
            }
            // Visits three places: row headers, column headers and the scope infos of each float
            // partition. Float infos without a partition are skipped.
            for (IDataAreaSetting dsa : sheetManager.getAreaRanges()) {
                dsa.getRowHeaders().forEach(hi ->
                    hi.getHeaderObjects().forEach(ho -> correctPropValueIdInScope(ho.getScopeInfo(), idResolver))
                );
                dsa.getColHeaders().forEach(hi ->
                    hi.getHeaderObjects().forEach(ho -> correctPropValueIdInScope(ho.getScopeInfo(), idResolver))
                );
                for (IFloatInfo fi : dsa.getFloatInfos()) {
                    if (fi.getPartition() != null) {
                        fi.getPartition().getRowColScopeInfos().forEach(si ->
                            correctPropValueIdInScope(si, idResolver)
                        );
                    }
                }
            }
            // Returns true after any successful walk, even if the resolver changed nothing. The
            // output keeps the input's compression, so a "#gzip#" input gives compressed output.
            return Pair.onePair(true, toJsonSheetManager(sheetManager, isCompressed));
        } catch (Exception e) {
            log.error("replacePropValueIdsInSheetData failed, return original", e);
            return Pair.onePair(false, sheetDataStr);
        }
    }

    /**
     * Changes property values in place. It returns without effect when the scope, its dimension
     * entry or the resolver is null, or when the member list is empty.
     */
    public static void correctPropValueIdInScope(IScopeInfo si, BiFunction<PropertyValueEntry, Long, Long> idResolver) {
        if (si == null || si.getRowColDimensionEntry() == null || idResolver == null
                || CollectionUtils.isEmpty(si.getRowColDimensionEntry().getMembers())) {
            return;
        }
        // When the entry has no dimension or its dimension has no id (the sheet JSON keeps only the
        // number), the resolver receives 0 as the dimension id.
        long dimId = si.getRowColDimensionEntry().getDimension() != null && si.getRowColDimensionEntry().getDimension().getId() != null
                ? si.getRowColDimensionEntry().getDimension().getId() : 0L;
        // For example, if the resolver maps a member's property value under dimension id 12 to
        // 345, that property value's id becomes 345; a null result keeps the old id.
        for (IDimensionMember member : si.getRowColDimensionEntry().getMembers()) {
            // Null members and members without a property value are skipped.
            if (member != null && member.getPropertyValue() != null) {
                // 由 idResolver 查找新的属性值ID，找到时替换
                PropertyValueEntry pv = member.getPropertyValue();
                Long newId = idResolver.apply(pv, dimId);
                if (newId != null) {
                    pv.setId(newId);
                }
            }
        }
    }
}

/*
 * Exports the entry rows of one "emr_mapping_relation" record to an Excel workbook through the
 * paging hooks of AbstractExcelExportService. The constructor loads the mapping and takes the
 * caller's selected rows, or, when none are given, rebuilds every stored entry from its origin and
 * target JSON texts. It then resolves the origin and target dimension ids against the business
 * model. setHeader writes four rows (title, number plus name, dimension signs, dimension names),
 * with origin columns first and target columns after them. setRowData fills each row in the same
 * column order, formatting each value through formateName and styling it by data type in setValue.
 */
package kd.epm.emr.business.rules.mapping.service;

import java.awt.Color;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.emr.business.dataadjust.DataAdjustHelper;
import kd.epm.emr.business.rules.mapping.helper.EmrMappingEditPluginHelper;
import kd.epm.emr.business.rules.mapping.model.EmrMappingRelationEntryRowVo;
import kd.epm.emr.business.rules.mapping.model.EmrMappingRelationEntryVo;
import kd.epm.emr.business.rules.utils.RuleUtil;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.common.thread.define.EmrThreadPoolDefEnum;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.excel.AbstractExcelExportService;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.EnumValueBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsEnumCacheHelper;
import kd.epm.epbs.common.thread.ThreadPoolService;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;

import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;

public class EmrMappingExportService extends AbstractExcelExportService<EmrMappingRelationEntryRowVo> {

    public static final String                          DATE_FORMATE     = "yyyy-MM-dd HH:mm:ss";

    /**
     * Width in POI units of 1/256 of a character, so 3840 makes each dimension column 15
     * characters wide.
     */
    private static final int                            DEFAULT_WIDTH    = 3840;
    // 格式：yyyyMMddHHmmss
    private              String                         nowString        = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());

    private              EmrModelCache                 modelCache;
    private              BizModelBean                   bizModelBean;
    // 映射ID
    private              Long                           mappingId;
    // 映射编码
    private              String                         number;
    // 映射名称
    private              String                         name;
    // 取数条件，动态维度
    private              List<IBizModelDim>             originDimFields;
    // 目标维度，动态维度
    private              List<IBizModelDim>             targetDimFields;
    // 映射关系分录数据
    private              List<EmrMappingRelationEntryRowVo> datas;


    /**
     * Throws KDBizException when the mapping id loads nothing. Both id lists must be non-null, and
     * their order fixes the column order. That order must match the order of each row's origin and
     * target entry lists, because setRowData pairs them by position.
     */
    public EmrMappingExportService(Long modelId, Long bizModelId, Long mappingId,
                                   List<Long> originDimFieldIds, List<Long> targetDimFieldIds,
                                   List<EmrMappingRelationEntryRowVo> selectDatas) {
        this.mappingId = mappingId;
        DynamicObject mappingDyn = BusinessDataServiceHelper
                .loadSingle(this.mappingId, "emr_mapping_relation");
        if (mappingDyn == null) {
            throw new KDBizException(ResManager.loadKDString("找不到ID为“%s”的映射关系，请检查数据。",
                    "EmrMappingExportService_2",
                    "epm-emr-business",
                    mappingId));
        }
        this.number = mappingDyn.getString("number");
        this.name = mappingDyn.getString("name");
        this.datas = selectDatas;

        // A null or empty selection means the whole mapping is exported: each stored entry becomes
        // one row built from its two JSON texts.
        if (CollectionUtils.isEmpty(this.datas)) {
            DynamicObjectCollection mappingentry = mappingDyn.getDynamicObjectCollection("mappingentry");
            if (CollectionUtils.isNotEmpty(mappingentry)) {
                this.datas = new ArrayList<>(mappingentry.size());
                for (DynamicObject mapping : mappingentry) {
                    this.datas.add(new EmrMappingRelationEntryRowVo(
                            JSONUtils.parseArray(mapping.getString("originmappingtext"),
                                    EmrMappingRelationEntryVo.class),
                            JSONUtils.parseArray(mapping.getString("targetmappingtext"),
                                    EmrMappingRelationEntryVo.class)));
                }
            }
        }

        this.modelCache = EmrModelCacheHelper.get(modelId.longValue());
        this.bizModelBean = modelCache.getBizModelById(bizModelId);

        // Neither the selection nor the stored entries gave rows, so an empty list is used instead
        // of null; getTotalCount and getPageData still work on it.
        if (this.datas == null) {
            this.datas = Collections.emptyList();
        }
        // Dimensions keep the caller's id order, which becomes the left-to-right column order in
        // both the header and the data rows.
        this.originDimFields = originDimFieldIds.stream()
                .map(e -> bizModelBean.getBizModelDim(e.longValue()))
                .collect(Collectors.toList());
        this.targetDimFields = targetDimFieldIds.stream()
                .map(e -> bizModelBean.getBizModelDim(e.longValue()))
                .collect(Collectors.toList());
    }

    @Override
    public Map<String, XSSFCellStyle> getAllCellStyle(SXSSFWorkbook workbook) {
        // Each style is created once per workbook and looked up by key in setHeader and setValue,
        // so these keys must match those lookups.
        Map<String, XSSFCellStyle> styleMap = new HashMap<>(16);
        styleMap.put("headCellStyle", getHeadCellStyle(workbook));
        styleMap.put("strCellStyle", getStrCellStyle(workbook));
        styleMap.put("digitalCellStyle", getDigitalCellStyle(workbook));
        styleMap.put("dateCellStyle", getDateCellStyle(workbook));
        return styleMap;
    }

    @Override
    public int setHeader(SXSSFSheet sheet, Map<String, XSSFCellStyle> allCellStyleMap) {
        // Rows 0 and 1 hold the title and the mapping's "number name"; rows 2 and 3 hold the
        // dimension signs and the display names.
        SXSSFRow row0 = getOrCreateRow(sheet, 0);
        getCell(row0, 0, null)
                .setCellValue(ResManager.loadKDString("映射关系分录导出", "EmrMappingExportService_1",
                        "epm-emr-business"));
        // 映射编码 映射名称
        SXSSFRow row1 = getOrCreateRow(sheet, 1);
        getCell(row1, 0, null)
                .setCellValue(this.number + " " + this.name);
        // 表头：维度标识
        SXSSFRow headNumRow = getOrCreateRow(sheet, 2);
        // 表头：维度名称
        SXSSFRow headNameRow = getOrCreateRow(sheet, 3);
        for (int i = 0; i < this.originDimFields.size(); i++) {
            IBizModelDim field = this.originDimFields.get(i);
            sheet.setColumnWidth(i, DEFAULT_WIDTH);
            SXSSFCell cellNum = getCell(headNumRow, i, null);
            cellNum.setCellValue(EmrMappingEditPluginHelper.getOriginSignByNumber(field.getNumber()));
            SXSSFCell cellName = getCell(headNameRow, i, null);
            cellName.setCellStyle(allCellStyleMap.get("headCellStyle"));
            cellName.setCellValue(EmrMappingEditPluginHelper.getOriginName(field.getNameString()));

        }
        for (int i = 0; i < this.targetDimFields.size(); i++) {
            IBizModelDim field = this.targetDimFields.get(i);
            // Target columns continue after the origin columns: with 3 origin and 2 target
            // dimensions, the targets land in columns 3 and 4.
            int columnIndex = i + this.originDimFields.size();
            sheet.setColumnWidth(columnIndex, DEFAULT_WIDTH);

            SXSSFCell cellNum = getCell(headNumRow, columnIndex, null);
            cellNum.setCellValue(EmrMappingEditPluginHelper.getTargetSignByNumber(field.getNumber()));
            SXSSFCell cellName = getCell(headNameRow, columnIndex, null);
            cellName.setCellStyle(allCellStyleMap.get("headCellStyle"));
            cellName.setCellValue(EmrMappingEditPluginHelper.getTargetName(field.getNameString()));
        }
        // Four header rows were written (indices 0 to 3).
        return 4;
    }

    @Override
    public void setRowData(SXSSFSheet sheet, int rowIndex, EmrMappingRelationEntryRowVo data,
                           Map<String, XSSFCellStyle> allCellStyleMap) {
        // The i-th entry of each row's origin or target list pairs with the i-th dimension field.
        // If a list is shorter than its field list, get(i) throws IndexOutOfBoundsException.
        SXSSFRow row = getOrCreateRow(sheet, rowIndex);
        for (int i = 0; i < this.originDimFields.size(); i++) {
            setValue(row,
                    this.originDimFields.get(i),
                    formateName(this.originDimFields.get(i),
                            data.getOriginEntryVoList().get(i)), i,
                    allCellStyleMap);

        }
        for (int i = 0; i < this.targetDimFields.size(); i++) {
            setValue(row,
                    this.targetDimFields.get(i),
                    formateName(this.targetDimFields.get(i),
                            data.getTargetEntryVoList().get(i)),
                    i + this.originDimFields.size(), allCellStyleMap);
        }
    }

    /**
     * Values are resolved in this order: a member id gives the member display text; otherwise a
     * matching value of an enum-backed dimension gives the enum display text; otherwise a DATETIME
     * dimension gives a converted date; otherwise the raw value is returned.
     */
    public Object formateName(IBizModelDim bizModelDim, EmrMappingRelationEntryVo vo) {
        // The member is looked up through the dimension named by the value itself. Its display
        // text is cached per model, business model, dimension and member number, and an unknown member falls
        // back to the raw value.
        if (IDUtils.isNotNull(vo.getMemberId())) {
            return EpbsThreadCache.get(this.modelCache.getModel().getId(),
                    this.bizModelBean.getId(),
                    vo.getFieldId() + "|" + vo.getMemberNumber(),
                    () -> {
                        MemberBean member = this.bizModelBean.getBizModelDim(vo.getFieldId().longValue()).getMember(vo.getMemberNumber());
                        if (member != null) {
                            return DataAdjustHelper.getDisplayNameStr(member.getNumber(), member.getNameString());
                        }
                        return vo.getMemberOrValue();
                    });
        }
        // The enum is looked up by the value's string form. When no enum value matches, the code
        // falls through to the date check and then to the raw value.
        if (IDUtils.isNotNull(bizModelDim.getEnumId())) {
            EnumValueBean eunmBean = EpbsEnumCacheHelper.getEnumBean(bizModelDim.getModeId(),
                    bizModelDim.getEnumId(),
                    String.valueOf(vo.getMemberOrValue()));
            if (eunmBean != null) {
                return DataAdjustHelper.getDisplayNameStr(eunmBean.getNumber(), eunmBean.getNameString());
            }
        }
        if (BizModelErDataTypeEnum.DATETIME == bizModelDim.getDataType()) {
            return RuleUtil.convertDate(vo.getMemberOrValue());
        }
        return vo.getMemberOrValue();
    }

    private void setValue(SXSSFRow row, IBizModelDim field, Object value, int columIndex,
                          Map<String, XSSFCellStyle> allCellStyleMap) {
        // Text style is the default; DATETIME dimensions get the date format and digital ones
        // right alignment. The style follows the dimension's type, while the write below follows
        // the value's runtime type.
        XSSFCellStyle cellStyle = allCellStyleMap.get("strCellStyle");
        if (BizModelErDataTypeEnum.DATETIME == field.getDataType()) {
            cellStyle = allCellStyleMap.get("dateCellStyle");
        } else if (field.getDataType().isDigital()) {
            cellStyle = allCellStyleMap.get("digitalCellStyle");
        }
        SXSSFCell cell = getCell(row, columIndex, cellStyle);
        // A BigDecimal is written as plain text without trailing zeros: 12.500 becomes "12.5" and
        // 1E+3 becomes "1000". A Date is written as a real date so the date format applies.
        // Everything else is written as a string, and null is passed as a null string.
        if (value instanceof BigDecimal) {
            cell.setCellValue(((BigDecimal) value).stripTrailingZeros().toPlainString());
        } else if (value instanceof Date) {
            cell.setCellValue((Date) value);
        } else {
            cell.setCellValue(value == null ? null : value.toString());
        }
    }

    @Override
    public List<EmrMappingRelationEntryRowVo> getPageData(int page) {
        // Pages are 1-based: page 1 covers indices 0 to 99999, page 2 covers 100000 to 199999, and
        // the last page stops at the list size. The result is a read-only view over this.datas.
        return Collections.unmodifiableList(this.datas.subList((page - 1) * this.getPageSize(),
                Math.min(this.datas.size(), page * this.getPageSize())));
    }

    @Override
    public int getPerSheetMaxDataPages() {
        // With the page size below, this allows 10 × 100000 = 1000000 data rows per sheet, under
        // the xlsx limit of 1048576 rows even with the four header rows.
        return 10;
    }

    @Override
    public int getPageSize() {
        return 100000;
    }

    @Override
    public int getTotalCount() {
        return this.datas.size();
    }

    @Override
    public ThreadPoolService getExportThreadPoolService() {
        return ThreadPoolService.getInstance(EmrThreadPoolDefEnum.EMR_COMMON);
    }

    @Override
    public String getFileName(int i, boolean isMultiFile) {
        if (isMultiFile) {
            // Split exports add a 1-based index to the name, so file index 0 ends with "_1".
            return String.format("%s_%s_%s_%s.xlsx", this.number, this.name, this.nowString, i + 1);
        }
        return String.format("%s_%s_%s.xlsx", this.number, this.name, this.nowString);
    }

    @Override
    public String getSheetName(int i) {
        return "Sheet" + (i + 1);
    }


    private static XSSFCellStyle getStrCellStyle(SXSSFWorkbook wb) {
        XSSFCellStyle strStyle = wb.getXSSFWorkbook().createCellStyle();
        // "@" is Excel's text format, so values such as codes with leading zeros stay text.
        strStyle.setDataFormat(wb.createDataFormat().getFormat("@"));
        return strStyle;
    }

    private static XSSFCellStyle getDigitalCellStyle(SXSSFWorkbook wb) {
        XSSFCellStyle digitalStyle = wb.getXSSFWorkbook().createCellStyle();
        digitalStyle.setAlignment(HorizontalAlignment.RIGHT);
        return digitalStyle;
    }

    private static XSSFCellStyle getDateCellStyle(SXSSFWorkbook wb) {
        XSSFCellStyle dataStyle = wb.getXSSFWorkbook().createCellStyle();
        dataStyle.setDataFormat(wb.createDataFormat().getFormat(DATE_FORMATE));
        return dataStyle;
    }


    private static XSSFCellStyle getHeadCellStyle(SXSSFWorkbook wb) {
        // 单元格样式
        XSSFCellStyle headStyle = wb.getXSSFWorkbook().createCellStyle();
        // 垂直居中
        headStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        // 设置背景颜色
        headStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        headStyle.setFillForegroundColor(getXSSFColor("c2c2c2"));
        return headStyle;
    }

    /**
     * Reads six hex digits as red, green and blue pairs: "c2c2c2" gives 194, 194, 194. A string
     * shorter than six characters throws StringIndexOutOfBoundsException.
     */
    private static XSSFColor getXSSFColor(String str) {
        int r = Integer.parseInt(str.substring(0, 2), 16);
        int g = Integer.parseInt(str.substring(2, 4), 16);
        int b = Integer.parseInt(str.substring(4, 6), 16);
        return new XSSFColor(new Color(r, g, b), new DefaultIndexedColorMap());
    }
}

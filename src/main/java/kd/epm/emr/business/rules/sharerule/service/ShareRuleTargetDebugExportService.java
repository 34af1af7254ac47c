/*
 * Exports the share target grid. The constructor drops the colour columns and remembers the last
 * row as the sum row. getAllCellStyle adds a shaded variant and a bold variant of each base style.
 * For each row, setRowData swaps the base style keys for one of these variants before the base
 * class writes the cells, and afterwards puts a caption in the sum row's first cell.
 */
package kd.epm.emr.business.rules.sharerule.service;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.business.dataadjust.FieldInfo;
import kd.epm.emr.business.enums.ShareRuleModelMappingEnum;

import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;

/**
 * Export of the share target debug grid. The last data row is the sum row: it is written in bold
 * with a "合计" caption. The hidden row-colour column is not exported; each row takes its colour
 * as background instead, so the target rows of one source row stay grouped.
 */
public class ShareRuleTargetDebugExportService extends ShareRuleDebugExportService {

    /**
     * A field is treated as a colour field if its number equals this value ignoring case, or if
     * its upper-cased number starts with the HIDDEN alias. The alias is compared as is, so it only
     * matches if it is upper case.
     */
    private static final String COLOR_FIELD = "colorfield";
    private static final String DARK = "dark_";
    private static final String SUM = "sum_";
    /**
     * These are the style keys the base class looks up per cell. Each key must also exist in the
     * map from super.getAllCellStyle, because the shaded and bold variants are cloned from those
     * entries.
     */
    private static final String[] BASE_STYLES = {"strCellStyle", "digitalCellStyle", "dateCellStyle"};

    /**
     * Compared by identity in setRowData. A map that is equal but is not the same instance is
     * written as a normal row.
     */
    private final Map<String, Object> sumRow;

    public ShareRuleTargetDebugExportService(Long modelId, Long bizModelId, List<Map<String, Object>> rows, String fileName, List<FieldInfo> fields) {
        super(modelId, bizModelId, rows, fileName, visibleFields(fields));
        // With no rows there is no sum row, so every row is styled by its colour alone.
        this.sumRow = rows.isEmpty() ? null : rows.get(rows.size() - 1);
    }

    private static List<FieldInfo> visibleFields(List<FieldInfo> fields) {
        return fields.stream().filter(f -> !isColorField(f.getNumber())).collect(Collectors.toList());
    }

    private static boolean isColorField(String number) {
        // Upper-casing uses Locale.ENGLISH, so the prefix test does not depend on the server's
        // default locale.
        return number != null && (COLOR_FIELD.equalsIgnoreCase(number)
                || number.toUpperCase(Locale.ENGLISH).startsWith(ShareRuleModelMappingEnum.HIDDEN.getAlias()));
    }

    @Override
    public Map<String, XSSFCellStyle> getAllCellStyle(SXSSFWorkbook wb) {
        Map<String, XSSFCellStyle> styleMap = super.getAllCellStyle(wb);
        // One bold font is created per workbook and shared by all three sum styles.
        XSSFFont bold = wb.getXSSFWorkbook().createFont();
        bold.setBold(true);
        for (String key : BASE_STYLES) {
            XSSFCellStyle dark = wb.getXSSFWorkbook().createCellStyle();
            dark.cloneStyleFrom(styleMap.get(key));
            dark.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            // This fill is the same colour that setRowData checks for ("#F2F9FF"), so rows of that
            // colour get a matching background.
            dark.setFillForegroundColor(getXSSFColor("f2f9ff"));
            styleMap.put(DARK + key, dark);

            XSSFCellStyle sum = wb.getXSSFWorkbook().createCellStyle();
            sum.cloneStyleFrom(styleMap.get(key));
            sum.setFont(bold);
            styleMap.put(SUM + key, sum);
        }
        return styleMap;
    }

    @Override
    public void setRowData(SXSSFSheet sheet, int currentRow, Map<String, Object> data, Map<String, XSSFCellStyle> cellStyleMap) {
        if (data == null) {
            // no sum row was handed over
            return;
        }
        boolean isSumRow = data == sumRow;
        // The sum row always takes the bold styles, whatever its colour. The colour test ignores
        // case, so "#f2f9ff" also selects the shaded styles. Any other colour, or none, keeps the
        // base styles.
        String prefix = isSumRow ? SUM : ("#F2F9FF".equalsIgnoreCase(getColor(data)) ? DARK : null);
        Map<String, XSSFCellStyle> rowStyles = cellStyleMap;
        if (prefix != null) {
            // A per-row copy is made so the shared style map is not changed for the rows that
            // follow.
            rowStyles = new HashMap<>(cellStyleMap);
            for (String key : BASE_STYLES) {
                rowStyles.put(key, cellStyleMap.get(prefix + key));
            }
        }
        super.setRowData(sheet, currentRow, data, rowStyles);
        // The caption is only written when the sum row has no value in its first visible column,
        // so it never overwrites a value. The cell is taken from the row the base class has just
        // written.
        if (isSumRow && !getFields().isEmpty() && data.get(getFields().get(0).getNumber()) == null) {
            SXSSFCell cell = getCell(getOrCreateRow(sheet, currentRow), 0, null);
            cell.setCellValue(ResManager.loadKDString("合计", "ShareRuleTargetDebugExportService_1", "epm-emr-business"));
        }
    }

    private static String getColor(Map<String, Object> data) {
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            // The first colour field with a non-null value wins, in the row map's iteration order.
            if (isColorField(entry.getKey()) && entry.getValue() != null) {
                return entry.getValue().toString();
            }
        }
        return null;
    }
}

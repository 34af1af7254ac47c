/*
 * Assembles the minimal workbook JSON the client spread needs to show one blank sheet: the sheet's
 * size, frozen counts and an empty data table under the default name, with sheet count 1 and index
 * 0 active.
 */
package kd.epm.emr.common.spread.util;

import com.alibaba.fastjson.JSONObject;

/** Builds spread (workbook) JSON for the client. */
public class DataAndJsonTranslator {

    public static final int DEFAULT_ROWCOUNT = 100;
    public static final int DEFAULT_COLUMNCOUNT = 26;
    public static final String DEFAULT_SHEETNAME = "Sheet1";

    private DataAndJsonTranslator() {
    }

    /** An empty one-sheet workbook with the given size and frozen rows/columns. */
    public static String getEmptySpreadJson(int rowCount, int colCount, int frozenRowCount, int frozenColCount) {
        // new JSONObject(true) keeps keys in insertion order, so the text lists them in the order
        // they are put here.
        JSONObject sheet = new JSONObject(true);
        sheet.put("name", DEFAULT_SHEETNAME);
        sheet.put("rowCount", rowCount);
        sheet.put("columnCount", colCount);
        sheet.put("frozenRowCount", frozenRowCount);
        sheet.put("frozenColCount", frozenColCount);
        JSONObject data = new JSONObject(true);
        data.put("dataTable", new JSONObject(true));
        sheet.put("data", data);
        JSONObject sheets = new JSONObject(true);
        // The sheet is keyed by the same name as its own name property.
        sheets.put(DEFAULT_SHEETNAME, sheet);
        JSONObject book = new JSONObject(true);
        book.put("sheetCount", 1);
        book.put("activeSheetIndex", 0);
        book.put("sheets", sheets);
        return book.toJSONString();
    }
}

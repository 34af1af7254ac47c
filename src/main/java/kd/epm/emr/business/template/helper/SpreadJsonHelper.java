package kd.epm.emr.business.template.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.base.CharMatcher;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.common.spread.domain.view.js.SpreadProperties;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.emr.common.spread.sheet.ISheet;
import kd.epm.emr.common.spread.sheet.Sheet;
import kd.epm.emr.common.spread.util.CellUserObjectHelper;
import kd.epm.epbs.common.util.ExcelUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;

public class SpreadJsonHelper {

    private static final String CELL_FORMULA = "formula";
    private static final String CELL_VALUE   = "value";
    private static final String CELL_LOCKED   = "locked";
    private static final String CELL_STYLE   = "style";
    private static final String SHEETS       = "sheets";
    private static final String DATA         = "data";
    private static final String DATATABLE    = "dataTable";



    public static void syncSpreadCellToSm(String spreadJson, ISheetManager sm, String sheetName) {
        if (StringUtils.isEmpty(spreadJson)) {
            return;
        }

        JSONObject jsonObject = parseObjectOrder(spreadJson);
        JSONObject dataTable = getDataTable(jsonObject, sheetName);
        if (dataTable == null) {
            return;
        }
        setTemplateLockedCellStatus(dataTable, sm);
    }

    private static boolean checkValueEqual(Object value1, Object value2, boolean isOnlyExcel){
        if (value1 instanceof  Number && value2 instanceof Number){
            BigDecimal bigDecimal = new BigDecimal(value1.toString());
            BigDecimal bigDecimal2 = new BigDecimal(value2.toString());
            //10和10.0 统一以BigDecimal的为准
            return bigDecimal.compareTo(bigDecimal2) != 0;
        }

        if (value1 == value2){
            return false;
        }
        if (value1 != null) {
            if (value2 != null) {
                return !value1.toString().trim().equals((value2.toString().trim()));
            }
        } else {
            //空为0 的情况，  认为相等
            if (isOnlyExcel && value2.toString().equals("0")) {
                return false;
            }
        }
        return true;
    }

    private static Object syncValueAndFormulaToSm(ISheetManager sm,
                                                  Table<String, String, Pair<Object, String>> table,
                                                  boolean isUpdateValue,
                                                  boolean isUpdateFormula,
                                                  boolean isNeedTips) {
        StringBuilder stringBuffer = new StringBuilder();
        AtomicBoolean flag = new AtomicBoolean(false);
        if (!table.isEmpty()) {
            List<String> areas = new ArrayList<>(16);
            sm.getAreaRanges().forEach(setting -> areas.add(setting.getAreaRange()));

            Sheet sheet = (Sheet)sm.getSheet();
            sheet.iteratorCells(cell -> {
                Pair<Object, String> pair = table.remove(cell.getRow() + "", cell.getCol() + "");
                String formula = null;
                String cellFormula = cell.getFormula() == null ? "" : cell.getFormula().trim();
                boolean isChange = false;
                boolean isOnlyExcel = false;
                if (pair != null){
                    if (isUpdateFormula){
                        formula = pair.p2 == null ? "" : pair.p2.trim();
                        if (!formula.equals(cellFormula)){
                            cell.setFormula(StringUtils.isNotEmpty(formula)? formula :  null);
                            isChange = true;
                        }
                    }
                    if (cell.hasFormula()) {
                    }

                    if (isUpdateValue){
                        Object value = pair.p1;
                        Object cellValue  = cell.getValue();
                        if (checkValueEqual(cellValue, value, isOnlyExcel)) {
                            cell.setValue(value);
                            flag.set(true);
                        }
                    }
                } else {
                    isChange = cell.hasFormula();
                    if (cell.getValue() != null || isChange) {
                        flag.set(true);
                        cell.setValue(null);
                        cell.setFormula(null);
                    }

                }

                if (isNeedTips && isUpdateFormula && isChange){
                    String str = String.format(
                            ResManager.loadKDString("单元格“%1$s”的后端公式由“%2$s”改为“%3$s”。", "SpreadJsonHelper_1", "epm-emr-business", new Object[0]),
                            ExcelUtils.xy2Pos(cell.getCol(), cell.getRow()),
                            StringUtils.isEmpty(cellFormula) ? "null" : cellFormula,
                            StringUtils.isNotEmpty(formula)? formula :  "null"
                    );
                    stringBuffer.append(str).append(";");
                }

            });

            if (!table.isEmpty()) {
                table.rowMap().forEach((row, colMap) -> colMap.forEach((col, pair) -> {
                    if (pair != null){
                        Cell cell = sheet.getCell(Integer.parseInt(row), Integer.parseInt(col));
                        if (isUpdateValue){
                            if (pair.p1 != null && StringUtils.isNotEmpty(pair.p1.toString())){
                                flag.set(true);
                                cell.setValue(pair.p1);
                            }
                        }
                        if (isUpdateFormula){
                            if (StringUtils.isNotEmpty(pair.p2)){
                                cell.setFormula(pair.p2.trim());
                                if (isNeedTips){
                                    String str = String.format(
                                            ResManager.loadKDString("单元格“%1$s”的后端公式由“%2$s”改为“%3$s”。", "SpreadJsonHelper_1", "epm-emr-business", new Object[0]),
                                            ExcelUtils.xy2Pos(cell.getCol(), cell.getRow()),
                                            "null",
                                            pair.p2.trim()
                                    );
                                    stringBuffer.append(str).append(";");

                                }
                            }
                        }
                    }
                }));
            }
        }

        if (isUpdateFormula && !isUpdateValue){
            if (isNeedTips) {
                return stringBuffer.toString();
            }
        }else if (isUpdateValue && !isUpdateFormula){
            return flag.get();
        }
        return null;
    }



    public static void setTemplateLockedCellStatus(JSONObject dataTable, ISheetManager sm) {
        if (dataTable == null){
            return;
        }
        ISheet sheet = sm.getSheet();
        int maxRowCount = sheet.getMaxRowCount();
        int maxColumnCount = sheet.getMaxColumnCount();

        dataTable.forEach((row, rowValue) -> {
            if (!(rowValue instanceof JSONObject)){
                return;
            }

            JSONObject cols = (JSONObject) rowValue;

            cols.forEach((col, colValue)-> {
                if (!(colValue instanceof JSONObject)){
                    return;
                }

                JSONObject cell = (JSONObject) colValue;
                if (!(cell.get(CELL_STYLE) instanceof JSONObject)){
                    return;
                }

                JSONObject style = (JSONObject) cell.get(CELL_STYLE);
                Boolean locked = false;

                if (style.get(CELL_LOCKED) instanceof  Boolean){
                    locked = (Boolean) style.get(CELL_LOCKED);
                }

                Cell c = null;
                //单元格锁定的话，必须获取Cell
                if (locked || (Integer.parseInt(row) <= maxRowCount - 1) && (Integer.parseInt(col) <= maxColumnCount - 1)){
                    c = sheet.getCell(Integer.parseInt(row), Integer.parseInt(col), locked);
                }

                if (c != null && !Boolean.valueOf(CellUserObjectHelper.isLock(c)).equals(locked)){
                    CellUserObjectHelper.setLock(c, locked);
                    c.setUserObject("c_l", true);
                }
            });
        });
    }


    /**
     * 收集有值和公式的单元格数据
     */
    private static Table<String, String, Pair<Object, String>> collectValuesAndFormulas(JSONObject dataJsonObj){
        Table<String, String, Pair<Object, String>> table = HashBasedTable.create();
        for (Map.Entry<String, Object> row : dataJsonObj.entrySet()) {
            if (row == null) {
                continue;
            }
            for (Map.Entry<String, Object> cell : ((JSONObject) row.getValue()).entrySet()) {
                if (cell == null || !(cell.getValue() instanceof JSONObject)){
                    continue;
                }
                Object value = null;
                String formula = null;
                Object formulaObj = ((JSONObject)cell.getValue()).get(CELL_FORMULA);
                Object valueObj = ((JSONObject)cell.getValue()).get(CELL_VALUE);
                if (valueObj instanceof String && !valueObj.toString().contains("_calcError")) {
                    value = trim(valueObj.toString());
                }else if (valueObj instanceof Number || valueObj instanceof Character || valueObj == null){
                    value = valueObj;
                }
                if (formulaObj != null) {
                    formula = formulaObj.toString();
                }
                if (value == null && formula == null){
                    continue;
                }

                value = dealValue(value);
                table.put(row.getKey(), cell.getKey(),  Pair.onePair(value, formula));
            }

        }
        return table;
    }




    public static JSONObject parseObjectOrder(String spreadJson){
        return JSONObject.parseObject(ObjectSerialUtil.uncompress(spreadJson), Feature.OrderedField);
    }

    public static JSONObject getDataTable(JSONObject object, String sheetname){
        JSONObject sheets = (JSONObject) object.get(SHEETS);
        JSONObject sheet = (JSONObject) sheets.values().iterator().next();
        if (sheets.containsKey(sheetname)){
            sheet = (JSONObject) sheets.get(sheetname);
        }
        JSONObject data = (JSONObject) sheet.get(DATA);
        return (JSONObject) data.get(DATATABLE);
    }


    public static String trim(String str) {
        return CharMatcher.anyOf(" \u000B\f\u00A0\u0085\u1680\u180E\uFEFF\u2000\u2001\u2002\u2003\u2004\u2005\u2006\u2007\u2008\u2009\u200A\u200B\u2028\u2029\u202F\u205F\u3000").trimFrom(str);
    }

    public static Object dealValue(Object val){
        if (val instanceof String
                && isNotSupportExcelFormat(val.toString())
                && !StringUtils.isNumeric(val.toString())) {
            String vdata = SpreadJsonHelper.removeAmountSign(val.toString().trim()).trim();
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

    protected static boolean isNotSupportExcelFormat(String data) {
        return StringUtils.isNotEmpty(data) && Pattern.matches(AMOUNT_PATTERN, data.trim());
    }


    private static String removeAmountSign(String data) {
        return data.replaceAll("[\\\\$,S\\\\$,£,¥]", "");
    }


    public static boolean updateFormula(Object formulaJson, ISheetManager sm) {
        boolean flag = false;
        if (formulaJson instanceof String && StringUtils.isNotEmpty(formulaJson.toString())) {
            JSONArray objArray = JSONObject.parseArray(ObjectSerialUtil.uncompress(formulaJson.toString()));
            ISheet sheet = sm.getSheet();
            for (int i = 0; i < objArray.size(); i++) {
                JSONObject json = objArray.getJSONObject(i);
                int r = json.getIntValue(SpreadProperties.SetUpdateFrontFormula.R.k());
                int c = json.getIntValue(SpreadProperties.SetUpdateFrontFormula.C.k());
                String f = json.getString(SpreadProperties.SetUpdateFrontFormula.F.k());
                sheet.getCell(r, c).setFormula(f);
                flag = true;
            }
        }
        return flag;
    }

}

/*
 * Rebuilds a spreadsheet sheet from its JSON node. readSheet first calls getSheet to choose the
 * sheet class and read sheet-level user objects. It then applies layout settings and flags and
 * walks the TABLE rows. Each cell is filled from its node in a fixed order: float and changed
 * flags, style attributes for style cells, then value, user objects and formula. The
 * DeserializationContext given at construction is used only to build Calendar values. Table, cell,
 * value, user-object and formula reading are protected and can be overridden.
 */
package kd.epm.emr.business.template.serializer;

import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.epm.emr.business.adanalytics.dto.spread.AnalysisSheet;
import kd.epm.emr.common.spread.common.variant.Variant;
import kd.epm.emr.common.spread.model.CellData;
import kd.epm.emr.common.spread.model.UserObject;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.emr.common.spread.sheet.Header;
import kd.epm.emr.common.spread.sheet.ISheet;
import kd.epm.emr.common.spread.sheet.Sheet;
import kd.epm.emr.common.spread.sheet.StyleCell;
import kd.epm.epbs.common.util.ObjectSerialUtil;

/**
 * @Description: 基础Sheet反序列化
 */
public class SheetDeSerializer implements ISerializerConstant {

    protected DeserializationContext deserializationContext;

    public SheetDeSerializer(DeserializationContext deserializationContext) {
        this.deserializationContext = deserializationContext;
    }

    /**
     * Choosing the class by the presence of ROW_HEAD keeps the AnalysisSheet casts in readHead
     * valid, since readHead is reached only in that branch. Sheet user objects are read with a
     * null cell, so they are stored on the sheet.
     */
    public ISheet getSheet(JsonNode sheetNode){
        ISheet sheet;
        if(sheetNode.get(ROW_HEAD) != null){
            sheet = new AnalysisSheet(sheetNode.get(SHEET_NAME).asText(), sheetNode.get(REALMAXROWS).asInt(), sheetNode.get(REALMAXCOLS).asInt());
            readHead(sheetNode,sheet,true);
            readHead(sheetNode,sheet,false);
        }else{
            sheet = new Sheet(sheetNode.get(SHEET_NAME).asText(), sheetNode.get(REALMAXROWS).asInt(), sheetNode.get(REALMAXCOLS).asInt());
        }
        readUserObject(sheet,null,sheetNode);
        return sheet;
    }

    public ISheet readSheet(JsonNode sheetNode) {
        ISheet sheet = getSheet(sheetNode);
        sheet.setValueAreaRowStart(sheetNode.get(VALUEAREAROWSTART).asInt());
        sheet.setValueAreaColStart(sheetNode.get(VALUEAREACOLSTART).asInt());
        if(sheetNode.get(DIMROWSTART) != null)
            sheet.setDimRowStart(sheetNode.get(DIMROWSTART).asInt());
        if(sheetNode.get(DIMCOLSTART) != null)
            sheet.setDimColStart(sheetNode.get(DIMCOLSTART).asInt());
        // Missing flags are set to false explicitly rather than leaving the sheet's earlier value.
        sheet.setIsdatachanged(sheetNode.get(ISDATACHANGED) == null ? false : sheetNode.get(ISDATACHANGED).asBoolean());
        sheet.setStyleCell(sheetNode.get(ISSTYLECELL) == null ? false :  sheetNode.get(ISSTYLECELL).asBoolean());
        if(sheetNode.get(DEFAULTS) != null) {
            // Only a text colWidth is kept. Other defaults and a non-text colWidth are ignored,
            // and setSheetDefaults is then not called.
            Object colWidth = sheetNode.get(DEFAULTS).get("colWidth");
            if(colWidth instanceof TextNode){
                Map<String,Object> sheetDefaults = new HashMap<String,Object>(1);
                sheetDefaults.put("colWidth", ((TextNode)colWidth).textValue());
                sheet.setSheetDefaults(sheetDefaults);
            }
        }
        if(sheetNode.get(UNCHECK_CELL_SIZE) != null) {
            sheet.setUnCheckSize(sheetNode.get(UNCHECK_CELL_SIZE).asBoolean());
        }
        readTable(sheet,sheetNode);
        return sheet;
    }

    private void readHead(JsonNode sheetNode,ISheet sheet,boolean isRow){
        JsonNode jn = sheetNode.get(isRow? ROW_HEAD:COL_HEAD);
        if(jn != null){
            String smStr = jn.asText();
            // The header is stored as a string that ObjectSerialUtil turns back into a Header
            // object; an absent key leaves that header unset.
            Header header = (Header) ObjectSerialUtil.deSerializedBytes(smStr);
            if(isRow){
                ((AnalysisSheet)sheet).setRowHeader(header);
            }else{
                ((AnalysisSheet)sheet).setColHeader(header);
            }
        }
    }

    /**
     * Row and column indexes come from array positions: the outer array is the rows and each inner
     * array is a row's cells. Empty cells still advance col, so [[{}, {"v":5}]] puts 5 in cell
     * (0,1) and leaves cell (0,0) untouched.
     */
    protected void readTable(ISheet sheet,JsonNode sheetNode) {
        Iterator<JsonNode> row_Nodes = sheetNode.get(TABLE).elements();
        int row = 0;
        while (row_Nodes != null && row_Nodes.hasNext()) {
            // 取单行元素
            JsonNode rowNode = row_Nodes.next();
            Iterator<JsonNode> cellNodes = rowNode.elements();
            int col = 0;
            while (cellNodes != null && cellNodes.hasNext()) {
                readCell(cellNodes.next(),sheet, row, col);
                col++;
            }
            row++;
        }
    }

    protected void readCell(JsonNode cellNode,ISheet sheet,int row,int col) {
        // Nodes with no fields, such as {}, are placeholders that keep column positions and change
        // nothing in the cell.
        if (cellNode != null && cellNode.elements().hasNext()) {
            JsonNode floatcell = cellNode.get(ISFLOATCELL);
            JsonNode dataChanged = cellNode.get(ISCHANGEVAL);
            //先获取cell
            Cell cell = sheet.getCell(row, col);
            // The float flag has to be set before readUserObject runs, because that method checks
            // isFloatCell to decide whether the user object is one serialized string.
            if (floatcell != null) {
                cell.setFloatCell(true);
            }
            if (dataChanged != null) {
                cell.setChangeVal(true);
            }
            //StyleCell时读取缩进、格式和字体
            if(cell instanceof StyleCell) {
                if (cellNode.get(TI) != null) {
                    ((StyleCell)cell).setTextIndent(cellNode.get(TI).asInt());
                }
                if (cellNode.get(FM) != null) {
                    ((StyleCell)cell).setFormatter(cellNode.get(FM).asText());
                }
                if (cellNode.get(FT) != null) {
                    ((StyleCell)cell).setFont(cellNode.get(FT).asText());
                }
            }
            //读取值，userobject，公式
            readCellValue(cell,cellNode);
            readUserObject(null,cell,cellNode);
            readCellFormula(cell,cellNode);

        }
    }

    /**
     * 读取公式
     */
    protected void readCellFormula(Cell cell,JsonNode cellNode) {

        JsonNode formulaNode = cellNode.get(FORMULA);
        if (formulaNode != null) {
            cell.setFormula(formulaNode.asText());
        }
    }

    /**
     * 读取userobject,如果cell为空则放在sheet中
     */
    protected void readUserObject(ISheet sheet,Cell cell,JsonNode jsonNode){
        JsonNode node = jsonNode.get(USEROBJECT);
        //两者为空直接退出
        if((cell == null && sheet == null) || node == null)
            return;
        boolean isCell = cell == null ?false:true;
        // Float cells store their whole user object as one serialized string; anything else is
        // read field by field.
        if(isCell && cell.isFloatCell() && node instanceof TextNode){//浮动单元格处理
            cell.setUserObject((UserObject)ObjectSerialUtil.deSerializedBytes(node.asText()));
        }else{
            Iterator<Map.Entry<String, JsonNode>> objIt =  node.fields();
            while(objIt.hasNext()){
                Map.Entry<String,JsonNode> entry = objIt.next();
                JsonNode value = entry.getValue();
                Object val = null;
                // Node types are checked in the order int, long, boolean, BigDecimal. All other
                // nodes, including doubles, are stored as their asText form, so a double 1.5
                // becomes the string "1.5". Text equal to "null" in any case is skipped, and that
                // also covers JSON null nodes, whose asText is "null".
                if(value.isInt()){
                    val = value.asInt();
                }else if(value.isLong()){
                    val = value.asLong();
                }else if(value.isBoolean()){
                    val = value.asBoolean();
                }else if(value.isBigDecimal()){
                    val = value.decimalValue();
                }else{
                    if(!"null".equalsIgnoreCase(value.asText()))
                        val = value.asText();
                }
                if(val != null){
                    if(isCell){
                        cell.setUserObject(entry.getKey(), val);
                    }else{
                        sheet.putUserObject(entry.getKey(), val);
                    }
                }
            }
        }
    }

    /**
     * 读取值
     */
    protected void readCellValue(Cell cell,JsonNode cellNode) {

        JsonNode valueNode = cellNode.get(VALUE);
        if (valueNode != null) {
            CellData cellData = null;
            // An array value holds a type code followed by the value, and the code selects the
            // Java type. For example, [9, 42] gives a Long 42 and [10, "1.20"] gives a BigDecimal
            // 1.20 parsed from text. Codes 12 and 13 read milliseconds since the epoch as a Date
            // or a Calendar.
            if (valueNode.isArray()) {
                ArrayNode val = (ArrayNode) valueNode;
                Iterator<JsonNode> vals = val.elements();
                // An empty array leaves cellData null, and that null is still passed to
                // setCellData below.
                if (vals.hasNext()) {
                    cellData = new CellData();
                    //数组首元素为值类型编码，其后为值
                    int vt = vals.next().intValue();
                    JsonNode valNode = vals.next();
                    Variant v;
                    switch (vt){
                        case 10:
                            v = new Variant(new BigDecimal(valNode.textValue()),vt);
                            break;
                        case 7:
                            v = new Variant(valNode.textValue(),vt);
                            break;
                        case 12:
                            v = new Variant(new Date(valNode.asLong()),vt);
                            break;
                        case 13:
                            v = new Variant(deserializationContext.constructCalendar(new Date(valNode.asLong())),vt);
                            break;
                        case 9:
                            v = new Variant(Long.valueOf(valNode.longValue()),vt);
                            break;
                        case 8:
                            v = new Variant(Boolean.valueOf(valNode.asBoolean()),vt);
                            break;
                        case 3:
                            v = new Variant(Integer.valueOf(valNode.asInt()),vt);
                            break;
                        // Codes not listed keep their code and store the node's textValue, which
                        // is null for non-text nodes.
                        default:
                            v = new Variant(valNode.textValue(),vt);
                            break;
                    }
                    cellData.setData(v);
                }
            } else {
                // A bare number is stored with code 10, the code the array form uses for
                // BigDecimal, after passing through its plain string form, so 1E+3 is stored as
                // 1000.
                cellData = new CellData();
                cellData.setData(new Variant(new BigDecimal(valueNode.decimalValue().toPlainString()),10));
            }
            //调用Cell实现类的setCellData方法对Value进行存储
            cell.setCellData(cellData);

        }
    }
}

/*
 * Writes one spreadsheet sheet as JSON fields through a Jackson JsonGenerator. setJsonGenerator
 * and setSerializerProvider must be called before serialize, because every write method uses those
 * two fields. serialize emits fields only, so the caller must already have opened the enclosing
 * JSON object. The order is fixed: scalar sheet fields, then "defaults", the AnalysisSheet
 * headers, the "tb" cell table and finally the sheet's "ub" user object. IOExceptions raised
 * inside forEach lambdas are rethrown wrapped in RuntimeException, because lambdas cannot throw
 * checked exceptions.
 */
package kd.epm.emr.business.template.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.epm.emr.business.adanalytics.dto.spread.AnalysisSheet;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.emr.common.spread.sheet.ISheet;
import kd.epm.emr.common.spread.sheet.StyleCell;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;

public class SheetSerializer implements ISerializerConstant{

	protected JsonGenerator jsonGenerator;

	protected SerializerProvider serializerProvider;

	public void setJsonGenerator(JsonGenerator jsonGenerator) {
		this.jsonGenerator = jsonGenerator;
	}

	public void setSerializerProvider(SerializerProvider serializerProvider) {
		this.serializerProvider = serializerProvider;
	}

	public void serialize(ISheet sheet) throws IOException, JsonProcessingException {
		writeSheets(sheet);
	}

	protected void writeSheets(ISheet sheet) throws IOException {
		jsonGenerator.writeStringField("sheetname", sheet.getSheetName());
		jsonGenerator.writeNumberField("vars", sheet.getValueAreaRowStart());
		jsonGenerator.writeNumberField("vacs", sheet.getValueAreaColStart());
		jsonGenerator.writeNumberField("drs", sheet.getDimRowStart());
		jsonGenerator.writeNumberField("dcs", sheet.getDimColStart());
		jsonGenerator.writeNumberField("rmrs", sheet.getRealMaxRows());
		jsonGenerator.writeNumberField("rmcs", sheet.getRealMaxCols());
		jsonGenerator.writeBooleanField("idc", sheet.isIsdatachanged());
		jsonGenerator.writeBooleanField("isc", sheet.isStyleCell());
		jsonGenerator.writeBooleanField("ucs", sheet.isUnCheckSize());
		// Default values are written as strings through String.valueOf, and entries with a null
		// key or null value are skipped, so the "defaults" object can end up empty.
		if(sheet.getSheetDefaults()!=null) {
			jsonGenerator.writeObjectFieldStart("defaults");
			sheet.getSheetDefaults().forEach((k,v)->{
				if(k!=null && v!=null) {
					try {
						jsonGenerator.writeStringField(k, String.valueOf(v));
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
				}
			});
			jsonGenerator.writeEndObject();
		}
		writeRolColHead(sheet);
		writeTable(sheet.getTable());
		writeUserObject(sheet, null);
	}
	
	/**
	 * Only AnalysisSheet instances get headers, and each header is written only if it holds
	 * objects. It is stored as a single string produced by ObjectSerialUtil.toByteSerialized, not
	 * as nested JSON.
	 */
	private void writeRolColHead(ISheet sheet) throws IOException {
		if(sheet instanceof AnalysisSheet) {
			if(((AnalysisSheet) sheet).getRowHeader().getObjects().size()>0) {
				jsonGenerator.writeStringField("rh", ObjectSerialUtil.toByteSerialized(((AnalysisSheet) sheet).getRowHeader()));
			}
			if(((AnalysisSheet) sheet).getColHeader().getObjects().size()>0) {
				jsonGenerator.writeStringField("ch", ObjectSerialUtil.toByteSerialized(((AnalysisSheet) sheet).getColHeader()));
			}
		}
	}

	/**
	 * Produces a two-level array where each row is an inner array and each cell is an object, so a
	 * 2x1 table becomes "tb":[[{…}],[{…}]].
	 */
	protected void writeTable(List<List<Cell>> table) throws IOException {
		jsonGenerator.writeArrayFieldStart("tb");
		table.forEach(row->{
			try {
				jsonGenerator.writeStartArray();
				row.forEach(cell->{
					try {
						writeCell(cell);
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
				});
				jsonGenerator.writeEndArray();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});
		jsonGenerator.writeEndArray();
	}

	protected void writeCell(Cell cell) throws IOException {
		// A null cell still writes an empty {}, so the cell's column position inside its row array
		// is kept.
		jsonGenerator.writeStartObject();
		if(cell!=null) {
			// Boolean flags are written as the number 1 only when true and left out otherwise, so
			// a reader must treat a missing key as false.
			if(cell.isFloatCell()) {
				jsonGenerator.writeNumberField("ifc", 1);
			}
			if(cell.getValue()!=null) {
				writeCellData(cell);
			}
			
			if(cell.getUserObject()!=null&&cell.getUserObject().size()>0) {
				writeUserObject(null, cell);
			}
			if(cell.getFormula()!=null) {
				jsonGenerator.writeStringField("f", cell.getFormula());
			}
			if(cell.isChangeVal()) {
				jsonGenerator.writeNumberField("c", 1);
			}
			if(cell instanceof StyleCell) {
				// An indent of 0 is omitted and read as the default.
				if(((StyleCell)cell).getTextIndent()!=0) {
					jsonGenerator.writeNumberField("ti", ((StyleCell)cell).getTextIndent());
				}
				if(((StyleCell)cell).getFormatter()!=null) {
					jsonGenerator.writeStringField("fm", ((StyleCell)cell).getFormatter());
				}
				if(((StyleCell)cell).getFont()!=null) {
					jsonGenerator.writeStringField("ft", ((StyleCell)cell).getFont());
				}
			}
		}
		jsonGenerator.writeEndObject();
	}

	/**
	 * Callers pass exactly one non-null argument: writeSheets passes only the sheet, and writeCell
	 * passes only the cell.
	 */
	protected void writeUserObject(ISheet sheet, Cell cell) throws IOException {
		boolean isCell = cell!=null;//判断是sheet的还是cell的
		if(isCell&&(cell.getUserObject()==null||cell.getUserObject().size()==0)) {
			return;//cell 下有userobject才保存
		}
		if(sheet!=null&&MapUtils.isEmpty(sheet.getUserObject())) {
			return;//sheet 下有userobject才保存
		}
		if(cell==null&&sheet==null) {
			//只有cell不为空 或者 sheet不为空
			return;
		}
		// 浮动 采用字节码
		if(isCell&&cell.isFloatCell()&&cell.getUserObject("scope")!=null) {
			jsonGenerator.writeStringField("ub", ObjectSerialUtil.toByteSerialized(cell.getUserObject()));
			return;
		}
		
		jsonGenerator.writeObjectFieldStart("ub");
		(isCell?cell.getUserObject():sheet.getUserObject()).forEach((k, v)->{
			try {
				// Each entry goes through the provider's default serializer, so values are written
				// with whatever serializer Jackson resolves for their type.
				serializerProvider.defaultSerializeField(k, v, jsonGenerator);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});
		jsonGenerator.writeEndObject();
	}

	protected void writeCellData(Cell cell) throws IOException {
		if (cell.getValue()!=null) {
			// 数值类型(vt 10/9)直接写数字，其余写 [类型, 文本]
			if(10==cell.getVariant().getVt()||9==cell.getVariant().getVt()) {
				jsonGenerator.writeNumberField("v", (BigDecimal)cell.getValue());
			}else {
				jsonGenerator.writeArrayFieldStart("v");
				jsonGenerator.writeNumber(cell.getVariant().getVt());
				jsonGenerator.writeString(cell.getVariant().toString());
				jsonGenerator.writeEndArray();
			}
		}
	}	
}

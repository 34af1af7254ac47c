/*
 * Holds the row and column offset ranges of one data area in a report sheet, with a float flag for
 * each axis, an area id and a list of selected dimension names. The constructors record the
 * starting ranges in oriRowOffset and oriColOffset, while the live offsets move through
 * adjustOffset and setOffset. hasFloatChange compares live spans with the original ones to tell
 * whether an area has grown. toString and fromString convert an instance to eight semicolon-joined
 * fields and back, with the dimension list stored as JSON in the last field.
 */
package kd.epm.emr.business.report.model;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.emr.common.template.Tuple;
import kd.epm.epbs.common.util.RangeModel;
import kd.epm.epbs.common.util.StringUtils;

/***
 *  数据区域信息
 *
 */
public class BlockInfo implements Serializable {

	private static final long serialVersionUID = 964143177225913597L;

	/**
	 * 行起止偏移量
	 */
	private int row_offset = 0;
	/**
	 * End of the row range; hasFloatChange treats end minus start as the span of the range.
	 */
	private int rowEnd_offset = 0;
	/**
	 * 列起止偏移量
	 */
	private int col_offset = 0;
	private int colEnd_offset = 0;
	/**
	 * 是否为行浮动
	 */
	private boolean isRowFloat;
	private boolean isColFloat;
	
	/**
	 * 区域id
	 *  areaRangeId
	 */
	private String areaRangeId;
	
	/**
	 * 最初的行列偏移量
	 */
	private Tuple<Integer,Integer> oriRowOffset;
	/**
	 * Set only by the constructors, with k as the start and v as the end. There is no setter, so
	 * these keep the first range while the live offsets move. They stay null after the no-argument
	 * constructor, and for the axis not chosen by the four-argument constructor.
	 */
	private Tuple<Integer,Integer> oriColOffset;
	
	/**
	 * Starts empty; setSelectDims or fromString replace it.
	 */
	private List<String> selectDims = new ArrayList<>(16);

	public BlockInfo(){}

	public BlockInfo(int row_offset,int rowEnd_offset,int col_offset,int colEnd_offset,boolean isRowFloat,boolean isColFloat,String areaRangeId){
		this.row_offset = row_offset;
		this.col_offset = col_offset;
		this.rowEnd_offset = rowEnd_offset;
		this.colEnd_offset = colEnd_offset;

		// The starting ranges are captured here so that hasFloatChange can later measure growth
		// against them.
		this.oriRowOffset = Tuple.newOne(row_offset,rowEnd_offset);
		this.oriColOffset = Tuple.newOne(col_offset,colEnd_offset);
		this.isRowFloat = isRowFloat;
		this.isColFloat = isColFloat;

		this.areaRangeId = areaRangeId;
	}

	/**
	 * isRow 为 true 时设置行偏移量，否则设置列偏移量
	 */
	public BlockInfo(int row_offset,int rowEnd_offset,boolean isFloat,boolean isRow){
		// When isRow is false, the parameters named row_offset and rowEnd_offset are stored as the
		// column range. The other axis keeps zero offsets, a false float flag and a null original
		// tuple.
		if(isRow){
			this.row_offset = row_offset;
			this.rowEnd_offset = rowEnd_offset;
			this.isRowFloat = isFloat;
			this.oriRowOffset = Tuple.newOne(row_offset,rowEnd_offset);
		}else{
			this.col_offset = row_offset;
			this.colEnd_offset = rowEnd_offset;
			this.isColFloat = isFloat;
			this.oriColOffset = Tuple.newOne(row_offset,rowEnd_offset);
		}
	}

	public int getRow_offset() {
		return row_offset;
	}

	public void setRow_offset(int row_offset) {
		this.row_offset = row_offset;
	}
	public int getCol_offset() {
		return col_offset;
	}

	public void setCol_offset(int col_offset) {
		this.col_offset = col_offset;
	}

	public int getRowEnd_offset() {
		return rowEnd_offset;
	}

	public void setRowEnd_offset(int rowEnd_offset) {
		this.rowEnd_offset = rowEnd_offset;
	}

	public int getColEnd_offset() {
		return colEnd_offset;
	}

	public void setColEnd_offset(int colEnd_offset) {
		this.colEnd_offset = colEnd_offset;
	}

	public boolean isRowFloat() {
		return isRowFloat;
	}

	public boolean isColFloat() {
		return isColFloat;
	}

	public Tuple<Integer, Integer> getOriRowOffset() {
		return oriRowOffset;
	}

	public Tuple<Integer, Integer> getOriColOffset() {
		return oriColOffset;
	}

	public List<String> getSelectDims() {
		return selectDims;
	}

	public void setSelectDims(List<String> selectDims) {
		this.selectDims = selectDims;
	}

	public String toString(){
		// Field order must match fromString. For example, rows 2–5, cols 1–3, row float, area "A1"
		// and dims ["x"] give 2;5;1;3;true;false;A1;["x"]. A null area id is written as the text
		// "null".
		return  String.join(";",""+row_offset,""+rowEnd_offset,""+col_offset,""+colEnd_offset,""+isRowFloat,""+isColFloat,areaRangeId,
				JSONObject.toJSONString(selectDims));
	}

	public int getStartOffset(boolean isRow){
		return isRow?getRow_offset():getCol_offset();
	}

	public String getAreaRangeId() {
		return areaRangeId;
	}

	public void setAreaRangeId(String areaRangeId) {
		this.areaRangeId = areaRangeId;
	}

	/**
	 * The end always moves by count, and the start moves too unless isEnd is set. For row 2–5 with
	 * count 3, isEnd false shifts the range to 5–8, while isEnd true grows it to 2–8. A count of
	 * zero changes nothing, and a negative count moves the bounds back.
	 */
	public void adjustOffset(int count,boolean isRow,boolean isEnd) {
		if(count == 0){
			return;
		}
		if(isRow){
			if(!isEnd){
				this.setRow_offset(this.getRow_offset() + count);
			}
			this.setRowEnd_offset(this.getRowEnd_offset() + count);
		}else{
			if(!isEnd){
				this.setCol_offset(this.getCol_offset() + count);
			}
			this.setColEnd_offset(this.getColEnd_offset() + count);
		}
	}

	/**
	 * Copies only the chosen axis from the other block; float flags and original ranges are left
	 * unchanged.
	 */
	public void setOffset(boolean isRow,BlockInfo blockInfo) {
		if(isRow){
			this.setRow_offset(blockInfo.getRow_offset());
			this.setRowEnd_offset(blockInfo.getRowEnd_offset());
		}else{
			this.setCol_offset(blockInfo.getCol_offset());
			this.setColEnd_offset(blockInfo.getColEnd_offset());
		}
	}

	public boolean hasFloatChange(boolean isRow) {
		if(isRow){
			// For example, an original range of 2–5 has a span of 3. A live range of 2–8 has a
			// span of 6, which is greater, so the result is true. An equal or smaller span gives
			// false.
			return this.getRowEnd_offset() - this.getRow_offset() > this.getOriRowOffset().v - this.getOriRowOffset().k;
		}else{
			return this.getColEnd_offset() - this.getCol_offset() > this.getOriColOffset().v - this.getOriColOffset().k;
		}
	}

	/**
	 * Takes rows and the row float flag from rBlockInfo, and columns and the column float flag
	 * from cBlockInfo. The result's original ranges are its merged ranges, and selectDims starts
	 * empty.
	 */
	public static BlockInfo mergeBlockInfo(BlockInfo rBlockInfo,BlockInfo cBlockInfo,String areaRangeId) {
		return new BlockInfo(rBlockInfo.getRow_offset(), rBlockInfo.getRowEnd_offset(), cBlockInfo.getCol_offset(),
				cBlockInfo.getColEnd_offset(), rBlockInfo.isRowFloat(), cBlockInfo.isColFloat(), areaRangeId);
	}

	/**
	 * Empty input, or a field count other than eight, yields a blank BlockInfo with zero offsets
	 * and null original ranges. A non-numeric offset throws NumberFormatException.
	 * Boolean.parseBoolean gives false for anything but "true", ignoring case.
	 */
	public static BlockInfo fromString(String json){
		if(StringUtils.isNotEmpty(json)){
			String[] split = json.split(";");
			if(split.length == 8) {
				BlockInfo blockInfo = new BlockInfo(Integer.parseInt(split[0]), Integer.parseInt(split[1]), Integer.parseInt(split[2]),
						Integer.parseInt(split[3]), Boolean.parseBoolean(split[4]), Boolean.parseBoolean(split[5]), split[6]);
				blockInfo.setSelectDims(JSONObject.parseObject(split[7],List.class));
				return blockInfo;
			}
		}
		return new BlockInfo();
	}

	public boolean isMatch(boolean isRowFloat,int index){

		// RangeModel takes the column bounds first and the row bounds second. For a row-float area
		// the index is checked against the columns; otherwise it is checked against the rows.
		RangeModel rangeModel = new RangeModel(this.getCol_offset(),this.getColEnd_offset(),this.getRow_offset(),this.getRowEnd_offset());
		return isRowFloat?rangeModel.isColInArea(index):rangeModel.isRowInArea(index);
	}
}

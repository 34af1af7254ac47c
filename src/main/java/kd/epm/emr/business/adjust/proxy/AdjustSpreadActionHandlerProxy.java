/*
 * Buffers spreadsheet edits for one spread control on a form and sends them to the client in
 * batches. Cell setters change the server-side sheet held by the sheet manager at once. Client
 * work waits in three places: an ordered queue of action models for styles, locks, freezes and
 * column width or visibility, and two maps of pending formulas and values keyed by cell position.
 * invokeCommands sends the action queue first, then formulas, then values, and empties each one.
 * It hands the sheet manager to an optional cache consumer only when the needInvoke flag is set,
 * which happens after formulas, values or a batch row insert. A sheet manager must be set before
 * any cell method runs, since those methods reach the sheet through it.
 */
package kd.epm.emr.business.adjust.proxy;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.epm.emr.business.spread.SpreadClientInvoker;
import kd.epm.emr.business.spread.SpreadEasyInvoker;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.model.SheetManager;
import kd.epm.emr.common.adjust.model.action.ActionModel;
import kd.epm.emr.common.adjust.model.action.BatchActionModel;
import kd.epm.emr.common.adjust.model.action.CommonActionModel;
import kd.epm.emr.common.adjust.model.action.RangeActionModel;
import kd.epm.emr.common.adjust.util.AdjustCommonUtil;
import kd.epm.emr.common.spread.domain.view.js.SpreadProperties;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.emr.common.spread.sheet.ISheet;
import kd.epm.epbs.common.util.ExcelUtils;
import kd.epm.epbs.common.util.MapInitHelper;
import kd.epm.epbs.common.util.Point;

public class AdjustSpreadActionHandlerProxy {
	/**
	 * Counter that is appended to a joinSingleCommonActionQuene key when that key is already
	 * queued, so a repeated call gets its own entry instead of replacing the earlier one.
	 */
	private int index = 0;
	private final String spreadkey;
	private final IFormView view;
	private ISheetManager spreadManager;

	/**
	 * Set when formulas or values were sent or rows were inserted; invokeCommands reads it to
	 * decide whether to call the cache consumer, then clears it.
	 */
	private boolean needInvoke = false;
	/**
	 * Insertion order decides the order in which client actions are sent. Keys are action signs,
	 * sometimes with properties or a counter appended, and several calls can merge into one model
	 * under the same key.
	 */
	private final Map<String,ActionModel> commonActionQuene = new LinkedHashMap<String, ActionModel>(50);
	/**
	 * Keyed by xy2Pos(col, row), so a later write to the same cell replaces the earlier one and
	 * only the last value is sent.
	 */
	private final Map<String,Object> toUpValueMap = new HashMap<String,Object>(60);
	private final Map<String,Object> toUpFormulaMap = new HashMap<String,Object>(60);
	private Consumer<ISheetManager> cacheConsumer;
	public AdjustSpreadActionHandlerProxy(IFormView view, String spreadkey) {
		// Leaves the sheet manager null; setSpreadManager must be called before any method that
		// reads or writes cells.
		this(view,null,spreadkey);
	}
	public AdjustSpreadActionHandlerProxy(IFormView view, SheetManager spreadManager, String spreadkey) {
		super();
		this.spreadkey = spreadkey;
		this.view = view;
		setSpreadManager(spreadManager);
	}
	
	public void setCacheConsumer(Consumer<ISheetManager> cacheConsumer) {
		this.cacheConsumer = cacheConsumer;
	}
	
	public void invokeCommands() {
		invokeCommands(Boolean.valueOf(true));
	}
	
	/**
	 * Action commands go first, then formulas, then values. Queued actions alone do not set
	 * needInvoke, so they never trigger the cache consumer.
	 */
	public void invokeCommands(Boolean needCache) {
		invokeCommonCommand();
		invokeUpdateCellCommand();
		if(isNeedInvoke()) {
			if(needCache && cacheConsumer != null) {
	            cacheConsumer.accept(getSpreadManager());
			}
			setNeedInvoke(false);
		}
	}
	
	public boolean isNeedInvoke() {
		return this.needInvoke;
	}
	
	private void invokeCommonCommand() {
        if (!commonActionQuene.isEmpty()) {
        	// Each model is sent under its own action sign, not the map key, because the key may
        	// carry appended properties or a counter.
        	commonActionQuene.forEach((actionSign,actionModel) -> 
        		SpreadClientInvoker.invokeMethod(getClientViewProxy(), actionModel.getActionSign(), getSpreadKey(), actionModel.createInstruction())
     		);
        	commonActionQuene.clear();
        }
	}
	private void invokeUpdateCellCommand() {
		if (!toUpFormulaMap.isEmpty()) {
			List<Map<String, Object>> toUpFormulas =
					toUpFormulaMap.entrySet().parallelStream().map(p -> {
						// The key was built from (col, row), so point.x is the column and point.y
						// is the row; they are passed as row, then column.
						Point point = ExcelUtils.pos2Point(p.getKey());
						return SpreadEasyInvoker.packedFormulaCellMap(point.y, point.x, p.getValue());
					}).collect(Collectors.toList());
			SpreadClientInvoker.invokeSetFormulaMethod(getClientViewProxy(), getSpreadKey(),  toUpFormulas);
			// Cleared right after sending so the next flush does not send the same formulas again.
			toUpFormulaMap.clear();
			this.setNeedInvoke(true);
		}
		if (!toUpValueMap.isEmpty()) {
			List<Map<String, Object>> toUpValues =
					toUpValueMap.entrySet().parallelStream().map(p -> {
						Point point = ExcelUtils.pos2Point(p.getKey()); // 因kdc的xy与数组的xy是反的,故此出按kdc为基础
						return SpreadEasyInvoker.packedUpdateCellMap(point.y, point.x, p.getValue());
					}).collect(Collectors.toList());
			SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), getSpreadKey(),  toUpValues);
			toUpValueMap.clear();
			this.setNeedInvoke(true);
		}
	}

	/**
	 * Pending commands are flushed first, without caching, so buffered edits reach the client
	 * while rows are still at their old positions. The client insert is then mirrored in the sheet
	 * model, and the flag is set so the next invokeCommands triggers the cache.
	 */
	public void invokeBatchInsertRow(int startrow, int count, boolean isBottomInsert){
		invokeCommands(Boolean.valueOf(false));
		SpreadClientInvoker.invokeBatchInsertRow(getClientViewProxy(), getSpreadKey(), startrow, count, isBottomInsert);
		// For example, startrow 5, count 2 and a bottom insert add two model rows from row 6,
		// across columns 0 to the sheet's max column count.
		getEffectSheet().insertRangeRows(0, getEffectSheet().getMaxColumnCount(), isBottomInsert ? startrow + 1 : startrow, count);// 底部插入则为startrow+1
		setNeedInvoke(true);
	}
	
	/**
	 * Reads from the server-side sheet, not the client, and returns null when there is no cell or
	 * no value. For an Integer, any parse failure gives null, so "12.5" gives null. A requested
	 * class with no conversion branch is cast directly, and Class.cast throws if the stored type
	 * differs.
	 */
	public <T> T getCellValue(int r, int c, Class<T> clazz) {
		Cell cell = getEffectSheet().getCell(r, c, false);
		if(cell == null) {
			return null;
		}
		Object value = cell.getValue();
		if(value == null) {
			return null;
		}else {			
			if (clazz == String.class) {
				value = value.toString();
			}else if (clazz == Integer.class) {
				try {					
					value = Integer.parseInt(value.toString());
				}catch(Throwable t) {
					value = null;
				}
			}else if (clazz == Double.class) {
				if(value instanceof BigDecimal) {
					value = ((BigDecimal) value).doubleValue();
				}else {
					value = AdjustCommonUtil.convertToDouble(value);
				}
			}else if (clazz == BigDecimal.class) {
				if(!(value instanceof BigDecimal)) {
					value = AdjustCommonUtil.convertToBigDecimal(value);
				}
			}
			return value == null ? null : clazz.cast(value);
		}
	}
	
	/**
	 * Changes the model cell now and queues the formula for the client, where a later formula for
	 * the same cell wins.
	 */
	public void setFormula(int r, int c, String formulaStr) {
		getEffectSheet().getCell(r, c).setFormula(formulaStr);
		this.toUpFormulaMap.put(ExcelUtils.xy2Pos(c, r), formulaStr);
	}

	public Cell setCellValue(Integer row, Integer col, Object value) {
		return setCellValue(row, col, value, Boolean.valueOf(false));
	}

	/**
	 * With isOnlyChangeFront true, the model is left as it is and only the client gets the value,
	 * a zero included. Otherwise a zero BigDecimal is turned into null in both the model and the
	 * queue. A null row or column returns null and queues nothing.
	 */
	public Cell setCellValue(Integer row, Integer col, Object newValue, Boolean isOnlyChangeFront) {
		if (row == null || col == null) {
			return null;
		}
		Cell selectCell = getEffectSheet().getCell(row, col);
		if (!isOnlyChangeFront.booleanValue()) {
			// compareTo treats 0.00 and 0 alike, where equals would not.
			if (((newValue instanceof BigDecimal)) && (BigDecimal.ZERO.compareTo((BigDecimal) newValue) == 0)) {
				newValue = null;
			}
			selectCell.setValue(newValue);
		}
		this.toUpValueMap.put(ExcelUtils.xy2Pos(col, row), newValue);

		return selectCell;
	}
	
	/**
	 * Style setters take (r, rc, c, cc); setCellStyle passes them on in the join order (r, c, rc,
	 * cc).
	 */
	public void setAlign(int r, int rc, int c, int cc, int horizontalAlign){
		setCellStyle(r, rc, c, cc, MapInitHelper.ofMap(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(), horizontalAlign));
	}
	
	public void setRangeFormat(int r, int rc, int c, int cc, String style){
		setCellStyle(r, rc, c, cc, MapInitHelper.ofMap(SpreadProperties.SetCellStyleMethod.FORMAT.k(), style));
	}
	
	public void setCellColorStyle(int r, int rc, int c, int cc, String bgColor){
		setCellStyle(r, rc, c, cc,  MapInitHelper.ofMap(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), bgColor));
	}
	
	/**
	 * Builds one border entry with the given colour and a "thin" line style, nested under the
	 * border key of the style map.
	 */
	public void setSpreadBorderColor(int r, int rc, int c, int cc, String bgColor){
		Map<String,Object> styleMap = new HashMap<>(16);
		ArrayList<Object> borderColor = new ArrayList<>(10);
		borderColor.add(bgColor);
		ArrayList<Object> borderStyle = new ArrayList<>(10);
		borderStyle.add("thin");
		HashMap<Object, Object> hash = new HashMap<>(16);
		hash.put(SpreadProperties.SetCellStyleMethod.BORDERCOLOR.k(), borderColor);
		hash.put(SpreadProperties.SetCellStyleMethod.BORDERSTYLE.k(), borderStyle);
		styleMap.put(SpreadProperties.SetCellStyleMethod.BORDER.k(), hash);
		setCellStyle(r, rc, c, cc, styleMap);
	}

	/**
	 * Every call with an equal style map, matched by its toString, adds its range to one child of
	 * the batch for this sign, so those ranges go out as a single instruction.
	 */
	public void setCellStyle(int r, int rc, int c, int cc, Map<String, Object> styleMap) {
		joinBatchRangeActionQuene(SpreadProperties.SetCellStyleMethod.SETCELLSTYLE.k(), r, c, rc, cc, MapInitHelper.ofMap(SpreadProperties.SetCellStyleMethod.STYLE.k(), styleMap));
	}

	public void setCellF7Style(int r, int c, int rc, int cc, int dst, int selectType) {
		// Unlike the style methods, this takes (r, c, rc, cc). Each distinct property set becomes
		// its own range action, placed straight in the queue and not in a batch.
		joinRangeActionQuene(SpreadProperties.SetF7TypeCellMethod.SETF7TYPECELL.k(), r, c, rc, cc, 
				MapInitHelper.ofMap(SpreadProperties.SetF7TypeCellMethod.DISPLAYSTYLE.k(), dst,
						            SpreadProperties.SetF7TypeCellMethod.SELECTTYPE.k(), selectType));
	}
	
	// 角标
	public void setCornerMark(int r, int c, int rc, int cc, boolean visible, String text, String bc, String fc, int[] pos){
		// Grouping uses the map's toString, in which the pos array appears by identity, so
		// equal-content arrays in separate calls land in separate children.
		joinBatchRangeActionQuene("setCornerMark", r, c, rc, cc, MapInitHelper.ofMap("vi",visible, 
				                                                          "text", text,
				                                                          "bc",bc,
				                                                          "fc",fc,
				                                                          "pos",pos));
	}

	// 单元格锁定解锁
	public void setCellLock(int r, int rc, int c, int cc){
		// Each distinct rectangle becomes one child of a single batch under the lock sign, and
		// repeating a rectangle adds no second child.
		Map<String, Object> properties = MapInitHelper.ofMap(SpreadProperties.LockCellMethod.R.k(),r,
                SpreadProperties.LockCellMethod.C.k(),c,
                SpreadProperties.LockCellMethod.RC.k(),rc,
                SpreadProperties.LockCellMethod.CC.k(),cc);
		joinBatchCommonActionQuene(SpreadProperties.LockCellMethod.LOACKCELL.k(), properties, null);
	}
	
	// 冻结表格
	public void setFrozenSheet(int r, int c, int tr, int tc, String flc, int si){
		Map<String, Object> features = new HashMap<String, Object>();
		features.put(SpreadProperties.SetFrozenSheetMethod.R.k(), r);
		features.put(SpreadProperties.SetFrozenSheetMethod.C.k(),c);
		features.put(SpreadProperties.SetFrozenSheetMethod.TR.k(),tr);
		features.put(SpreadProperties.SetFrozenSheetMethod.TC.k(),tc);
		features.put(SpreadProperties.SetFrozenSheetMethod.FLC.k(),flc);
		features.put(SpreadProperties.SetFrozenSheetMethod.SI.k(),si);
		// One action per call; a call with the same features as a queued one gets a counter
		// suffix, so both are kept.
		joinSingleCommonActionQuene(SpreadProperties.SetFrozenSheetMethod.FROZENSHEET.k(), features);
	}
	
	// 列宽
	public void setColumnWidth(int col, int width) {
		// Calls with the same width merge: setColumnWidth(2, 80) then setColumnWidth(5, 80) give
		// index [2, 5] with num 80. A different width gets its own entry.
		joinActionQuene(SpreadProperties.SetColumnsWidthMethod.SETCOLUMNSWIDTH.k()+"_"+width, actionModel -> {
			if(actionModel == null) {
				actionModel = new CommonActionModel(SpreadProperties.SetColumnsWidthMethod.SETCOLUMNSWIDTH.k());
				actionModel.addProperty("index", new int[] {col});
				actionModel.addProperty("num", width);
			}else {
				int[] nums = (int[])actionModel.getProperty("index");
				nums = Arrays.copyOf(nums, nums.length+1);
				nums[nums.length-1] = col;
				actionModel.addProperty("index", nums);
			}
			return actionModel;
		});
	}
	
	// 显示隐藏列
	public void setColumnVisible(int[] colArray, boolean visible) {
		// Grouped by the visible flag, with column arrays joined in call order: [1, 2] then [4]
		// give [1, 2, 4] under the true key. Duplicate columns are kept.
		joinActionQuene(SpreadProperties.SetColumnsVisible.SETCOLUMNSVISIBLE.k()+"_"+visible, actionModel -> {
			if(actionModel == null) {
				actionModel = new CommonActionModel(SpreadProperties.SetColumnsVisible.SETCOLUMNSVISIBLE.k());
				actionModel.addProperty(SpreadProperties.SetColumnsVisible.COLS.k(), colArray);
				actionModel.addProperty(SpreadProperties.SetColumnsVisible.VALUE.k(), visible);
			}else {
				int[] nums = (int[])actionModel.getProperty(SpreadProperties.SetColumnsVisible.COLS.k());
				int[] newNums = Arrays.copyOf(nums, nums.length+colArray.length);
				System.arraycopy(colArray, 0, newNums, nums.length, colArray.length);
				actionModel.addProperty(SpreadProperties.SetColumnsVisible.COLS.k(), newNums);
			}
			return actionModel;
		});
	}
	
	public ISheetManager getSpreadManager() {
		return this.spreadManager;
	}

	public IFormView getView() {
		return this.view;
	}

	public void setNeedInvoke(boolean needInvoke) {
		this.needInvoke = needInvoke;
	}

	public IClientViewProxy getClientViewProxy() {
		// Looked up from the form view on every call, not stored.
		return getView().getService(IClientViewProxy.class);
	}

	private ISheet getEffectSheet() {
		return this.getSpreadManager().getSheet();
	}
	
	public final void setSpreadManager(ISheetManager spreadManager) {
		this.spreadManager = spreadManager;
	}

	/**
	 * The function gets the queued model, or null if there is none, and returns the model to
	 * store. If it returns null the queue is left unchanged, and putting an existing key back
	 * keeps its place in the order.
	 */
	private void joinActionQuene(String actionSign, Function<ActionModel,ActionModel> function) {
		ActionModel actionModel = function.apply(commonActionQuene.get(actionSign));
		if(actionModel != null) {
			commonActionQuene.put(actionSign,actionModel);
		}
	}
	
	private void joinSingleCommonActionQuene(String actionSign, Map<String,Object> properties) {
		// Uses the map's toString, so a different key order or value in the property map gives a
		// new entry.
		String specialKey = actionSign+"_"+properties;
		if(commonActionQuene.containsKey(specialKey)) {
			specialKey += "_"+(index++);
		}
		CommonActionModel commonActionModel = new CommonActionModel(actionSign);
		commonActionModel.setProperties(properties);
		commonActionQuene.put(specialKey, commonActionModel);
	}
	
	private void joinBatchCommonActionQuene(String actionSign, Map<String,Object> properties, Consumer<ActionModel> func) {
		// One batch per action sign holds every child; children are told apart by the sign plus
		// their properties.
		BatchActionModel batchActionModel = (BatchActionModel) commonActionQuene.computeIfAbsent(actionSign, a -> new BatchActionModel(actionSign));
		String specialKey = actionSign+"_"+properties;
		CommonActionModel childActionModel = (CommonActionModel) batchActionModel.searchActionBySign(specialKey);
		if(childActionModel == null) {
			childActionModel = new CommonActionModel(specialKey);
			childActionModel.setProperties(properties);
			batchActionModel.addSingleAction(childActionModel);
		}
		if(func != null) {
			func.accept(childActionModel);
		}
	}

	private void joinBatchRangeActionQuene(String actionSign, int r, int c, int rc, int cc, Map<String, Object> properties) {
		BatchActionModel batchActionModel = (BatchActionModel) commonActionQuene.computeIfAbsent(actionSign,a -> new BatchActionModel(actionSign));
		// The child key is the property map alone, since the batch is already scoped by the action
		// sign.
		String specialKey = properties.toString();
		RangeActionModel childActionModel = batchActionModel.searchRangeActionBySign(specialKey);
		if(childActionModel == null) {
			childActionModel = new RangeActionModel(specialKey);
			childActionModel.setProperties(properties);
			batchActionModel.addSingleAction(childActionModel);
		}
		childActionModel.addRange(r, c, rc, cc);
	}
	
	private void joinRangeActionQuene(String actionSign, int r, int c, int rc, int cc, Map<String,Object> properties) {
		joinRangeActionQuene(actionSign, SpreadProperties.SetCellStyleMethod.RANGE.k(), r, c, rc, cc, properties);
	}
	
    private void joinRangeActionQuene(String actionSign, String rangeKey, int r, int c, int rc, int cc, Map<String,Object> properties) {
		// Calls with equal sign, range key and properties share one range action and add their
		// rectangles to it.
		String specialKey = actionSign+"_"+rangeKey+"_"+properties;
		RangeActionModel rangeActionModel = (RangeActionModel) commonActionQuene.computeIfAbsent(specialKey,a -> new RangeActionModel(actionSign,rangeKey).setProperties(properties));
		rangeActionModel.addRange(r, c, rc, cc);
	}
	

	public String getSpreadKey() {
		return this.spreadkey;
	}

}

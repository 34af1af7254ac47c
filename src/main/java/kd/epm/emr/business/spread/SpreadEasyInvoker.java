/*
 * Wraps calls to a spreadsheet control on a client view, turning cell coordinates, styles, values
 * and menu items into the parameter maps the control methods take. Each instance is bound to one
 * view and one control key. When batch mode is off, a call goes out at once through
 * SpreadClientInvoker. When it is on, the payload is merged into an ordered queue keyed by client
 * method name, and startToInvoke later sends one call per queue entry in first-insertion order and
 * then empties the queue. Some operations, such as freezing, hyperlinks, toolbar locking and row
 * or column deletion, are always sent at once. The F7 and lock helpers walk a sheet manager's data
 * areas and float ranges and feed them into the queued lock and F7 calls.
 */
package kd.epm.emr.business.spread;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

import kd.bos.form.IClientViewProxy;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.areasetting.IFloatInfo;
import kd.epm.emr.common.report.CellColorRange;
import kd.epm.emr.common.spread.domain.view.js.SpreadProperties;
import kd.epm.emr.common.spread.domain.view.js.SpreadProperties.AddContextMenuItemsMethod;
import kd.epm.emr.common.spread.domain.view.js.SpreadProperties.AutoFitColumns;
import kd.epm.emr.common.spread.domain.view.js.SpreadProperties.CallBackActionMethod;
import kd.epm.emr.common.spread.domain.view.js.SpreadProperties.ClearCellsStyleMethod;
import kd.epm.emr.common.spread.domain.view.js.SpreadProperties.GetRangeValues;
import kd.epm.emr.common.spread.domain.view.js.SpreadProperties.HideRow;
import kd.epm.emr.common.spread.domain.view.js.SpreadProperties.LockCellMethod;
import kd.epm.emr.common.spread.domain.view.js.SpreadProperties.LockToolbarItemsMethod;
import kd.epm.emr.common.spread.domain.view.js.SpreadProperties.P;
import kd.epm.emr.common.spread.domain.view.js.SpreadProperties.ResetCellMethod;
import kd.epm.emr.common.spread.domain.view.js.SpreadProperties.SetCellStyleMethod;
import kd.epm.emr.common.spread.domain.view.js.SpreadProperties.SetColumnsVisible;
import kd.epm.emr.common.spread.domain.view.js.SpreadProperties.SetColumnsWidthMethod;
import kd.epm.emr.common.spread.domain.view.js.SpreadProperties.SetF7TypeCellMethod;
import kd.epm.emr.common.spread.domain.view.js.SpreadProperties.SetFormulaMethod;
import kd.epm.emr.common.spread.domain.view.js.SpreadProperties.SetFrozenSheetMethod;
import kd.epm.emr.common.spread.domain.view.js.SpreadProperties.SetRowsHeightMethod;
import kd.epm.emr.common.spread.domain.view.js.SpreadProperties.SetRowsVisible;
import kd.epm.emr.common.spread.domain.view.js.SpreadProperties.SetSpanMethod;
import kd.epm.emr.common.spread.domain.view.js.SpreadProperties.SetWorkSheetOptions;
import kd.epm.emr.common.spread.domain.view.js.SpreadProperties.ToolbarItemNamesEnum;
import kd.epm.emr.common.spread.domain.view.js.SpreadProperties.UnlockCellMethod;
import kd.epm.emr.common.spread.domain.view.js.SpreadProperties.UpdataValueMethod;
import kd.epm.emr.common.spread.domain.view.js.SpreadProperties.setHyperLinkCellMethod;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.emr.common.spread.sheet.ISheet;
import kd.epm.emr.common.template.Tuple;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.ICell;
import kd.epm.epbs.common.util.MapInitHelper;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.RangeModel;

public class SpreadEasyInvoker {

    /**
     * Client view proxy that receives every control-method call made through this instance.
     */
    private IClientViewProxy view;
    /**
     * Key of the spreadsheet control, passed as the target of every call.
     */
    private String spreadKey;
    /**
     * Batch queue. Keys are client method names, sometimes with a suffix (width, height or F7
     * settings) so that different parameter groups get separate entries; values are the
     * accumulated payloads. Because it is a LinkedHashMap, re-putting a merged payload under an
     * existing key keeps that key's original position, so flush order follows the first call of
     * each kind.
     */
    private LinkedHashMap<String,Object> orderlist;
    /**
     * False by default, which sends calls straight to the client; when true, the queueing methods
     * merge into orderlist until startToInvoke.
     */
    private boolean isBatch;


    /**
     * Starts with an empty queue and batch mode off.
     */
    public SpreadEasyInvoker(IClientViewProxy view,String spreadKey)
    {
        this.spreadKey=spreadKey;
        this.view = view;
        orderlist  = new LinkedHashMap<>();

    }

    /**
     * Switching batch off neither flushes nor clears the queue; entries already queued wait for
     * startToInvoke.
     */
    public void setBatch(boolean batch) {
        isBatch = batch;
    }

    /**
     * Flushes the queue with one client call per entry, in first-insertion order. Keys with
     * suffixes are matched with contains and sent under the bare method name; for example, a
     * column-width entry queued for width 80 goes out under SETCOLUMNSWIDTH's plain name with its
     * index/num map.
     */
    public void startToInvoke() {
        Set<Map.Entry<String, Object>> set = orderlist.entrySet();
        for (Map.Entry<String, Object> s : set) {
            String key = s.getKey();
            // contains is needed because setF7TypeCell appends selectType and display style to
            // this key.
            if (key.contains(SetF7TypeCellMethod.SETF7TYPECELL.k())) {
                view.invokeControlMethod(spreadKey, SetF7TypeCellMethod.SETF7TYPECELL.k(), new Object[]{s.getValue()});
            } else if (key.contains(SetRowsHeightMethod.SETROWSHEIGHT.k())) {
                view.invokeControlMethod(spreadKey, SetRowsHeightMethod.SETROWSHEIGHT.k(), new Object[]{s.getValue()});
            } else if (key.contains(SetColumnsWidthMethod.SETCOLUMNSWIDTH.k())) {
                view.invokeControlMethod(spreadKey, SetColumnsWidthMethod.SETCOLUMNSWIDTH.k(), new Object[]{s.getValue()});
            } else if (AddContextMenuItemsMethod.ADDCONTENTMENUITEMS.k().equalsIgnoreCase(key)) {
                view.invokeControlMethod(spreadKey, AddContextMenuItemsMethod.ADDCONTENTMENUITEMS.k(),
                        new Object[]{
                                MapInitHelper.ofMap(
                                        AddContextMenuItemsMethod.CALLBACK.k(), "invokeAction",
                                        AddContextMenuItemsMethod.ITEMS.k(),
                                        s.getValue()
                                )
                        });
            } else if (key.contains(ResetCellMethod.RESETCELL.k())) {
                // Reset entries hold a bare list of ranges; that list is wrapped in a map under
                // the reset range key before sending.
                view.invokeControlMethod(spreadKey,key,new Object[]{MapInitHelper.ofMap(ResetCellMethod.RANGE.k(),s.getValue())});
            } else if(UpdataValueMethod.UPDATAVALUE.k().equals(key)){
                view.invokeControlMethod(spreadKey,key,new Object[]{s.getValue()});
            } else {
                // Every other entry (spans, styles, locks, unlocks, clears, formulas, cell tags)
                // is sent with its key as the method name and the queued payload as its only
                // argument.
                view.invokeControlMethod(spreadKey, key, new Object[]{s.getValue()});
            }
        }
        // If any call above throws, this clear is not reached and the entries stay queued; after a
        // normal flush, a second flush makes no calls.
        orderlist.clear();
    }

    /**
     * Turns each color range into a range map from its r, c, rc and cc; an empty input gives an
     * empty list.
     */
    public List<Map<String, Object>> transToCellMaps(List<CellColorRange> cellLockList) {
        List<Map<String, Object>> cells = new ArrayList<>(16);
        for (CellColorRange range : cellLockList) {
            cells.add(packRangeFeature(range.getR(), range.getC(), range.getRc(), range.getCc()));
        }
        return cells;
    }

    /**
     * Appends one submenu item map to the caller's list, which can then be handed to
     * addContextMenuItemAndSubMenu as its submenu.
     */
    public static void addContextSubMenuItem(String itemName, String itemText, String[] workArea, List<Map<String, Object>> subMenuItems) {
        Map<String, Object> subMenuItem = new HashMap<>(16);
        subMenuItem.put(AddContextMenuItemsMethod.NAME.k(), itemName);
        subMenuItem.put(AddContextMenuItemsMethod.TEXT.k(), itemText);
        subMenuItem.put(AddContextMenuItemsMethod.WORKAREA.k(), workArea);
        subMenuItems.add(subMenuItem);
    }

    /**
     * Returns the live queue, not a copy, so whatever a caller adds or removes is exactly what
     * startToInvoke sends.
     */
    public Map<String, Object> getOrderlist() {
        return orderlist;
    }

    /**
     * Sent at once even when batch mode is on.
     */
    public void setSingleSpan(int r, int c, int rc, int cc) {
        SpreadClientInvoker.invokeSetSpanMethod(view, spreadKey, packedStyleCellMap(getSingleRanges(r, c, rc, cc), null));
    }

    /**
     * Wraps one range in a mutable list; setSpan and resetCellStyle later append further ranges to
     * this same list.
     */
    public static List<Map<String, Object>> getSingleRanges(int r, int c, int rc, int cc) {
        List<Map<String, Object>> cells = new ArrayList<>(10);
        cells.add(packRangeFeature(r, c, rc, cc));
        return cells;
    }

    public void clearRangeCellsValue(int r, int c, int rc, int cc) {
        // Delegates with clear type 3, so it is queued or sent exactly as clearCellsStyle decides.
        this.clearCellsStyle(r, c, rc, cc, 3);
    }

    public void clearCellsStyle(int r, int c, int rc, int cc, int type) {
        // One map holds the range and the type; in batch mode these maps accumulate in a single
        // list under the clear-style key.
        Map<String, Object> map = MapInitHelper.ofMap(GetRangeValues.R.k(), r, GetRangeValues.C.k(), c,
                GetRangeValues.RC.k(), rc, GetRangeValues.CC.k(), cc, "type", type
        );
        if (isBatch) {
            List<Map<String, Object>> oldMapList = (List<Map<String, Object>>) orderlist.get(ClearCellsStyleMethod.CLEARCELLSSTYLE.k());
            if (oldMapList == null) {
                oldMapList = new ArrayList<>(16);
            }
            oldMapList.add(map);
            orderlist.put(ClearCellsStyleMethod.CLEARCELLSSTYLE.k(), oldMapList);
        } else {
            SpreadClientInvoker.clearCellsStyle(view, spreadKey, Collections.singletonList(map));
        }
    }


    public void setSpan(int r, int c, int rc, int cc) {
        // In batch mode the first call stores the whole features map, and later calls append their
        // range to that map's range list, so all spans go out in one call; for example, spans
        // (0,0,1,2) and (3,0,1,2) flush as one map holding two ranges.
        Map<String, Object> features = packedStyleCellMap(getSingleRanges(r, c, rc, cc), null);
        if (isBatch) {
            Map<String, Object> oldparam = (Map<String, Object>) orderlist.get(SetSpanMethod.SETSPAN.k());
            if (oldparam == null) {
                oldparam = features;
            } else {
                List<Map<String, Object>> rm = (List<Map<String, Object>>) oldparam.get(SetSpanMethod.RANGE.k());
                rm.add(packRangeFeature(r, c, rc, cc));
            }
            orderlist.put(SetSpanMethod.SETSPAN.k(), oldparam);
        } else {
            SpreadClientInvoker.invokeSetSpanMethod(view, spreadKey, features);
        }
    }

    public void updataValue(int r, int c, Object value, boolean isDic) {
        // Each value becomes an r/c/v map; batch calls gather these in one list under the update
        // key, while immediate calls send a one-element list.
        if (isBatch) {
            List<Map<String, Object>> oldparam = (List<Map<String, Object>>) orderlist.get(UpdataValueMethod.UPDATAVALUE.k());
            if (oldparam == null) {
                oldparam = new ArrayList<>();
            }
            oldparam.add(packedUpdateCellMap(r,c,value));
            orderlist.put(UpdataValueMethod.UPDATAVALUE.k(), oldparam);
        } else {
            List<Map<String, Object>> cellValues = new ArrayList<>();
            cellValues.add(packedUpdateCellMap(r,c,value));
            SpreadClientInvoker.invokeUpdataValueMethod(view, spreadKey, cellValues);
        }
    }

    public void updataValue(int r, int c, Object value) {
        boolean isDic = false;
        updataValue(r, c, value, isDic);
    }

    public void updataValue(ICell cell, Object value) {
        // Takes the row and column from the cell and goes through the same batch or immediate
        // path.
        updataValue(cell.getRow(), cell.getCol(), value);
    }


    public void setFormula(int r, int c, Object value) {
        // Same pattern as updataValue, but the map carries the value under the formula key instead
        // of the value key.
        Map<String, Object> valMap = packedFormulaCellMap(r,c,value);
        if (isBatch) {
            List<Map<String, Object>> oldparam = (List<Map<String, Object>>) orderlist.get(SetFormulaMethod.SETFORMULA.k());
            if (oldparam == null) {
                oldparam = new ArrayList<>();
            }
            oldparam.add(valMap);
            orderlist.put(SetFormulaMethod.SETFORMULA.k(), oldparam);
        } else {
            List<Map<String, Object>> cellValues = new ArrayList<>();
            cellValues.add(valMap);
            SpreadClientInvoker.invokeSetFormulaMethod(view, spreadKey, cellValues);
        }

    }

    public void setF7TypeCell(int r, int c, int rc, int cc, int selectType, int dst) {
        Map<String, Object> feature = packRangeFeature(r, c, rc, cc);
        Map<String, Object> features;
        List<Map<String, Object>> items;
        // The key joins the method name with selectType and dst, so ranges sharing both settings
        // merge into one payload while other combinations get their own entry; for example,
        // selectType 0 and dst 0 give the suffix "00".
        String key = SetF7TypeCellMethod.SETF7TYPECELL.k() + selectType + dst;
        if (isBatch) {
            features = (Map<String, Object>) orderlist.get(key);
            items = new ArrayList<>();
            if (features != null) {
                // Reuses the stored list, so the add below extends the queued payload in place.
                items = (List) features.get(SetF7TypeCellMethod.RANGE.k());
            } else {
                features = new HashMap<>();
            }
        } else {
            features = new HashMap<>();
            items = new ArrayList<>();
        }
        items.add(feature);
        features.put(SetF7TypeCellMethod.RANGE.k(), items);
        // Rewritten on every call with the same values already encoded in the key.
        features.put(SetF7TypeCellMethod.SELECTTYPE.k(), selectType);
        features.put(SetF7TypeCellMethod.DISPLAYSTYLE.k(), dst);
        if (isBatch) {
            orderlist.put(key, features);
        } else {
            SpreadClientInvoker.invokeSetF7TypeCellMethod(view, spreadKey, features);
        }
    }

    public void lockCell(int r, int c, int rc, int cc) {
        List<Map<String, Object>> cells;
        Map<String, Object> cell = packRangeFeature(r, c, rc, cc);
        // Batch calls gather every locked range under one key; immediate calls send a single-range
        // list.
        if (isBatch) {
            cells = (List<Map<String, Object>>) orderlist.get(LockCellMethod.LOACKCELL.k());
            if (cells == null) {
                cells = new ArrayList<>();
            }
            cells.add(cell);
            orderlist.put(LockCellMethod.LOACKCELL.k(), cells);
        } else {
            cells = new ArrayList<>();
            cells.add(cell);
            SpreadClientInvoker.invokeLockCellMethod(view, spreadKey, cells);
        }
    }

    public void lockCell(List<Map<String, Object>> cells) {
        // An empty list is ignored entirely, so no empty lock call is ever sent or queued.
        if (!cells.isEmpty()) {
            if (isBatch) {
                List<Map<String, Object>> list = (List<Map<String, Object>>) orderlist.get(LockCellMethod.LOACKCELL.k());
                if (list == null) {
                    list = new ArrayList<>(16);
                }
                list.addAll(cells);
                orderlist.put(LockCellMethod.LOACKCELL.k(), list);
            } else {
                SpreadClientInvoker.invokeLockCellMethod(view, spreadKey, cells);
            }
        }
    }

    public void unlockCell(int r, int c, int rc, int cc) {
        // Mirrors lockCell, using the unlock key and the unlock client method.
        Map<String, Object> cell = packRangeFeature(r, c, rc, cc);
        List<Map<String, Object>> cells ;
        if (isBatch) {
            cells = (List<Map<String, Object>>) orderlist.get(UnlockCellMethod.UNLOACKCELL.k());
            if (cells == null) {
                cells = new ArrayList<>();
            }
            cells.add(cell);
            orderlist.put(UnlockCellMethod.UNLOACKCELL.k(), cells);
        } else {
            cells = new ArrayList<>();
            cells.add(cell);
            SpreadClientInvoker.invokeUnLockCellMethod(view, spreadKey, cells);
        }
    }

    //列索引:cc
    //列宽:wth
    public void setColumnsWidth(int cc, int wth) {
        // One key per width groups all columns given that width; for example, columns 2 then 5 at
        // width 80 queue as one map with index [2, 5] and num 80.
        String key = SetColumnsWidthMethod.SETCOLUMNSWIDTH.k() + wth;
        Map<String, Object> map;
        List<Integer> cols;
        if (isBatch) {
            map = (Map<String, Object>) orderlist.get(key);
            cols = new ArrayList<>();
            if (map != null) {
                // The stored index list is extended in place by the add below.
                cols = (List<Integer>) map.get(SetColumnsWidthMethod.INDEX.k());
            } else {
                map = new HashMap<>();
            }
        } else {
            map = new HashMap<>();
            cols = new ArrayList<>();
        }
        cols.add(cc);
        fillIndexAndNum(map, wth, cols);
        if (isBatch) {
            orderlist.put(key, map);
        } else {
            SpreadClientInvoker.invokeSetColumsWidthMethod(view, spreadKey, map);
        }
    }

    /**
     * Shared by the column-width and row-height builders; it writes the index list and the size
     * under the column-width method's index and num keys.
     */
    private void fillIndexAndNum(Map<String, Object> map, int wth, Object indexs) {
        map.put(SetColumnsWidthMethod.INDEX.k(), indexs);
        map.put(SetColumnsWidthMethod.NUM.k(), wth);
    }

    public void setColumnsWidth(List<Integer> colIndexs, int wth) {
        // Batch mode copies the given indexes into the queued list, while immediate mode hands the
        // caller's own list to the client call.
        if (isBatch) {
            String key = SetColumnsWidthMethod.SETCOLUMNSWIDTH.k() + wth;
            Map<String, Object> map = (Map<String, Object>) orderlist.get(key);
            List<Integer> oldcColindex = new ArrayList<>();
            if (map != null) {
                oldcColindex = (List<Integer>) map.get(SetColumnsWidthMethod.INDEX.k());
            } else {
                map = new HashMap<>();
            }
            oldcColindex.addAll(colIndexs);
            fillIndexAndNum(map, wth, oldcColindex);
            orderlist.put(key, map);
        } else {
            Map<String, Object> map = new HashMap<>();
            fillIndexAndNum(map, wth, colIndexs);
            SpreadClientInvoker.invokeSetColumsWidthMethod(view, spreadKey, map);
        }
    }

    public void setColsAutoFit(List<Integer> cols){
        // Always immediate; the list is sent under the auto-fit column key.
        Map<String, List<Integer>> paras = new HashMap<>();
        paras.put(AutoFitColumns.C.k(), cols);
        SpreadClientInvoker.invokeAutoFitColumns(view, spreadKey, paras);
    }

    public void setRowsHeight(List<Integer> rowIndexs, int rowHeight) {
        // Batch entries are keyed by the row height, so each height gets its own queue entry;
        // immediate mode passes the caller's list directly.
        if (isBatch) {
            String key = SetRowsHeightMethod.SETROWSHEIGHT.k() + rowHeight;
            Map<String, Object> map = (Map<String, Object>) orderlist.get(key);
            List<Integer> oldIndexs = new ArrayList<>(16);
            if (map != null) {
                oldIndexs = (List<Integer>) map.get(SetRowsHeightMethod.INDEX.k());
            } else {
                map = new HashMap<>(16);
            }
            oldIndexs.addAll(rowIndexs);
            fillIndexAndNum(map, rowHeight, oldIndexs);
            orderlist.put(key, map);
        } else {
            Map<String, Object> map = new HashMap<>(16);
            fillIndexAndNum(map, rowHeight, rowIndexs);
            SpreadClientInvoker.invokeSetRowsHeightMethod(view, spreadKey, map);
        }
    }

    /**
     * 设置冻结
     * @param r 获取焦点
     * @param c
     * @param tr  可见区域
     * @param tc
     * @param flc  行列标识
     * @param si  sheet索引
     */
    public void setFrozenSheet(int r, int c, int tr, int tc, String flc, int si) {
        // Always sent immediately; all six values go into one features map.
        Map<String, Object> features = new HashMap<>();
        features.put(SetFrozenSheetMethod.R.k(), r);
        features.put(SetFrozenSheetMethod.C.k(), c);
        features.put(SetFrozenSheetMethod.TR.k(), tr);
        features.put(SetFrozenSheetMethod.TC.k(), tc);
        features.put(SetFrozenSheetMethod.FLC.k(), flc);
        features.put(SetFrozenSheetMethod.SI.k(), si);
        SpreadClientInvoker.invokeSetFrozenSheetMethod(view, spreadKey, features);
    }

    public void setStyle(int r, int c, int rc, int cc, Map<String, Object> styleMap) {
        Map<String, Object> features = packedStyleCellMap(getSingleRanges(r, c, rc, cc), styleMap);
        // In batch mode each call adds its own features map (ranges plus style) to a list; the
        // list is put into the queue only when first created, because later adds mutate it in
        // place.
        if (isBatch) {
            List<Map<String, Object>> list = (List<Map<String, Object>>) orderlist.get(SetCellStyleMethod.SETCELLSTYLE.k());
            if (list == null) {
                list = new ArrayList<>(16);
                orderlist.put(SetCellStyleMethod.SETCELLSTYLE.k(), list);
            }
            list.add(features);
        } else {
            SpreadClientInvoker.invokeSetCellStyleMethod(view, spreadKey, Lists.newArrayList(features));
        }
    }

    public void setStyle(List<Map<String, Object>> rangeList, Map<String, Object> styleMap) {
        // Same as the single-range form, for several ranges sharing one style.
        Map<String, Object> features = packedStyleCellMap(rangeList, styleMap);
        if (isBatch) {
            List<Map<String, Object>> list = (List<Map<String, Object>>) orderlist.get(SetCellStyleMethod.SETCELLSTYLE.k());
            if (list == null) {
                list = new ArrayList<>(16);
                orderlist.put(SetCellStyleMethod.SETCELLSTYLE.k(), list);
            }
            list.add(features);
        } else {
            SpreadClientInvoker.invokeSetCellStyleMethod(view, spreadKey, Lists.newArrayList(features));
        }
    }

    public static Map<String, Object> packedUpdateCellMap(int r, int c, Object value) {
        // Builds a map of row, column and value.
        return packedCellMap(r, c, value, false);
    }

    public static Map<String, Object> packedFormulaCellMap(int r, int c, Object value) {
        // Builds a map of row, column and formula.
        return packedCellMap(r, c, value, true);
    }

    private static Map<String, Object> packedCellMap(int r, int c, Object val, boolean isFormula){
        // Always holds r and c, plus either the formula key or the value key depending on
        // isFormula.
        return MapInitHelper.ofMap(UpdataValueMethod.R.k(), r,
                SpreadProperties.UpdataValueMethod.C.k(), c,
                isFormula?SpreadProperties.SetFormulaMethod.F.k():SpreadProperties.UpdataValueMethod.V.k(), val);
    }

    public static Map<String, Object> packedStyleCellMap(List<Map<String, Object>> rangeList, Map<String, Object> styleMap) {
        // The range list is stored as given, not copied; the style entry is added only when
        // MapUtils reports styleMap non-empty, so callers passing null get a map with ranges only.
        Map<String, Object> features = new HashMap<>(16);
        features.put(SetCellStyleMethod.RANGE.k(), rangeList);
        if (MapUtils.isNotEmpty(styleMap)) {
            features.put(SetCellStyleMethod.STYLE.k(), styleMap);
        }
        return features;
    }

    public static Map<String, Object> packRangeFeature(int r, int c, int rc, int cc) {
        // r and c are the start row and column, rc and cc the row and column counts, matching
        // callers that pass y start, x start, row size and column size.
        return MapInitHelper.ofMap(
                GetRangeValues.R.k(), r, GetRangeValues.C.k(), c, GetRangeValues.RC.k(), rc, GetRangeValues.CC.k(), cc
        );
    }

    public  Map<String, Object> packedMenuItemMap(String itemName, String itemText, String[] workArea) {
        // Builds a menu item map of name, text and work area; uses no instance state.
        return MapInitHelper.ofMap(
                AddContextMenuItemsMethod.NAME.k(), itemName, AddContextMenuItemsMethod.TEXT.k(), itemText,
                AddContextMenuItemsMethod.WORKAREA.k(), workArea

        );
    }

    public static void setColumnVisble(IClientViewProxy view, String spreadKey, int[] colArray, boolean isVisible) {
        // Static and immediate: shows or hides the given columns on whatever view and control key
        // are passed in.
        Map<String, Object> features = new HashMap<>();
        features.put(SetColumnsVisible.COLS.k(), colArray);
        features.put(SetColumnsVisible.VALUE.k(), isVisible);
        SpreadClientInvoker.invokeSetColumnsVisibleMethod(view, spreadKey, features);
    }

    public static void setRowsVisble(IClientViewProxy view, String spreadKey, int[] rowArray, boolean isVisible) {
        // Static and immediate: shows or hides the given rows on the passed view and control key.
        Map<String, Object> features = new HashMap<>();
        features.put(SetRowsVisible.ROWS.k(), rowArray);
        features.put(SetRowsVisible.VALUE.k(), isVisible);
        SpreadClientInvoker.invokeSetRowsVisibleMethod(view, spreadKey, features);
    }

    public void setWorksheetOptions(String optionkey, Object optionValue) {
        // Sends one option as a single-entry map nested under OPTIONS, inside a one-element list.
        Map<String, Object> workSheetOptions = new HashMap<>();
        Map<String, Object> options = new HashMap<>();
        options.put(optionkey, optionValue);
        workSheetOptions.put(SetWorkSheetOptions.OPTIONS.k(), options);
        SpreadClientInvoker.invokeSetWorksheetOptions(view, spreadKey, Lists.newArrayList(workSheetOptions));
    }

    public void addContextMenuItem(String itemName, String itemText, String[] workArea) {
        // Batch items collect in a bare list that startToInvoke wraps with the invokeAction
        // callback; immediate calls build that wrapper here.
        Map<String, Object> item = packedMenuItemMap(itemName, itemText, workArea);
        List<Map<String, Object>> list;
        if (isBatch) {
            list = (List<Map<String, Object>>) orderlist.get(AddContextMenuItemsMethod.ADDCONTENTMENUITEMS.k());
            if (list == null) {
                list = new ArrayList<>(16);
            }
            list.add(item);
            orderlist.put(AddContextMenuItemsMethod.ADDCONTENTMENUITEMS.k(), list);
        } else {
            List<Map<String, Object>> items = new ArrayList<>(16);
            items.add(item);
            Map<String, Object> features = new HashMap<>();
            features.put(AddContextMenuItemsMethod.CALLBACK.k(), "invokeAction");
            features.put(AddContextMenuItemsMethod.ITEMS.k(), items);
            SpreadClientInvoker.addContextMenuItemsMethod(view, spreadKey, features);
        }
    }

    public void addContextMenuItemAndSubMenu(String itemName, String itemText, String[] workArea, List<Map<String, Object>> subMenuItems) {
        // Same as addContextMenuItem with the submenu list attached under SUBMENU; that list is
        // referenced, not copied.
        Map<String, Object> item = packedMenuItemMap(itemName, itemText, workArea);
        item.put(AddContextMenuItemsMethod.SUBMENU.k(), subMenuItems);
        List<Map<String, Object>> list;
        if (isBatch) {
            list = (List<Map<String, Object>>) orderlist.get(AddContextMenuItemsMethod.ADDCONTENTMENUITEMS.k());
            if (list == null) {
                list = new ArrayList<>(16);
            }
            list.add(item);
            orderlist.put(AddContextMenuItemsMethod.ADDCONTENTMENUITEMS.k(), list);
        } else {
            List<Map<String, Object>> items = new ArrayList<>(16);
            items.add(item);
            Map<String, Object> features = new HashMap<>();
            features.put(AddContextMenuItemsMethod.CALLBACK.k(), "invokeAction");
            features.put(AddContextMenuItemsMethod.ITEMS.k(), items);
            SpreadClientInvoker.addContextMenuItemsMethod(view, spreadKey, features);
        }
    }

    /**
     * 设置单元格数据
     */
    public void invokeSetCellTag(List<Map<String, Object>> pointParms) {
        List<Map<String, Object>> list;
        // Batch mode appends all given tag parameters to one list under setCellTag's name;
        // immediate mode sends the caller's list.
        if (isBatch) {
            list = (List<Map<String, Object>>) orderlist.get(P.setCellTag.getName());
            if (list == null) {
                list = new ArrayList<>(16);
            }
            list.addAll(pointParms);
            orderlist.put(P.setCellTag.getName(), list);
        } else {
            SpreadClientInvoker.invokeSetCellTag(view, spreadKey, pointParms);
        }
    }

    public void setHyperLinkCellSimple(int r, int c, int rc, int cc, String callBackName) {
        // Always immediate; marks the range as a hyperlink whose click calls back through
        // invokeAction with callBackName.
        Map<String, Object> features = packedStyleCellMap(getSingleRanges(r, c, rc, cc), null);
        features.put(setHyperLinkCellMethod.CALLBACK.k(), "invokeAction");
        features.put(setHyperLinkCellMethod.INVOKEMETHOD.k(), callBackName);
        SpreadClientInvoker.setHyperLinkCellMethod(view, spreadKey, features);
    }

    public void setHyperLinkCellSimple(List<Map<String, Object>> rangeList, String callBackName) {
        // Same as the single-range form, for a prepared list of ranges.
        Map<String, Object> features = packedStyleCellMap(rangeList, null);
        features.put(setHyperLinkCellMethod.CALLBACK.k(), "invokeAction");
        features.put(setHyperLinkCellMethod.INVOKEMETHOD.k(), callBackName);
        SpreadClientInvoker.setHyperLinkCellMethod(view, spreadKey, features);
    }

    public void lockAllToolbarItems(boolean islock, ToolbarItemNamesEnum ... items) {
        // Each item becomes a map with a lock flag of 1 to lock or 0 to unlock; with no items, an
        // empty list is still sent.
        int islockinfo = islock ? 1 : 0;
        List<Map<String, Object>> toolbarItems = new ArrayList<>(items.length);
        for (SpreadProperties.ToolbarItemNamesEnum itemNamesEnum : items) {
            toolbarItems.add(
                    MapInitHelper.ofMap(
                            LockToolbarItemsMethod.NAME.k(), itemNamesEnum, LockToolbarItemsMethod.ISLOCK.k(), islockinfo
                    )
            );
        }
        SpreadClientInvoker.invokeLockToolbarItems(view, spreadKey, toolbarItems);
    }

    /**
     * @param startrow 删除的行的起始坐标
     * @param count    删除的行数
     */
    public void batchDelRow(int startrow, int count) {
        // Always immediate; rows and columns share the same index/count map builder.
        LinkedHashMap<String, Object> map = packInsertMap(startrow, count);
        SpreadClientInvoker.invokeDelRow(view, spreadKey, map);
    }

    /**
     * @param startrow 删除的列的起始坐标
     * @param count    删除的列数
     */
    public void batchDelCol(int startrow, int count) {
        LinkedHashMap<String, Object> map = packInsertMap(startrow, count);
        SpreadClientInvoker.invokeDelCol(view, spreadKey, map);
    }

    private static LinkedHashMap<String, Object> packInsertMap(int startindex, int count) {
        // Holds status true and a one-element data list with the start index and count.
        LinkedHashMap<String, Object> map = new LinkedHashMap<>(16);
        map.put("status", true);
        List<Map<String, Object>> rangeList = new ArrayList<>();
        Map<String, Object> data = new HashMap<>();
        data.put("index", startindex);
        data.put("count", count);
        rangeList.add(data);
        map.put("data", rangeList);
        return map;
    }

    public void getRangeValuesFromSpread(ISheetManager sm) {
        // Requests the values of the whole sheet, from 0,0 across the sheet's max row and column
        // counts, with compression on; the result arrives through the client and is not returned
        // here.
        ISheet sheet = sm.getSheet();
        int maxRowCount = sheet.getMaxRowCount();
        int maxColumnCount = sheet.getMaxColumnCount();
        Map<String, Object> features = packedStyleCellMap(getSingleRanges(0, 0, maxRowCount, maxColumnCount), null);
        features.put(GetRangeValues.COMPRESSION.k(), true);
        SpreadClientInvoker.invokeGetRangeValueMethod(view, spreadKey, features);
    }


    public void invokeF7OrLockCell(ISheetManager sm, boolean isReport) {
        // Turns batch mode on, queues F7 and lock calls for every data area with no float filter,
        // then flushes. Batch mode stays on afterwards, so later queueing calls on this instance
        // wait for the next startToInvoke.
        setBatch(true);
        sm.getAreaRanges().forEach(m -> invokeF7OrLockCell(m, null,isReport));
        startToInvoke();
    }

    public void invokeF7OrLockCell(IDataAreaSetting areaSetting, IFloatInfo floatInfo, boolean isReport) {
        // Query areas are skipped when building a report. In relation-list mode the first range
        // list becomes F7 cells when isReport is true and is locked otherwise, while the second
        // list is always locked.
        if(isReport && areaSetting.isQueryArea4Report()){
            return;
        }
        AtomicBoolean isMatch = new AtomicBoolean(false);
        if (areaSetting.isRelationListMode()) {
            Tuple<List<RangeModel>,List<RangeModel>> tuple = areaSetting.getRelationFloatRanges();
            doF7OrLockCell(isReport, tuple.k);
            doF7OrLockCell(false, tuple.v);
            return;
        }
        // A null floatInfo means every float of the area is processed; otherwise only the float
        // whose original range equals floatInfo's.
        if (floatInfo == null) {
            isMatch.set(true);
        }
        // Row floats first, then column floats, both sharing the same match flag.
        invokeF7OrLockCell(areaSetting, true, floatInfo, isReport, isMatch);
        invokeF7OrLockCell(areaSetting, false, floatInfo, isReport, isMatch);
    }

    private void invokeF7OrLockCell(IDataAreaSetting dsa, boolean isRow, IFloatInfo floatInfo, boolean isReport, AtomicBoolean isMatch) {
        // With a filter, non-matching floats are skipped and the loop returns after the first
        // match, so at most one float per direction is handled.
        for (IFloatInfo info : dsa.getFloatInfos(isRow)) {
            // Stays empty when there is no filter; isMatch is then true, so the comparison below
            // is never reached.
            String originalRange = "";
            if (floatInfo != null) {
                originalRange = floatInfo.getOriginalRange();
            }
            if (!isMatch.get() && !info.getOriginalRange().equals(originalRange)) {
                continue;
            }
            // The k ranges become F7 cells only when isReport is true; the v ranges are always
            // locked.
            Tuple<List<RangeModel>,List<RangeModel>> tuple = dsa.getFloatDimRanges(info);
            doF7OrLockCell(isReport, tuple.k);
            doF7OrLockCell(false, tuple.v);
            if (!isMatch.get()) {
                return;
            }
        }
    }

    public void doF7OrLockCell(boolean isF7, List<RangeModel> rangeModels) {
        // F7 cells use select type 0 and display style 0; nothing happens when CollectionUtils
        // reports the list empty. Both paths follow the current batch setting.
        if (CollectionUtils.isNotEmpty(rangeModels)) {
            rangeModels.forEach(r -> {
                if (isF7) {
                    //类型 F7  0
                    setF7TypeCell(r.getY_start(), r.getX_start(), r.getRowSize(), r.getColSize(), 0, 0);
                } else {
                    lockCell(r.getY_start(), r.getX_start(), r.getRowSize(), r.getColSize());
                }
            });
        }
    }

    public void lockDataAreaAndFloat(IDataAreaSetting dsa) {
        //锁定数据区域
        RangeModel dataRange = new RangeModel(dsa.getAreaRange());
        lockCell(dataRange.getY_start(), dataRange.getX_start(), dataRange.getRowSize(), dataRange.getColSize());
        if (dsa.isRelationListMode()) {
            return;
        }
        List<RangeModel> rangeModels = new ArrayList<>(dsa.getFloatRangeModels(true));
        rangeModels.addAll(dsa.getFloatRangeModels(false));
        if (CollectionUtils.isNotEmpty(rangeModels)) {
            doF7OrLockCell(false, rangeModels);
        }
    }

    public void resetCellStyle(int r, int c, int rc, int cc) {
        // In batch mode bare ranges accumulate under the reset key and are wrapped at flush;
        // immediate mode wraps them here with packedStyleCellMap.
        List<Map<String, Object>> cells = getSingleRanges(r, c, rc, cc);
        if (isBatch) {
            List<Map<String, Object>> oldMapList = (List<Map<String, Object>>) orderlist.get(ResetCellMethod.RESETCELL.k());
            if (oldMapList == null) {
                oldMapList = cells;
            } else {
                oldMapList.addAll(cells);
            }
            orderlist.put(ResetCellMethod.RESETCELL.k(), oldMapList);
        } else {
            SpreadClientInvoker.invokeResetCellMethod(view, spreadKey, packedStyleCellMap(cells, null));
        }
    }

    public static Map<String, Object> packHideMap(int startindex, int count) {
        // Builds a hide request with ISUNDO true, SI 0 and one data entry holding the start index
        // and count; it sends nothing itself.
        Map<String, Object> map = new HashMap<>(16);
        map.put(HideRow.ISUNDO.k(), true);
        map.put(HideRow.SI.k(), 0);
        List<Map<String, Object>> data = new ArrayList<>(16);
        data.add(MapInitHelper.ofMap(HideRow.INDEX.k(), startindex, HideRow.COUNT.k(), count));
        map.put(HideRow.DATA.k(), data);
        return map;
    }

    public static void setCellStyleMethod(ISheetManager sm, IClientViewProxy clientViewProxy, String spreadKey,
                                          Map<String, Object> styleMap, boolean isOnlyDataArea, Predicate<Cell> predicate) {
        // Collects a 1x1 range for every cell the predicate accepts, across the whole sheet or
        // only inside data areas, and sends one style call for all of them. Nothing is sent when
        // no cell matches. Static and immediate, so it ignores any instance's batch mode.
        List<Map<String, Object>> rangeList = new ArrayList<>(16);
        if (!isOnlyDataArea) {
            sm.getSheet().iteratorCells(c -> {
                if (predicate.test(c)) {
                    rangeList.add(packRangeFeature(c.getRow(), c.getCol(), 1, 1));
                }
            });
        } else {
            sm.getAreaRanges().forEach(m -> sm.getSheet().iteratorRangeCells(new RangeModel(m.getAreaRange()), c -> {
                if (predicate.test(c)) {
                    rangeList.add(packRangeFeature(c.getRow(), c.getCol(), 1, 1));
                }
            }));
        }
        if (CollectionUtils.isNotEmpty(rangeList)) {
            SpreadClientInvoker.invokeSetCellStyleMethod(clientViewProxy, spreadKey,
                    Lists.newArrayList(packedStyleCellMap(rangeList, styleMap)));
        }
    }

    public void invokeCallBack(String callBackMethod,boolean isGetJson){
        // The callback always routes through invokeAction with callBackMethod as the method to
        // invoke; isGetJson chooses invokeGetSpreadJsonMethod over invokeCallBack.
        Map<String,Object> params =new HashMap<>(2);
        params.put(CallBackActionMethod.CALLBACK.k(), "invokeAction");
        params.put(CallBackActionMethod.INVOKEMETHOD .k(), callBackMethod);
        if(isGetJson){
            SpreadClientInvoker.invokeGetSpreadJsonMethod(view, spreadKey, params);
        }else{
            SpreadClientInvoker.invokeCallBack(view, spreadKey, params);
        }
    }

    public void lockSheet(boolean isLock, String sheetName) {
        // Locks or unlocks the named sheet at once; this is never queued.
        if(isLock){
            SpreadClientInvoker.invokeLockSheetMethod(view, spreadKey,sheetName);
        }else{
        SpreadClientInvoker.invokeUnLockSheetMethod(view, spreadKey,sheetName);
        }
    }
}

/*
 * Static bridge from server code to a spreadsheet control running in the client: every public
 * method, directly or through another method here, reaches invokeMethod, which calls
 * IClientViewProxy.invokeControlMethod with the control key spreadKey, a client method name and
 * exactly one argument. Most names come from SpreadProperties constants, and a few are string
 * literals. Many methods forward the caller's payload unchanged. Others first build it as nested
 * maps and lists: batch row ranges, toolbar lock lists, context-menu hide lists, status-bar areas
 * and shortcut key codes. The class holds no fields, and every method returns void, so "get"
 * methods only send the request.
 */
package kd.epm.emr.business.spread;

import static kd.epm.epbs.common.util.MapInitHelper.ofMap;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.epm.emr.common.spread.domain.view.js.SpreadProperties;
import kd.epm.emr.common.spread.model.StatusBarModel;
import kd.epm.epbs.common.util.MapInitHelper;

/**
 * @Description 通过客户端代理反射调用客户端js api
 */
public class SpreadClientInvoker {



    /**
     * @Description 行插入
     */
    public static void invokeFieldInsertRow(IClientViewProxy view, String spreadKey, Object parameters) {
        // Passes the caller's payload through untouched under the FIELDINSERTROW key. The shape of
        // parameters is not checked here and is left to the client method.
        invokeMethod(view, SpreadProperties.FieldInsertMethod.FIELDINSERTROW.k(), spreadKey, parameters);
    }

    public static void invokeInsertRow(IClientViewProxy view, String spreadKey, Object parameters) {
        // Same pass-through as the field variant above, but keyed by INSERTROW.
        // invokeBatchInsertRow below is the one caller here that builds its payload for it.
        invokeMethod(view, SpreadProperties.InsertMethod.INSERTROW.k(), spreadKey, parameters);
    }

    /**
     * Builds one contiguous range with getInvokerBatchRowParam and sends it through
     * invokeInsertRow. For example, startrow 5, count 3 and isBottomInsert true send {status:
     * true, data: [{index: 5, count: 3}], dir: "bottom"}.
     */
    public static void invokeBatchInsertRow(IClientViewProxy view, String spreadKey,int startrow, int count, boolean isBottomInsert) {
        invokeInsertRow(view, spreadKey, getInvokerBatchRowParam(startrow, count, isBottomInsert));
    }

    /**
     * Keyed by the APPENDROW constant. The later appendRows(view, spreadKey, si, count) builds its
     * own {si, count} map and names the client method with the literal "appendRows" instead.
     */
    public static void invokeAppendRows(IClientViewProxy view, String spreadKey, Object parameters) {
        invokeMethod(view, SpreadProperties.AppendMethod.APPENDROW.k(), spreadKey, parameters);
    }

    /**
     * @Description 列插入
     */
    public static void invokeAppendCols(IClientViewProxy view, String spreadKey, Object parameters) {
        // Column counterpart of invokeAppendRows, keyed by the APPRNDCOL constant as it stands.
        // The payload is forwarded unchanged.
        invokeMethod(view, SpreadProperties.AppendMethod.APPRNDCOL.k(), spreadKey, parameters);
    }

    public static void invokeFieldInsertCol(IClientViewProxy view, String spreadKey, Object parameters) {
        invokeMethod(view, SpreadProperties.FieldInsertMethod.FIELDINSERTCOL.k(), spreadKey, parameters);
    }

    public static void invokeInsertCol(IClientViewProxy view, String spreadKey, Object parameters) {
        invokeMethod(view, SpreadProperties.InsertMethod.INSERTCOL.k(), spreadKey, parameters);
    }

    /**
     * 单元格样式清除
     **/
    public static void clearCellsStyle(IClientViewProxy view, String spreadKey, Object parameters) {
        // Clears styles only through the client method named by CLEARCELLSSTYLE. Which cells are
        // affected is decided entirely by the caller's payload.
        invokeMethod(view, SpreadProperties.ClearCellsStyleMethod.CLEARCELLSSTYLE.k(), spreadKey, parameters);
    }

    /**
     * @Description 单元格删除
     */
    public static void invokeFieldDelRow(IClientViewProxy view, String spreadKey, Object parameters) {
        invokeMethod(view, SpreadProperties.FieldDelMethod.FIELDDELROW.k(), spreadKey, parameters);
    }

    public static void invokeDelRow(IClientViewProxy view, String spreadKey, Object parameters) {
        invokeMethod(view, SpreadProperties.DelMethod.DELROW.k(), spreadKey, parameters);
    }


    public static void invokeBatchDelRow(IClientViewProxy view, String spreadKey,int startrow, int count) {
        // Reuses the insert helper with isBottomInsert false, so the delete payload never carries
        // a "dir" key. For example, startrow 2 and count 4 send {status: true, data: [{index: 2,
        // count: 4}]} to DELROW.
        invokeDelRow(view, spreadKey, getInvokerBatchRowParam(startrow, count, false));
    }

    /**
     * Shared by batch insert and batch delete; it always produces a single range entry. Several
     * ranges would need a caller-built payload and the plain invokeInsertRow or invokeDelRow. The
     * LinkedHashMap keeps the keys in the order status, data, dir.
     */
    private static LinkedHashMap<String, Object> getInvokerBatchRowParam(int indexRow, int count, boolean isBottomInsert) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>(16);
        // "status" is always true, whatever the arguments. Nothing here checks count or index, so
        // zero or negative values are sent as given.
        map.put("status", true);
        List<Map<String, Object>> rangeList = new ArrayList<>();
        Map<String, Object> data = new HashMap<>();
        data.put("index", indexRow);
        data.put("count", count);
        rangeList.add(data);
        map.put("data", rangeList);
        // When isBottomInsert is false the "dir" key is left out altogether rather than given
        // another value. The client therefore sees its own default direction in that case.
        if (isBottomInsert){
            map.put("dir","bottom");
        }
        return map;
    }

    public static void invokeFieldDelCol(IClientViewProxy view, String spreadKey, Object parameters) {
        invokeMethod(view, SpreadProperties.FieldDelMethod.FIELDDELCOL.k(), spreadKey, parameters);
    }

    public static void invokeDelCol(IClientViewProxy view, String spreadKey, Object parameters) {
        invokeMethod(view, SpreadProperties.DelMethod.DELCOL.k(), spreadKey, parameters);
    }

    /**
     * @Description 更新单元格值
     */
    public static void invokeUpdataValueMethod(IClientViewProxy view, String spreadKey, Object parameters) {
        invokeMethod(view, SpreadProperties.UpdataValueMethod.UPDATAVALUE.k(), spreadKey, parameters);
    }

    /**
     * @Description 隐藏零值
     */
    public static void invokeHideZeroMethod(IClientViewProxy view, String spreadKey , boolean ishide) {
        // The payload is built here from the flag alone. "si" is fixed at 0, so this method cannot
        // target any other "si" value.
        Map<String, Object> params=new HashMap<>(4);
        params.put("ishide",ishide);
        params.put("si",0);
        invokeMethod(view, SpreadProperties.HideZeroMethod.HIDEZERO.k(), spreadKey, params);
    }

    /**
     * @Description 设置单元格样式属性
     */
    public static void invokeSetCellStyleMethod(IClientViewProxy view, String spreadKey, Object parameters) {
        invokeMethod(view, SpreadProperties.SetCellStyleMethod.SETCELLSTYLE.k(), spreadKey, parameters);
    }

    public static void invokeSetRowFilterMethod(IClientViewProxy view, String spreadKey, Object parameters) {
        // Row filtering is keyed by a constant grouped under SetCellStyleMethod, and the payload
        // is forwarded unchanged.
        invokeMethod(view, SpreadProperties.SetCellStyleMethod.SETROWFILTER.k(), spreadKey, parameters);
    }

    /**
     * @Description 单元格清除
     */
    public static void invokeResetCellMethod(IClientViewProxy view, String spreadKey, Object parameters) {
        // Resets cells through RESETCELL. As with the other pass-throughs, the caller must shape
        // parameters for the client method.
        invokeMethod(view, SpreadProperties.ResetCellMethod.RESETCELL.k(), spreadKey, parameters);
    }

    /**
     * @Description 设置单元格为F7控件
     */
    public static void invokeSetF7TypeCellMethod(IClientViewProxy view, String spreadKey, Object parameters) {
        invokeMethod(view, SpreadProperties.SetF7TypeCellMethod.SETF7TYPECELL.k(), spreadKey, parameters);
    }

    /**
     * @Description 设置报表json串
     */
    public static void invokeSetSpreadJsonMethod(IClientViewProxy view, String spreadKey, Object parameters) {
        // Sends a whole spreadsheet JSON payload supplied by the caller. No serialization or
        // validation happens on this side.
        invokeMethod(view, SpreadProperties.SetSpreadJsonMethod.SETSPREADJSON.k(), spreadKey, parameters);
    }

    /**
     * 设置sheet名
     * @param view
     * @param name
     */
    public static void invokeSetSheetNameMethod(IClientViewProxy view, String spreadKey, String name) {
        // Wraps a single {si: 0, newName: name} entry in a list, so the client receives the same
        // list shape that callers of the Object overload may send for several entries.
        List<Map<String, Object>> parameters = new ArrayList<>(16);
        Map<String, Object> param = new HashMap<>(16);
        param.put("si", 0);
        param.put("newName", name);
        parameters.add(param);
        invokeMethod(view, SpreadProperties.SetSheetNameMethod.SETSHEETNAMEMETHOD.k(), spreadKey, parameters);
    }

    /**
     * Java picks this overload only when the argument's static type is not String. A String
     * argument binds to the more specific overload above, which builds the wrapped list.
     */
    public static void invokeSetSheetNameMethod(IClientViewProxy view, String spreadKey, Object parameters) {
        invokeMethod(view, SpreadProperties.SetSheetNameMethod.SETSHEETNAMEMETHOD.k(), spreadKey, parameters);
    }

    /**
     * @Description 注册自定义函数
     */
    public static void invokeRegisterCustomFormulaMethod(IClientViewProxy view, String spreadKey, Object parameters) {
        invokeMethod(view, SpreadProperties.RegisterCustomFormulaMethod.REGISTERCUSTOMFORMULA.k(), spreadKey, parameters);
    }

    /**
     * @Description 获取报表公式
     */
    public static void invokeGetFormulaMethod(IClientViewProxy view, String spreadKey, Object parameters) {
        // Nothing is returned: the call only asks the client for formulas, and any answer has to
        // reach the server by some other route.
        invokeMethod(view, SpreadProperties.SetUpdateFrontFormula.GETFORMULA.k(), spreadKey, parameters);
    }

    public static void invokeSetCustomFormulaCellMethod(IClientViewProxy view, String spreadKey, Object parameters) {
        invokeMethod(view, SpreadProperties.SetCustomFormulaCellMethod.SETCUSTOMFORMULACELL.k(), spreadKey, parameters);
    }
    /**
     * @Description 设置报表公式
     */
    public static void invokeSetFormulaMethod(IClientViewProxy view, String spreadKey, Object parameters) {
        invokeMethod(view, SpreadProperties.SetFormulaMethod.SETFORMULA.k(), spreadKey, parameters);
    }

    /**
     * @Description 获取表格json串
     */
    public static void invokeGetSpreadJsonMethod(IClientViewProxy view, String spreadKey, Object parameters) {
        // Like the other getters, this only sends the request and returns void.
        invokeMethod(view, SpreadProperties.GetSpreadJsonMethod.GETSPREADMETHOD.k(), spreadKey, parameters);
    }

    /**
     * @Description 获取单元格样式
     */
    public static void invokeGetRangeStylesMethod(IClientViewProxy view, String spreadKey, Object parameters) {
        // The client method name is the literal "getRangeStyles" rather than a SpreadProperties
        // constant, so renaming the constant set does not affect it.
        invokeMethod(view, "getRangeStyles", spreadKey, parameters);
    }

    /**
     * @Description 获取单元格值
     */
    public static void invokeGetRangeValueMethod(IClientViewProxy view, String spreadKey, Object parameters) {
        invokeMethod(view, SpreadProperties.GetRangeValues.GETRANGEVALUES.k(), spreadKey, parameters);
    }

    /**
     * The parameter order here is view, methodName, key, but invokeControlMethod receives the key
     * first and the method name second. Callers that swap the two strings compile without error.
     */
    public static void invokeMethod(IClientViewProxy view, String methodName,String SpreadKey, Object parameters) {
        // Wrapping in a one-element Object[] makes the client method always get exactly one
        // argument. Even a List or an array passed as parameters arrives as that single argument
        // rather than being spread.
        view.invokeControlMethod(SpreadKey,methodName, new Object[]{parameters});
    }

    /**
     * @Description 设置选择单元格
     */
    public static void invokeSetSelectionsMethod(IClientViewProxy view, String spreadKey, Object parameters) {
        invokeMethod(view, SpreadProperties.SetSelectionsMethod.SETSELECTIONS.k(), spreadKey, parameters);
    }

    public static void invokeSetColumsWidthMethod(IClientViewProxy view, String spreadKey, Object parameters) {
        invokeMethod(view, SpreadProperties.SetColumnsWidthMethod.SETCOLUMNSWIDTH.k(), spreadKey, parameters);
    }

    public static void invokeSetRowsHeightMethod(IClientViewProxy view, String spreadKey, Object parameters) {
        invokeMethod(view, SpreadProperties.SetRowsHeightMethod.SETROWSHEIGHT.k(), spreadKey, parameters);
    }

    public static void invokeLockSheetMethod(IClientViewProxy view, String spreadKey, Object parameters) {
        invokeMethod(view, SpreadProperties.LockSheetMethod.LOACKSHEET.k(), spreadKey, parameters);
    }

    public static void invokeUnLockSheetMethod(IClientViewProxy view, String spreadKey, Object parameters) {
        invokeMethod(view, SpreadProperties.UnLockSheetMethod.UNLOACKSHEET.k(), spreadKey, parameters);
    }

    public static void invokeLockCellMethod(IClientViewProxy view, String spreadKey, Object parameters) {
        invokeMethod(view,  SpreadProperties.LockCellMethod.LOACKCELL.k(), spreadKey, parameters);
    }

    public static void invokeUnLockCellMethod(IClientViewProxy view, String spreadKey, Object parameters) {
        invokeMethod(view, SpreadProperties.UnlockCellMethod.UNLOACKCELL.k(), spreadKey, parameters);
    }

    public static void invokeGetLockedCellsMethod(IClientViewProxy view, String spreadKey,  String invokeMethod,boolean isCompression) {
        // Sends a one-element list holding a map with "invokeAction" under CALLBACK, the caller's
        // invokeMethod name under INVOKEMETHOD, SI fixed to 0 and the compression flag. The
        // locked-cell data is not returned by this void call.
        invokeMethod(view, SpreadProperties.GetLockedCells.GETLOCKEDCELLS.k(),spreadKey,Lists.<Map<String, Object>>newArrayList(ofMap(
                        SpreadProperties.GetLockedCells.CALLBACK.k(), "invokeAction",
                        SpreadProperties.GetLockedCells.INVOKEMETHOD.k(), invokeMethod,
                        SpreadProperties.GetLockedCells.SI.k(), 0,
                        SpreadProperties.GetLockedCells.COMPRESSION.k(), isCompression
                )
        ));
    }

    public static void invokeSetFrozenSheetMethod(IClientViewProxy view, String spreadKey, Object parameters) {
        invokeMethod(view, SpreadProperties.SetFrozenSheetMethod.FROZENSHEET.k(), spreadKey, parameters);
    }


    public static void invokeExportExcelFileMethod(IClientViewProxy view, String spreadKey, Object parameters) {
        invokeMethod(view, SpreadProperties.ExportExcelFileMethod.EXPORTEXCELFILE.k(), spreadKey, parameters);
    }

    public static void invokeBathExportExcelFilesMethod(IClientViewProxy view, String spreadKey, Object parameters) {
        invokeMethod(view, SpreadProperties.BatchExportExcelFiles.BATCHEXPORTEXCELFILES.k(), spreadKey, parameters);
    }

    public static void invokeLockToolbarItems(IClientViewProxy view, String spreadKey, Object parameters) {
        invokeMethod(view, SpreadProperties.LockToolbarItemsMethod.LOCKTOOLBARITEMS.k(), spreadKey, parameters);
    }

    public static void invokeLockAllToolbarItems(IClientViewProxy view, String spreadKey , boolean isLock) {
        // Sends one map rather than a list of named items: ISLOCK set to isLock and
        // ALLOWSINGLEUNLOCK always true. This differs from invokeLockOrUnlockWholeToolbar, which
        // sends ISLOCK alone.
        invokeLockToolbarItems(view,spreadKey,ofMap(
                SpreadProperties.LockToolbarItemsMethod.ISLOCK.k(),isLock,
                SpreadProperties.LockToolbarItemsMethod.ALLOWSINGLEUNLOCK.k(),true
        ));
    }

    public static void invokeHideContextMenuItems(IClientViewProxy view, String spreadKey, Object parameters) {
        invokeMethod(view, SpreadProperties.HideContextMenuItemsMethod.HIDECONTEXTMENUITEMS.k(), spreadKey, parameters);
    }

    public static void invokeZoomChangeLicense(IClientViewProxy view, String spreadKey, Object parameters) {
        invokeMethod(view, SpreadProperties.SetZoomChangeOptions.SetZoomChangeLicenseOptions.k(), spreadKey, parameters);
    }

    public static void invokeZoomSetChange(IClientViewProxy view, String spreadKey, Object parameters) {
        invokeMethod(view, SpreadProperties.SetZoomChangeOptions.SetZoomChangeSetOptions.k(), spreadKey, parameters);
    }

    /**
     * @Description 锁定菜单
     */
    public static void invokeLockOrHideSpreadMenuItems(IClientViewProxy view, String spreadKey ) {
        // Thin wrapper that passes lock as true to invokeSpreadMenuItems, locking the two toolbar
        // items and hiding the six context-menu entries.
        invokeSpreadMenuItems(view,spreadKey,true);
    }

    public static void invokeUnLockOrShowSpreadMenuItems(IClientViewProxy view, String spreadKey ) {
        invokeSpreadMenuItems(view,spreadKey,false);
    }
    public static void invokeSpreadMenuItems(IClientViewProxy view, String spreadKey,boolean lock ) {
        // The client payload carries the flag as an int, so true becomes 1 and false becomes 0.
        // The same value serves as ISLOCK for toolbar items and ISHIDE for menu items.
        int lockinfo = (lock ? 1 : 0);
        List<Map<String, Object>> toolbarItems = new ArrayList<>();
        toolbarItems.add(ofMap(
                SpreadProperties.LockToolbarItemsMethod.NAME.k(), SpreadProperties.ToolbarItemNamesEnum.DeleteRowAndCol,
                SpreadProperties.LockToolbarItemsMethod.ISLOCK.k(), lockinfo
        ));
        toolbarItems.add(ofMap(
                SpreadProperties.LockToolbarItemsMethod.NAME.k(), SpreadProperties.ToolbarItemNamesEnum.InsertRowAndCol,
                SpreadProperties.LockToolbarItemsMethod.ISLOCK.k(), lockinfo
        ));
        // The toolbar update and the context-menu update are two separate client calls made in
        // this order. The first is already issued if building or sending the second fails.
        invokeLockToolbarItems(view,spreadKey,toolbarItems);
        // Six context-menu entries share the one flag: column and row deletion, column and row
        // insertion, and the two "Many" insert variants.
        List<Map<String, Object>> MenuItems = new ArrayList<>();
        MenuItems.add(ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.deleteColumns,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), lockinfo
        ));
        MenuItems.add(ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.deleteRows,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), lockinfo
        ));
        MenuItems.add(ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertColumns,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), lockinfo
        ));
        MenuItems.add(ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertRows,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), lockinfo
        ));
        MenuItems.add(ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertColMany,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), lockinfo
        ));
        MenuItems.add(ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertRowMany,
                SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), lockinfo
        ));
        invokeHideContextMenuItems(view,spreadKey,MenuItems);
    }

    /**
     * @Description 工具条
     * @param view
     */
    public static void invokeSpreadToolBarItems(IClientViewProxy view, String spreadKey,boolean lock ) {
        // Repeats only the toolbar half of invokeSpreadMenuItems, with the same 1/0 conversion.
        // Context-menu entries are left as they are.
        int lockinfo = (lock ? 1 : 0);
        List<Map<String, Object>> toolbarItems = new ArrayList<>();
        toolbarItems.add(ofMap(
                SpreadProperties.LockToolbarItemsMethod.NAME.k(), SpreadProperties.ToolbarItemNamesEnum.DeleteRowAndCol,
                SpreadProperties.LockToolbarItemsMethod.ISLOCK.k(), lockinfo
        ));
        toolbarItems.add(ofMap(
                SpreadProperties.LockToolbarItemsMethod.NAME.k(), SpreadProperties.ToolbarItemNamesEnum.InsertRowAndCol,
                SpreadProperties.LockToolbarItemsMethod.ISLOCK.k(), lockinfo
        ));
        invokeLockToolbarItems(view,spreadKey,toolbarItems);
    }

    /**
     * @Description 取消锁定区域锁定
     * @param view, spreadKey
     */
    public static void invokeLockLockCells(IClientViewProxy view,String spreadKey) {
        // Whatever the flags passed elsewhere, this method sets ISLOCK to true for each of its
        // three toolbar items: LockCells, UploadFile and FrozenUploadFile.
        List<Map<String, Object>> toolbarItems = new ArrayList<>();
        toolbarItems.add(ofMap(
                SpreadProperties.LockToolbarItemsMethod.NAME.k(), SpreadProperties.ToolbarItemNamesEnum.LockCells,
                SpreadProperties.LockToolbarItemsMethod.ISLOCK.k(), true
        ));
        toolbarItems.add(ofMap(
                SpreadProperties.LockToolbarItemsMethod.NAME.k(), SpreadProperties.ToolbarItemNamesEnum.UploadFile,
                SpreadProperties.LockToolbarItemsMethod.ISLOCK.k(), true
        ));
        // This item is named by a literal string instead of a ToolbarItemNamesEnum constant, so it
        // must match the client's item name exactly.
        toolbarItems.add(ofMap(
                SpreadProperties.LockToolbarItemsMethod.NAME.k(), "FrozenUploadFile", //固化后的拖底数据处理,有单独固化上传（FrozenUploadFile）
                SpreadProperties.LockToolbarItemsMethod.ISLOCK.k(), true
        ));
        invokeLockToolbarItems(view,spreadKey,toolbarItems);
    }

    public static void invokeLockMergeCells(IClientViewProxy view,String spreadKey) {
        // Locks the single MergeCells toolbar item. There is no matching unlock method in this
        // class.
        List<Map<String, Object>> toolbarItems = new ArrayList<>();
        toolbarItems.add(ofMap(
                SpreadProperties.LockToolbarItemsMethod.NAME.k(), SpreadProperties.ToolbarItemNamesEnum.MergeCells,
                SpreadProperties.LockToolbarItemsMethod.ISLOCK.k(), true
        ));
        invokeLockToolbarItems(view,spreadKey,toolbarItems);
    }
    public static void invokeLockSwitchViewAndUploadFile(IClientViewProxy view,String spreadKey) {
        // Locks SwitchView and UploadFile together in one client call, each with ISLOCK true.
        List<Map<String, Object>> toolbarItems = new ArrayList<>();
        toolbarItems.add(ofMap(
                SpreadProperties.LockToolbarItemsMethod.NAME.k(), SpreadProperties.ToolbarItemNamesEnum.SwitchView,
                SpreadProperties.LockToolbarItemsMethod.ISLOCK.k(), true
        ));
        toolbarItems.add(ofMap(
                SpreadProperties.LockToolbarItemsMethod.NAME.k(), SpreadProperties.ToolbarItemNamesEnum.UploadFile,
                SpreadProperties.LockToolbarItemsMethod.ISLOCK.k(), true
        ));
        invokeLockToolbarItems(view,spreadKey,toolbarItems);
    }

    public static void invokeCallBack(IClientViewProxy view, String spreadKey, Object parameters) {
        invokeMethod(view, SpreadProperties.CallBackActionMethod.CALLBACKACTION.k(), spreadKey, parameters);
    }

    @Deprecated
    public static void invokeSetDisplayCenterText(IClientViewProxy view, String spreadKey, Object text) {
        // The text is forwarded as the whole payload without being wrapped in a map.
        // invokeSetDisplayContent below builds the structured status bar instead.
        invokeMethod(view, SpreadProperties.SetDisplayCenterTextMethod.SETDISPALYCENTERTEXT.k(), spreadKey, text);
    }

    public static void invokeSetDisplayContent(IClientViewProxy view, String spreadKey, StatusBarModel content) {
        // Each area is a map built by getStatusBarArea. This first area always uses "#000000" as
        // its fc value and "flex-grow" as gr.
        Map<String, Object> statusArea = getStatusBarArea("status", content.getStatus(), "#000000", "flex-grow");
        boolean cellFormulaLock = content.isCellFormulaLock();
        // The fc value is chosen by the lock flag: "#ff0000" when isCellFormulaLock() is true,
        // "#0000ff" otherwise. All other areas keep "#000000".
        Map<String, Object> cellFormulaStatusArea = getStatusBarArea("cellFormulaStatus", content.getCellFormulaStatus(), cellFormulaLock ?  "#ff0000": "#0000ff", "flex-grow");
        Map<String, Object> cellMsgArea = getStatusBarArea("cellMsg", content.getCellNameStr(),  "#000000", "flex-grow");
        Map<String, Object> convertStatusArea = getStatusBarArea("convertStatus", content.getConvertStatus(),  "#000000", "flex-grow");
        Map<String, Object> sourceStatusArea = getStatusBarArea("sourceStatus", content.getSource(),  "#000000", "flex-grow");
        // The send order is status, convertStatus, cellFormulaStatus, cellMsg, sourceStatus. This
        // differs from the order the maps are built above, and the list order is what the client
        // receives.
        List<Map<String, Object>> areaList = new ArrayList<>();
        areaList.add(statusArea);
        areaList.add(convertStatusArea);
        areaList.add(cellFormulaStatusArea);
        areaList.add(cellMsgArea);
        areaList.add(sourceStatusArea);
        invokeMethod(view, SpreadProperties.SetDisplayContentMethod.SETDISPALYCONTENT.k(), spreadKey, areaList);
    }

    private static Map<String, Object> getStatusBarArea(String key, String text, String fc, String gr) {
        // Produces {key, text, s: {fc, gr}} under the SetDisplayContentMethod key names.
        // LinkedHashMap keeps that key order in the payload, and a null text is stored as is.
        Map<String, Object> area = new LinkedHashMap<>();
        area.put(SpreadProperties.SetDisplayContentMethod.key.k(), key);
        area.put(SpreadProperties.SetDisplayContentMethod.TEXT.k(), text);
        Map<String, Object> areaStyle = new LinkedHashMap<>();
        areaStyle.put(SpreadProperties.SetDisplayContentMethod.fc.k(), fc);
        areaStyle.put(SpreadProperties.SetDisplayContentMethod.gr.k(), gr);
        area.put(SpreadProperties.SetDisplayContentMethod.s.k(), areaStyle);
        return area;
    }

    public static void invokeControlToolbarItems(IClientViewProxy view, String spreadKey, boolean ctrl) {
        // Controls only the Print toolbar item, with ISCTL set to ctrl. It is sent as a single
        // map, not a list.
        Map<String, Object> toolbarItems = ofMap(
                SpreadProperties.ControlToolbarItems.NAME.k(), SpreadProperties.ToolbarItemNamesEnum.Print,
                SpreadProperties.ControlToolbarItems.ISCTL.k(), ctrl
        );
        invokeMethod(view, SpreadProperties.ControlToolbarItems.ControlToolbarItems.k(), spreadKey, toolbarItems);
    }

    public static void invokeLockOrUnlockWholeToolbar(IClientViewProxy view, String spreadKey, boolean isLock) {
        // Sends only ISLOCK, with no item names, to the same LOCKTOOLBARITEMS client method that
        // the named-item lists use.
        Map<String, Object> toolbarItems = ofMap(
                SpreadProperties.LockToolbarItemsMethod.ISLOCK.k(), isLock);
        invokeMethod(view, SpreadProperties.LockToolbarItemsMethod.LOCKTOOLBARITEMS.k(), spreadKey, toolbarItems);
    }

    public static void invokeCloseToolBar(IClientViewProxy view,String spreadKey){
        // An empty HashMap is sent rather than null, so the client still receives one argument
        // object.
        invokeMethod(view, SpreadProperties.CloseToolBar.CLOSETOOLBAR.k(), spreadKey, new HashMap<String, Object>());
    }

    public static void invokeAutoFitColumns(IClientViewProxy view,String spreadKey,Object params){
        invokeMethod(view, SpreadProperties.AutoFitColumns.AUTOFITCOLUMNS.k(), spreadKey, params);
    }

    public static void invokeAutoFitRows(IClientViewProxy view,String spreadKey,Object params){
        invokeMethod(view, SpreadProperties.AutoFitRows.AUTOFITROWS.k(), spreadKey, params);
    }

    public static void invokeSetWorkbookOptions(IClientViewProxy view,String spreadKey,Object params){
        invokeMethod(view, SpreadProperties.SetWorkbookOptions.SetWorkbookOptions.k(), spreadKey, params);
    }

    public static void invokeSetWorksheetOptions(IClientViewProxy view,String spreadKey,Object params){
        invokeMethod(view, SpreadProperties.SetWorkSheetOptions.SETWORKSHEETOPTIONS.k(), spreadKey, params);
    }

    public static void invokeSetSpanMethod(IClientViewProxy view,String spreadKey,Object params) {
        // Span settings are forwarded unchanged under SETSPAN, and the caller defines the merged
        // areas.
        invokeMethod(view, SpreadProperties.SetSpanMethod.SETSPAN.k(), spreadKey, params);
    }
    public static void invokeSetColumnsVisibleMethod(IClientViewProxy view,String spreadKey,Object params) {
        invokeMethod(view, SpreadProperties.SetColumnsVisible.SETCOLUMNSVISIBLE.k(), spreadKey, params);
    }
    public static void invokeSetRowsVisibleMethod(IClientViewProxy view,String spreadKey,Object params) {
        invokeMethod(view,SpreadProperties.SetRowsVisible.SETROWSVISIBLE.k(), spreadKey, params);
    }

    public static void addContextMenuItemsMethod(IClientViewProxy view,String spreadKey,Object params) {
        // Adds context-menu entries whose shape is entirely defined by the caller's params.
        invokeMethod(view,SpreadProperties.AddContextMenuItemsMethod.ADDCONTENTMENUITEMS.k(), spreadKey, params);
    }

    /**
     * @Description 设置超链接单元格
     */
    public static void setHyperLinkCellMethod(IClientViewProxy view,String spreadKey,Object params) {
        invokeMethod(view,SpreadProperties.setHyperLinkCellMethod.SETHYPERLINKCELL.k(), spreadKey, params);
    }


    public static void invokeRegistShortcutKey(IClientViewProxy view,String spreadKey,String commandName,String pressKey,boolean isPressedCtrl,boolean isPressedShift,boolean isPressedAlt) {
        // The key name is converted to a numeric code by trans2Ascii before anything is sent. An
        // unsupported key therefore throws before any client call is made.
        Map<String, Object> params = ofMap(SpreadProperties.SetShortcutKey.COMMANDNAME.k(), commandName,
                SpreadProperties.SetShortcutKey.KEY.k(), trans2Ascii(pressKey),
                SpreadProperties.SetShortcutKey.CTRL.k(), isPressedCtrl,
                SpreadProperties.SetShortcutKey.SHIFT.k(), isPressedShift,
                SpreadProperties.SetShortcutKey.ALT.k(), isPressedAlt);
        invokeMethod(view, SpreadProperties.SetShortcutKey.SETSHORTCUTKEY.k(), spreadKey, params);
    }

    private static int trans2Ascii(String key) {
        // -1 is only an initial value. Every path either overwrites it or throws, so -1 is never
        // returned.
        int ascii = -1;
        // A one-character key returns its char value as is, with no case change: "A" gives 65 and
        // "a" gives 97. A null key fails here on toCharArray.
        if(key.toCharArray().length==1){
            ascii = (int)key.charAt(0);
            return ascii;
        }
        // Multi-character names are matched exactly and case-sensitively. "F1" gives 112, and each
        // step up adds one, through "F12" at 123.
        switch (key){
            case "F1":
                ascii = 112;break;
            case "F2":
                ascii = 113;break;
            case "F3":
                ascii = 114;break;
            case "F4":
                ascii = 115;break;
            case "F5":
                ascii = 116;break;
            case "F6":
                ascii = 117;break;
            case "F7":
                ascii = 118;break;
            case "F8":
                ascii = 119;break;
            case "F9":
                ascii = 120;break;
            case "F10":
                ascii = 121;break;
            case "F11":
                ascii = 122;break;
            case "F12":
                ascii = 123;break;
            // Any other name, including the empty string, throws KDBizException with the key in
            // the message.
            default:throw new KDBizException("not support regist key:"+key);
        }
        return ascii;
    }

    public static void invokeAddSheets(IClientViewProxy view, String spreadKey,Object parameters){
        // Wraps the caller's sheet list under "sheets" before calling the literal "addSheets"
        // client method.
        Map<String, Object> map = new HashMap<>(2);
        map.put("sheets",parameters);
        invokeMethod(view, "addSheets", spreadKey, map);
    }

    public static void invokeDeleteSheets(IClientViewProxy view, String spreadKey,Object parameters){
        // The caller's value goes under "index" unchanged, whether it is a single index or a
        // collection.
        Map<String, Object> map = new HashMap<>(2);
        map.put("index",parameters);
        invokeMethod(view, "deleteSheets", spreadKey, map);
    }

    public static void updateSheetValue(IClientViewProxy view, String spreadKey, int si ,Object parameters){
        // Uses the same UPDATAVALUE client method as invokeUpdataValueMethod, but builds the {si,
        // cells} wrapper here so callers supply only the cell data.
        Map<String, Object> map = new HashMap<>(2);
        map.put("si",si);
        map.put("cells",parameters);
        invokeMethod(view, SpreadProperties.UpdataValueMethod.UPDATAVALUE.k(), spreadKey, map);
    }

    public static void appendRows(IClientViewProxy view, String spreadKey, int si ,int count){
        // Sends {si, count} to the literal "appendRows" method. Zero or negative counts are passed
        // as given.
        Map<String, Integer> params = new HashMap<>(2);
        params.put("si",si);
        params.put("count",count);
        invokeMethod(view, "appendRows", spreadKey, params);
    }

    public static void invokecopyCellsToMethod(IClientViewProxy view, String spreadKey, Object parameters) {
        invokeMethod(view,SpreadProperties.CopyCellsToMethod.COPYCELLSTO.k(), spreadKey, parameters);
    }

    public static void invokeSetSheetDefaultsMethod(IClientViewProxy view, String spreadKey, Object parameters){
        invokeMethod(view,SpreadProperties.SetSheetDefaultsMethod.SETSHEETDEFAULTS.k(), spreadKey, parameters);
    }

    public static void invokeShowLockCell(IClientViewProxy view, String spreadKey, boolean isShowLock){
        // SHOWLOCK carries the flag and SI is fixed to 0, so only that "si" value can be targeted
        // here.
        Map<String, Object> params = new HashMap<>(16);
        params.put(SpreadProperties.ShowLockCell.SHOWLOCK.k(), isShowLock);
        params.put(SpreadProperties.ShowLockCell.SI.k(), 0);
        invokeMethod(view,SpreadProperties.ShowLockCell.SHOWLOCKCELL.k(), spreadKey,  params);
    }

    public static void invokeSetSheetVisible(IClientViewProxy view, String spreadKey, Object params) {
        // The method name comes from the P enum's getName() rather than a k() key, as do
        // setCellTag, setCornerMark and setLookupData below.
        invokeMethod(view, SpreadProperties.P.setSheetsVisible.getName(), spreadKey,  params);
    }

    /**
     * @Description 新增sheets
     * @param view
     * @param sheetNames sheet名称
     */
    public static void invokeAddSheets(IClientViewProxy view, String spreadKey,int index,String... sheetNames) {
        // Each name becomes an entry with "index" equal to its position plus index, its name, "rc"
        // 200 and "cc" 10. For example, index 2 with names "A" and "B" yields indexes 2 and 3.
        List<Map<String,Object>> result=new ArrayList<>(16);
        for (int i = 0; i < sheetNames.length; i++) {
            result.add(MapInitHelper.ofMap("index",i+index,
                    "name",sheetNames[i],
                    "rc",200,
                    "cc",10
            ));
        }
        // An empty name array still sends an empty "sheets" list. A call with an int and no names
        // binds to the Object overload instead, because Java considers varargs overloads last.
        invokeAddSheets(view,spreadKey,result);
    }

    public static void invokeSetCellTag(IClientViewProxy view, String spreadKey, Object params){
        invokeMethod(view,SpreadProperties.P.setCellTag.getName(), spreadKey,  params);
    }

    public static void invokeSetCornerMark(IClientViewProxy view, String spreadKey, Object params){
        invokeMethod(view,SpreadProperties.P.setCornerMark.getName(), spreadKey,  params);
    }

    public static void invokeSetLookupData(IClientViewProxy view, String spreadKey, Object params){
        invokeMethod(view,SpreadProperties.P.setLookupData.getName(), spreadKey,  params);
    }

    /**
     * @Description 隐藏显示
     * @param params
     * @param isHide
     */
    public static void invokeHideRow(IClientViewProxy view,String spreadKey,Object params,boolean isHide){
        // The boolean chooses between two distinct client methods, HIDEROW and UNHIDEROW, while
        // params is forwarded unchanged either way.
        invokeMethod(view, isHide ?  SpreadProperties.HideRow.HIDEROW.k() : SpreadProperties.UnHideRow.UNHIDEROW.k() ,spreadKey,params);
    }

    public static void invokeHideCol(IClientViewProxy view,String spreadKey,Object params,boolean isHide){
        // Column counterpart of invokeHideRow, choosing HIDECOL or UNHIDECOL from the flag.
        invokeMethod(view, isHide ? SpreadProperties.HideCol.HIDECOL.k() : SpreadProperties.UnHideCol.UNHIDECOL.k() ,spreadKey,params);
    }

    public static void invokeSetVirtualMode(IClientViewProxy view,String spreadKey,String methodName){
        Map<String,Object> parameters=new HashMap<>(16);
        // The callback name "invokeAction" and the caller's methodName use the
        // CallBackActionMethod keys, matching the request shape that invokeGetLockedCellsMethod
        // builds.
        parameters.put(SpreadProperties.CallBackActionMethod.CALLBACK.k(),"invokeAction");
        parameters.put(SpreadProperties.CallBackActionMethod.INVOKEMETHOD.k(),methodName);
        // "isOpen" and "unRepeatRequest" are always true, so this method can only switch the mode
        // on with those settings.
        parameters.put("isOpen",true);
        parameters.put("unRepeatRequest",true);
        invokeMethod(view, "setVirtualMode", spreadKey,  parameters);
    }

    public static void invokeSetSpreadParams(IClientViewProxy view,String spreadKey,Object params){
        // Generic setter: params is forwarded unchanged to the literal "setSpreadParams" client
        // method.
        invokeMethod(view,"setSpreadParams", spreadKey,  params);
    }

    public static void invokeSetSingleSpreadParams(IClientViewProxy view,String spreadKey,String key,Object value){
        // Nests one pair as {"data": {key: value}}. For example, key "x" with value 1 sends {data:
        // {x: 1}} through invokeSetSpreadParams.
        invokeSetSpreadParams(view,spreadKey, ofMap("data",ofMap(key,value)));
    }

}

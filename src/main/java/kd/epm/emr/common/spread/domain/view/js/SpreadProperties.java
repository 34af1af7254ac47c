/*
 * Collects, as enums, the exact strings used to name spread client methods and the keys of their
 * parameters, so callers build payloads from constants instead of repeating literals. Most enums
 * hold one constant for the method and others for its keys, and each constant returns its string
 * through k(). P instead returns name() through getName(), and the two item-name enums have no
 * accessor at all, so in those three the constant's own spelling is the string. The same key
 * string is often declared in several enums, and each copy is independent.
 */
package kd.epm.emr.common.spread.domain.view.js;

/**
 * Names of the spread client's methods and of their parameter keys. In each enum k() gives the name
 * sent to the client: the method constant gives the method name, the others their parameter key.
 */
public final class SpreadProperties {

    /**
     * Private and empty, so the class serves only as a namespace for its nested enums and is never
     * instantiated.
     */
    private SpreadProperties() {
    }

    /** Names known to the client by their exact spelling. */
    public enum P {
        /**
         * Renaming any of these constants changes the string getName returns, so a rename must
         * match the client's spelling exactly.
         */
        setCellTag, setCornerMark, setLookupData, setSheetsVisible;

        /**
         * Returns name(), the constant exactly as declared; for example, setCellTag gives
         * "setCellTag".
         */
        public String getName() {
            return name();
        }
    }

    /** Values put into payloads as they are. */
    public enum ContextMenuItemNamesEnum {
        /**
         * No string is mapped here, so a constant's spelling is its value; the mixed case of
         * colHeaderinsertCopiedCells and rowHeaderinsertCopiedCells must stay as written.
         */
        colHeaderinsertCopiedCells, deleteColumns, deleteRows, insertColMany, insertColumns,
        insertCopiedCells, insertRowMany, insertRows, rowHeaderinsertCopiedCells, sort
    }

    /** Values put into payloads as they are. */
    public enum ToolbarItemNamesEnum {
        /**
         * These are upper camel case, unlike the context menu names; valueOf is case-sensitive, so
         * "print" would not resolve to Print.
         */
        DeleteRowAndCol, InsertRowAndCol, LockCells, MergeCells, Print, SwitchView, UploadFile
    }

    /**
     * ADDCONTENTMENUITEMS maps to the method name addContextMenuItems; the other six constants
     * give the payload key strings. Only the mapped string reaches the client, so the constant
     * name and its string can differ.
     */
    public enum AddContextMenuItemsMethod {
        ADDCONTENTMENUITEMS("addContextMenuItems"), CALLBACK("callback"), ITEMS("items"), NAME("name"),
        SUBMENU("submenu"), TEXT("text"), WORKAREA("workarea");

        /**
         * Set once per constant at declaration; every enum below repeats this same jsName field
         * and k() accessor.
         */
        private final String jsName;

        AddContextMenuItemsMethod(String jsName) {
            this.jsName = jsName;
        }

        /**
         * Returns the client string; for example, ITEMS.k() gives "items", whereas ITEMS.name()
         * would give "ITEMS".
         */
        public String k() {
            return jsName;
        }
    }

    /**
     * Two method names, appendRow and appendCol, one for each direction, with no key constants.
     */
    public enum AppendMethod {
        APPENDROW("appendRow"), APPRNDCOL("appendCol");

        private final String jsName;

        AppendMethod(String jsName) {
            this.jsName = jsName;
        }

        public String k() {
            return jsName;
        }
    }

    /**
     * AUTOFITCOLUMNS names the method autoFitColumns; C supplies the single key "c".
     */
    public enum AutoFitColumns {
        AUTOFITCOLUMNS("autoFitColumns"), C("c");

        private final String jsName;

        AutoFitColumns(String jsName) {
            this.jsName = jsName;
        }

        public String k() {
            return jsName;
        }
    }

    /**
     * Holds only the method name autoFitRows; no key constants are declared alongside it.
     */
    public enum AutoFitRows {
        AUTOFITROWS("autoFitRows");

        private final String jsName;

        AutoFitRows(String jsName) {
            this.jsName = jsName;
        }

        public String k() {
            return jsName;
        }
    }

    /**
     * Holds only the method name batchExportExcelFiles.
     */
    public enum BatchExportExcelFiles {
        BATCHEXPORTEXCELFILES("batchExportExcelFiles");

        private final String jsName;

        BatchExportExcelFiles(String jsName) {
            this.jsName = jsName;
        }

        public String k() {
            return jsName;
        }
    }

    /**
     * CALLBACKACTION names callBackAction; CALLBACK and INVOKEMETHOD give "callback" and
     * "invokemethod". GetLockedCells and setHyperLinkCellMethod declare the same two strings
     * separately, so editing one enum leaves the others unchanged.
     */
    public enum CallBackActionMethod {
        CALLBACK("callback"), CALLBACKACTION("callBackAction"), INVOKEMETHOD("invokemethod");

        private final String jsName;

        CallBackActionMethod(String jsName) {
            this.jsName = jsName;
        }

        public String k() {
            return jsName;
        }
    }

    /**
     * Holds only the method name clearCellsStyle.
     */
    public enum ClearCellsStyleMethod {
        CLEARCELLSSTYLE("clearCellsStyle");

        private final String jsName;

        ClearCellsStyleMethod(String jsName) {
            this.jsName = jsName;
        }

        public String k() {
            return jsName;
        }
    }

    /**
     * Holds only the method name closeToolBar.
     */
    public enum CloseToolBar {
        CLOSETOOLBAR("closeToolBar");

        private final String jsName;

        CloseToolBar(String jsName) {
            this.jsName = jsName;
        }

        public String k() {
            return jsName;
        }
    }

    /**
     * The constant ControlToolbarItems shares the enum's name and maps to controlToolbarItems, so
     * outside code writes ControlToolbarItems.ControlToolbarItems; ISCTL and NAME give the keys
     * "isctl" and "name".
     */
    public enum ControlToolbarItems {
        ControlToolbarItems("controlToolbarItems"), ISCTL("isctl"), NAME("name");

        private final String jsName;

        ControlToolbarItems(String jsName) {
            this.jsName = jsName;
        }

        public String k() {
            return jsName;
        }
    }

    /**
     * Holds only the method name copyCellsTo.
     */
    public enum CopyCellsToMethod {
        COPYCELLSTO("copyCellsTo");

        private final String jsName;

        CopyCellsToMethod(String jsName) {
            this.jsName = jsName;
        }

        public String k() {
            return jsName;
        }
    }

    /**
     * Method names delCol and delRow; these differ from the fieldDelCol and fieldDelRow strings in
     * FieldDelMethod.
     */
    public enum DelMethod {
        DELCOL("delCol"), DELROW("delRow");

        private final String jsName;

        DelMethod(String jsName) {
            this.jsName = jsName;
        }

        public String k() {
            return jsName;
        }
    }

    /**
     * Holds only the method name exportExcelFile.
     */
    public enum ExportExcelFileMethod {
        EXPORTEXCELFILE("exportExcelFile");

        private final String jsName;

        ExportExcelFileMethod(String jsName) {
            this.jsName = jsName;
        }

        public String k() {
            return jsName;
        }
    }

    /**
     * Method names fieldDelCol and fieldDelRow, one for each direction, with no keys.
     */
    public enum FieldDelMethod {
        FIELDDELCOL("fieldDelCol"), FIELDDELROW("fieldDelRow");

        private final String jsName;

        FieldDelMethod(String jsName) {
            this.jsName = jsName;
        }

        public String k() {
            return jsName;
        }
    }

    /**
     * Method names fieldInsertCol and fieldInsertRow; the plain insertCol and insertRow strings
     * live in InsertMethod.
     */
    public enum FieldInsertMethod {
        FIELDINSERTCOL("fieldInsertCol"), FIELDINSERTROW("fieldInsertRow");

        private final String jsName;

        FieldInsertMethod(String jsName) {
            this.jsName = jsName;
        }

        public String k() {
            return jsName;
        }
    }

    /**
     * GETLOCKEDCELLS names getLockedCells; the keys are callback, compression, invokemethod and
     * si.
     */
    public enum GetLockedCells {
        CALLBACK("callback"), COMPRESSION("compression"), GETLOCKEDCELLS("getLockedCells"),
        INVOKEMETHOD("invokemethod"), SI("si");

        private final String jsName;

        GetLockedCells(String jsName) {
            this.jsName = jsName;
        }

        public String k() {
            return jsName;
        }
    }

    /**
     * GETRANGEVALUES names getRangeValues; the keys are r, c, rc, cc and compression.
     * LockCellMethod and UnlockCellMethod use the same r, c, rc and cc strings.
     */
    public enum GetRangeValues {
        C("c"), CC("cc"), COMPRESSION("compression"), GETRANGEVALUES("getRangeValues"), R("r"), RC("rc");

        private final String jsName;

        GetRangeValues(String jsName) {
            this.jsName = jsName;
        }

        public String k() {
            return jsName;
        }
    }

    /**
     * The constant GETSPREADMETHOD maps to getSpreadJson; SetSpreadJsonMethod holds the matching
     * setSpreadJson.
     */
    public enum GetSpreadJsonMethod {
        GETSPREADMETHOD("getSpreadJson");

        private final String jsName;

        GetSpreadJsonMethod(String jsName) {
            this.jsName = jsName;
        }

        public String k() {
            return jsName;
        }
    }

    /**
     * Holds only hideCol, with no keys, unlike HideRow.
     */
    public enum HideCol {
        HIDECOL("hideCol");

        private final String jsName;

        HideCol(String jsName) {
            this.jsName = jsName;
        }

        public String k() {
            return jsName;
        }
    }

    /**
     * HIDECONTEXTMENUITEMS names hideContextMenuItems; ISHIDE and NAME give "ishide" and "name".
     */
    public enum HideContextMenuItemsMethod {
        HIDECONTEXTMENUITEMS("hideContextMenuItems"), ISHIDE("ishide"), NAME("name");

        private final String jsName;

        HideContextMenuItemsMethod(String jsName) {
            this.jsName = jsName;
        }

        public String k() {
            return jsName;
        }
    }

    /**
     * HIDEROW names hideRow; the keys are count, data, index, isundo and si.
     */
    public enum HideRow {
        COUNT("count"), DATA("data"), HIDEROW("hideRow"), INDEX("index"), ISUNDO("isundo"), SI("si");

        private final String jsName;

        HideRow(String jsName) {
            this.jsName = jsName;
        }

        public String k() {
            return jsName;
        }
    }

    /**
     * Holds only the method name hideZero.
     */
    public enum HideZeroMethod {
        HIDEZERO("hideZero");

        private final String jsName;

        HideZeroMethod(String jsName) {
            this.jsName = jsName;
        }

        public String k() {
            return jsName;
        }
    }

    /**
     * Method names insertCol and insertRow, with no keys.
     */
    public enum InsertMethod {
        INSERTCOL("insertCol"), INSERTROW("insertRow");

        private final String jsName;

        InsertMethod(String jsName) {
            this.jsName = jsName;
        }

        public String k() {
            return jsName;
        }
    }

    /**
     * The constant LOACKCELL maps to lockCell; R, C, RC and CC give the keys "r", "c", "rc" and
     * "cc".
     */
    public enum LockCellMethod {
        C("c"), CC("cc"), LOACKCELL("lockCell"), R("r"), RC("rc");

        private final String jsName;

        LockCellMethod(String jsName) {
            this.jsName = jsName;
        }

        public String k() {
            return jsName;
        }
    }

    /**
     * The constant LOACKSHEET maps to lockSheet; the matching unLockSheet is in UnLockSheetMethod.
     */
    public enum LockSheetMethod {
        LOACKSHEET("lockSheet");

        private final String jsName;

        LockSheetMethod(String jsName) {
            this.jsName = jsName;
        }

        public String k() {
            return jsName;
        }
    }

    /**
     * LOCKTOOLBARITEMS names lockToolbarItems; the keys are allowsingleunlock, islock and name.
     */
    public enum LockToolbarItemsMethod {
        ALLOWSINGLEUNLOCK("allowsingleunlock"), ISLOCK("islock"), LOCKTOOLBARITEMS("lockToolbarItems"),
        NAME("name");

        private final String jsName;

        LockToolbarItemsMethod(String jsName) {
            this.jsName = jsName;
        }

        public String k() {
            return jsName;
        }
    }

    /**
     * REGISTERCUSTOMFORMULA names registerCustomFormula; the six other strings are keys, all lower
     * case, such as formulaname and argsnum. Each must match the client letter for letter, as
     * spelled here.
     */
    public enum RegisterCustomFormulaMethod {
        ARGSNUM("argsnum"), DESCRIPTION("description"), DESCRIPTIONIFNO("descriptionifno"),
        FORMULANAME("formulaname"), PARAMETERS("parameters"), REGISTERCUSTOMFORMULA("registerCustomFormula"),
        RETURENTYPE("returentype");

        private final String jsName;

        RegisterCustomFormulaMethod(String jsName) {
            this.jsName = jsName;
        }

        public String k() {
            return jsName;
        }
    }

    /**
     * RESETCELL names resetCell, and RANGE gives the key "range".
     */
    public enum ResetCellMethod {
        RANGE("range"), RESETCELL("resetCell");

        private final String jsName;

        ResetCellMethod(String jsName) {
            this.jsName = jsName;
        }

        public String k() {
            return jsName;
        }
    }

    /**
     * SETCELLSTYLE names setCellStyle; the other thirteen strings, from backcolor to ww, are all
     * lower case, including setrowfilter.
     */
    public enum SetCellStyleMethod {
        BACKCOLOR("backcolor"), BORDER("border"), BORDERCOLOR("bordercolor"), BORDERSTYLE("borderstyle"),
        DIRECTIONALIGN("directionalign"), FORECOLOR("forecolor"), FORMAT("format"),
        HORIZONTALALIGN("horizontalalign"), RANGE("range"), SETCELLSTYLE("setCellStyle"),
        SETROWFILTER("setrowfilter"), STYLE("style"), TI("ti"), WW("ww");

        private final String jsName;

        SetCellStyleMethod(String jsName) {
            this.jsName = jsName;
        }

        public String k() {
            return jsName;
        }
    }

    /**
     * SETCOLUMNSVISIBLE names setColumnsVisible, with the keys cols and value; SetRowsVisible
     * mirrors it with rows.
     */
    public enum SetColumnsVisible {
        COLS("cols"), SETCOLUMNSVISIBLE("setColumnsVisible"), VALUE("value");

        private final String jsName;

        SetColumnsVisible(String jsName) {
            this.jsName = jsName;
        }

        public String k() {
            return jsName;
        }
    }

    /**
     * SETCOLUMNSWIDTH names setColumnsWidth, with the keys index and num.
     */
    public enum SetColumnsWidthMethod {
        INDEX("index"), NUM("num"), SETCOLUMNSWIDTH("setColumnsWidth");

        private final String jsName;

        SetColumnsWidthMethod(String jsName) {
            this.jsName = jsName;
        }

        public String k() {
            return jsName;
        }
    }

    /**
     * Holds only the method name setCustomFormulaCell.
     */
    public enum SetCustomFormulaCellMethod {
        SETCUSTOMFORMULACELL("setCustomFormulaCell");

        private final String jsName;

        SetCustomFormulaCellMethod(String jsName) {
            this.jsName = jsName;
        }

        public String k() {
            return jsName;
        }
    }

    /**
     * The constant SETDISPALYCENTERTEXT maps to setDisplayCenterText.
     */
    public enum SetDisplayCenterTextMethod {
        SETDISPALYCENTERTEXT("setDisplayCenterText");

        private final String jsName;

        SetDisplayCenterTextMethod(String jsName) {
            this.jsName = jsName;
        }

        public String k() {
            return jsName;
        }
    }

    /**
     * SETDISPALYCONTENT names setDisplayContent, and TEXT gives "text". For fc, gr, key and s the
     * constant name equals the string, so name() and k() agree for those four only.
     */
    public enum SetDisplayContentMethod {
        SETDISPALYCONTENT("setDisplayContent"), TEXT("text"), fc("fc"), gr("gr"), key("key"), s("s");

        private final String jsName;

        SetDisplayContentMethod(String jsName) {
            this.jsName = jsName;
        }

        public String k() {
            return jsName;
        }
    }

    /**
     * SETF7TYPECELL names setF7TypeCell; the keys are displaystyle, range and selecttype.
     */
    public enum SetF7TypeCellMethod {
        DISPLAYSTYLE("displaystyle"), RANGE("range"), SELECTTYPE("selecttype"),
        SETF7TYPECELL("setF7TypeCell");

        private final String jsName;

        SetF7TypeCellMethod(String jsName) {
            this.jsName = jsName;
        }

        public String k() {
            return jsName;
        }
    }

    /**
     * SETFORMULA names setFormula, and F gives the key "f".
     */
    public enum SetFormulaMethod {
        F("f"), SETFORMULA("setFormula");

        private final String jsName;

        SetFormulaMethod(String jsName) {
            this.jsName = jsName;
        }

        public String k() {
            return jsName;
        }
    }

    /**
     * The constant FROZENSHEET maps to frozenSheet, without a set prefix; the keys are r, c, tr,
     * tc, flc and si.
     */
    public enum SetFrozenSheetMethod {
        C("c"), FLC("flc"), FROZENSHEET("frozenSheet"), R("r"), SI("si"), TC("tc"), TR("tr");

        private final String jsName;

        SetFrozenSheetMethod(String jsName) {
            this.jsName = jsName;
        }

        public String k() {
            return jsName;
        }
    }

    /**
     * SETROWSHEIGHT names setRowsHeight with the key index only; unlike SetColumnsWidthMethod, no
     * num key is declared.
     */
    public enum SetRowsHeightMethod {
        INDEX("index"), SETROWSHEIGHT("setRowsHeight");

        private final String jsName;

        SetRowsHeightMethod(String jsName) {
            this.jsName = jsName;
        }

        public String k() {
            return jsName;
        }
    }

    /**
     * SETROWSVISIBLE names setRowsVisible, with the keys rows and value.
     */
    public enum SetRowsVisible {
        ROWS("rows"), SETROWSVISIBLE("setRowsVisible"), VALUE("value");

        private final String jsName;

        SetRowsVisible(String jsName) {
            this.jsName = jsName;
        }

        public String k() {
            return jsName;
        }
    }

    /**
     * Holds only the method name setSelections.
     */
    public enum SetSelectionsMethod {
        SETSELECTIONS("setSelections");

        private final String jsName;

        SetSelectionsMethod(String jsName) {
            this.jsName = jsName;
        }

        public String k() {
            return jsName;
        }
    }

    /**
     * Holds only the method name setSheetDefaults.
     */
    public enum SetSheetDefaultsMethod {
        SETSHEETDEFAULTS("setSheetDefaults");

        private final String jsName;

        SetSheetDefaultsMethod(String jsName) {
            this.jsName = jsName;
        }

        public String k() {
            return jsName;
        }
    }

    /**
     * The constant SETSHEETNAMEMETHOD maps to setSheetName.
     */
    public enum SetSheetNameMethod {
        SETSHEETNAMEMETHOD("setSheetName");

        private final String jsName;

        SetSheetNameMethod(String jsName) {
            this.jsName = jsName;
        }

        public String k() {
            return jsName;
        }
    }

    /**
     * SETSHORTCUTKEY names setShortcutKey; the keys are alt, ctrl, shift, key and commandname.
     */
    public enum SetShortcutKey {
        ALT("alt"), COMMANDNAME("commandname"), CTRL("ctrl"), KEY("key"), SETSHORTCUTKEY("setShortcutKey"),
        SHIFT("shift");

        private final String jsName;

        SetShortcutKey(String jsName) {
            this.jsName = jsName;
        }

        public String k() {
            return jsName;
        }
    }

    /**
     * SETSPAN names setSpan, and RANGE gives "range".
     */
    public enum SetSpanMethod {
        RANGE("range"), SETSPAN("setSpan");

        private final String jsName;

        SetSpanMethod(String jsName) {
            this.jsName = jsName;
        }

        public String k() {
            return jsName;
        }
    }

    /**
     * Holds only setSpreadJson, the counterpart of getSpreadJson in GetSpreadJsonMethod.
     */
    public enum SetSpreadJsonMethod {
        SETSPREADJSON("setSpreadJson");

        private final String jsName;

        SetSpreadJsonMethod(String jsName) {
            this.jsName = jsName;
        }

        public String k() {
            return jsName;
        }
    }

    /**
     * Despite the enum's name, its method constant GETFORMULA maps to getFormula; R, C and F give
     * "r", "c" and "f".
     */
    public enum SetUpdateFrontFormula {
        C("c"), F("f"), GETFORMULA("getFormula"), R("r");

        private final String jsName;

        SetUpdateFrontFormula(String jsName) {
            this.jsName = jsName;
        }

        public String k() {
            return jsName;
        }
    }

    /**
     * SETWORKSHEETOPTIONS names setWorkSheetOptions, with the single key options.
     */
    public enum SetWorkSheetOptions {
        OPTIONS("options"), SETWORKSHEETOPTIONS("setWorkSheetOptions");

        private final String jsName;

        SetWorkSheetOptions(String jsName) {
            this.jsName = jsName;
        }

        public String k() {
            return jsName;
        }
    }

    /**
     * The constant shares the enum's name and maps to setWorkbookOptions.
     */
    public enum SetWorkbookOptions {
        SetWorkbookOptions("setWorkbookOptions");

        private final String jsName;

        SetWorkbookOptions(String jsName) {
            this.jsName = jsName;
        }

        public String k() {
            return jsName;
        }
    }

    /**
     * Two method names, setZoomChangeLicenseOptions and setZoomChangeSetOptions, with no keys.
     */
    public enum SetZoomChangeOptions {
        SetZoomChangeLicenseOptions("setZoomChangeLicenseOptions"),
        SetZoomChangeSetOptions("setZoomChangeSetOptions");

        private final String jsName;

        SetZoomChangeOptions(String jsName) {
            this.jsName = jsName;
        }

        public String k() {
            return jsName;
        }
    }

    /**
     * SHOWLOCKCELL names showLockCell; SHOWLOCK and SI give "showlock" and "si".
     */
    public enum ShowLockCell {
        SHOWLOCK("showlock"), SHOWLOCKCELL("showLockCell"), SI("si");

        private final String jsName;

        ShowLockCell(String jsName) {
            this.jsName = jsName;
        }

        public String k() {
            return jsName;
        }
    }

    /**
     * Holds only the method name unHideCol.
     */
    public enum UnHideCol {
        UNHIDECOL("unHideCol");

        private final String jsName;

        UnHideCol(String jsName) {
            this.jsName = jsName;
        }

        public String k() {
            return jsName;
        }
    }

    /**
     * Holds only the method name unHideRow.
     */
    public enum UnHideRow {
        UNHIDEROW("unHideRow");

        private final String jsName;

        UnHideRow(String jsName) {
            this.jsName = jsName;
        }

        public String k() {
            return jsName;
        }
    }

    /**
     * The constant UNLOACKSHEET maps to unLockSheet.
     */
    public enum UnLockSheetMethod {
        UNLOACKSHEET("unLockSheet");

        private final String jsName;

        UnLockSheetMethod(String jsName) {
            this.jsName = jsName;
        }

        public String k() {
            return jsName;
        }
    }

    /**
     * The constant UNLOACKCELL maps to unLockCell, with the same r, c, rc and cc keys as
     * LockCellMethod.
     */
    public enum UnlockCellMethod {
        C("c"), CC("cc"), R("r"), RC("rc"), UNLOACKCELL("unLockCell");

        private final String jsName;

        UnlockCellMethod(String jsName) {
            this.jsName = jsName;
        }

        public String k() {
            return jsName;
        }
    }

    /**
     * UPDATAVALUE names updataValue; R, C and V give "r", "c" and "v".
     */
    public enum UpdataValueMethod {
        C("c"), R("r"), UPDATAVALUE("updataValue"), V("v");

        private final String jsName;

        UpdataValueMethod(String jsName) {
            this.jsName = jsName;
        }

        public String k() {
            return jsName;
        }
    }

    /**
     * The enum name starts in lower case, unlike the others; SETHYPERLINKCELL names
     * setHyperLinkCell, with the keys callback and invokemethod.
     */
    public enum setHyperLinkCellMethod {
        CALLBACK("callback"), INVOKEMETHOD("invokemethod"), SETHYPERLINKCELL("setHyperLinkCell");

        private final String jsName;

        setHyperLinkCellMethod(String jsName) {
            this.jsName = jsName;
        }

        public String k() {
            return jsName;
        }
    }
}

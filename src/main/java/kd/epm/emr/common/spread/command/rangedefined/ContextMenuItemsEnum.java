/*
 * Enum naming spread context-menu items by the lower-case key the client understands, so pages
 * refer to menu entries by constant rather than raw strings. ISpreadContainer.hideContextMenuItems
 * takes a list of these. Nothing here validates a key against the client, so a new item's key must
 * be spelled exactly as the client expects.
 */
package kd.epm.emr.common.spread.command.rangedefined;

/** Items of the spread's context menu that a page may hide; k() is the item name sent to the client. */
public enum ContextMenuItemsEnum {

    COPY("copy"),
    CUT("cut"),
    PASTE("paste"),
    PASTEOPTIONS("pasteoptions"),
    PASTEALL("pasteall"),
    PASTEFORMULA("pasteformula"),
    PASTEVALUES("pastevalues"),
    PASTEFORMATTING("pasteformatting"),
    PASTEVALUESFORMATTING("pastevaluesformatting"),
    PASTEFORMULAFORMATTING("pasteformulaformatting"),
    CLEARCONTENTS("clearcontents"),
    FILTER("filter"),
    SORT("sort"),
    INSERTCOMMENT("insertcomment"),
    RICHTEXT("richtext"),
    CELLSFORMAT("cellsformat"),
    SETROWSHEIGHTVIEW("setrowsheightview"),
    SETCOLSWIDTHVIEW("setcolswidthview"),
    INSERTROWS("insertrows"),
    INSERTCOLUMNS("insertcolumns"),
    DELETEROWS("deleterows"),
    DELETECOLUMNS("deletecolumns"),
    HIDEROWS("hiderows"),
    HIDECOLUMNS("hidecolumns"),
    UNHIDEROWS("unhiderows"),
    UNHIDECOLUMNS("unhidecolumns"),
    INSERTROWMANY("insertrowmany"),
    INSERTCOLUMNMANY("insertcolumnmany"),
    INSERTROWORCOLUMNS("insertroworcolumns"),
    DELETEROWORCOLUMNS("deleteroworcolumns");

    /**
     * Lower-case client name returned by k(). name() would return the upper-case constant name
     * instead.
     */
    private final String key;

    ContextMenuItemsEnum(String key) {
        this.key = key;
    }

    public String k() {
        return key;
    }
}

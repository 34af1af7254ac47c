/*
 * Interface through which template pages configure a spread control: hiding context-menu items,
 * styling areas, marking list areas, and toggling bars and workbook options. Arguments are built
 * from ContextMenuItemsEnum, AreasStyle, CellArea and WorkbookOptions.
 */
package kd.epm.emr.common.spread.control;

import java.util.List;

import kd.epm.emr.common.spread.command.rangedefined.CellArea;
import kd.epm.emr.common.spread.command.rangedefined.ContextMenuItemsEnum;
import kd.epm.emr.common.spread.command.rangedefined.WorkbookOptions;
import kd.epm.emr.common.spread.command.style.AreasStyle;

/** The spread control of a page, as far as template pages configure it. */
public interface ISpreadContainer {

    /** Hides the menu items, plus custom items by name (may be null). */
    void hideContextMenuItems(List<ContextMenuItemsEnum> items, List<String> customItems);

    void setCellStyle(List<AreasStyle> styles);

    /** Marks areas as floating/list areas (or clears them) on the client. */
    void setFListCellArea(List<CellArea> areas, boolean fixed, boolean clear);

    /**
     * The parameter is a Boolean object, so it can be null; what null means is left to the
     * implementation.
     */
    void setStatusBarVisible(Boolean visible);

    void setToolbarExpandBtnVisible(Boolean visible);

    void setWorkbookOptions(WorkbookOptions options);
}

/*
 * Extends the spreadsheet Sheet with one row header and one column header, both kept as Header
 * objects. Each getter creates an empty Header on first use, so callers of getRowHeader,
 * getColHeader or getHeader never receive null. Header layers are reached by index through the
 * two-argument getters, which hand the index and create flag to Header.get. dealHeader inserts or
 * removes a single layer and clear resets the cells and both headers, while the setters replace a
 * header outright.
 */
package kd.epm.emr.business.adanalytics.dto.spread;

import kd.epm.emr.common.spread.sheet.HeadObject;
import kd.epm.emr.common.spread.sheet.Header;
import kd.epm.emr.common.spread.sheet.Sheet;

public class AnalysisSheet extends Sheet {
    private static final long serialVersionUID = -7274075125244027920L;

    /**
     * Stays null until getRowHeader or setRowHeader assigns it, so other code should go through
     * the getter rather than read the field.
     */
    private Header rowHeader;//行头 - 有默认实现的行头
    private Header colHeader;//列头 - 有默认实现的列头


    /**
     * Creates the header lazily: the first call stores a new Header and every later call returns
     * that same instance.
     */
    public Header getRowHeader() {
        if (rowHeader == null) {
            rowHeader = new Header();
        }
        return this.rowHeader;
    }

    public Header getColHeader() {
        if (colHeader == null) {
            colHeader = new Header();
        }
        return this.colHeader;
    }

    public AnalysisSheet(String sheetName, int rows, int cols) {
        super(sheetName, rows, cols);
    }

    public AnalysisSheet(String sheetName) {
        super(sheetName);
    }

    /**
     * 获取表头对象
     *
     * @param isRow 是否为行表头，否则为列表头
     * @return
     */
    public Header getHeader(boolean isRow) {
        // Both branches go through the lazy getters, so the result is never null even if that
        // header has not been built yet.
        return (isRow) ? getRowHeader() : getColHeader();
    }

    /**
     * @param rowheadId
     * @param createElement 若已有表头层不存在，是否需要创建
     * @return
     */
    public HeadObject getRowHeader(int rowheadId, boolean createElement) {
        // The index and create flag are passed to Header.get unchanged; this method adds only the
        // lazy creation of the row header itself.
        return getRowHeader().get(rowheadId, createElement);
    }

    public HeadObject getColHeader(int colHeadId, boolean createElement) {
        return getColHeader().get(colHeadId, createElement);
    }

    /**
     * 用于将数据从二维表格的行列表头转入内存后，再从内存转入表格的行列表头
     *
     * @param colHeader
     */
    public void setColHeader(Header colHeader) {
        // Passing null is allowed here; the next getColHeader call then replaces it with a fresh
        // empty Header.
        this.colHeader = colHeader;
    }

    /**
     * 用于将数据从二维表格的行列表头转入内存后，再从内存转入表格的行列表头
     *
     * @param rowHeader
     */
    public void setRowHeader(Header rowHeader) {
        this.rowHeader = rowHeader;
    }

    /**
     * 行表头中最大一列宽度
     *
     * @return
     */
    public int getMaxRowHeaderSize() {
        // Reads the field rather than the getter, so it returns 0 without creating a header when
        // none exists yet.
        return rowHeader != null ? rowHeader.getObjects().size() : 0;
    }

    /**
     * 列表头中最大一层高度
     *
     * @return
     */
    public int getMaxColHeaderSize() {
        return colHeader != null ? colHeader.getObjects().size() : 0;
    }

    @Override
    public void clear() {
        // Base-sheet cells are cleared first; the getters then make sure both headers exist before
        // clearing them, so an uncreated header ends up as an empty one.
        super.clear();
        getRowHeader().clear();
        getColHeader().clear();
    }

    /**
     * 在行列表头中增加/删除一层
     *
     * @param i
     * @param isRow 是否为行表头，否则列表头
     * @param isAdd 是否为增加，否则删除
     */
    public void dealHeader(int i, boolean isRow, boolean isAdd) {
        // Insert runs only when the header already has at least one layer; with size 0 nothing is
        // added for any i.
        if (isAdd) {
            if (getHeader(isRow).getObjects().size() > 0) {
                getHeader(isRow).insertHead(i);
            }
        } else {
            // Removal needs i below the current layer count: with 3 layers, i = 2 removes the last
            // one and i = 3 is ignored.
            if (getHeader(isRow).getObjects().size() > i) {
                getHeader(isRow).remove(i);
            }
        }
    }

}

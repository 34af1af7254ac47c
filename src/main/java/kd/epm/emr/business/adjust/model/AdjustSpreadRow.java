/*
 * Shows one sheet row as an IDynamicRow: a property name maps to a column through colmunMap, and
 * header-level fixed values come from commonDimMap. Cells are read with getCellNotAdd, and set and
 * setData do nothing, so this view only reads the sheet.
 */
package kd.epm.emr.business.adjust.model;

import java.util.List;
import java.util.Map;

import kd.epm.emr.common.adjust.model.Colmun;
import kd.epm.emr.common.adjust.model.row.IDynamicRow;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.emr.common.spread.sheet.ISheet;
import kd.epm.epbs.common.util.IDUtils;

/**
 * 表格行封装
 *
 */
public class AdjustSpreadRow implements IDynamicRow<List<Cell>> {
    private final int row;
    private final ISheet sheet;
    private final Map<String, Object> commonDimMap;
    private final Map<String, Colmun> colmunMap;

    public AdjustSpreadRow(int row, ISheet sheet, Map<String, Object> commonDimMap, Map<String, Colmun> colmunMap) {
        this.row = row;
        this.sheet = sheet;
        this.commonDimMap = commonDimMap;
        this.colmunMap = colmunMap;
    }

    public Cell getCell(String propertyName) {
        Colmun colmun = this.colmunMap.get(propertyName);
        if (colmun == null) {
            return null;
        }
        // Null when the property has no column or the cell is absent.
        return this.sheet.getCellNotAdd(this.row, colmun.getCol());
    }

    public int getRow() {
        return this.row;
    }

    @Override
    public long getBaseDataId(String propertyName) {
        // Fixed values win: a name in both maps returns the commonDimMap value.
        if (this.commonDimMap.containsKey(propertyName)) {
            return IDUtils.toLong2(this.commonDimMap.get(propertyName));
        }
        Colmun colmun = this.colmunMap.get(propertyName);
        if (colmun != null) {
            Cell cell = this.sheet.getCellNotAdd(this.row, colmun.getCol());
            if (cell == null) {
                return 0L;
            }
            // The id comes from the cell's "memId" user object, not from its displayed value; a
            // missing cell gives 0.
            return IDUtils.toLong2(cell.getUserObject("memId"));
        }
        // Names in neither map fall back to getLong.
        return getLong(propertyName);
    }

    public Object get(String propertyName) {
        Colmun colmun = this.colmunMap.get(propertyName);
        if (colmun == null) {
            return null;
        }
        Cell cell = this.sheet.getCellNotAdd(this.row, colmun.getCol());
        if (cell == null) {
            return null;
        }
        // Returns the raw cell value, or null when the property has no column or the cell is
        // absent.
        return cell.getValue();
    }

    public boolean containsProperty(String propertyName) {
        return this.commonDimMap.containsKey(propertyName) || this.colmunMap.containsKey(propertyName);
    }

    @Override
    public void set(String propertyName, Object value) {

    }

    @Override
    public List<Cell> getData() {
        // Returns the sheet's cell list for this row.
        return this.sheet.getRow(this.row);
    }

    @Override
    public void setData(List<Cell> data) {

    }

    public String getAlgoKey() {
        // Always the empty string.
        return "";
    }



}

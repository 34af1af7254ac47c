/*
 * Places one cell inside a data area along a single axis: rows when isRow is set, otherwise
 * columns. The constructor parses the area range and turns the absolute coordinate on that axis
 * into an offset from the area start. It also records the highest offset and picks that axis's
 * header list, plus the header at the other coordinate. The getters then report only the chosen
 * axis.
 */
package kd.epm.emr.business.template.areasetting;

import java.util.List;

import kd.epm.emr.business.template.headerarea.IHeaderInfo;
import kd.epm.emr.common.spread.command.rangedefined.CellArea;

/**
 * 浮动行 or 列信息
 */
public class AreaInfo {

    private IDataAreaSetting areaSetting;

    private List<IHeaderInfo> headerInfos;
    private IHeaderInfo headerInfo;

    private int relatedRow;
    private int relatedCol;
    private int maxRelatedRow;
    private int maxRelatedCol;

    private boolean isRow;

    public AreaInfo(IDataAreaSetting areaSetting, int absRow, int absCol, boolean isRow) {
        this.areaSetting = areaSetting;
        this.isRow = isRow;
        CellArea cellArea = new CellArea(areaSetting.getAreaRange());
        if (isRow) {
            // E.g. absRow 12 in an area whose getR() is 10 gives relatedRow 2; with getRc() 5 the
            // highest offset is 4.
            this.relatedRow = absRow - cellArea.getR();
            this.maxRelatedRow = cellArea.getRc() - 1;
            this.headerInfos = areaSetting.getRowHeaders();
            // The header is looked up by the absolute column as given, not by an offset, so absCol
            // must be a valid index into the row header list or get throws.
            this.headerInfo = headerInfos.get(absCol);
        } else {
            this.relatedCol = absCol - cellArea.getC();
            this.maxRelatedCol = cellArea.getCc() - 1;
            this.headerInfos = areaSetting.getColHeaders();
            this.headerInfo = headerInfos.get(absRow);
        }
    }

    public int getRelatedRowCol() {
        // The fields of the other axis are never assigned and stay 0.
        return this.isRow ? this.relatedRow : this.relatedCol;
    }

    public int getMaxRelatedRowCol() {
        return this.isRow ? this.maxRelatedRow : this.maxRelatedCol;
    }

    public List<IHeaderInfo> getHeaderInfos() {
        return this.headerInfos;
    }

    public IDataAreaSetting getAreaSetting() {
        return this.areaSetting;
    }

    public IHeaderInfo getHeaderInfo() {
        return this.headerInfo;
    }
}

/*
 * Holds one header entry together with its row and column position in the sheet, its dimension
 * number, an IHeadVo, a MutilHeadVo and a row flag. All seven values come in through the
 * constructor, and every field except the row flag has a getter and setter. The row flag can be
 * read through isRow or getRow, which return the same field.
 */
package kd.epm.emr.business.adanalytics.dto.spread;

import kd.epm.emr.common.spread.sheet.HeadObject;
import kd.epm.emr.common.spread.sheet.IHeadVo;
import kd.epm.emr.common.spread.sheet.MutilHeadVo;

public class HeadExDto {
    private int rowIndex;
    private int colIndex;
    private HeadObject headObject;
    private String dimNumber;
    private IHeadVo headVo;
    private MutilHeadVo expandHeadVo;

    private boolean isRow;

    /**
     * Note the argument order: isRow comes before expandHeadVo, unlike the field order, so two
     * adjacent arguments of different types are easy to mix up.
     */
    public HeadExDto(int rowIndex, int colIndex, HeadObject headObject, String dimNumber, IHeadVo headVo,boolean isRow,MutilHeadVo expandHeadVo){
        this.rowIndex=rowIndex;
        this.colIndex=colIndex;
        this.headObject=headObject;
        this.dimNumber=dimNumber;
        this.headVo=headVo;
        this.expandHeadVo = expandHeadVo;
        this.isRow=isRow;
    }

    /**
     * Reads the same field as getRow; both exist so either naming convention works.
     */
    public boolean isRow() {
        return isRow;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public int getColIndex() {
        return colIndex;
    }

    public void setColIndex(int colIndex) {
        this.colIndex = colIndex;
    }

    public HeadObject getHeadObject() {
        return headObject;
    }

    public void setHeadObject(HeadObject headObject) {
        this.headObject = headObject;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }


    public IHeadVo getHeadVo() {
        return headVo;
    }

    public void setHeadVo(IHeadVo headVo) {

        this.headVo = headVo;
    }

    public MutilHeadVo getExpandHeadVo() {
        return expandHeadVo;
    }

    public void setExpandHeadVo(MutilHeadVo expandHeadVo) {
        this.expandHeadVo = expandHeadVo;
    }

    /**
     * Returns the same value as isRow.
     */
    public boolean getRow() {

        return isRow;
    }

    public void setRow(boolean row) {

        isRow = row;
    }
}

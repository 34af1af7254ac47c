/*
 * Ties a HeadObject to a dimension number and a row flag, so one header entry can be handed around
 * together with the dimension and side it belongs to.
 */
package kd.epm.emr.business.adanalytics.dto.spread;

import kd.epm.emr.common.spread.sheet.HeadObject;

public class HeadDto {
    private HeadObject headObject;
    private String dimNumber;
    /**
     * Boxed Boolean may hold null; a caller that unboxes the result of getRow would then throw a
     * NullPointerException.
     */
    private Boolean isRow;

    public HeadDto(HeadObject headObject,String dimNumber,Boolean isRow){
        this.headObject=headObject;
        this.dimNumber=dimNumber;
        this.isRow=isRow;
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

    public Boolean getRow() {
        return isRow;
    }

    public void setRow(Boolean row) {
        isRow = row;
    }
}

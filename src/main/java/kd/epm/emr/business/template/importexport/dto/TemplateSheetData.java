/*
 * One sheet of an exported template, listed in TemplateMainData.sheets. All sheet content,
 * including the spread JSON and parameters, is held as plain strings that this class does not
 * parse. Jackson fills it through the setters and skips unknown keys.
 */
package kd.epm.emr.business.template.importexport.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * SheetData
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TemplateSheetData {

    /** Sheet 名称 */
    private String sheetName;

    /** Sheet 类型 */
    private String sheetType;

    /** Sheet 数据 */
    private String sheetData;

    /** Spread JSON */
    private String spreadJson;

    /** Sheet 参数 */
    private String sheetParams;

    /** 排序序号 */
    private int seq;

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public String getSheetType() {
        return sheetType;
    }

    public void setSheetType(String sheetType) {
        this.sheetType = sheetType;
    }

    public String getSheetData() {
        return sheetData;
    }

    public void setSheetData(String sheetData) {
        this.sheetData = sheetData;
    }

    public String getSpreadJson() {
        return spreadJson;
    }

    public void setSpreadJson(String spreadJson) {
        this.spreadJson = spreadJson;
    }

    public String getSheetParams() {
        return sheetParams;
    }

    public void setSheetParams(String sheetParams) {
        this.sheetParams = sheetParams;
    }

    /**
     * seq reads as 0 when the JSON omits it, so several such sheets share the same order value.
     */
    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }
}

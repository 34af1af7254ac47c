/*
 * Holds one business model's result for a report area: page and view dimension items, selected
 * fields, column definitions, rows and a total. Every field starts null or 0 until it is set.
 */
package kd.epm.emr.common.report.query;

import java.io.Serializable;
import java.util.List;

/** The data of one area of a report from one business model. */
public class BizModelResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String bizModel;
    private String bizModelId;
    private List<PageDimItem> page;
    private List<PageDimItem> view;
    /**
     * Field names as plain strings, kept apart from the FieldDef column list below.
     */
    private List<String> select;
    private List<FieldDef> fields;
    /**
     * Each row's values follow the order of the fields list, so the two lists must be kept
     * aligned.
     */
    private List<DataRow> datas;
    /**
     * Set on its own; nothing here keeps it equal to the size of datas.
     */
    private int total;

    public BizModelResult() {
    }

    public String getBizModel() {
        return bizModel;
    }

    public void setBizModel(String bizModel) {
        this.bizModel = bizModel;
    }

    public String getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(String bizModelId) {
        this.bizModelId = bizModelId;
    }

    public List<PageDimItem> getPage() {
        return page;
    }

    public void setPage(List<PageDimItem> page) {
        this.page = page;
    }

    public List<PageDimItem> getView() {
        return view;
    }

    public void setView(List<PageDimItem> view) {
        this.view = view;
    }

    public List<String> getSelect() {
        return select;
    }

    public void setSelect(List<String> select) {
        this.select = select;
    }

    public List<FieldDef> getFields() {
        return fields;
    }

    public void setFields(List<FieldDef> fields) {
        this.fields = fields;
    }

    public List<DataRow> getDatas() {
        return datas;
    }

    public void setDatas(List<DataRow> datas) {
        this.datas = datas;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
